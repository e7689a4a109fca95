package com.Allerio.dirchihaja;

final class Audioplayer_1589966368_4620807e25$17 implements TrackInfoCallback
{

    final Audioplayer_1589966368_4620807e25 this$0;
    final AudioItem val$item;

    Audioplayer_1589966368_4620807e25$17(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1589966368_4620807e25.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and genre to empty strings, so values from an earlier
        // track are never shown.
        if (trackinfo == null)
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        } else
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        }
        // The comment is always cleared, even when track info was found.
        this$0.trackInfoComment = "";
        this$0.trackInfoSource = val$item.path;
        Audioplayer_1589966368_4620807e25.access$5100(this$0);
        // The flag is set before showDialog(2) is called.
        this$0.showTrackInfo = true;
        Audioplayer_1589966368_4620807e25.access$5500(this$0);
        this$0.showDialog(2);
    }
}
