/*
 * Fills the owner's track-info fields from the AudioItem's own title and description and blanks
 * the artist, album, year and shoutcast fields. It removes dialog 3 and clears the pending item
 * and metadata task before showing dialog 2.
 */
package com.mivorio.dev842139.app1074727;

// Shows the track info dialog with only the item's own title and description
final class Audio628477ItemInfoFallback implements Runnable 
{
	final Audio628477 owner;
	final AudioItem item;
	
	Audio628477ItemInfoFallback(Audio628477 owner, AudioItem item) 
	{ this.owner = owner; this.item = item; }
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio628477.clearTrackInfoItem(owner);
		Audio628477.clearMetadataTask(owner);
		owner.trackInfoTitle = 
				item.title;
		owner.trackInfoArtist = 
				"";
		owner.trackInfoAlbum = 
				"";
		owner.trackInfoYear = 
				"";
		owner.trackInfoShoutcast = 
				"";
		owner.trackInfoDescription = 
				item.description;
		Audio628477.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
