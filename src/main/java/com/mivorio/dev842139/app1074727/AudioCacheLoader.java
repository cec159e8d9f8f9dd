/*
 * Restores a saved audio cache index from a private app file on the IntentService worker thread
 * and registers it with AudioCacheService under the file's name. onHandleIntent calls load, which
 * fills a new map sized by AudioCacheService.getMaxCacheSize through readFrom. The outcome chooses
 * the suffix of a local broadcast that carries back all the request's extras, so a receiver can
 * match the reply to its request.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name; broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.mivorio.dev842139.app1074727.extra.FILENAME");
        String result;
        try
        {
            // The map is registered only if load returns, so a read that throws leaves the
            // registry as it was.
            AudioCacheService.registerCacheMap(fileName, load(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.mivorio.dev842139.app1074727.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        // The map gets the current size limit, so a file with more entries keeps only the last
        // ones read; with no delete callback, evicted entries lose their files without any report.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
        {
            map.readFrom(in);
        }
        return map;
    }
}
