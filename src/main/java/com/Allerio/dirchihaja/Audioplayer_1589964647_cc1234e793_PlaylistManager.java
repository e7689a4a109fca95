/*
 * Runs playlist jobs on the IntentService worker thread: a load intent reads a saved playlist file
 * and checks its age, an expand intent builds a new playlist from the current one plus four
 * string-array resources, and a save intent writes the current playlist to a file. Each step
 * records its progress as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can query it through the static helpers without holding the
 * service. Results go out as local broadcasts carrying the file name, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field for getCurrentPlaylist. Cancel intents
 * are intercepted in onStartCommand on the main thread, so they can reach a loader or expander
 * that onHandleIntent is still running.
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
 * Class is used to handle playlist loading, expanding and saving on a background thread
 * and broadcast the progress. See methods below, especially onHandleIntent().
 */
public class Audioplayer_1589964647_cc1234e793_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are built on PREFIX, extras on the shorter EXTRA_PREFIX, so the two
	 * key families cannot collide.
	 */
	private static final String PREFIX = "com.Allerio.dirchihaja.Audioplayer_1589964647_cc1234e793.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Allerio.dirchihaja.PlaylistManager.extra.";
	/**
	 * Preferences file that keeps the last status under PREF_STATUS; unlike the status field, it
	 * outlives the service instance.
	 */
	private static final String PREFS_NAME = "com.Allerio.dirchihaja.Audioplayer_1589964647_cc1234e793.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcast extras report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the running job are held here so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Once set by a cancel intent it stays true for the rest of this instance; no shown code
	 * resets it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it survives between service instances; expand and save both start from whatever is
	 * stored here.
	 */
	private static Playlist currentPlaylist;

	/** Creates an IntentService. */
	public Audioplayer_1589964647_cc1234e793_PlaylistManager() {
        super(Audioplayer_1589964647_cc1234e793_PlaylistManager.class.getSimpleName());
	}

    /**
     * Passing 0 replaces the one-day default (86,400,000 ms) that onHandleIntent uses when the
     * extra is absent.
     */
    static Intent createIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589964647_cc1234e793_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, staleness, a missing file or an IOException, setting a
     * matching status in each case except cancel. Cancel leaves LOADING for onHandleIntent to turn
     * into CANCELLED_LOADING. Example: start 1,000,000 and timestamp 900,000 give an age of
     * 100,000 ms. That age is accepted under the one-day default but is STALE with a maximum of
     * 50,000.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        PlaylistLoader loader = new PlaylistLoader();
        // Published before reading so a concurrent cancel can mark this loader.
        this.loader = loader;
        if (loader == null) {
            return null;
        } else {
            Playlist playlist;
            try {
                // Taken before the read, so the age is measured from when loading began, not from
                // when it finished.
                long start = System.currentTimeMillis();
                loader.readFile(this, fileName);
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMilliSecs = start - loader.timestamp;
                // A maximum of 0 skips the check. A negative age, meaning a timestamp later than
                // the start, counts as stale.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            return playlist;
        }
    }

	/**
	 * If the playlist manager has been able to load and optionally expand the
	 * underlying playlist the playlist will be made available by calling this
	 * method.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1589964647_cc1234e793_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Returns the prefix used for keys in broadcasts, etc. */
	public static String getPrefix() {
		return PREFIX;
	}

    /**
     * @param context the associated context
     * @return true if the playlist is in the process of being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any context whether or not the service is
        // running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
     * @param context the associated context
	 * @return true if the playlist is in the process of being loaded or expanded
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
     * @param context the associated context
	 * @return true if the playlist is in the process of being saved or expanded
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when nothing was ever saved. The stored string must be a constant
        // name for valueOf, which saveStatus ensures by writing status.name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Must run before any broadcast, since broadcastError and broadcastNotLoaded copy the field
     * into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, which exists only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist also keeps its writer in the
		// loader field, so a save can finish. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// A running loader is cancelled unless the playlist is being saved.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Main method for handling intents, either to load, expand, or save a
	 * playlist on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day is rejected as stale.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				// broadcastError omits the file name extra when it is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Checked before the result, so a playlist that did load is still reported as
					// cancelled if a cancel arrived. The expander tested here can only be one left
					// from an earlier expand intent on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander !=  null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
						// Let listeners know the playlist was loaded.
						broadcastLoaded(fileName, playlist);
					} else {
						// The broadcast carries the status loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				PlaylistExpander expander = null;
				Playlist expandedPlaylist = null;
				final Playlist playlist = getCurrentPlaylist();
				// Captured up front so the error broadcasts below can include the id.
				final String playlistId = playlist != null ? playlist.id : null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				} else {
					// Resource id's
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					save = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion exits without creating an expander.
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field first so a cancel can reach it. The new playlist
							// takes its id and title from the current one, and creator, info,
							// annotation and image are copied next.
							this.expander = new PlaylistExpander(playlist.id, playlist.title);
							expander = this.expander;
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
								// The four arrays are passed in a fixed order: files, titles,
								// descriptions, track types.
								expandedPlaylist = expander.withTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a playlist that was built anyway.
					if (this.expander != null && this.expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
						// Saving comes last, so its SAVING and SAVED statuses follow EXPANDED, and
						// broadcastExpanded has already made the new playlist current.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);
	                    if (save) {
							savePlaylist(expandedPlaylist, playlistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Canceling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must be handled here because onHandleIntent runs queued intents one at a time and
		// would reach the cancel only after the running job. super is still called, so the cancel
		// intent is also queued and does nothing once it reaches onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Saves the loaded and optionally expanded playlist to a file. */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees this writer and, with status SAVING,
			// leaves it running.
			PlaylistLoader loader = this.loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty file name, and an IOException all end here with
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/** Notifies listeners that the playlist could not be loaded. */
	private void broadcastNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as set by loadPlaylist, so receivers can tell stale, missing
		// and unreadable files apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** Notifies listeners that the playlist has been loaded. */
	private void broadcastLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist get the playlist just
			// loaded.
			Audioplayer_1589964647_cc1234e793_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Notifies listeners that the playlist has been expanded. */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Expansion replaces the current playlist, so a later save intent writes the expanded
			// version.
			Audioplayer_1589964647_cc1234e793_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Notifies listeners that the playlist has been saved to a file. */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Every failure shares one action; receivers tell them apart by EXTRA_STATUS, for example
     * CANCELLED_LOADING versus ERROR_SAVING. File name and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
