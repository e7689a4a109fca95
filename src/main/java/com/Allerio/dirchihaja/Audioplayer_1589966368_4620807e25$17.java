package com.Allerio.dirchihaja;

final class Audioplayer_1589966368_4620807e25$17 implements TrackInfoCallback
{

    final Audioplayer_1589966368_4620807e25 activity;
    final AudioItem item;

    Audioplayer_1589966368_4620807e25$17(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopTrackInfoRead();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and genre to empty strings, so values from an earlier
        // track are never shown.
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
        // The comment is always cleared, even when track info was found.
        activity.trackInfoComment = "";
        activity.trackInfoSource = item.path;
        activity.makeInfoText();
        // The flag is set before showDialog(2) is called.
        activity.showTrackInfo = true;
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
