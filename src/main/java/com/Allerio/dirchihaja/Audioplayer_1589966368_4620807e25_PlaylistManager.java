/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. It also stores a status enum in private shared preferences so that
 * other components can poll it through readStatus and the is* helpers. onHandleIntent dispatches
 * on the action: load reads a file through Playlist.PlaylistLoader, checks its age, notifies
 * AudioService and publishes the result to the static currentPlaylist; expand rebuilds the current
 * playlist from four string-array resources and can then save it; save writes currentPlaylist.
 * Cancellation comes in through onStartCommand on the main thread, which sets the volatile flags
 * and cancels the active loader or expander.
 */
package com.Allerio.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589966368_4620807e25_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.Allerio.dirchihaja";

	// Prefix of the actions, broadcasts and preferences of this service
	private static final String PLAYER_PACKAGE_NAME =
			PACKAGE_NAME + ".Audioplayer_1589966368_4620807e25";

	public static final String ACTION_LOAD   = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	// Broadcast actions for local broadcasts
	public static final String PLAYLIST_LOADED =
			PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
			PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =
    		PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =
    		PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR =
			PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

    // Filename of the playlist
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    /** If the playlist to load is older than this (in ms), it will not be used. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource ids of the string arrays used for expansion.
    public static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
     * fits in an int before widening to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist
     * callers; onHandleIntent assigns it only after a load or expand succeeds.
     */
    private static Playlist currentPlaylist;

	/** LocalBroadcastManager to be used to send notification of various events that occur */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

    private static final String PREFS_NAME =
    		PLAYER_PACKAGE_NAME + ".PlaylistManager";

    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	/**
	 * Replaced on every load and save so that a cancel from onStartCommand or onDestroy reaches
	 * only the operation in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// For Intents
    public Audioplayer_1589966368_4620807e25_PlaylistManager()
    {
        super("Audioplayer_1589966368_4620807e25_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
        	Audioplayer_1589966368_4620807e25_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check, because loadPlaylist compares ages only
        // when the limit is above zero.
        intent.putExtra(Audioplayer_1589966368_4620807e25_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Return null if unsuccessful for any reason
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Returns null when the load is cancelled, fails, is stale or throws. Status is left
    	// unchanged when the loader reports cancelled after open.
    	Playlist p = null;

    	loader = new Playlist.PlaylistLoader();

    	if (loader == null)
    		return p;

    	try
    	{
    		long start = System.currentTimeMillis();

    		// Checked exceptions from reading land in the catch blocks below, each of which sets a
    		// status and leaves p null.
    		loader.readFile(this, filename);

    		if (loader.hasError())
    			setStatus(PlaylistStatus.ERROR_LOADING);

    		// A cancelled loader returns without touching the status; onHandleIntent then sees
    		// loader.isCancelled() and sets CANCELLED_LOADING.
    		if (loader.isCancelled() || loader.hasError())
    			return p;

            // Age is measured from just before the read started. Example: start 1,000,000 and
            // timestamp 900,000 give an age of 100,000 ms, which is fresh under the 86,400,000
            // default. A negative age, from a timestamp later than start, counts as stale.
            long playlistAge =  start - loader.timestamp;

            if (maxAgeMillisecs > 0)
            {
                if (playlistAge < 0 || playlistAge > maxAgeMillisecs)
                {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }
            }

            p = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent assigns
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(p);
    	}
    	catch (FileNotFoundException e)
    	{
    		// Java requires this subclass of IOException to be caught before the IOException
    		// handler below.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException e)
    	{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

    	return p;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus d = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS_KEY))
            {
                String s = prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, d.name());

                return PlaylistStatus.valueOf(s);
            }
        }

        return d;
    }


    public static String getPrefix()
    {
    	// The prefix of this service's actions and broadcasts, the preferences name and a dot.
    	return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it moves
     * through SAVING to SAVED or ERROR_SAVING, and sends a PLAYLIST_SAVED or ERROR broadcast to
     * match.
     */
    private void savePlaylist(Playlist p, String filename)
    {
    	if (p == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);

    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);

    	loader = new Playlist.PlaylistLoader(p);

    	if (loader == null)
    	{
    		return;
    	}

    	try
    	{
			loader.writeFile(this, filename);

			setStatus(PlaylistStatus.SAVED);

			this.broadcastSaved(filename);
		}
    	catch (IOException e)
    	{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Keeps the volatile field and the preference in step, so the static is* helpers see the same
     * state as this instance.
     */
    private void setStatus(PlaylistStatus s)
    {
    	status = s;
    	saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void broadcastSaved(String filename)
    {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs == null)
    		return;

		SharedPreferences.Editor e = prefs.edit();
		if (e != null)
		{
			e.putString(key, value.name());
			// commit writes synchronously, so a readStatus call that follows sees the new value;
			// it runs on whatever thread called setStatus.
			e.commit();
		}
    }

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn why the operation failed from this name, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
		    intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s = readStatus(cw);

        return (s == PlaylistStatus.LOADING) ||
               (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s = readStatus(cw);

        return (s == PlaylistStatus.SAVING) ||
               (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

		// Every broadcast in this class goes through this manager, so it must be set before
		// onHandleIntent runs, which onCreate guarantees.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is marked CANCELLED. The
		// expander below is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			// If saving, don't interrupt it
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}

		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
        	// LOADING is stored before the filename is validated, so isLoadingOrExpanding reports
        	// true for the whole request.
        	setStatus(PlaylistStatus.LOADING);

        	final String filename = intent.getStringExtra(EXTRA_FILENAME);

        	// If not set, then use default age (1 day)
        	final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1589966368_4620807e25_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        	if (filename == null || "".equals(filename))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);

        		return;
        	}

        	// Using intermediate local copy of currentPlaylist so that
        	// we do not set the static one unless we are ready for it to be read.
        	Playlist localPlaylist = loadPlaylist(filename, maxAgeMillisecs);

        	// Checked after loadPlaylist returns, so a cancel that arrived during the read wins
        	// over any result and currentPlaylist stays unchanged.
        	if (cancelled || (loader != null && loader.isCancelled())
        		|| (expander != null && expander.isCancelled()))
        	{
        		setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);

        		return;
        	}

        	if (localPlaylist != null)
        	{
        		// Create an Intent and broadcast that the playlist was
        		// loaded successfully
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(PLAYLIST_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        		// The static is assigned only on success, so readers never see a partly loaded or
        		// failed playlist.
        		currentPlaylist = localPlaylist;

        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);

        		localBroadcastManager.sendBroadcast(broadcastIntent);
        	}
        	else
        	{
        		// Create an Intent and broadcast that the playlist was not loaded
        		// successfully
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        		// The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		localBroadcastManager.sendBroadcast(broadcastIntent);
        	}
        }
        else if (ACTION_EXPAND.equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);

        	// Snapshot of the static so that a concurrent setCurrentPlaylist cannot change the
        	// source halfway through the expansion.
        	final Playlist oldPlaylist = currentPlaylist;
        	Playlist newPlaylist = null;

            if (oldPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

        	// Callers must supply all four ids; with the 0 default, getStringArray below finds no
        	// resource and throws Resources.NotFoundException.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A missing filename gives null, "".equals(null)
			// is false, and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        		broadcastError(null, oldPlaylist.id);

        		return;
            }
        	else if (oldPlaylist != null)
        	{
        		Resources resources = this.getResources();

        		if (resources != null)
        		{
					// The new playlist keeps the old id and title; the next lines copy annotation,
					// image, creator and info, and the tracks come from the resource arrays.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                	if (expander != null)
                	{
                    	String[] files = resources.getStringArray(filesResId);
        			    String[] titles = resources.getStringArray(titlesResId);
                    	String[] descriptions = resources.getStringArray(descriptionsResId);
                    	String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.annotation = oldPlaylist.annotation;
                        expander.image = oldPlaylist.image;
                        expander.creator = oldPlaylist.creator;
                        expander.info = oldPlaylist.info;

                        newPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                	}
        		}
        	}

        	// A cancel that arrived during build discards newPlaylist, so currentPlaylist keeps
        	// the old playlist.
        	if (expander != null && expander.isCancelled())
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        		broadcastError(null, oldPlaylist.id);

        		return;
        	}

        	if (newPlaylist != null)
        	{
        		// As with loading, AudioService gets the new playlist before the static is
        		// replaced and PLAYLIST_EXPANDED is broadcast.
        		setStatus(PlaylistStatus.EXPANDED);

        		// AudioService gets the expanded playlist before currentPlaylist is replaced.
        		AudioService.onPlaylistExpanded(newPlaylist);

                // Create an Intent and broadcast that the playlist was
                // expanded successfully
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = newPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                localBroadcastManager.sendBroadcast(broadcastIntent);

                // Saving runs after the expanded broadcast, so the stored status moves from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                	savePlaylist(newPlaylist, filename);
        	}
        	else
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);

        		broadcastError(null, oldPlaylist.id);
        	}
        }
        else if (ACTION_SAVE.equals(action))
        {
        	// SAVING is stored before currentPlaylist is read; savePlaylist sets it again, or sets
        	// ERROR_SAVING if the playlist or filename is missing.
        	setStatus(PlaylistStatus.SAVING);

        	Playlist p = currentPlaylist;

        	final String filename = intent.getStringExtra(EXTRA_FILENAME);

        	savePlaylist(p, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Runs on the main thread while the worker may still be inside loadPlaylist or build;
            // the volatile flags make the cancel visible to the checks in onHandleIntent.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                	expander.cancel();
                }

            	// stopSelf asks the service to stop; onDestroy repeats the loader and expander
            	// cancellation.
            	stopSelf();
            }
        }

        // The superclass still queues every intent, ACTION_CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
