/*
 * Cancels reach the service in two steps: onStartCommand records the cancel time on the main
 * thread at once, and the same intent is later queued behind earlier requests. onHandleIntent
 * takes the queued intents one at a time on the worker thread. Each download checks the shared
 * cancelTimes map before it starts and after each chunk it reads. When the queued cancel is
 * handled, every request sent before it has already run, so its entry can be dropped.
 */
package com.Allerio.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
 * Downloads one address per request, on its worker thread, to a temporary file and then to the
 * requested path, and replies with local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR, each with the address and the cache file name of the request.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.Allerio.dirchihaja.extra.";
    private static final String BROADCAST = "com.Allerio.dirchihaja.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.Allerio.dirchihaja.FileDownloader.action.CANCEL";

    /**
     * Address to the time of the latest cancel: it stops every download of that address requested
     * before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread, so a running download sees it at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // A cancel without TIMESTAMP is stored as Long.MAX_VALUE, so it stops every download
            // of that address until the queued cancel clears the entry.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // remove(key, value) drops the entry only if it still holds this cancel's time, so a newer
        // cancel recorded meanwhile by onStartCommand stays in force.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Every download queued before this cancel has been handled by now.
            cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        else if (fromUri != null)
        {
            download(intent, fromUri);
        }
    }

    private boolean isCancelled(Intent request, String fromUri)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request with no TIMESTAMP counts as 0, so any recorded cancel stops it. For example,
        // with a cancel at 500, a request stamped 400 is cancelled (400 <= 500), while one stamped
        // 600 runs.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void download(Intent request, String fromUri)
    {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        // The partial file sits beside the target, so the finished file is moved by renaming it
        // within the same directory.
        File temp = new File(toPath + ".tmp");
        if (isCancelled(request, fromUri))
        {
            localBroadcastManager.sendBroadcast(reply("CANCELLED", request));
            return;
        }
        // A file already at the path is a finished download: without OVERWRITE it is kept.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists())
        {
            replyDownloaded(request);
            return;
        }
        localBroadcastManager.sendBroadcast(reply("DOWNLOADING", request));

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // A reply outside 200 to 299 is thrown as an IOException, so the catch block deletes
            // the temp file and sends ERROR with this message.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters and case are stripped before the lookup: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header becomes "", which the list can also name.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
            {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }

            // getContentLength gives -1 when the length is unknown; the progress reply then
            // reports the bytes read so far as the total.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[64 * 1024];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // The check runs after each read of up to 64 KiB and before that chunk is
                    // written. The stream is closed before the partial file is deleted.
                    if (isCancelled(request, fromUri))
                    {
                        out.close();
                        temp.delete();
                        localBroadcastManager.sendBroadcast(reply("CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    Intent reply = reply("PROGRESS", request);
                    reply.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    reply.putExtra(EXTRA + "TOTAL_BYTES", (total >= 0) ? total : progress);
                    localBroadcastManager.sendBroadcast(reply);
                }
            }
            // With OVERWRITE the old target is deleted first. A failed delete or a failed rename
            // is reported as ERROR.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target))
            {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            replyDownloaded(request);
        }
        catch (IOException ex)
        {
            temp.delete();
            Intent reply = reply("ERROR", request);
            reply.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage());
            localBroadcastManager.sendBroadcast(reply);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void replyDownloaded(Intent request)
    {
        Intent reply = reply("DOWNLOADED", request);
        // AUTOPLAY and the pending intent are passed on only with DOWNLOADED, both for a new file
        // and for one kept because it already existed.
        reply.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
        {
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        localBroadcastManager.sendBroadcast(reply);
    }

    /**
     * A reply with the request's address, path and cache file name.
     */
    private Intent reply(String action, Intent request)
    {
        Intent reply = new Intent(BROADCAST + action);
        // The default category lets the reply match filters that add CATEGORY_DEFAULT. Every reply
        // copies the address, target path and cache file name, so a receiver can tell which
        // request it answers.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return reply;
    }
}
