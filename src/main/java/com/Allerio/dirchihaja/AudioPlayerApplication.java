package com.Allerio.dirchihaja;

import android.app.Application;

/**
 * Hands the app's context to {@link NetworkUtils} and keeps the one {@link AudioItemLoader} that the
 * player screen and {@link AudioService} share, so one client is bound to the audio cache.
 */
public class AudioPlayerApplication extends Application
{
    AudioItemLoader audioItemLoader;

    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.init(this);
        audioItemLoader = new AudioItemLoader(this);
    }
}
