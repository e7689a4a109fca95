/*
 * Drives the player screen from three inputs: the playlist manager's broadcasts, taps and long
 * presses in the grid. onCreate binds the shared AudioItemLoader, registers for the manager's
 * replies and asks it to load PLAYLIST_FILE; the receiver then fills the grid, or starts an expand
 * on PLAYLIST_NOT_LOADED. A tap hands the track to the loader, whose ItemDownloadListener calls
 * play. A long press runs readTrackInfo, whose worker thread posts one of three helpers, gated by
 * the trackInfoRead counter. The helpers write the info fields, which makeInfoText and
 * onCreateDialog read on the main thread.
 */
package com.Allerio.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>The player screen. It asks its playlist manager for the saved playlist; when none loads it
 * expands the shipped track lists and has them saved for the next start. The tracks are shown in
 * a grid: a tap plays a track, a long press shows what its tags say (dialog 3 while they are read,
 * then dialog 2).</p>
 */
public class Audioplayer_1589969693_8d5ee095a9 extends Activity {
    /**
     * One name for both requests: the manager loads the playlist from this app-private file and,
     * after an expand, saves it to the same file.
     */
    private static final String PLAYLIST_FILE = "playlist.json";
    private static final int DEFAULT_COLUMN_COUNT = 2;

