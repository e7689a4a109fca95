/*
 * Runs a bound and started Android service that keeps the map of downloaded audio files for the
 * cache file in use, and drives separate services that download files, save the map, load it and
 * update the maps of other cache files. Requests arrive as start intents or as direct calls
 * through the local binder. Replies come back as local broadcasts to four inner receivers, which
 * update item states and pass results on as AudioCache broadcasts and to the status listener. A
 * static registry keeps one map per cache file name, so switching files can reuse a map already in
 * memory. The service stays in the foreground while a download counter is above zero, and it saves
 * changed data when that counter falls back to zero or the service is destroyed.
 */
package com.Allerio.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheCallbacks so a bound client can install one status listener through
 * setStatusListener. Each state change that the current map reports reaches that listener and also
 * goes out as a STATUS_CHANGE broadcast.
 */
public class AudioCacheService extends Service implements CacheCallbacks
{
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
     * manager, so none of them leaves the app.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * May stay null; statusListener checks for null before each call.
     */
    private CacheCallbacks.StatusListener listener;

    /**
     * URIs whose download was started by download or reported as DOWNLOADING by FileDownloader.
     * The set is created on the first add and set back to null whenever its last entry is removed,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Never left below zero, because each decrement path clamps it to 0 before leaving the
     * foreground state.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the current map belongs to; it stays empty until setCurrentFile picks
     * one. Download requests are tagged with this name, and the receivers compare replies against
     * it to tell the current file's items from items of other files.
     */
    private String currentFileName = "";
    /**
     * Name that AudioCacheSaver is writing, or empty when no save is running. startSaver skips a
     * second save of the same name until a SAVED, CANCELLED or ERROR reply for it clears this
     * field.
     */
    private String savingFileName;
    /**
     * The same kind of guard for AudioCacheLoader. startLoader sets it and the loader replies
     * clear it, so a repeated request to load a name that is already loading starts nothing.
     */
    private String loadingFileName;
    /**
     * A name to load once the current save finishes. Each saver reply starts it through
     * startLoader and then clears it, and startLoader also clears it when it loads that name
     * directly.
     */
    private String queuedFileName = "";
    /**
     * lastSaveTime is stamped when a SAVED reply arrives. lastChangeTime is stamped whenever the
     * map reports a status change or a loaded map is taken over. hasChanges compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so the map for each cache file name outlives a single service instance for as long
     * as the process lives. It is a ConcurrentHashMap created on the first registerCache call. The
     * checks in registerCache keep null names and null maps out of it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives deletion results that the cache map reports and turns them into DELETED or ERROR
     * broadcasts, the same ones onItemDeleted sends for deletions started by deleteItem. It is
     * declared before currentCache, so it is already set when the initializer below runs.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (fileName, path, success) -> {
        if (success)
        {
            // delete sucessful
            broadcastDeleted(fileName, path);
        }
        else
        {
            // delete failed
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * Built when the instance is constructed. statusListener is declared further down and is still
     * null at this point, so onCreate attaches it later.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Stamps lastChangeTime first, so any reported change makes hasChanges true until a later
     * SAVED reply arrives. It then informs local receivers and the bound client.
     */
    private CacheCallbacks.StatusListener statusListener = (fileName, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.STATUS",status.name());
        intent.putExtra("com.Allerio.dirchihaja.extra.FILE",fileName);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null)
        {
            listener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Size argument passed to every new AudioCacheMap created in this class. It is static so the
     * field initializers can call it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification)
    {
        // The count rises here for every download that is sent to FileDownloader and is lowered
        // only by the receivers below. Each decrement comes from a DOWNLOADED, CANCELLED or ERROR
        // reply, or from the updater. The foreground notification is removed only when the count
        // gets back to zero.
        ++activeDownloads;
        // Calling startForeground again with the same id replaces the shown notification instead
        // of adding a second one. The PROGRESS handler later posts to this same id.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void setStatusListener(CacheCallbacks.StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this instance, and clients call the public
        // methods below through it.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 on. The id "audio_cache" here must match the
        // channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
            // progress notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }

        // Makes sure a real, fresh map is in place before the listener is attached; the field
        // initializer normally has already set one.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = statusListener;

        // Each receiver is registered only if it is not already present. onDestroy unregisters it
        // and sets the field back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Allerio.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Allerio.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Allerio.dirchihaja.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Allerio.dirchihaja.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Allerio.dirchihaja.FileDownloader.broadcast.ERROR");
            // The outgoing broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it
            // lists every category of the intent, so each filter adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save is in progress; startSaver compares names against this
                // field.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Receives replies from AudioCacheUpdater for downloads that belong to another cache file;
        // these come from the forward step in FileDownloaderReceiver.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone and after savingFileName was cleared. The same-name
        // guard in startSaver therefore cannot skip this last save, but this instance no longer
        // sees the save's reply.
        saveIfChanged();

        if (currentCache != null)
        {
            // The maps can outlive this instance in the static registry. Dropping their listeners
            // keeps them from calling into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        if (cacheMaps != null)
        {
            // The maps of the other cache files stay registered too; switchCache attaches the
            // listeners of the next instance again.
            for (AudioCacheMap map : cacheMaps.values())
            {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // From here on, the getters and setters see null and return their empty results.
        currentCache = null;

        super.onDestroy();
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, which is how a
     * caller unregisters it. Example: registerCache("a", m) followed by registerCache("a", null)
     * leaves no entry for "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(fileName, cache);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName)
    {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Flags a cache file name in the app's private preferences so ensureFileLoaded stops asking
     * the loader to merge it. apply updates the in-memory preferences at once and writes to disk
     * in the background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent must carry an action, because the action is compared without a null
        // check. Unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.Allerio.dirchihaja.AudioCache.action.START"))
        {
            // pass
        }
        else if (action.equals("com.Allerio.dirchihaja.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
            // A missing or empty name falls back to the current file. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // SAVED reply.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.Allerio.dirchihaja.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }

            // startLoader ignores empty names and names that are already loading.
            startLoader(fileName);
        }
        else if (action.equals("com.Allerio.dirchihaja.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.AUTOPLAY",false);
            // The receivers fire an AUTOPLAY_INTENT found in their reply broadcast when AUTOPLAY
            // is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Allerio.dirchihaja.extra.AUTOPLAY_INTENT");

            download(fromUri,overwrite,autoplay,autoplayIntent);
        }
        else if (action.equals("com.Allerio.dirchihaja.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    private void saveIfChanged()
    {
        // Saves the current map under the current name only when a change is newer than the last
        // save. Example: a change stamped at 5000 and a save at 4000 trigger a save; a later SAVED
        // reply at 6000 makes the next call do nothing.
        if (hasChanges())
        {
            startSaver(currentFileName,currentCache);
        }
    }

    private boolean hasChanges()
    {
        // Both stamps start at 0, so a fresh instance reports no changes until its first status
        // change. lastSaveTime is taken when the SAVED reply arrives, so a change stamped while
        // the save was still running also counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so every download start and progress update edits the same
        // ongoing, silent notification. Its channel id matches the one created in onCreate.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    private void addPendingDownload(String fromUri)
    {
        // ArraySet keeps duplicates out, so a URI added by download and again by a later
        // DOWNLOADING reply is held only once.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri)
    {
        // Returns false for a null URI or when nothing is pending, without creating the set.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    final public String getCacheDirectory()
    {
        // Returns an empty string when there is no current map, for example after onDestroy.
        String folder = "";
        if (currentCache != null)
        {
            folder = currentCache.getDirectory();
        }
        return folder;
    }

    /**
     * These setters forward to the current map and do nothing once currentCache is null.
     */
    final public void setItemSize(String fromUri, int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(fromUri,size);
        }
    }

    final public void setItemSizeAndState(String fromUri, int size, CacheItem.Status state)
    {
        if (currentCache != null)
        {
            currentCache.setSizeAndState(fromUri,size,state);
        }
    }

    final public void setItemState(String fromUri, CacheItem.Status state)
    {
        if (currentCache != null)
        {
            currentCache.setState(fromUri,state);
        }
    }

    final public void setItemFlag(String fromUri, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setFlag(fromUri,flag);
        }
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    final public boolean downloadItem(String fromUri)
    {
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true when a download for the URI is already pending, a new one was started, or the
     * file is already cached. Returns false when the URI is empty, there is no map, or no network
     * is available.
     */
    final public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean started = false;
        if (isPendingDownload(fromUri))
        {
            // ignore the request, download is already in progress
            started = true;
        }
        else
        {
            if (currentCache != null && (fromUri != null && fromUri.length() > 0))
            {
                // A download starts when overwrite is requested, when the map has no cached entry,
                // or when the entry's file is missing from disk. Example: an entry marked cached
                // whose file was removed from storage is fetched again.
                if (overwrite || !currentCache.isCached(fromUri) || !new File(currentCache.getFilePath(fromUri)).exists())
                {
                    // Without a network nothing changes, and the method returns false.
                    if (NetworkUtils.isNetworkAvailable())
                    {
                        // The item is set to QUEUED before the downloader starts, so
                        // cancelDownload can already act on it.
                        currentCache.setState(fromUri, CacheItem.Status.QUEUED);

                        File folder = new File(currentCache.getDirectory());
                        // Creates the cache directory if it is missing; the result of mkdirs is
                        // not checked.
                        folder.mkdirs();

                        // The temp path is recorded on the entry, while FileDownloader receives
                        // the final file path as TO_PATH.
                        String tempPath = currentCache.createTempPath(fromUri);
                        currentCache.setTempPath(fromUri, tempPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.Allerio.dirchihaja.extra.FROM_URI", fromUri);
                        intent.putExtra("com.Allerio.dirchihaja.extra.TO_PATH", currentCache.getFilePath(fromUri));
                        intent.putExtra("com.Allerio.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.Allerio.dirchihaja.extra.AUTOPLAY",autoplay);
                        // Tags the request with the current file name. Replies carry it back, and
                        // the receivers use it to decide whether the item belongs to the current
                        // map.
                        intent.putExtra("com.Allerio.dirchihaja.extra.AUDIO_CACHE_FILENAME",currentFileName);
                        intent.putExtra("com.Allerio.dirchihaja.extra.TIMESTAMP",System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            intent.putExtra("com.Allerio.dirchihaja.extra.AUTOPLAY_INTENT",autoplayIntent);
                        }
                        // FileDownloader is always told not to overwrite. The overwrite argument
                        // of this method only decides whether a download starts at all.
                        intent.putExtra("com.Allerio.dirchihaja.extra.OVERWRITE",false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.Allerio.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        // The foreground state starts and the counter rises before the downloader
                        // is started and before the URI is marked pending.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        startForegroundNotification(notification);
                        startService(intent);
                        // The URI is marked pending after startService, so a second call for the
                        // same URI returns early at the pending check above.
                        addPendingDownload(fromUri);
                        started = true;
                    }
                }
                else
                {
                    // The file is already on disk, so the item is set to READY and an
                    // ALREADY_IN_CACHE broadcast gives callers its path; no download starts.
                    String toPath = currentCache.getFilePath(fromUri);
                    currentCache.setState(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    started = true;
                }
            }
        }
        return started;
    }

    final public void cancelDownload(String fromUri)
    {
        // Only items in the QUEUED or DOWNLOADING state get a CANCEL request. A CANCELLED
        // broadcast, if FileDownloader sends one, is handled in FileDownloaderReceiver.
        if (currentCache != null && (fromUri != null && fromUri.length() > 0))
        {
            CacheItem.Status state = currentCache.getState(fromUri);
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.Allerio.dirchihaja.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Allerio.dirchihaja.extra.FROM_URI", fromUri);
                intent.putExtra("com.Allerio.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Allerio.dirchihaja.extra.AUDIO_CACHE_FILENAME",currentFileName);
                startService(intent);
            }
        }
    }

    final public boolean deleteItem(String fromUri)
    {
        boolean started = false;
        // Returns true whenever the map holds the URI as cached, even when nothing gets deleted.
        // Returns false for an empty URI, a missing map or an item that is not cached.
        if (currentCache != null && (fromUri != null && fromUri.length() > 0))
        {
            if (currentCache.isCached(fromUri))
            {
                started = true;
                String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0)
                {
                    // The file is deleted on a background task. onItemDeleted then runs with the
                    // result, using the fromUri and path captured here.
                    if (new File(path).exists())
                    {
                        (new FileDeleteTask(success -> onItemDeleted(fromUri, path, success))).execute(path);
                    }
                    else
                    {
                        // When the file is already gone, the entry is reset the same way as after
                        // a successful delete, but no DELETED broadcast is sent.
                        currentCache.setFlag(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.Status.READY);
                    }
                }
            }
        }
        return started;
    }

    private void onItemDeleted(String fromUri, String path, boolean success)
    {
        // Reached from the FileDeleteTask callback. On success the flag is cleared and the item
        // goes back to READY before DELETED is broadcast. On failure only an ERROR broadcast
        // naming the path is sent, and the entry is left as it was.
        if (success)
        {
            currentCache.setFlag(fromUri, false);
            currentCache.setState(fromUri, CacheItem.Status.READY);
            broadcastDeleted(fromUri,path);
        }
        else
        {
            broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,path));
        }
    }

    final public void setCurrentFile(String fileName)
    {
        // A null name throws at the length call, and an empty name is ignored. Example: switching
        // from "a" to "b" registers and saves the map of "a", then switchCache("b", false) takes
        // the map of "b" or loads it, without merging. With no current name yet, switchCache
        // merges the unnamed map into the map registered for the new name, if there is one.
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFileName))
                {
                    // no change
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0)
                {
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                }
                else
                {
                    switchCache(fileName, true);
                    return;
                }
            }

            switchCache(fileName, false);
        }
    }

    public final void ensureFileLoaded(String fileName)
    {
        // Asks the loader to read another cache file, merge it into the current map and delete it;
        // the reply is handled in AudioCacheLoaderReceiver. Names flagged by markNotFound and the
        // current name are skipped. loadingFileName is not set here, so startLoader's duplicate
        // guard does not apply.
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Allerio.dirchihaja.extra.FILENAME", fileName);
                intent.putExtra("com.Allerio.dirchihaja.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    private void switchCache(String fileName, boolean mergeIfAny)
    {
        // Example: switchCache("a") with nothing registered for "a" creates an empty map,
        // registers it under "a" and starts the loader. When the LOADED reply for "a" arrives, the
        // call runs again with merging on, takes the map registered under "a", and merges the
        // current map into it if the two differ.
        AudioCacheMap fileCache = getRegisteredCache(fileName);
        if (fileCache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        }
        else
        {
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = statusListener;
            if (mergeIfAny && currentCache != null && fileCache != currentCache)
            {
                fileCache.mergeFrom(currentCache);
            }
            currentCache = fileCache;
        }
        currentFileName = fileName;
    }

    private void startSaver(String fileName, AudioCacheMap cache)
    {
        // The map is registered under the name before the saver starts, so getRegisteredCache can
        // return it by name, and a name already being saved is skipped. It is started as a
        // foreground service, which on Android 8 and later must call startForeground shortly after
        // it starts.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.Allerio.dirchihaja.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String fileName)
    {
        // The loadingFileName guard keeps two loads of the same name from overlapping. Loading the
        // queued name also clears the queue.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Allerio.dirchihaja.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
            {
                queuedFileName = "";
            }

        }
    }

    /**
     * These getters answer from the current map. When there is none they return false, an empty
     * item or an empty path.
     */
    final public boolean hasItem(String fromUri)
    {
        return currentCache != null ? currentCache.hasEntry(fromUri) : false;
    }

    final public CacheItem getCacheItem(String fromUri)
    {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    final public boolean isCached(String fromUri)
    {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    final public String getItemFilePath(String fromUri)
    {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    final public String getItemTempPath(String fromUri)
    {
        return currentCache != null ? currentCache.getTempPath(fromUri) : "";
    }

    /**
     * A generic error with an empty FILE extra and no message, used when a reply carries no text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.Allerio.dirchihaja.extra.FILE",fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded map has been taken over, for plain loads and for merge-and-delete loads.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.FILENAME",fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.FROM_URI",fromUri);
        intent.putExtra("com.Allerio.dirchihaja.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; each sends it only for the name it is currently
     * working on.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.FILENAME",fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both FileDownloaderReceiver and AudioCacheUpdaterReceiver, so listeners get one
     * DOWNLOADED action whether the item belongs to the current file or to another one.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.FROM_URI",fromUri);
        intent.putExtra("com.Allerio.dirchihaja.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Allerio.dirchihaja.extra.FROM_URI",fromUri);
        intent.putExtra("com.Allerio.dirchihaja.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each handler acts on an item when the reply is tagged with the current file name or when the
     * current map already has an entry for the URI. The action tests are separate ifs, but an
     * intent carries only one action, so only one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.AUDIO_CACHE_FILENAME");

            // A reply without the tag counts as belonging to another file.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.Allerio.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");
                // Relies on currentCache being set; onDestroy unregisters this receiver before it
                // clears the map.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.Allerio.dirchihaja.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even when this instance did not start the download, so
                    // later replies treat it as pending.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Allerio.dirchihaja.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Allerio.dirchihaja.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.Allerio.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentCache.hasEntry(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.Allerio.dirchihaja.extra.TO_PATH");
                        // The flag is set here and cleared again by the delete paths.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Allerio.dirchihaja.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // A cancelled pending intent is ignored, and autoplay does not
                                // happen.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // pass
                                }
                            }
                        }

                        // Computed before the URI is removed from the pending set below. In the
                        // other order isPendingDownload would always be false here, and downloads
                        // for other files would skip the decrement.
                        boolean decrement = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (decrement)
                        {
                            // Example: starting two downloads raises the count to 2. The first
                            // DOWNLOADED leaves 1 and the notification stays. The second brings it
                            // to 0, the changed map is saved and the notification is removed.
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFile)
                    {
                        // Forward the FileDownloader intent to update a cache that is not the current one
                        String toPath = intent.getStringExtra("com.Allerio.dirchihaja.extra.TO_PATH");
                        // Extras are copied first and KEY and PATH are set afterwards, so the
                        // updater gets the original autoplay data plus these keys; its reply goes
                        // to AudioCacheUpdaterReceiver. A URI that was pending and handled above
                        // is no longer pending, so that reply does not lower the counter a second
                        // time.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0)
                        {
                            Intent forwardIntent = new Intent("com.Allerio.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED",null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                forwardIntent.putExtras(intent.getExtras());
                            }
                            forwardIntent.putExtra("com.Allerio.dirchihaja.extra.AUDIO_CACHE_FILENAME", fileName);
                            forwardIntent.putExtra("com.Allerio.dirchihaja.extra.KEY",fromUri);
                            forwardIntent.putExtra("com.Allerio.dirchihaja.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, forwardIntent);
                        }
                    }
                }
            }

            if ("com.Allerio.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.Allerio.dirchihaja.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Allerio.dirchihaja.extra.TOTAL_BYTES", 0);
                    String fileText = "";
                    String toPath = intent.getStringExtra("com.Allerio.dirchihaja.extra.TO_PATH");
                    if (toPath != null)
                    {
                        fileText = toPath;
                        // Keeps only the last path segment for the notification text:
                        // "/files/cache/song.mp3" becomes "song.mp3". A backslash is tried when
                        // there is no slash, and a path with neither is shown whole.
                        int index = fileText.lastIndexOf('/');
                        if (index < 0)
                        {
                            index = fileText.lastIndexOf('\\');
                        }
                        if (index >= 0)
                        {
                            ++index;
                            fileText = fileText.substring(index);
                        }
                    }

                    // Posting with the foreground id updates the same notification in place.
                    // setProgress takes int values, so the long byte counts are narrowed by a
                    // plain cast.
                    Notification notification = getNotificationBuilder().setContentText(fileText).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.Allerio.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri)))
                {
                    // Uses the same counter handling as DOWNLOADED, but nothing is forwarded to
                    // the updater for other files.
                    currentCache.setState(fromUri, CacheItem.Status.CANCELLED);
                    boolean decrement = (isCurrentFile || isPendingDownload(fromUri));
                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Allerio.dirchihaja.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasEntry(fromUri)))
                {
                    currentCache.setState(fromUri, CacheItem.Status.ERROR);

                    // A message from FileDownloader is passed on together with the URI. Without
                    // one, the generic broadcastError is sent, which names no URI.
                    String errorMessage = intent.getStringExtra("com.Allerio.dirchihaja.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Allerio.dirchihaja.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.Allerio.dirchihaja.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean decrement = (isCurrentFile || isPendingDownload(fromUri));
                    if (decrement)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes. Merge-and-delete replies come from ensureFileLoaded and
     * fold another file's map into the current one. Plain replies come from startLoader and take
     * over the map of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete)
                    {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            // The loaded file's map must already be registered under its name. If
                            // it is not, nothing happens and no LOADED broadcast is sent.
                            AudioCacheMap fileCache = getRegisteredCache(fileName);
                            if (fileCache != null)
                            {
                                fileCache.deleteListener = deleteListener;
                                fileCache.statusListener = statusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes the current map and is registered under the current
                                // name, replacing the previous map there. If currentFileName is
                                // empty, registerCache ignores that call.
                                if (fileCache != currentCache && currentCache != null)
                                {
                                    fileCache.mergeFrom(currentCache);
                                }
                                currentCache = fileCache;
                                registerCache(currentFileName, currentCache);

                                // The loaded file is removed from app-private storage in the
                                // background and the result is ignored. The file is then flagged
                                // not-found so ensureFileLoaded does not request it again, and its
                                // registry entry is dropped.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    (new FileDeleteTask(success -> {
                                    })).execute(path);
                                }

                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(fileName);
                                }

                                // We are in a merge-and-delete
                                lastChangeTime = System.currentTimeMillis();
                                // The change stamp set just before this makes hasChanges true, so
                                // the merged map is written under the current name at the next
                                // saveIfChanged.
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName))
                    {
                        // A plain load counts only when it is for the current file; replies for
                        // other names are ignored. switchCache takes the map registered under that
                        // name and merges the current map into it when the two differ.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                        {
                            queuedFileName = "";
                        }
                        // Stamped so the loaded and merged map is saved again by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                // Only the load in progress is reported; a cancel for any other name is dropped.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.MERGE_AND_DELETE",false);
                // For a merge-and-delete request, the missing file is flagged so it is not
                // requested again. For the load in progress, a generic error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.MERGE_AND_DELETE",false);
                // Errors from merge-and-delete loads are dropped. Only the load in progress
                // broadcasts an error and clears the guard.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each outcome for the name being saved clears savingFileName and starts any queued load, so a
     * queued load waits for the save's outcome. Only SAVED moves lastSaveTime, so after CANCELLED
     * or ERROR hasChanges still reports the unsaved changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Allerio.dirchihaja.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Allerio.dirchihaja.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.Allerio.dirchihaja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED forward sent for items of other cache files. A SAVED
     * reply always broadcasts DOWNLOADED. The counter falls only if the URI is still pending,
     * which happens when FileDownloaderReceiver found the item neither tagged with the current
     * file nor present in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.Allerio.dirchihaja.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.Allerio.dirchihaja.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Allerio.dirchihaja.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // pass
                            }
                        }
                    }

                    // Example: a download is started for file "a", then the service switches to
                    // "b" and the URI is not in the map of "b". DOWNLOADED skips the local update
                    // but forwards the reply, and this SAVED reply removes the pending entry and
                    // lowers the counter.
                    if (isPendingDownload(fromUri))
                    {
                        // isPendingDownload returned true, so the set exists at this point.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.KEY");

                // CANCELLED and ERROR only release the counter for pending URIs; nothing is
                // broadcast for them.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.Allerio.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.Allerio.dirchihaja.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
