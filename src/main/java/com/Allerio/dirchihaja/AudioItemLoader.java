package com.Allerio.dirchihaja;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads audio items for playing through {@link AudioCacheService}, to which it is bound: a track
 * already in the cache gives its file at once, any other is downloaded first. Each listener hears
 * {@link AudioItemLoadListener#onLoaded} once; when there is nothing to play,
 * {@link AudioItemLoadListener#onError} comes first, with -1 for a failed download and -3 for an
 * address that the cache refuses (none, or no network).
 */
public class AudioItemLoader implements ServiceConnection, CacheCallbacks.StatusListener
{
    public interface AudioItemLoadListener
    {
        void onLoaded(AudioItemResult result);

        void onError(String errorMessage, int errorCode);
    }

    /**
     * The app-private file that the cache map is kept in.
     */
    static final String CACHE_FILE = "audio_cache.json";

    private final Context context;
    private CacheCallbacks cache;
    private boolean bound;
    private final Map<String, AudioItem> items = new LinkedHashMap<>();
    private final Map<String, AudioItemLoadListener> listeners = new HashMap<>();

    AudioItemLoader(Context context)
    {
        this.context = context;
    }

    /**
     * Binds the audio cache, once.
     */
    void bind()
    {
        if (!bound)
        {
            bound = context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    void load(AudioItem item, AudioItemLoadListener listener)
    {
        items.put(item.path, item);
        listeners.put(item.path, listener);
        if (cache != null)
        {
            request(item.path);
        }
        else
        {
            bind();
        }
    }

    /**
     * The file of a track that is in the cache, or null.
     */
    String getCachedFile(String fromUri)
    {
        String file = (cache != null && fromUri != null && cache.isCached(fromUri)) ? cache.getItemFilePath(fromUri) : null;
        return (file != null && new File(file).exists()) ? file : null;
    }

    private void request(String fromUri)
    {
        if (!cache.download(fromUri, false, false, null))
        {
            fail(fromUri, R.string.track_not_available, -3);
        }
    }

    private void fail(String fromUri, int messageId, int errorCode)
    {
        AudioItem item = items.remove(fromUri);
        AudioItemLoadListener listener = listeners.remove(fromUri);
        listener.onError(context.getString(messageId, item.title), errorCode);
        listener.onLoaded(new AudioItemResult(null));
    }

    @Override
    public void onStatusChanged(String key, CacheItem.Status status)
    {
        if (listeners.containsKey(key))
        {
            if (status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.READY)
            {
                items.remove(key);
                listeners.remove(key).onLoaded(new AudioItemResult(cache.getItemFilePath(key)));
            }
            else if (status == CacheItem.Status.ERROR)
            {
                fail(key, R.string.unable_to_download_track, -1);
            }
            else if (status == CacheItem.Status.CANCELLED)
            {
                items.remove(key);
                listeners.remove(key);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        cache = ((LocalBinder<AudioCacheService>) binder).getService();
        cache.setStatusListener(this);
        cache.setCurrentFile(CACHE_FILE);
        for (String fromUri : items.keySet().toArray(new String[0]))
        {
            request(fromUri);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        cache = null;
    }
}
