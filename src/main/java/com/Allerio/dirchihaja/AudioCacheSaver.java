package com.Allerio.dirchihaja;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, and replies
 * SAVED or ERROR with FILENAME. It is started as a foreground service and goes to the foreground
 * itself.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground helpers show while they write.
     */
    static Notification getNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
        Intent reply = new Intent("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.SAVED");
        try
        {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
            if (cache == null)
            {
                throw new IOException("No audio cache is registered as " + fileName);
            }
            cache.write(this, fileName);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            reply.setAction("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Allerio.dirchihaja.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
