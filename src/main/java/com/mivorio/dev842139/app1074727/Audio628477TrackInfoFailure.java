package com.mivorio.dev842139.app1074727;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved
final class Audio628477TrackInfoFailure implements Runnable 
{
	final Audio628477 owner;
	
	Audio628477TrackInfoFailure(Audio628477 owner) 
	{ this.owner = owner; }
	
	@Override
	public final void run() 
	{
		// Nothing else is cleared here; the track info fields keep whatever they held.
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
