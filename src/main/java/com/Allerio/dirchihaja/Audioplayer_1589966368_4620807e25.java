/*
 * Gives this subclass its own copies of the player screen's track helpers, with nested classes
 * that have the base class's names but write this subclass's fields. A load result goes to the
 * inherited play, and a message for code -3 (refused address) or -1 (failed download) is kept in
 * statusMessage. The info callback takes artist, album and genre from a TrackInfo or blanks them,
 * sets the source to the track's address, rebuilds the text, sets showTrackInfo and reopens dialog
 * 2. The fallback does the same without tags; the error runnable closes dialog 3 and shows a
 * toast.
 */
package com.Allerio.dirchihaja;

import android.widget.Toast;

/**
 * This copy's track helpers and the fields they write; the rest is the player screen's.
 */
public class Audioplayer_1589966368_4620807e25 extends Audioplayer_1589969693_8d5ee095a9
{
    /**
     * Holds the text of the latest refused or failed load only; any other code leaves it as it
     * was.
     */
    String statusMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoSource;
    boolean showTrackInfo;

    static final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener
    {

        final Audioplayer_1589966368_4620807e25 activity;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioItemResult result)
        {
            activity.play(item, result);
        }

        @Override
        public final void onError(String message, int code)
        {
            if (code == -3 || code == -1)
            {
                activity.statusMessage = message;
            }
        }
    }

    static final class TrackInfoLoadedCallback implements TrackInfoCallback
    {

        final Audioplayer_1589966368_4620807e25 activity;
        final AudioItem item;

        TrackInfoLoadedCallback(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            // Bumping the read counter drops any other tag read still pending, so its late result
            // cannot overwrite these fields.
            activity.stopTrackInfoRead();
            activity.trackInfoTitle = item.title;
            // A null TrackInfo blanks the three tag fields, so nothing from an earlier track
            // remains in them.
            if (trackInfo == null)
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            } else
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoGenre = trackInfo.genre;
            }
            activity.trackInfoComment = "";
            // The source is the track's address as listed in the playlist, not a local file.
            activity.trackInfoSource = item.path;
            activity.makeInfoText();
            activity.showTrackInfo = true;
            // Removing dialog 2 before showing it makes the activity build the dialog again with
            // the new text instead of reopening the cached one.
            activity.removeDialog(2);
            activity.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable
        implements Runnable
    {

        final Audioplayer_1589966368_4620807e25 activity;
        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.stopTrackInfoRead();
            // Here dialog 2 is dropped before the fields change, the only difference in order from
            // the callback's null case.
            activity.removeDialog(2);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoComment = "";
            activity.trackInfoSource = item.path;
            activity.makeInfoText();
            activity.showTrackInfo = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final Audioplayer_1589966368_4620807e25 activity;

        TrackInfoErrorRunnable(Audioplayer_1589966368_4620807e25 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // The trackInfo fields and showTrackInfo keep whatever an earlier read left in them.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
