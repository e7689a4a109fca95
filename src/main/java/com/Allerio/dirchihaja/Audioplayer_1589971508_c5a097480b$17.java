package com.Allerio.dirchihaja;

final class Audioplayer_1589971508_c5a097480b$17 implements TrackInfoCallback {
    final Audioplayer_1589971508_c5a097480b outer;
    final AudioItem item;

    Audioplayer_1589971508_c5a097480b$17(Audioplayer_1589971508_c5a097480b outer, AudioItem item) {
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
