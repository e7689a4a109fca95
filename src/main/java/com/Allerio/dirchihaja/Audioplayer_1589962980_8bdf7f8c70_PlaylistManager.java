/*
 * Loads, expands and saves playlists on the service's worker thread and reports each outcome as a
 * local broadcast. Each step records a PlaylistStatus through setStatus, which writes it to a
 * volatile field and to private SharedPreferences, so the static readStatus, isBusy, isExpanding
 * and isLoading helpers can query it from other components. A playlist that loads or expands
 * successfully is kept in the static currentPlaylist, which later EXPAND and SAVE intents read. A
 * SAVE or EXPAND therefore needs an earlier successful LOAD or a setCurrentPlaylist call. CANCEL
 * intents are acted on in onStartCommand, which flags any running loader or expander and stops the
 * service.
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

public class Audioplayer_1589962980_8bdf7f8c70_PlaylistManager extends IntentService
{
	/**
	 * STATUS_KEY is the key inside the preferences file named PLAYLIST_MANAGER_PKG. EXTRA_PKG is a
	 * different prefix, used only for intent extras.
	 */
	private static final String STATUS_KEY = "STATUS",
			PLAYLIST_MANAGER_PKG = "com.Allerio.dirchihaja.Audioplayer_1589962980_8bdf7f8c70.PlaylistManager",
			EXTRA_PKG = "com.Allerio.dirchihaja.PlaylistManager";

	public static final String ACTION_LOAD = PLAYLIST_MANAGER_PKG + ".action.LOAD",
			ACTION_SAVE = PLAYLIST_MANAGER_PKG + ".action.SAVE",
			ACTION_EXPAND = PLAYLIST_MANAGER_PKG + ".action.EXPAND", ACTION_CANCEL = PLAYLIST_MANAGER_PKG + ".action.CANCEL";

	/**
	 * Actions and broadcast actions (for example broadcast.PLAYLIST_LOADED) both start with this
	 * prefix, so receivers can build their filters from it.
	 */
	static public String getActionPrefix()
	{
		return PLAYLIST_MANAGER_PKG + ".";
	}

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker thread; savePlaylist also replaces it with a writing
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the value stored under STATUS_KEY; setStatus keeps the two in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL start command. LOAD and EXPAND handling read it to report a cancelled
	 * outcome instead of a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives the service instance and is shared with getCurrentPlaylist,
	 * setCurrentPlaylist and later intents.
	 */
	static private Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service
	 * instance; LOADING alone does not count as busy.
	 */
	static boolean isBusy(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, so callers treat an expansion as a load still in progress.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as no age limit; an intent without this
	 * extra gets a 24-hour limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589962980_8bdf7f8c70_PlaylistManager.class);
		intent.putExtra(EXTRA_PKG + ".extra.FILENAME", filename);
		intent.putExtra(EXTRA_PKG + ".extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * A missing key yields UNKNOWN; a stored name that matches no PlaylistStatus constant would
	 * make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PLAYLIST_MANAGER_PKG, MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public Audioplayer_1589962980_8bdf7f8c70_PlaylistManager()
	{
		super("Audioplayer_1589962980_8bdf7f8c70_PlaylistManager");
	}

	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the age check
	 * passed. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or LOADING
	 * left unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				// The current time is taken before the file is read, so time spent reading does
				// not add to the playlist's age.
				loader.readFile(this, filename);

				if (!(loader.isCancelled() || loader.hasError()))
				{
					// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the status becomes STALE and null
					// is returned; a timestamp in the future gives a negative age, which is also
					// treated as stale.
					long playlistAge = now - loader.timestamp;

					// a non-positive maximum age accepts a playlist of any age
					if (!(maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the loader field holds the writer, so only a running or pending read is
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService delivers intents one at a time on its worker thread, so these branches
		// never run concurrently with each other.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PKG + ".extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PKG + ".extra.MAX_AGE_MILLISECS", 24 * 60 * 60
						* 1000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked before the result, so a playlist that loaded is
					// discarded if the cancel flag was set meanwhile. The expander test also sees
					// an expander left over from an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The static playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PKG + ".extra.FILENAME", filename);

						broadcastIntent.putExtra(EXTRA_PKG + ".extra.PLAYLIST_ID",
								playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// loader reported cancellation without the other flags being seen.
						broadcastIntent.putExtra(EXTRA_PKG + ".extra.STATUS", status.name());

						broadcastIntent.putExtra(EXTRA_PKG + ".extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String parentPlaylistId;
				Playlist expandedPlaylist = null, playlist = currentPlaylist;

				if (playlist != null)
				{
					parentPlaylistId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_PKG + ".extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PKG + ".extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra(EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PKG + ".extra.FILENAME");
					// Saving happens only when the flag is set and the filename is not empty; a
					// null filename passes this test but makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								// The four string-array resources are read as parallel lists of
								// track files, titles, descriptions and types.
								String[] files = resources.getStringArray(filesResId), titles = resources
										.getStringArray(titlesResId), descr = resources.getStringArray(descrResId), types =
										resources.getStringArray(typesResId);

								// The expanded playlist keeps the parent's creator, info,
								// annotation and image; only the tracks are new.
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;

								expandedPlaylist = expander.withTracks(files, titles, descr, types).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replacing the static playlist before any save means a later SAVE intent
						// also writes the expanded playlist.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PKG + ".extra.PLAYLIST_ID",
								expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				}
				else
				{
					parentPlaylistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again; setting it here first keeps onDestroy from
				// cancelling the loader while the save is being set up.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PKG + ".extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// CANCEL needs no work here, because onStartCommand has already acted on it when
				// it arrived.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a cancel reaches the running loader or
		// expander at once instead of waiting behind queued intents.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The extra carries the status name, so receivers can tell which failure or cancellation
	 * happened; the filename and playlist id extras are added only when given.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_PKG + ".broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_PKG + ".extra.STATUS", status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PKG + ".extra.FILENAME", filename);

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PKG + ".extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_PKG + ".broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_PKG + ".extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Wraps the playlist in a new loader used for writing, which replaces the loader field; SAVED
	 * and the saved broadcast follow only when writeFile does not throw.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after setStatus returns sees
	 * the new value.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PKG, MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field is updated before the value is persisted, so broadcasts built afterwards report
	 * the same status that readStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		putStatus(STATUS_KEY, this.status);
	}
}
