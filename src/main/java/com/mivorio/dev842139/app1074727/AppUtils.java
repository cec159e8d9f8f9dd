package com.mivorio.dev842139.app1074727;

import android.content.Context;

/** Facts about the app itself. */
final class AppUtils
{
    /** Index of the app's theme; the app has one theme, index 0. */
    static int getThemeIndex(Context context)
    {
        return 0;
    }

    /** The app's name as the launcher shows it; it is the same under every theme. */
    static String getAppName(Context context, int themeIndex)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
