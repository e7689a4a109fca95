package com.Allerio.dirchihaja;

import android.widget.Toast;

/**
 * This copy's track helpers and the fields they write; the rest is the player screen's.
 */
public class Audioplayer_1589971508_c5a097480b extends Audioplayer_1589969693_8d5ee095a9 {
    String lastErrorMessage;
    String itemTitle;
    String itemArtist;
    String itemAlbum;
    String itemGenre;
    String itemComment;
    String itemDescription;
    boolean itemInfoReady;

    /**
     * Load listener for a single item. It forwards the result to outer and may record the error
     * message.
     */
    static final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener {
        final Audioplayer_1589971508_c5a097480b outer;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1589971508_c5a097480b outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioItemResult result) {
            outer.play(item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message. Any other code leaves outer.lastErrorMessage
            // unchanged.
            if(code == -3 || code == -1) {
                outer.lastErrorMessage = message;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audioplayer_1589971508_c5a097480b outer;
        final AudioItem item;

        TrackInfoLoadedCallback(Audioplayer_1589971508_c5a097480b outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);

            outer.stopTrackInfoRead();

            outer.itemTitle = item.title;

            if(null != info) {
                outer.itemArtist = info.artist;
                outer.itemAlbum = info.album;
                outer.itemGenre = info.genre;
            }
            else {
                outer.itemArtist = "";
                outer.itemAlbum = "";
                outer.itemGenre = "";
            }

            outer.itemComment = "";
            outer.itemDescription = item.description;

            outer.makeInfoText();

            // The flag is set before removeDialog(2) and showDialog(2) run.
            outer.itemInfoReady = true;

            outer.removeDialog(2);

            outer.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {
        final Audioplayer_1589971508_c5a097480b outer;
        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1589971508_c5a097480b outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Same fields as the track-info callback, but removeDialog(2) runs before the fields are
         * filled and before itemInfoReady is set.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);

            outer.stopTrackInfoRead();

            outer.removeDialog(2);

            outer.itemTitle = item.title;
            // Artist, album and genre are always empty on this path.
            outer.itemArtist = "";
            outer.itemAlbum = "";
            outer.itemGenre = "";
            outer.itemComment = "";
            outer.itemDescription = item.description;

            outer.makeInfoText();

            outer.itemInfoReady = true;

            outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1589971508_c5a097480b outer;

        TrackInfoErrorRunnable(Audioplayer_1589971508_c5a097480b outer) {
            this.outer = outer;
        }

        /**
         * Closes dialog 3 without touching any item fields, then reports the failure in a long
         * toast.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
