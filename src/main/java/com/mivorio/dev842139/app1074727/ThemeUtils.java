package com.mivorio.dev842139.app1074727;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours of the app's themes. */
final class ThemeUtils
{
    private static final int LIGHT = 0;
    private static final int DARK = 1;

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attrRes)
    {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) return 0;
        return value.resourceId;
    }

    /** Whether a theme is light (dark text) or dark (light text), read from its primary text colour. */
    static int getThemeStyle(Context context, int themeRes)
    {
        final TypedArray array = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
        final int textColor = array.getColor(0, Color.BLACK);
        array.recycle();
        return ColorUtils.calculateLuminance(textColor) > 0.5 ? DARK : LIGHT;
    }

    /** The primary text colour of a light or dark theme. */
    static int getColorFromStyle(int themeStyle)
    {
        return themeStyle == DARK ? 0xDFFFFFFF : 0xDF000000;
    }

    /** A colour dimmed halfway towards the background of a light or dark theme. */
    static int getBlendedColor(int themeStyle, int color)
    {
        return ColorUtils.blendARGB(color, themeStyle == DARK ? Color.BLACK : Color.WHITE, 0.5f);
    }

    /** The colour a theme attribute resolves to. */
    static int getThemeColor(Context context, int attrRes)
    {
        final TypedArray array = context.obtainStyledAttributes(new int[] {attrRes});
        final int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
