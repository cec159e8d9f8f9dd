package com.mivorio.dev842139.app1074727;

/** One entry of the audio cache: what became of a remote track and where its copy is kept. */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** A downloaded copy is kept at filePath. */
    public boolean pinned;
    public String filePath;
    /** Playback progress in percent. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
