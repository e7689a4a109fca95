package com.Allerio.dirchihaja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>A playlist: its metadata and its tracks. {@link PlaylistLoader} reads and writes it as an
 * app-private JSON file, {@link PlaylistExpander} builds it with tracks.</p>
 */
public class Playlist {
    public final String id;
    public final String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * <p>The state of a load, save or expansion. {@code state} is written from the worker thread
     * and, to cancel, from the main thread; a CANCELLED state is never left again.</p>
     */
    public abstract static class Job {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;

        public boolean isPending() { return state == LoaderState.PENDING; }

        public boolean isRunning() { return state == LoaderState.RUNNING; }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        /**
         * Moves to the given state unless the job was cancelled meanwhile.
         */
        protected synchronized void moveTo(LoaderState next) {
            if(!isCancelled()) {
                state = next;
            }
        }
    }

    /**
     * <p>Reads a playlist from an app-private file, or writes one to it. The file records the time
     * it was written, which {@link #timestamp} gives after a read.</p>
     */
    public static class PlaylistLoader extends Job {
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read.
         */
        public void readFile(Context context, String name) throws IOException {
            moveTo(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();

            try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
                for(String line = reader.readLine(); null != line; line = reader.readLine()) {
                    // A cancel from the main thread stops the read between lines.
                    if(isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            catch(IOException ioe) {
                moveTo(LoaderState.FAILED);
                throw ioe;
            }

            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            }
            catch(JSONException je) {
                // The file is there, but it holds no playlist.
                json = null;
                moveTo(LoaderState.FAILED);
            }
        }

        public boolean hasError() { return state == LoaderState.FAILED; }

        /**
         * Returns the playlist that {@link #readFile} read, or null when nothing was read.
         */
        public Playlist createPlaylist(Context context) {
            if(null == json) {
                return null;
            }

            Playlist result = new Playlist(json.optString("id"), json.optString("title"));
            result.creator = json.optString("creator", null);
            result.info = json.optString("info", null);
            result.annotation = json.optString("annotation", null);
            result.image = json.optString("image", null);

            JSONArray tracks = json.optJSONArray("tracks");
            for(int i = 0; (null != tracks) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                result.tracks.add(new AudioItem(track.optString("path"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }

            return result;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void writeFile(Context context, String name) throws IOException {
            moveTo(LoaderState.RUNNING);

            try(OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for(AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }

                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image).put("tracks", tracks);

                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                moveTo(LoaderState.DONE);
            }
            catch(IOException | JSONException e) {
                moveTo(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * <p>Builds a playlist with the given id and title, its metadata fields and the tracks that
     * {@link #withTracks} adds.</p>
     */
    public static class PlaylistExpander extends Job {
        public String creator;
        public String info;
        public String annotation;
        public String image;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of {@code files}, with the entries of the same index of the
         * other arrays. {@link #cancel()} stops it between tracks.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(LoaderState.RUNNING);

            for(int i = 0; i < files.length; i++) {
                if(isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            moveTo(LoaderState.DONE);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.tracks.addAll(tracks);

            return playlist;
        }

        public synchronized void cancel() { state = LoaderState.CANCELLED; }
    }
}
