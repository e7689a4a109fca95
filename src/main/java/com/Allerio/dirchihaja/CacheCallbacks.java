package com.Allerio.dirchihaja;

import android.app.PendingIntent;

/**
 * The calls that a client bound to {@link AudioCacheService} makes on it.
 */
public interface CacheCallbacks
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * The listener is told of every state change of the current cache.
     */
    void setStatusListener(StatusListener listener);

    void setCurrentFile(String fileName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isCached(String fromUri);

    String getItemFilePath(String fromUri);
}
