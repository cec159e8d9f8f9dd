package com.mivorio.dev842139.app1074727;

/** How the player gets a track's audio. */
enum PlaybackMode
{
    STREAM
}
