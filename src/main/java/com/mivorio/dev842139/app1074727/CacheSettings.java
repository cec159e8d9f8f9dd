package com.mivorio.dev842139.app1074727;

import android.os.Environment;

/** The audio cache's settings; the app has no screen to change them, so both are on. */
public final class CacheSettings
{
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /** Tracks left queued are downloaded when the playlist is shown again. */
    public static boolean isAutoQueueEnabled()
    {
        return true;
    }

    /** The cache directory lies on the external storage. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
