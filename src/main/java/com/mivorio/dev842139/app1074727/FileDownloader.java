/*
 * Downloads one file per request intent and reports each stage through local broadcasts.
 * onStartCommand records cancel requests at once on the calling thread, while onHandleIntent runs
 * the downloads in turn. onHandleIntent checks the shared cancelTimes map before it starts and
 * again after each read. Bytes go to a file named with AudioCacheMap.PARTIAL_SUFFIX and are
 * renamed to the target path only after the whole body has been read. An IOException after
 * DOWNLOADING ends in an ERROR broadcast that carries the exception text.
 */
package com.mivorio.dev842139.app1074727;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request after another, and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL stops the requests for its URI made
 * before it, running or queued.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app1074727.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app1074727.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev842139.app1074727.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Time of the latest cancel request for each URI */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Marked at once: the download it stops may be running on the worker thread
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel intent is still queued like any other, so the worker thread receives it later
        // as well.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timeStamp)
    {
        // A request is cancelled when the latest cancel for its URI has a time stamp at or after
        // its own. For example, a cancel stamped 1000 stops requests stamped 900 or 1000 but not
        // one stamped 1100. A missing TIMESTAMP counts as 0.
        final Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timeStamp;
    }

    private Intent reply(Intent request, String what)
    {
        // The action is BROADCAST_PREFIX plus the stage, as in ...broadcast.DOWNLOADED. All
        // request extras are copied, so receivers get FROM_URI, TO_PATH and the rest back.
        final Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancels took effect in onStartCommand already, so here they are only consumed.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final long timeStamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // The request was cancelled while still queued, so no connection is opened and no
        // DOWNLOADING is sent.
        if (isCancelled(fromUri, timeStamp))
        {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        // Writing beside the target keeps a half-read body away from toPath.
        final File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any code but 200, including 204 or 206, becomes an IOException and takes the error
            // path below.
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after ';' and letter case are dropped before the lookup, so "Audio/MPEG;
            // charset=x" matches the entry "audio/mpeg". List entries therefore have to be lower
            // case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 means the first chunk always sends PROGRESS. After that, PROGRESS goes
            // out at most once per PROGRESS_INTERVAL_MS.
            long progressTime = 0;
            boolean cancelled = false;
            // Try-with-resources closes both streams before the rename or delete below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // The check runs after each read returns, so a cancel takes effect within one
                    // buffer, or once a blocked read returns.
                    if (isCancelled(fromUri, timeStamp))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    if (now - progressTime >= PROGRESS_INTERVAL_MS)
                    {
                        progressTime = now;
                        final Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            if (cancelled)
            {
                // Nothing was written at toPath, so removing the partial file is all the cleanup
                // needed.
                partial.delete();
                send(reply(intent, "CANCELLED"));
            }
            else if (partial.renameTo(new File(toPath)))
            {
                send(reply(intent, "DOWNLOADED"));
            }
            else
            {
                // A failed rename falls into the catch below, which deletes the partial file and
                // reports ERROR.
                throw new IOException("Unable to rename " + partial);
            }
        }
        catch (IOException e)
        {
            // This is also reached for bad URLs, HTTP errors and refused types. File.delete just
            // returns false when no partial file was created.
            partial.delete();
            final Intent error = reply(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            send(error);
        }
        finally
        {
            // connection is still null when the URL constructor or openConnection threw.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
