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

/**
 * IntentService that runs load, expand, save and cancel actions one at a time on its worker
 * thread. Each status change is stored in shared preferences so other components can read it
 * through readStatus, and results go out as local broadcasts whose actions start with
 * BROADCAST_PREFIX.
 */
public class Audioplayer_1589968629_36d0819d70_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.Allerio.dirchihaja.Audioplayer_1589968629_36d0819d70.PlaylistManager.";
	private static final String PREFS_NAME = "com.Allerio.dirchihaja.Audioplayer_1589968629_36d0819d70.PlaylistManager";
	private static final String NAME_PREFIX = "com.Allerio.dirchihaja.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = NAME_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in int arithmetic before widening to
	 * long, and applies only when a load intent lacks EXTRA_MAX_AGE.
	 */
	static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = NAME_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = NAME_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String EXTRA_STATUS = NAME_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = NAME_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * This is static so it outlives the service instance between intents. EXPAND and SAVE work on
	 * it, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

    /**
     * A constructor is required, and must call the super <code><a href="http://developer.android.com/reference/android/app/IntentService.html#IntentService(java.lang.String)">IntentService(String)</a></code>
     * constructor with a name for the worker thread.
     */
    public Audioplayer_1589968629_36d0819d70_PlaylistManager()
    {
        super(Audioplayer_1589968629_36d0819d70_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * The in-memory value feeds the broadcasts and the stored value feeds readStatus, so both are
     * set together.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus(STATUS, status);
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static Intent createLoadIntent(Context ctx, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589968629_36d0819d70_PlaylistManager.class);
    	
    	// Add the file name and max age to the intent; a max age of 0 never counts as stale.
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	
    	return intent;
    }
    
    /**
     * Handles the load, expand and save actions on the worker thread.
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    	{
    		return;
    	}
    	
    	String action = intent.getAction();
    	
    	if (ACTION_LOAD.equals(action))
    	{
    		setStatus(PlaylistStatus.LOADING);
        	
        	// Get the relative file name of the playlist to be loaded, and the maximum age,
        	// in milliseconds, at which it is considered stale.
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// createLoadIntent always passes 0 (no limit), so DEFAULT_MAX_AGE only affects intents
        	// built without the extra.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

        	if (filename == null || "".equals(filename))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
	    		return;
        	}
        	
        	// Load the playlist file.
        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        	// If loading was cancelled, broadcast an error.
        	if (cancelled || (loader != null && loader.isCancelled())
        		|| (expander != null && expander.isCancelled()))
        	{
        		// Cancellation wins over the load result: a playlist read before the cancel is
        		// dropped and currentPlaylist stays unchanged.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
	    		return;
        	}
        	
        	// Broadcast whether loading succeeded or failed.
        	if (playlist != null)
        	{
	        	// Broadcast that the playlist was loaded.
	        	// currentPlaylist is replaced only on a successful load.
	        	Intent broadcast = new Intent();

	        	// Set action to broadcast that a playlist was loaded.
	        	broadcast.setAction(Audioplayer_1589968629_36d0819d70_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
		    		
	        	// The Intent category must be DEFAULT because LocalBroadcastManager
	        	// uses implicit broadcasting.
	        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		
	        	// Save the new playlist.
	        	currentPlaylist = playlist;
		    		
	        	// Add the playlist file name to the broadcast.
	        	broadcast.putExtra(EXTRA_FILENAME, filename);
		    		
	        	// Add the playlist ID to the broadcast.
	        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		
	        	// Broadcast the intent to receivers in this application.
	        	broadcaster.sendBroadcast(broadcast);
        	}
        	else
        	{
	        	// Broadcast that loading the playlist failed.
 	    		Intent broadcast = new Intent();

	    		// Set action to broadcast that a playlist was not loaded.
	    		broadcast.setAction(Audioplayer_1589968629_36d0819d70_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
	    		
	    		// The Intent category must be DEFAULT because LocalBroadcastManager
	    		// uses implicit broadcasting.
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		// Add the status to the broadcast.
	    		broadcast.putExtra(EXTRA_STATUS, status.name());
	    		
	    		// Add the playlist file name to the broadcast.
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		
	    		// Broadcast the intent to receivers in this application.
	    		broadcaster.sendBroadcast(broadcast);
        	}
        	
    		return;
    	}
    	
    	// Expansion works on currentPlaylist, so a load must have succeeded or setCurrentPlaylist
    	// been called first. Otherwise it ends in ERROR_EXPANDING with neither filename nor ID.
    	if (ACTION_EXPAND.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// Get the current playlist.
    		Playlist sourcePlaylist = currentPlaylist;
    		
    		if (sourcePlaylist == null)
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}

    		// The ID is kept before expansion because error broadcasts must name the source
    		// playlist even after currentPlaylist may change.
    		String oldPlaylistId = sourcePlaylist.id;
    		
        	// Get resource IDs for the expanded file.
        	int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;

        	// Get the resource IDs, and whether or not the playlist should be saved after
        	// expanding, from the intent.
        	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	// All four IDs must name string-array resources. A missing extra leaves 0, which
        	// getStringArray rejects with Resources.NotFoundException.
        	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	// A null filename still lets the save flag be set, since only "" is excluded;
        	// savePlaylist then reports ERROR_SAVING.
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	
        	// Only save if filename is not empty string.
        	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        	Playlist playlist;

        	// If expansion was canceled, broadcast an error.
    		if (cancelled)
    		{
    			// The flag is checked only once, before expansion starts; a cancel arriving during
    			// expansion is seen through expander.isCancelled below.
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, sourcePlaylist.id);
    			return;
    		}
    		else
    		{
	        	Resources resources = getResources();
	        	
	        	if (resources != null)
	        	{
		        	// Create the expander.
	    	    	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	        	
		        	if (expander != null)
		        	{
			        	// Get the string arrays from resources.
			            String [] fileNames = resources.getStringArray(filesResId);
			            String [] titles = resources.getStringArray(titlesResId);
			            String [] descriptions = resources.getStringArray(descriptionsResId);
			            String[] trackTypes = resources.getStringArray(trackTypesResId);
			
			    		// Configure the expander with properties of the loaded playlist.
			            expander.info = sourcePlaylist.info;
			            expander.annotation = sourcePlaylist.annotation;
			            expander.creator = sourcePlaylist.creator;
			            expander.image = sourcePlaylist.image;
	
			        	// Expand the playlist.
			        	playlist = expander.withTracks(fileNames, titles, descriptions, trackTypes).build();
		        	}
		        	else
		        	{
		        		playlist = null;
		        	}
	        	}
	        	else
	        	{
	        		playlist = null;
	        	}
    		}
        	
    		// If expansion was canceled, broadcast an error.
        	if (expander != null && expander.isCancelled())
        	{
        		// This is checked even when a playlist was built, so a cancelled expansion is
        		// discarded and currentPlaylist keeps the source.
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, oldPlaylistId);
	    		return;
        	}
        	
    		if (playlist != null)
    		{
            	// AudioService receives the expanded playlist, and it does so before currentPlaylist
            	// is replaced by it.
            	setStatus(PlaylistStatus.EXPANDED);

            	// Notify the audio service about the expanded playlist.
            	AudioService.onPlaylistExpanded(playlist);

            	// Broadcast that an expanded playlist was created.
            	Intent broadcast = new Intent();

            	// Set action to broadcast that a playlist was expanded.
            	broadcast.setAction(Audioplayer_1589968629_36d0819d70_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		    		
            	// The Intent category must be DEFAULT because LocalBroadcastManager
            	// uses implicit broadcasting.
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		
            	// Save the new playlist.
            	currentPlaylist = playlist;
		    		
            	// Add the playlist ID to the broadcast.
            	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		
            	// Broadcast the intent to receivers in this application.
            	broadcaster.sendBroadcast(broadcast);
    		
	    		// Saving follows the EXPANDED broadcast, so the last stored status becomes SAVED
	    		// or ERROR_SAVING rather than EXPANDED.
	    		if (saveAfterExpanding)
	    		{
	    			savePlaylist(playlist, filename);
	    		}
        	}
        	else
        	{
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, oldPlaylistId);
        	}
    		
    		return;
    	}
    	
    	if (ACTION_SAVE.equals(action))
    	{
    		// Whatever currentPlaylist holds is saved; a null playlist or a missing filename ends
    		// in ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		return;
    	}
    	
    	// The intent still reaches the queue because onStartCommand always calls super.
    	if (ACTION_CANCEL.equals(action))
    	{
    		// Cancelling is handled in onStartCommand.
    		return;
    	}
    }
        
    /**
     * Cancels the running loader and expander and stops the service when a cancel
     * intent arrives, then passes the intent on to {@link IntentService}.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a running
    	// load or expansion instead of waiting behind it.
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		
	    	// If intent was to cancel, cancel the loader/expander, then stop the service.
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
		    	
		    	// Stopping destroys the service, so intents still waiting in the queue are not
		    	// handled, and onDestroy cancels what remains.
		    	stopSelf();
	    	}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
    	// Get a local broadcast manager instance.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
    	PlaylistStatus status = this.status;
    	
    	// A save in progress is left to finish writing. Only a loader that is still reading or
    	// parsing is cancelled.
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if (loader != null)
	    	{
	    		if ((loader.isPending() || loader.isRunning()))
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	
    	// An expander is cancelled while preparing or expanding; a finished one is left alone.
    	if (expander != null)
    	{
    		if (expander.isPending())
    		{
    			expander.cancel();
    		}
    		else
    		{
    			if (expander.isRunning())
    	    	{
    	    		expander.cancel();
    	    	}
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Loads a playlist from a file, unless the file is older than <code>maxAgeMillis</code>.
     * 
     * @param filename the name of the playlist file.
     * 
     * @param maxAgeMillis maximum age, in milliseconds, after which the file is
     * considered stale; 0 or less means no limit.
     * 
     * @return a populated {@link Playlist} loaded from the file, or null if it was
     * not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	// Prepare to load the playlist.
    	Playlist playlist = null;
    	// The field is replaced on each load so onStartCommand and onDestroy act on the current
    	// loader.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null)
    	{
            try
        	{    	             
	        	long now = System.currentTimeMillis();
	        	
	        	loader.readFile(this, filename);
	        	
	        	// If loading was cancelled or failed, return null.
	        	if (loader.isCancelled() || loader.hasError())
	        	{
	        		if (loader.hasError())
	        		{
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return null;
	        	}
	        	
	        	// Age is measured from the time taken before reading. With timestamp 1,000,000 and
	        	// now 87,400,000 the age is 86,400,000, which equals one day and still counts as
	        	// fresh because the bound is inclusive. A negative age (a future timestamp) counts
	        	// as stale when a limit is set.
	        	long ageMillis = now - loader.timestamp;
	
	        	// If a max age was given and the playlist is older than it, the playlist is stale.
	        	if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
	        	{
	                // Only a fresh file is parsed. A stale one returns null, which leads to
	                // PLAYLIST_NOT_LOADED carrying status STALE.
	                playlist = loader.createPlaylist(this);
	                
	                setStatus(PlaylistStatus.FRESH);
	                
	                // Notify the audio service about the loaded playlist.
	                AudioService.onPlaylistLoaded(playlist);
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.STALE);
	        	}
        	}
        	catch (FileNotFoundException e)
        	{
        		// FileNotFoundException is a subclass of IOException, so it must be caught first
        		// to report NOT_FOUND.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}        	
    	}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
    	// Bad input is rejected before the loader field is replaced, so a running loader is not
    	// touched.
    	if (playlist == null ||
    		playlistFilename == null || "".equals(playlistFilename))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename, null);
    		return;
		}
    	
    	setStatus(PlaylistStatus.SAVING);

    	// The loader field now holds the writing loader; onDestroy relies on status SAVING to
    	// leave it uncancelled.
    	loader = new Playlist.PlaylistLoader(playlist);
    	
    	if (loader == null)
    	{
    		return;
    	}
    	
    	try
    	{
        	// Save the playlist file.
            loader.writeFile(this, playlistFilename);
            
            // SAVED is stored before the broadcast, so receivers that call readStatus see it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            
            return;
    	}
    	catch (IOException e)
    	{
			e.printStackTrace();
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(playlistFilename, null);
    }
        
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (settings != null)
    	{
        	// Store the status name under the key.
        	SharedPreferences.Editor editor = settings.edit();
        	
        	if (editor != null)
        	{
            	editor.putString(key, status.name());
            	// commit writes synchronously on the worker thread, so the stored status is
            	// current when setStatus returns.
            	editor.commit();
        	}
    	}
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		// The status extra is read at broadcast time, so callers set the error status before
		// calling.
		Intent broadcast = new Intent();

		// Set action to broadcast that an error occurred.
		broadcast.setAction(Audioplayer_1589968629_36d0819d70_PlaylistManager.BROADCAST_PREFIX + "ERROR");
		
		// The Intent category must be DEFAULT because LocalBroadcastManager
		// uses implicit broadcasting.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the error status to the broadcast.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		// Add the playlist ID to the broadcast.
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast the intent to receivers in this application.
		broadcaster.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String playlistFilename)
    {
		Intent broadcast = new Intent();

		// Set action to broadcast that a playlist was saved.
		broadcast.setAction(Audioplayer_1589968629_36d0819d70_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
		
		// The Intent category must be DEFAULT because LocalBroadcastManager
		// uses implicit broadcasting.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add the playlist file name to the broadcast.
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		
		// Broadcast the intent to receivers in this application.
		broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (settings != null && settings.contains(STATUS))
    	{
    		ret = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return ret;
    }
    
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here.
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING also counts as saving, so it is reported by isLoading, isExpanding and
    	// isSaving alike.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
}
