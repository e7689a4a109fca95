/*
 * Starts the player activity with the host running the app's services in-process and checks what
 * shows on screen, what plays and which toasts and dialogs appear. A track's file is served only
 * after serve() registers it, so tests pick which tracks can be downloaded; the others fail.
 * Tapping goes through AudioService and the cache service, so host.run() must follow each tap
 * before the player's state is read. Every media source is given a fixed duration, so playback can
 * start without real audio.
 */
package com.Allerio.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen as a user sees it: its tracks, a tap that plays one, a long press that shows
 * its tags. The shipped track addresses are served by a {@link TrackServer} on their port.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private AppHost host;
    private TrackServer server;
    private Audioplayer_1589969693_8d5ee095a9 screen;
    private RecyclerView tracks;
    private String[] files;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new TrackServer(8089);
        files = host.app.getResources().getStringArray(R.array.track_files);
        // Any source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start() throws InterruptedException {
        // Builds the activity and takes it through its creation steps; tracks is the grid of track
        // views.
        screen = Robolectric.buildActivity(Audioplayer_1589969693_8d5ee095a9.class).setup().get();
        tracks = screen.findViewById(R.id.tracks);
        // The list fills only after the playlist has been loaded on a thread of its own, so the
        // run lasts until the grid has children.
        host.runUntil(() -> tracks.getChildCount() > 0);
    }

    /**
     * Titles of the laid-out children in grid order, one TextView each.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void serve(int track) {
        // The path from "/tracks/" onward is the one the server answers; e.g. an address ending in
        // "/tracks/a.mp3" registers "/tracks/a.mp3" as audio.
        server.types.put(files[track].substring(files[track].indexOf("/tracks/")), "audio/mpeg");
    }

    private AudioService tap(int track) {
        tracks.getChildAt(track).performClick();
        host.run();
        // The host keeps one instance per service class, so this is the service that handled the
        // tap.
        return host.service(AudioService.class);
    }

    private String cachedFile(int track) {
        // The cache path the track's file is downloaded to, whether or not it exists yet.
        return host.service(AudioCacheService.class).getItemFilePath(files[track]);
    }

    @Test
    public void showsTheShippedTracksThenTheSavedOnes() throws Exception {
        Resources res = host.app.getResources();
        assertEquals(Arrays.asList(res.getStringArray(R.array.track_titles)), titles());
        // On a first start the playlist is built and then saved, so the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getStatus(host.app));
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());

        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(null);
        // With the current playlist cleared, a new start reads the saved file, which gives FRESH
        // and the same titles.
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getStatus(host.app));
        assertEquals(Arrays.asList(res.getStringArray(R.array.track_titles)), titles());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void theGridTakesMoreColumnsInLandscape() {
        // The landscape qualifiers give the grid four columns instead of the two on the default
        // screen.
        assertEquals(4, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTappedTrackIsDownloadedOnceAndPlayed() {
        serve(0);
        AudioService audio = tap(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        assertEquals(DataSource.toDataSource(cachedFile(0)), shadowOf(audio.player).getDataSource());

        audio = tap(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
        // The second tap plays again, but the server has still seen only one request.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void theNextTrackFollowsAtTheEnd() {
        serve(0);
        serve(1);
        AudioService audio = tap(0);
        // Completion of track 0 makes the service move to track 1, which is downloaded too and
        // started from its cached file.
        shadowOf(audio.player).invokeCompletionListener();
        host.run();
        assertEquals(DataSource.toDataSource(cachedFile(1)), shadowOf(audio.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
    }

    @Test
    public void aTrackThatCannotBeHadSaysWhy() {
        // Track 1 was never served, so its download fails and the toast names it.
        tap(1);
        assertEquals(screen.getString(R.string.unable_to_download_track, "River"), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AudioService audio = tap(2);
        assertEquals(screen.getString(R.string.track_not_available, "Evening"), ShadowToast.getTextOfLatestToast());
        // Offline, track 2 is not even fetched and no player is created.
        assertNull(audio.player);
    }

    private String longPress(int track) throws InterruptedException {
        tracks.getChildAt(track).performLongClick();
        // Runs until the dialog with id 3 is absent or no longer showing, because the tags are
        // read on a thread of their own.
        host.runUntil(() -> shadowOf(screen).getDialogById(3) == null || !shadowOf(screen).getDialogById(3).isShowing());
        return cachedFile(track);
    }

    @Test
    public void aLongPressShowsTheTags() throws Exception {
        serve(0);
        tap(0);
        String file = cachedFile(0);
        // Tags are attached to the cached path, so they are known only once the tap has downloaded
        // the file.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

        longPress(0);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Morning", dialog.getTitle().toString());
        // Only tags that were set get a line, followed by the track's address; no title or year
        // line appears because none was added.
        assertEquals(String.join("\n", screen.getString(R.string.track_info_artist, "The Band"), screen.getString(R.string.track_info_album, "Days"),
                screen.getString(R.string.track_info_genre, "Folk"), screen.getString(R.string.track_info_path, files[0])), dialog.getMessage().toString());
    }

    @Test
    public void withoutACachedFileOnlyTheTitleAndPathShow() throws Exception {
        // Track 1 was never downloaded, so there is no file to read tags from.
        longPress(1);

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("River", dialog.getTitle().toString());
        assertEquals(screen.getString(R.string.track_info_path, files[1]), dialog.getMessage().toString());
    }

    @Test
    public void aFailedReadSaysSo() throws Exception {
        serve(0);
        tap(0);
        // Reading this cached file now throws, which the screen turns into a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedFile(0)), new IllegalArgumentException("no tags"));

        longPress(0);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
