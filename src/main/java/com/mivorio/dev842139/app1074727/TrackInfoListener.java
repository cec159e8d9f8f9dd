package com.mivorio.dev842139.app1074727;

// Receives, on the UI thread, the tags read from a track, or null when they could not be read
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