    /**
     * Set by ItemDownloadListener.onError for codes -3 and -1 and cleared by play once shown, so
     * each message is shown as a toast only once.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;
    /**
     * Built by makeInfoText from the info fields; onCreateDialog uses it as dialog 2's message.
     */
    private String infoText;
    /**
     * Counts the track-info reads; a read delivers its result only while it is the latest one.
     */
    private int trackInfoRead;
    private AudioItemLoader loader;
    /**
     * Backing list of the adapter; showTracks replaces its contents and then notifies the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver receiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMN_COUNT));
        grid.setAdapter(adapter);

        // The loader belongs to the application, so it outlives this activity; bind() does nothing
        // when it is already bound.
        loader = ((AudioPlayerApplication) getApplication()).audioItemLoader;
        loader.bind();

        String broadcast = Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is started, so the manager's reply has a receiver;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Bumps the counter so a tag read still running cannot post its result to a destroyed
        // activity.
        stopTrackInfoRead();
        super.onDestroy();
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both show whatever the manager now holds as
            // its current playlist.
            if(intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandShippedPlaylist();
            }
            else {
                showTracks(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Makes the shipped playlist current and has the manager expand it with the shipped track lists
     * and save it.
     */
    private void expandShippedPlaylist() {
        // Set before EXPAND starts, so the manager has this playlist to expand and the later
        // PLAYLIST_EXPANDED shows it.
        Audioplayer_1589969693_8d5ee095a9_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));

        Intent intent = new Intent(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audioplayer_1589969693_8d5ee095a9_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1589969693_8d5ee095a9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty.
        if(null != playlist) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Each tap makes a new listener; the loader keys listeners by item.path, so a second
            // tap on a track still loading replaces the first listener, which then hears nothing.
            holder.title.setOnClickListener(view -> loader.load(item, new ItemDownloadListener(Audioplayer_1589969693_8d5ee095a9.this, item)));
            holder.title.setOnLongClickListener(view -> {
                readTrackInfo(item);
                // Returning true consumes the long press, so no click, and no load, follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * Starts the audio service on the loaded file, or shows why there is nothing to play.
     */
    void play(AudioItem item, AudioItemResult result) {
        // A null file comes from AudioItemLoader.fail, which calls onError first, so errorMessage
        // already holds the text.
        if(null != result.file) {
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_FROM_URI, item.path);
            intent.putExtra(AudioService.EXTRA_TO_PATH, result.file);
            startService(intent);
        }
        else if(null != errorMessage) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            errorMessage = null;
        }
    }

    /**
     * Shows dialog 3 and reads the tags of the track's cached file off the main thread;
     * TrackInfoLoadedCallback, NoTrackInfoRunnable or TrackInfoErrorRunnable then shows the outcome
     * on the main thread.
     */
    private void readTrackInfo(AudioItem item) {
        // The counter is bumped first and read below captures the new value. Example: the counter
        // goes from 4 to 5 and read is 5; a second long press before delivery makes it 6 with read
        // 6, so the first thread's result sees 5 != 6 and is dropped.
        stopTrackInfoRead();

        String file = loader.getCachedFile(item.path);
        // With no cached file there are no tags to read, so the blank info dialog opens at once
        // and dialog 3 is never shown.
        if(null == file) {
            new NoTrackInfoRunnable(this, item).run();
            return;
        }

        showDialog(3);
        int read = trackInfoRead;
        new Thread(() -> {
            Runnable outcome;
            try {
                // readTags returns null for a file with none of the five tags;
                // TrackInfoLoadedCallback then blanks artist, album and genre.
                TrackInfo info = readTags(file);
                // Inside these lambdas this still refers to the activity.
                outcome = () -> new TrackInfoLoadedCallback(this, item).onTrackInfo(info);
            }
            catch(RuntimeException re) {
                outcome = new TrackInfoErrorRunnable(this);
            }
            // outcome is assigned in both try and catch, so it is not effectively final; this copy
            // lets the lambda capture it.
            Runnable deliver = outcome;
            runOnUiThread(() -> {
                // Runs on the main thread, the only thread that changes the counter, so the
                // compare sees the latest read.
                if(read == trackInfoRead) {
                    deliver.run();
                }
            });
        }, "TrackInfo").start();
    }

    /**
     * Returns null when the file has none of the tags.
     */
    private static TrackInfo readTags(String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);

            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

            // Any single tag is enough to return the info; the missing ones stay null, and
            // appendInfo skips them.
            boolean none = (null == info.title) && (null == info.artist) && (null == info.album) && (null == info.year) && (null == info.genre);
            return none ? null : info;
        }
        finally {
            try {
                // Released in finally, so the retriever is freed also when setDataSource or a tag
                // read throws.
                retriever.release();
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Drops the result of a track-info read still pending.
     */
    void stopTrackInfoRead() {
        // Only equality is compared, so the counter may wrap past Integer.MAX_VALUE without harm.
        trackInfoRead++;
    }

    /**
     * Dialog 2's text: a line for each info field that has a value.
     */
    void makeInfoText() {
        // Lines come in a fixed order: artist, album, genre, comment, path. infoTitle goes to the
        // dialog's title instead.
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.track_info_artist, infoArtist);
        appendInfo(text, R.string.track_info_album, infoAlbum);
        appendInfo(text, R.string.track_info_genre, infoGenre);
        appendInfo(text, R.string.track_info_comment, infoComment);
        appendInfo(text, R.string.track_info_path, infoPath);
        infoText = text.toString();
    }

    private void appendInfo(StringBuilder text, int labelId, String value) {
        if((null != value) && (0 < value.length())) {
            // Each label string is formatted with its value, and a newline goes only between
            // lines. Example: artist "X", empty album, null genre, empty comment and path "p" give
            // the artist line, a newline and the path line.
            text.append((0 < text.length()) ? "\n" : "").append(getString(labelId, value));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Until a helper sets infoReady, id 2 falls through to the default handling.
        if((2 == id) && infoReady) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if(3 == id) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener {
        final Audioplayer_1589969693_8d5ee095a9 player;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1589969693_8d5ee095a9 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioItemResult result) {
            player.play(item, result);
        }

        @Override
        public final void onError(String errorMessage, int errorCode) {
            // These are the codes AudioItemLoader gives for a refused address (-3) and a failed
            // download (-1). The onLoaded with a null file that follows makes play show the
            // message.
            if (errorCode == -3
                || errorCode == -1) {
                player.errorMessage = errorMessage;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audioplayer_1589969693_8d5ee095a9 player;
        final AudioItem item;

        TrackInfoLoadedCallback(Audioplayer_1589969693_8d5ee095a9 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            player.removeDialog(3);

            // Bumping the counter here also drops any other read still pending.
            player.stopTrackInfoRead();

            player.infoTitle = item.title;

            if (trackInfo == null) {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            else {
                player.infoArtist = trackInfo.artist;
                player.infoAlbum = trackInfo.album;
                player.infoGenre = trackInfo.genre;
            }

            player.infoComment = "";
            // The track's address, not the cached file whose tags were read.
            player.infoPath = item.path;

            player.makeInfoText();

            // Lets onCreateDialog build dialog 2; the removeDialog(2) just below discards the
            // dialog built for an earlier track, so the new title and text are used.
            player.infoReady = true;

            player.removeDialog(2);
            player.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {
        final Audioplayer_1589969693_8d5ee095a9 player;
        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1589969693_8d5ee095a9 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Also closes a progress dialog that an earlier read may have left showing.
            player.removeDialog(3);

            // Unlike the trackInfo path, dialog 2 is removed here before the fields are set.
            player.stopTrackInfoRead();
            player.removeDialog(2);

            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoPath = item.path;

            player.makeInfoText();

            player.infoReady = true;

            player.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589969693_8d5ee095a9 player;

        TrackInfoErrorRunnable(Audioplayer_1589969693_8d5ee095a9 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // The info fields, infoReady and dialog 2 keep whatever an earlier read left in them.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
