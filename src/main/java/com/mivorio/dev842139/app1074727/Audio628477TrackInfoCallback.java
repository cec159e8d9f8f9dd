package com.mivorio.dev842139.app1074727;

// Shows the track info dialog once the track info is available
final class Audio628477TrackInfoCallback implements TrackInfoListener 
{
	final Audio628477 owner;
	final AudioItem item;
	
	Audio628477TrackInfoCallback(Audio628477 owner, AudioItem item) 
	{ this.owner = owner; this.item = item; }
	
	// Called with the track info, or null if there is none
	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		owner.removeDialog(3);
		Audio628477.clearTrackInfoItem(owner);
		owner.trackInfoTitle = 
				item.title;
		// With no info the dialog is still shown; artist, album and year are blanked rather than
		// left from an earlier item.
		if (info != null)
		{
			owner.trackInfoArtist = 
					info.artist;
			owner.trackInfoAlbum = 
					info.album;
			owner.trackInfoYear = 
					info.year;
		}
		else
		{
			owner.trackInfoArtist = 
					"";
			owner.trackInfoAlbum = 
					"";
			owner.trackInfoYear = 
					"";
		}
		// Blanked in both cases; this callback never fills it.
		owner.trackInfoShoutcast = 
				"";
		owner.trackInfoDescription = 
				item.description;
		Audio628477.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio628477.clearMetadataTask(owner);
		owner.showDialog(2);
	}
}
