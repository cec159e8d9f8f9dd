package com.mivorio.dev842139.app1074727;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and leaves the ad space empty.
 */
final class AdHelper
{
    static void attach(Activity activity, LinearLayout container)
    {
    }

    static void refresh()
    {
    }
}
