package com.mivorio.dev842139.app1074727;

import android.media.MediaMetadataRetriever;

// The tags of a track that its AudioItem does not carry
class TrackInfo
{
	String artist;
	String album;
	String year;

	// Reads the tags from a retriever whose data source is set
	TrackInfo(final MediaMetadataRetriever retriever)
	{
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
