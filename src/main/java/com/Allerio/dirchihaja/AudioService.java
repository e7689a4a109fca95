/*
 * Runs one MediaPlayer at a time for a track started by a PLAY intent. When a track ends,
 * onCompletion looks up the following track in the static playlist and asks the application's
 * shared AudioItemLoader for it. onLoaded then plays the returned file. playingUri tracks the
 * current address and nextItem the pending one, and a new PLAY clears nextItem so a late load
 * result is dropped.
 */
package com.Allerio.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Plays a track's file with the platform's MediaPlayer and, at the end of it, goes on with the next
 * track of the playlist that the playlist manager told it about, loaded through the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, AudioItemLoader.AudioItemLoadListener
{
    static final String ACTION_PLAY = "com.Allerio.dirchihaja.AudioService.action.PLAY";
    static final String EXTRA_FROM_URI = "com.Allerio.dirchihaja.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.Allerio.dirchihaja.extra.TO_PATH";

    /**
     * Static and volatile so the playlist callbacks' writes are seen by onCompletion. While it is
     * null, completion stops the service.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    private String playingUri;
    private AudioItem nextItem;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            // Drops any pending next track, so its load result is ignored in onLoaded.
            nextItem = null;
            play(intent.getStringExtra(EXTRA_FROM_URI), intent.getStringExtra(EXTRA_TO_PATH));
        }
        return START_NOT_STICKY;
    }

    private void play(String fromUri, String file)
    {
        // Releases the previous player first, so at most one MediaPlayer holds resources.
        release();
        playingUri = fromUri;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try
        {
            player.setDataSource(file);
            // prepare() is synchronous, so it blocks until the file is ready, and any failure
            // falls into the catch below.
            player.prepare();
            player.start();
        }
        catch (IOException | RuntimeException ex)
        {
            Log.e("AudioService", "Unable to play " + file, ex);
            release();
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Playlist current = playlist;
        List<AudioItem> tracks = (current != null) ? current.tracks : null;
        nextItem = null;
        // Stops at size - 1 so the last track has no successor. For example, with three tracks
        // playing index 2, nextItem stays null and the service stops. With duplicate addresses the
        // first match wins.
        for (int i = 0; tracks != null && i < tracks.size() - 1; i++)
        {
            if (tracks.get(i).path.equals(playingUri))
            {
                nextItem = tracks.get(i + 1);
                break;
            }
        }
        if (nextItem != null)
        {
            ((AudioPlayerApplication) getApplication()).audioItemLoader.load(nextItem, this);
        }
        else
        {
            stopSelf();
        }
    }

    @Override
    public void onLoaded(AudioItemResult result)
    {
        // A track started from the screen meanwhile clears nextItem and keeps playing.
        if (nextItem != null && result.file != null)
        {
            // Playing nextItem.path makes it the new playingUri, so the next completion continues
            // from this track.
            play(nextItem.path, result.file);
        }
    }

    @Override
    public void onError(String errorMessage, int errorCode)
    {
        Log.w("AudioService", errorMessage + " (" + errorCode + ")");
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // Frees the player when the service stops, including after stopSelf.
        release();
        super.onDestroy();
    }
}
