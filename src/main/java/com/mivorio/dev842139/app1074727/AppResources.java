package com.mivorio.dev842139.app1074727;

/** The app's own resource arrays, under the names its views use. */
final class AppResources
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
