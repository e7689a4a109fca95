/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the work from the action
 * suffix after ACTION. Load reads a file through PlaylistLoader, expand rebuilds the current
 * playlist from four string-array resources through PlaylistExpander, and save writes the current
 * playlist. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so static helpers such as getStatus can report progress without a service instance. A CANCEL
 * intent is handled in onStartCommand as soon as it arrives; the static currentPlaylist carries
 * the result of one request into the next.
 */
package com.Allerio.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Allerio.dirchihaja.Playlist.PlaylistExpander;
import com.Allerio.dirchihaja.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for managing playlists that handles and queues
 * asynchronous requests (expressed as {@link Intent}s) on a background thread. It can
 * load, save or expand playlists and broadcasts the results to other components of
 * the app.</p>
 * <p>You can load, save, or expand a playlist, or cancel any background loading or
 * expanding that may be in progress.</p>
 * <p>To post a request to this service you use {@link
 * android.content.Context#startService(Intent)}.</p>
 */
public class Audioplayer_1589969693_8d5ee095a9_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy, on the
     * main thread, read status or cancel the loader and expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Request actions are ACTION plus LOAD, EXPAND, SAVE or CANCEL; result broadcasts are
     * BROADCAST plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
     * ERROR.
     */
    private static final String ACTION = "com.Allerio.dirchihaja.Audioplayer_1589969693_8d5ee095a9.PlaylistManager.action.";
    private static final String BROADCAST = "com.Allerio.dirchihaja.Audioplayer_1589969693_8d5ee095a9.PlaylistManager.broadcast.";
    /**
     * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name.
     */
    private static final String PRIVATE_PREFS = "com.Allerio.dirchihaja.Audioplayer_1589969693_8d5ee095a9.PlaylistManager";
    private static final String PKG = "com.Allerio.dirchihaja.";

    /**
     * <p>Intent extra containing constant name of a {@link PlaylistStatus} constant.</p>
     */
    public static final String EXTRA_STATUS = PKG + "PlaylistManager.extra.STATUS";

    /**
     * <p>Intent extra containing a file name.</p>
     */
    public static final String EXTRA_FILENAME = PKG + "PlaylistManager.extra.FILENAME";

    /**
     * <p>Intent extra containing the length of time in milliseconds beyond which a
     * playlist should be considered to be stale.</p>
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * <p>Intent extra containing the resource id of a string array.</p>
     */
    public static final String EXTRA_FILES_RES_ID = PKG + "PlaylistManager.extra.FILES_RES_ID";

    /**
     * <p>Intent extra containing the resource id of a string array.</p>
     */
    public static final String EXTRA_TITLES_RES_ID = PKG + "PlaylistManager.extra.TITLES_RES_ID";

    /**
     * <p>Intent extra containing the resource id of a string array.</p>
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * <p>Intent extra containing the resource id of a string array.</p>
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * <p>Intent extra containing a boolean indicating whether or not a playlist should
     * be saved immediately after expanding.</p>
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * <p>Intent extra containing unique identifier of a {@link Playlist}.</p>
     */
    public static final String EXTRA_PLAYLIST_ID = PKG + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * <p><i>Default value:</i> one day.</p>
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;



    /**
     * <p>Sets the name used to label the worker thread.</p>
     */
    public Audioplayer_1589969693_8d5ee095a9_PlaylistManager() { super("Audioplayer_1589969693_8d5ee095a9_PlaylistManager"); }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is never reported STALE; without the extra, onHandleIntent would fall back to
     * one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION + "LOAD", null, context, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, the loader errors, the file is stale, missing or
     * unreadable. All but a cancel set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if(null == loader) {
            return playlist;
        }

        try {
            // Taken before the file is read, so the age is measured from when the request started.
            long timestamp = System.currentTimeMillis();

            loader.readFile(this, filename);

            if(loader.isCancelled() || loader.hasError()) {
                if(loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancel without an error sets no status here; onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                return playlist;
            }

            // For example, with timestamp 100,000,000 and loader.timestamp 10,000,000, age is
            // 90,000,000, which exceeds the default 86,400,000, so the playlist is STALE.
            long age = timestamp - loader.timestamp;

            // Only a positive maximum age can make a playlist stale
            if((0 < maxAge) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation and sends its broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // otherwise a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * <p>Returns the last status stored by the playlist manager.</p>
     *
     * @param context    The application context.
     *
     * @return A {@link PlaylistStatus} constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);

        if(null != prefs) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Matches PRIVATE_PREFS plus a dot, so getPrefix() + "broadcast." equals BROADCAST and
     * getPrefix() + "action." equals ACTION.
     */
    public static String getPrefix() { return "com.Allerio.dirchihaja.Audioplayer_1589969693_8d5ee095a9.PlaylistManager."; }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename gives ERROR_SAVING; a null
        // filename is left out of the error broadcast.
        if((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // SAVING is set before the write so onDestroy leaves the writing loader alone.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with a writer for this playlist, so a CANCEL arriving during
        // the write marks this loader cancelled.
        loader = new PlaylistLoader(playlist);

        if(null == loader) {
            return;
        }

        try {
            loader.writeFile(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step, so getStatus from other components sees
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus("STATUS", this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // commit() writes synchronously on the worker thread, so the new status is readable once
        // setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);

        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if(null != editor) {
                editor.putString(key, value.name());

                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, one of ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING,
        // CANCELLED_EXPANDING or ERROR_SAVING, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the stored status rather than the instance field, so any context in the
     * app can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not interrupt save
        if(!(PlaylistStatus.SAVING == status)) {
            if(null != loader) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(null != expander) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; queued intents are handled one after another, so only one
        // request uses loader, expander and currentPlaylist at a time.
        if(null != intent) {
            String action = intent.getAction();

            if((ACTION + "LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent passes 0 to
                // skip the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Any one of three signals counts: the service flag, the loader's state, or a
                // cancelled expander left over from an earlier request.
                if(this.cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (null != playlist) {
                    Intent bIntent = new Intent();

                    bIntent.setAction(BROADCAST + "PLAYLIST_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when the load succeeds; a failed load keeps
                    // the previous playlist.
                    currentPlaylist = playlist;
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(bIntent);
                }
                else {
                    Intent bIntent = new Intent();

                    bIntent.setAction(BROADCAST + "PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    bIntent.putExtra(EXTRA_STATUS, this.status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(bIntent);
                }
            }
            else if((ACTION + "EXPAND").equals(action)) {
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist, not on a file.
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                playlist = getCurrentPlaylist();

                if(null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is missing.
                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // An empty filename turns saving off; a null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if(!("".equals(filename))) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Checked before any resources are read, so a cancel that came in earlier skips
                // the build.
                if(this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }
                else if(null != playlist) {
                    Resources res = getResources();

                    if(null != res) {
                        // The new playlist keeps the current id, title, creator, info, annotation
                        // and image, but its tracks come from the four resource arrays.
                        expander = new PlaylistExpander(playlist.id, playlist.title);

                        if(null != expander) {
                            String[] fileStrings = res.getStringArray(files);
                            String[] titleStrings = res.getStringArray(titles);
                            String[] descriptionStrings = res.getStringArray(descriptions);
                            String[] trackTypeStrings = res.getStringArray(trackTypes);

                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            playlist = expander.withTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // Checked after the build, because onStartCommand or onDestroy may cancel the
                // expander while it works.
                if((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                if(null != playlist) {
                    // Order matters: status, AudioService, currentPlaylist, broadcast, then the
                    // optional save, which moves status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service plays on from the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent bIntent = new Intent();

                    bIntent.setAction(BROADCAST + "PLAYLIST_EXPANDED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(bIntent);

                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else if((ACTION + "SAVE").equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if((ACTION + "CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            String action = intent.getAction();

            if((ACTION + "CANCEL").equals(action)) {
                // The worker sees this flag, or the cancelled loader or expander, and reports a
                // CANCELLED status instead of a result.
                this.cancelled = true;

                if(null != loader) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if(null != expander) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed on to be queued, so CANCEL also reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
