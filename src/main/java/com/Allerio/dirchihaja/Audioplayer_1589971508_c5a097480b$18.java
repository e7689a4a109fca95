package com.Allerio.dirchihaja;

final class Audioplayer_1589971508_c5a097480b$18 implements Runnable {
    final Audioplayer_1589971508_c5a097480b outer;
    final AudioItem item;

    Audioplayer_1589971508_c5a097480b$18(Audioplayer_1589971508_c5a097480b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same fields as the track-info callback, but removeDialog(2) runs before the fields are filled
     * and before itemInfoReady is set.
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
