/*
 * Sets the activity's track info fields when a lookup returns, then opens dialog 2: title and
 * description come from the item, artist, album and year from the result, and the shoutcast field
 * is always cleared.
 */
package com.mivorio.dev842139.app1074727;

final class Audio628476TrackInfoCallback
  implements TrackInfoListener
{
  final Audio628476 activity;
  final AudioItem item;

  Audio628476TrackInfoCallback(Audio628476 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio628476.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // values from a previous track do not remain.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio628476.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // Here the metadata task is cleared only after every field has been filled.
    Audio628476.clearMetadataTask(this.activity);
    this.activity.showDialog(2);
  }
}
