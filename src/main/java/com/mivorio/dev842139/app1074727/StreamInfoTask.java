package com.mivorio.dev842139.app1074727;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the status page of a SHOUTcast server (<stream base>/7.html) for a live stream
class StreamInfoTask extends MetadataTask<String, PlaylistResult>
{
	interface Listener
	{
		void onStreamInfo(PlaylistResult result);

		// uri is the stream whose status could not be had
		void onStreamInfoError(String uri, int errorCode);
	}

	// The page is not a status page: remembered by the screens, so the stream is not asked again
	static final int ERROR_BAD_PAGE = -1;
	// The server could not be reached
	private static final int ERROR_NETWORK = -2;
	// The server has no status page: remembered as well
	static final int ERROR_NO_PAGE = -3;

	private final Listener listener;
	private String uri;
	/**
	 * This is still 0 only when a result was parsed.
	 */
	private int errorCode;

	StreamInfoTask(final Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected PlaylistResult doInBackground(final String... uris)
	{
		uri = uris[0];
		PlaylistResult result = null;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// A SHOUTcast server sends its status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					final StringBuilder page = new StringBuilder();
					final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) page.append(line);
					reader.close();
					result = parse(page.toString());
					if (result == null) errorCode = ERROR_BAD_PAGE;
				} else {
					errorCode = ERROR_NO_PAGE;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_NETWORK;
		}
		return result;
	}

	// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
	@SuppressWarnings("deprecation")
	private static PlaylistResult parse(final String page)
	{
		// Html.fromHtml strips the markup around the comma list. The limit of 7 keeps a title that
		// contains commas whole, e.g. "1,1,5,32,1,128,Song, Live" gives the title "Song, Live".
		final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// The six numbers are required, while the title may be missing and then becomes "".
		if (fields.length < 6) return null;
		final PlaylistResult result = new PlaylistResult(fields.length > 6 ? fields[6].trim() : "");
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final PlaylistResult result)
	{
		if (result != null) {
			listener.onStreamInfo(result);
		} else {
			// On failure the error is reported first and an empty result follows, so a listener
			// always gets onStreamInfo.
			listener.onStreamInfoError(uri, errorCode);
			listener.onStreamInfo(PlaylistResult.empty());
		}
	}
}
