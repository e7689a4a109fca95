package com.Allerio.dirchihaja;

final class Audioplayer_1589966368_4620807e25$18
    implements Runnable
{

    final Audioplayer_1589966368_4620807e25 this$0;
    final AudioItem val$item;

    Audioplayer_1589966368_4620807e25$18(Audioplayer_1589966368_4620807e25 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and source, with all other fields empty.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as in the track info callback.
        this$0.removeDialog(3);
        Audioplayer_1589966368_4620807e25.access$5300(this$0);
        Audioplayer_1589966368_4620807e25.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoSource = val$item.path;
        Audioplayer_1589966368_4620807e25.access$5100(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
