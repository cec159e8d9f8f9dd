/*
 * Reads the artist, album and year tags of a track from a local path or an http(s) URL.
 * onPostExecute passes them to a TrackInfoListener, or passes null when reading failed.
 */
package com.mivorio.dev842139.app1074727;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track in a file or at a URL
class FileInfoTask extends MetadataTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	FileInfoTask(final TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... uris)
	{
		final String uri = uris[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo result = null;
		try {
			// Network URLs use the overload that takes a header map, here an empty one; anything
			// else is opened as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			result = new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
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
