/*
 * Runnable that opens dialog 2 with track info from the item alone: title and description are
 * copied, while artist, album, year and the shoutcast field are set to empty strings. Dialog 3,
 * the pending track-info item and the metadata task are cleared first.
 */
package com.mivorio.dev842139.app1074727;

final class Audio628476ItemInfoFallback
  implements Runnable
{
  final Audio628476 activity;
  final AudioItem item;

  Audio628476ItemInfoFallback(Audio628476 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio628476.clearTrackInfoItem(this.activity);
    Audio628476.clearMetadataTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio628476.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
