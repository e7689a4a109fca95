package com.Allerio.dirchihaja;

final class Audioplayer_1589966368_4620807e25$18
    implements Runnable
{

    final Audioplayer_1589966368_4620807e25 activity;
    final AudioItem item;

    Audioplayer_1589966368_4620807e25$18(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and source, with all other fields empty.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the track info callback.
        activity.removeDialog(3);
        activity.stopTrackInfoRead();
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
