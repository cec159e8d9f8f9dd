package com.mivorio.dev842139.app1074727;

/** Marks a service that holds the audio of a screen's playlist. */
public interface PlaylistHolder
{
}
