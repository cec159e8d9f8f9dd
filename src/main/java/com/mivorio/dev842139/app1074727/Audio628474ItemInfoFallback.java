/*
 * Runnable that opens dialog 2 with track info built only from the item: title and description are
 * copied, while artist, album, year and the shoutcast field are blanked. Dialog 3, the pending
 * track-info item and the metadata task are cleared first.
 */
package com.mivorio.dev842139.app1074727;

final class Audio628474ItemInfoFallback
  implements Runnable
{
  final Audio628474 activity;
  final AudioItem item;

  Audio628474ItemInfoFallback(Audio628474 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio628474.clearTrackInfoItem(this.activity);
    Audio628474.clearMetadataTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio628474.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
