/*
 * Reads the artist, album and year tags of a track packed in the app's assets and hands them to a
 * TrackInfoListener. doInBackground opens the first descriptor with a MediaMetadataRetriever.
 * onPostExecute passes the result to the listener, and the result is null when reading failed.
 */
package com.mivorio.dev842139.app1074727;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track packed in the app's assets
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetInfoTask(final TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors)
	{
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo result = null;
		try {
			// The offset and length limit reading to this track's slice of the packed asset file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			result = new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(final TrackInfo result)
	{
		listener.onTrackInfo(result);
	}
}
