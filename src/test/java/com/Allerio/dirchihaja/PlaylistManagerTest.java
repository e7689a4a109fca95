/*
 * Tests the playlist manager service by sending it intents and checking what it leaves behind.
 * Each test builds an explicit action intent, starts and runs it through the host, then reads
 * three things: the status stored in shared preferences, the broadcasts recorded in arrival order,
 * and the manager's static current playlist. Playlists travel through files in the app's private
 * storage: one test writes a file and a later load reads it, or an expand saves a file and a later
 * load reads it back. The cancel test pauses the worker looper so that several intents queue up
 * before any of them runs.
 */
package com.Allerio.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action and broadcast name below is this prefix plus a suffix, so the tests follow
     * whatever prefix the manager reports.
     */
    private static final String PREFIX = Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getPrefix();
    private AppHost host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new AppHost();
        // All five broadcast kinds go into one list in arrival order. lastBroadcast and the cancel
        // test read this list.
        broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * The filename extra is put even when it is null, as it is for CANCEL.
     */
    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, host.app, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.class)
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * With the save flag set, a successful expand to a named file is expected to end in SAVED.
     * With an empty filename the last test expects it to stop at EXPANDED.
     */
    private Intent expand(String filename) {
        return action("EXPAND", filename)
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * The status is read only after the queued work has run, so it shows the final state rather
     * than an in-progress one.
     */
    private PlaylistStatus handle(Intent intent) {
        host.start(intent);
        host.run();
        return Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getStatus(host.app);
    }

    private String lastBroadcast() {
        // Throws if nothing was broadcast. For PREFIX + "broadcast.PLAYLIST_NOT_LOADED" it returns
        // "PLAYLIST_NOT_LOADED".
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Distinct id, creator and description values let a load be checked field by field against
     * what was written.
     */
    private void save(String filename) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.creator = "me";
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).writeFile(host.app, filename);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        save("list.json");

        assertEquals(PlaylistStatus.FRESH, handle(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "list.json")));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getCurrentPlaylist();
        assertEquals("saved", loaded.id);
        assertEquals("me", loaded.creator);
        assertEquals("http://localhost/a.mp3", loaded.tracks.get(0).path);
        assertEquals("first", loaded.tracks.get(0).description);
    }

    @Test
    public void staleMissingUnnamedOrBrokenFilesAreNotLoaded() throws Exception {
        save("old.json");
        // After sleeping 5 ms, the file is older than the 1 ms maximum age set below, which forces
        // STALE.
        Thread.sleep(5);
        Intent stale = Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "old.json")
                .putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals(PlaylistStatus.STALE, handle(stale));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        assertEquals(PlaylistStatus.NOT_FOUND, handle(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "none.json")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // An empty filename and unparsable content both give ERROR_LOADING, but the first
        // broadcasts ERROR and the second PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "")));
        assertEquals("ERROR", lastBroadcast());

        try(FileOutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "broken.json")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // None of the failed loads left a current playlist behind.
        assertNull(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsTheShippedListsAndSavesThemForTheNextLoad() {
        // Expanding works on the current playlist, whose id "shipped" is expected to survive the
        // save and the reload.
        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Tracks"));

        assertEquals(PlaylistStatus.SAVED, handle(expand("expanded.json")));
        // The first broadcast is EXPANDED and the last is SAVED, so expanding finishes before
        // saving.
        assertTrue(broadcasts.get(0).getAction().endsWith(".PLAYLIST_EXPANDED"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        // Clearing the in-memory playlist makes the reload prove that the tracks came from the
        // saved file.
        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, handle(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "expanded.json")));
        Playlist loaded = Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertEquals("shipped", loaded.id);
        // There is one track per resource entry, in resource order.
        assertEquals(files.length, loaded.tracks.size());
        for(int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).path);
            assertEquals(titles[i], loaded.tracks.get(i).title);
        }
    }

    @Test
    public void expandingWithoutAPlaylistOrSavingNothingFails() {
        // This expects no current playlist at this point, so the expand fails. The save that
        // follows has nothing to write and must not create a file.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expand("expanded.json")));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(action("SAVE", "saved.json")));
        assertEquals("ERROR", lastBroadcast());
        assertFalse(host.app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void aCancelAheadOfTheQueuedLoadAndExpandCancelsBoth() throws Exception {
        save("list.json");
        Playlist shipped = new Playlist("shipped", "Tracks");
        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(shipped);
        Looper worker = host.worker(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.class);
        // Pausing the worker lets the load, the expand and the cancel all be queued before any of
        // them runs.
        ShadowLooper.pauseLooper(worker);

        host.start(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.start(expand("expanded.json"));
        // The cancel is started last, yet both queued jobs are expected to report a cancellation
        // instead of running.
        host.start(action("CANCEL", null));
        ShadowLooper.unPauseLooper(worker);
        host.run();

        // One error broadcast each, and nothing reported after the cancel.
        List<String> statuses = new ArrayList<>();
        for(Intent broadcast : broadcasts) {
            // The status extra is read rather than the action, because only the status tells a
            // cancelled load from a cancelled expand.
            statuses.add(broadcast.getStringExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_STATUS));
        }
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getStatus(host.app));
        // The same instance is still current, so neither the load nor the expand replaced it.
        assertSame(shipped, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getCurrentPlaylist());
        assertFalse(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void theStatusQueriesReadTheStoredStatus() {
        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Tracks"));
        // The empty filename means nothing is saved, so the status stops at EXPANDED.
        handle(expand(""));
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getStatus(host.app));
        assertFalse(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.isSavingOrExpanding(host.app));

        // Writing the STATUS key by hand shows that the queries read the stored value. EXPANDING
        // counts as true for all three queries.
        host.app.getSharedPreferences("com.Allerio.dirchihaja.Audioplayer_1589969693_8d5ee095a9.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.isExpanding(host.app));
        assertTrue(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.isSavingOrExpanding(host.app));
    }
}
