/*
 * Runs playlist loading, expansion from string-array resources, and saving on an IntentService
 * worker thread, and reports each outcome as a local broadcast whose action begins with
 * ACTION_PREFIX. Each step records its progress through setStatus, which keeps the status in a
 * volatile field and also commits it to SharedPreferences. The static helpers such as readStatus
 * and isLoadingOrExpanding read that stored status without a service instance. A successful load
 * or expansion replaces the static currentPlaylist. An expand uses whatever playlist is current,
 * and a save writes it out, so a load normally has to happen first. A cancel intent is handled in
 * onStartCommand on the main thread, so it reaches a loader or expander that is already running.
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

/**
 * Intents are handled one at a time, in arrival order, on the single worker thread that
 * IntentService provides.
 */
public class Audioplayer_1589971508_c5a097480b_PlaylistManager extends IntentService {

  /**
   * Broadcast actions are built from this prefix and getActionPrefix exposes it. The extra keys
   * below use a different prefix, so receivers must use these exact strings.
   */
  private static final String ACTION_PREFIX = "com.Allerio.dirchihaja.Audioplayer_1589971508_c5a097480b.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * The four resource id extras are read with a default of 0 and passed straight to
   * Resources.getStringArray. An expand intent therefore has to carry valid array ids.
   */
  private static final String EXTRA_FILES_RES_ID = "com.Allerio.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.Allerio.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.Allerio.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Allerio.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.Allerio.dirchihaja.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.Allerio.dirchihaja.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.Allerio.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.Allerio.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.Allerio.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.Allerio.dirchihaja.Audioplayer_1589971508_c5a097480b.PlaylistManager";
  private static final String PREFS_PLAYLIST_STATUS = "STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * This field is static, so it is shared by every service instance and by callers using
   * getCurrentPlaylist and setCurrentPlaylist. It changes only after a successful load or
   * expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * This is the in-memory copy of the status that broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast report. Outside code sees the copy persisted in preferences instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * It is set on the main thread in onStartCommand and read on the worker thread in
   * onHandleIntent, which is why it is volatile. It is never reset, so it stays true for the rest
   * of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * The loader is reused for reading in loadPlaylist and for writing in savePlaylist. onDestroy
   * checks the status before cancelling it, so that a save is not cut short.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589971508_c5a097480b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Negative or zero means max age no limit.
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * A missing preferences file or key gives UNKNOWN. A stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default.
    SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFS_PLAYLIST_STATUS)) {
        status = PlaylistStatus.valueOf(
            prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audioplayer_1589971508_c5a097480b_PlaylistManager() {
    super("Audioplayer_1589971508_c5a097480b_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel takes effect while
   * earlier work is still running. The loader is cancelled by setting its state directly, while
   * the expander is cancelled through its cancel method.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed to IntentService and queued. onHandleIntent deliberately
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onDestroy() {
    // While saving, the loader is the one writing the file, so it is left running. Otherwise any
    // pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the default of 86400000 ms limits a stored playlist to one
        // day. createLoadIntent always supplies 0, meaning no age limit.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // An empty or null filename fails at once with ERROR_LOADING, and loadPlaylist is not
        // called.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist pl = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load returns. A cancel that arrived during the read
          // overrides any result, even a playlist that loaded successfully.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (pl != null) {
              // The playlist file was loaded from storage.  Inform listeners of the event.
              Intent loadBroadcast = new Intent();
              loadBroadcast.setAction(PLAYLIST_LOADED);
              loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static current playlist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(pl);
              loadBroadcast.putExtra(EXTRA_FILENAME, filename);
              loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcastManager.sendBroadcast(loadBroadcast);
            } else {
              // We were unable to load the playlist from storage.  Inform listeners of the event.
              Intent notLoadedBroadcast = new Intent();
              notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED);
              notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Here the status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
              notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedBroadcast);
            }
          }
        }
      } else if (Audioplayer_1589971508_c5a097480b_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = Audioplayer_1589971508_c5a097480b_PlaylistManager.currentPlaylist;
        if (pl != null) {
          String plId = pl.id;
          Playlist newPl = null;
          int filesResId =
              intent.getIntExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          int titlesResId =
              intent.getIntExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =
              intent.getIntExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                  0);
          int trackTypesResId =
              intent.getIntExtra(
                  Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename =
              intent.getStringExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_FILENAME);
          // A null filename counts as non-empty here. If the save flag is set, savePlaylist is
          // still called, and it then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
              Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
          // A cancel received before expansion starts ends here, and no expander is created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
          } else if (pl != null) {
            Resources res = this.getResources();
            if (res != null) {
              // The new expander is stored in the field before its work begins, so a cancel
              // arriving in onStartCommand can reach it.
              expander = new Playlist.PlaylistExpander(pl.id, pl.title);
              if (expander != null) {
                // Get the files and other info from resources.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Copy the playlist's properties to the expander.
                expander.creator = pl.creator;
                expander.info = pl.info;
                expander.annotation = pl.annotation;
                expander.image = pl.image;
                // The four arrays come from the intent's resource ids. The built playlist keeps
                // the id and title of the current playlist and copies its creator, info,
                // annotation and image.
                newPl = expander.withTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander reports CANCELLED_EXPANDING even if build returned a playlist,
          // and that playlist is then discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plId);
          } else {
            if (newPl != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told about the expansion before currentPlaylist is replaced and
              // before the PLAYLIST_EXPANDED broadcast goes out.
              AudioService.onPlaylistExpanded(newPl);
              // Inform listeners of the event.
              Intent expandBroadcast = new Intent();
              expandBroadcast.setAction(Audioplayer_1589971508_c5a097480b_PlaylistManager.PLAYLIST_EXPANDED);
              expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              Audioplayer_1589971508_c5a097480b_PlaylistManager.setCurrentPlaylist(newPl);
              expandBroadcast.putExtra(
                  Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_PLAYLIST_ID,
                  newPl.id);
              broadcastManager.sendBroadcast(expandBroadcast);

              // Save the expanded playlist to file if requested.
              if (saveAfterExpanding) {
                // The save runs on the same worker thread after the expansion broadcast. The
                // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                savePlaylist(newPl, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, plId);
            }
          }
        } else {
          // With no current playlist there is nothing to expand, so the error broadcast carries
          // neither a filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (Audioplayer_1589971508_c5a097480b_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The save writes whatever the static current playlist holds at the time, and a null
        // playlist ends in ERROR_SAVING.
        savePlaylist(Audioplayer_1589971508_c5a097480b_PlaylistManager.currentPlaylist,
            intent.getStringExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_FILENAME));
      } else if (Audioplayer_1589971508_c5a097480b_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist pl = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the read, so the age is measured from the start of loading.
        long now = System.currentTimeMillis();
        loader.readFile(this, filename);
        // If the loader was cancelled without an error, no branch runs and the status stays
        // LOADING. onHandleIntent then reports CANCELLED_LOADING.
        if (!(loader.isCancelled() || loader.hasError())) {
          long loadedAge = now - loader.timestamp;
          // For example, with a limit of 86400000, a timestamp 2 hours old gives an age of 7200000
          // and is FRESH, while one 25 hours old gives 90000000 and is STALE. A timestamp in the
          // future gives a negative age, which is also rejected as STALE.
          if (maxAgeMilliSecs <= 0 || (loadedAge >= 0 && loadedAge <= maxAgeMilliSecs)) {
            // Either accept any age stored playlist or only ones whose age is below the limit.
            pl = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified only for a fresh load. A stale file is read but no playlist
            // is created from it.
            AudioService.onPlaylistLoaded(pl);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        e.printStackTrace();
      }
    }
    return pl;
  }

  private void savePlaylist(Playlist pl, String filename) {
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field makes onDestroy treat this writer as the active loader, which
      // the SAVING check protects.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      } else {
        try {
          loader.writeFile(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The status is also persisted, so the static readers that go through readStatus see it across
   * components and instances.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    writeStatus(PREFS_PLAYLIST_STATUS, status);
  }

  /**
   * The status extra is whatever setStatus last recorded, so every caller sets the error status
   * before calling this method.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorBroadcast = new Intent();
    errorBroadcast.setAction(Audioplayer_1589971508_c5a097480b_PlaylistManager.ERROR);
    errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcast.putExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      errorBroadcast.putExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorBroadcast.putExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_PLAYLIST_ID,
          playlistId);
    }
    broadcastManager.sendBroadcast(errorBroadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent savedBroadcast = new Intent();
    savedBroadcast.setAction(Audioplayer_1589971508_c5a097480b_PlaylistManager.PLAYLIST_SAVED);
    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    savedBroadcast.putExtra(Audioplayer_1589971508_c5a097480b_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedBroadcast);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the new status is stored before any
        // broadcast that follows.
        editor.commit();
      }
    }
  }

}
