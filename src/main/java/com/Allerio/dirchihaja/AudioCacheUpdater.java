package com.Allerio.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in the cache map of a file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or the one its
 * file holds), saves it, and replies SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY. It goes to the foreground itself.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.Allerio.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Allerio.dirchihaja.extra.KEY");
        String path = intent.getStringExtra("com.Allerio.dirchihaja.extra.PATH");
        Intent reply = new Intent("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.read(this, fileName);
                }
                catch (FileNotFoundException ex)
                {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, fileName);

            reply.putExtra("com.Allerio.dirchihaja.extra.PATH", path);
            reply.putExtra("com.Allerio.dirchihaja.extra.AUTOPLAY", intent.getBooleanExtra("com.Allerio.dirchihaja.extra.AUTOPLAY", false));
            reply.putExtra("com.Allerio.dirchihaja.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.Allerio.dirchihaja.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            reply.setAction("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.Allerio.dirchihaja.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
