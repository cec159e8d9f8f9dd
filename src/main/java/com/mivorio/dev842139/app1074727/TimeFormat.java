package com.mivorio.dev842139.app1074727;

import java.util.Locale;

/** Formats a track position in milliseconds as m:ss. */
final class TimeFormat
{
    static String format(int millis)
    {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
