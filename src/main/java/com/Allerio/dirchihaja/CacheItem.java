package com.Allerio.dirchihaja;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track address, its size, whether its file
 * is in the cache (the flag), its file path and the temporary path it is downloaded to.
 */
public class CacheItem
{
    public enum Status
    {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public Status status;
    public int size;
    public boolean flag;
    public String path = "";
    public String tempPath = "";

    /**
     * An item with no state, for an address the cache does not know.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
