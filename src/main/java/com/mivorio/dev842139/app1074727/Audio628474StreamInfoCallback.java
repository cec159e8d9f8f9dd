/*
 * Listener for a stream info lookup: a result goes to the activity's showStreamInfo with the item,
 * and a no-page or bad-page error stores the failing uri in lastBadHtml; other error codes are
 * ignored.
 */
package com.mivorio.dev842139.app1074727;

final class Audio628474StreamInfoCallback
  implements StreamInfoTask.Listener
{
  final Audio628474 activity;
  final AudioItem item;

  Audio628474StreamInfoCallback(Audio628474 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(PlaylistResult result)
  {
    Audio628474.showStreamInfo(this.activity, this.item, result);
  }
  
  @Override
  public final void onStreamInfoError(String uri, int errorCode)
  {
    if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
      this.activity.lastBadHtml = uri;
    }
  }
}
