package com.mivorio.dev842139.app1074727;

// Receives the stream info requested for an audio item
final class Audio628477StreamInfoCallback implements StreamInfoTask.Listener 
{
	final Audio628477 owner;
	final AudioItem item;
	
	Audio628477StreamInfoCallback(Audio628477 owner, AudioItem item) 
	{ this.owner = owner; this.item = item; }
	
	// Called with the result of the request
	@Override
	public final void onStreamInfo(PlaylistResult result) 
	{
		Audio628477.showStreamInfo(owner, item, result);
	}

    // Called when the request fails
	@Override
	public final void onStreamInfoError(String uri, int errorCode) 
	{
		// Remember a stream whose status page is missing or bad
		if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
		{
			// Only the latest such URI is kept; a later missing or bad page overwrites it.
			owner.lastBadHtml = uri;
		}
	}
}
