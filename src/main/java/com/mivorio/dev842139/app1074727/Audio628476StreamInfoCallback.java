/*
 * Stream info listener for the activity: a result is handed with the item to showStreamInfo, and
 * only a no-page or bad-page error records the failing uri in lastBadHtml.
 */
package com.mivorio.dev842139.app1074727;

final class Audio628476StreamInfoCallback
  implements StreamInfoTask.Listener
{
  final Audio628476 activity;
  final AudioItem item;

  Audio628476StreamInfoCallback(Audio628476 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(PlaylistResult result)
  {
    Audio628476.showStreamInfo(this.activity, this.item, result);
  }
  
  @Override
  public final void onStreamInfoError(String uri, int errorCode)
  {
    if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
      this.activity.lastBadHtml = uri;
    }
  }
}
