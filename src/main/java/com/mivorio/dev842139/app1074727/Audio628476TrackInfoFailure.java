/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app1074727;

import android.widget.Toast;

final class Audio628476TrackInfoFailure
  implements Runnable
{
  final Audio628476 activity;

  Audio628476TrackInfoFailure(Audio628476 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
