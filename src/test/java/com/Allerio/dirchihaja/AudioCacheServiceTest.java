/*
 * Drives the audio cache service through AppHost, by started intents and by direct calls on the
 * instance a bound client gets, and checks the broadcasts, files and cache items that follow,
 * against a local TrackServer. Each command must be followed by host.run(), which hands queued
 * starts to their services and idles the main and worker loopers; until then nothing has been
 * downloaded, deleted or broadcast. Cache maps are also built and read straight from files, so
 * what a service saved or merged can be checked apart from the running service.
 */
package com.Allerio.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each local broadcast's action is this prefix plus an event name such as STATUS_CHANGE or
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.Allerio.dirchihaja.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys that commands carry and broadcasts return, e.g. FROM_URI, TO_PATH
     * and STATUS.
     */
    private static final String EXTRA = "com.Allerio.dirchihaja.extra.";
    private AppHost host;
    private TrackServer server;
    private AudioCacheService cache;
    private String track;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // A new host clears what the app keeps in static fields, so every test begins with no
        // cache maps and no playlist.
        host = new AppHost();
        server = new TrackServer(0);
        // Only this path has a type registered, and it is an audio one; any other path the tests
        // request is set up in that test.
        server.types.put("/a.mp3", "audio/mpeg");
        track = server.url("/a.mp3");
        // Reached through the binder, the same way a client of the running service gets it, so
        // direct calls and started intents share one instance.
        cache = ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).getService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Every command names the test track as its source; extras for the action are added by the
     * caller.
     */
    private Intent command(String action) {
        return new Intent("com.Allerio.dirchihaja.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", track);
    }

    @Test
    public void downloadsATrackIntoTheCacheOnce() {
        // Recorders are registered before the start, so the first status broadcast is not missed.
        List<Intent> states = host.record(BROADCAST + "STATUS_CHANGE");
        List<Intent> replies = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        List<CharSequence> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text is read from the notification at the moment each progress broadcast arrives, so
        // the last entry is what the notification showed at the final progress step.
        host.listen(progress -> shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                .getCharSequence(Notification.EXTRA_TEXT)), "com.Allerio.dirchihaja.FileDownloader.broadcast.PROGRESS");
        // Handed over with AUTOPLAY set; the service sends it when the download ends, which the
        // check on the first broadcast intent below confirms.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        host.start(command("DOWNLOAD").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        List<String> seen = new ArrayList<>();
        for(Intent state : states) {
            seen.add(state.getStringExtra(EXTRA + "STATUS"));
        }
        // The full order, with nothing repeated or skipped between queueing and the end.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        File file = new File(cache.getItemFilePath(track));
        // The whole body the server sent is on disk, directly inside the cache directory.
        assertEquals(TrackServer.SIZE, file.length());
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(file.getPath(), replies.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(track).status);
        // The final progress text is the downloaded file's name.
        assertEquals(file.getName(), shown.get(shown.size() - 1).toString());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once the queue is done the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A track in the cache is not fetched again, and no download notification comes up for it.
        host.start(command("DOWNLOAD"));
        host.run();
        assertTrue(replies.get(1).getAction().endsWith("ALREADY_IN_CACHE"));
        // Still one request: the second command was answered from the cache without a fetch.
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusesAPageAndDownloadsNothingWithoutANetwork() {
        server.types.put("/page", "text/html");
        String page = server.url("/page");
        List<Intent> errors = host.record(BROADCAST + "ERROR");

        // True means the request was accepted; the failure comes later, once the worker sees a
        // page type.
        assertTrue(cache.downloadItem(page));
        host.run();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.isCached(page));
        assertEquals(1, errors.size());
        assertFalse(new File(cache.getItemFilePath(page)).exists());
        // Neither the final file nor the temporary one is left behind after the refused type.
        assertFalse(new File(cache.getItemTempPath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, NetworkUtils.isNetworkAvailable returns false, as it needs
        // non-null, connected info.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem(track));
        assertFalse(cache.hasItem(track));
        // Offline, downloadItem returns false, creates no item and starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelsADownloadStillQueued() {
        Looper worker = host.worker(FileDownloader.class);
        // A paused worker looper keeps the download queued, so the cancel is handled before any
        // request is made; it is unpaused only after the cancel has run.
        ShadowLooper.pauseLooper(worker);

        cache.downloadItem(track);
        host.run();
        cache.cancelDownload(track);
        host.run();
        ShadowLooper.unPauseLooper(worker);
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(track).status);
        // No request at all reached the server, so the cancel stopped the download before it
        // began.
        assertEquals(0, server.requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedTrackEvenOffline() {
        cache.downloadItem(track);
        host.run();
        String path = cache.getItemFilePath(track);
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes away only after the download, so the check shows that DELETE does not
        // need one.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        host.start(command("DELETE"));
        host.run();

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(track));
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aSavedCacheMapIsLoadedByANewService() {
        cache.downloadItem(track);
        host.run();
        String path = cache.getItemFilePath(track);
        List<Intent> saved = host.record(BROADCAST + "SAVED");
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.json"));
        host.run();
        assertEquals(1, saved.size());

        // Destroying the instance makes the next host.service call create a new service with
        // nothing loaded.
        host.stop(AudioCacheService.class);
        AudioCacheService.registerCache("cache.json", null);
        AudioCacheService second = host.service(AudioCacheService.class);
        List<Intent> loaded = host.record(BROADCAST + "LOADED");
        // Naming the file makes the new service read the map that SAVE_CACHE wrote; one LOADED
        // broadcast and the same item path follow.
        second.setCurrentFile("cache.json");
        host.run();

        assertEquals(1, loaded.size());
        assertTrue(second.isCached(track));
        assertEquals(path, second.getItemFilePath(track));
    }

    @Test
    public void switchingTheCacheFileSavesTheOldMap() throws Exception {
        cache.setCurrentFile("one.json");
        host.run();
        cache.downloadItem(track);
        host.run();
        // The size is set after the download, so the later read of one.json shows the map was
        // written when the file was switched.
        cache.setItemSize(track, 42);

        cache.setCurrentFile("two.json");
        host.run();

        assertFalse(cache.hasItem(track));
        assertEquals(42, AudioCacheMap.read(host.app, "one.json").getItem(track).size);
    }

    @Test
    public void ensureFileLoadedMergesAnotherFileOnce() throws Exception {
        // A map file written directly, holding one entry marked as cached, stands in the way a
        // previous run would leave one.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFlag(track, true);
        old.setState(track, CacheItem.Status.DOWNLOADED);
        old.write(host.app, "old.json");
        cache.setCurrentFile("current.json");
        host.run();

        cache.ensureFileLoaded("old.json");
        host.run();

        assertTrue(cache.isCached(track));
        // After the merge its entries belong to the current map and the old file is deleted.
        assertFalse(host.app.getFileStreamPath("old.json").exists());
        cache.ensureFileLoaded("old.json");
        // A second call with the same name starts no service, so a file is merged once only.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        cache.setCurrentFile("one.json");
        host.run();
        cache.downloadItem(track);
        // The file is switched before host.run lets the queued download finish, so its result must
        // land in one.json rather than the map now current.
        cache.setCurrentFile("two.json");
        List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");
        host.run();

        assertTrue(AudioCacheMap.read(host.app, "one.json").isCached(track));
        assertFalse(cache.hasItem(track));
        assertEquals(track, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for two entries; the callback gets each dropped key, its path and whether its file
        // was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getDirectory()).mkdirs();
        for(String key : new String[] {"a", "b"}) {
            map.setFlag(key, true);
            // Empty files are enough for the removal of the dropped entry's file to be seen.
            new FileOutputStream(map.getFilePath(key)).close();
        }
        String dropped = map.getFilePath("b");
        // Reading a's state makes it the more recent entry, so b becomes the least recently used
        // of the two.
        map.getState("a");

        map.setFlag("c", false);
        // A third entry puts the map over its size of two; host.run lets the work it started
        // finish before the checks.
        host.run();

        assertEquals(List.of("b true"), deleted);
        assertFalse(map.hasEntry("b"));
        assertFalse(new File(dropped).exists());
        assertTrue(map.isCached("a"));
    }
}
