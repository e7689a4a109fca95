package com.Allerio.dirchihaja;

/**
 * Told on the main thread what the tags of a track say; null when the file has none.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
