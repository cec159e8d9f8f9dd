/*
 * Fills the activity's track info fields when a lookup returns and opens dialog 2: title and
 * description come from the item, artist, album and year from the result, and the shoutcast field
 * is blanked.
 */
package com.mivorio.dev842139.app1074727;

final class Audio628474TrackInfoCallback
  implements TrackInfoListener
{
  final Audio628474 activity;
  final AudioItem item;

  Audio628474TrackInfoCallback(Audio628474 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio628474.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings so
    // nothing from an earlier track remains.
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
    Audio628474.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // The metadata task is cleared here only after every field has been set.
    Audio628474.clearMetadataTask(this.activity);
    this.activity.showDialog(2);
  }
}
