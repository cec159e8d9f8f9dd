package com.mivorio.dev842139.app1074727;

/** Told of each change to an entry of an AudioCacheMap. */
public interface StatusListener
{
    /**
     * Called with the entry's key and the state it has just taken.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
