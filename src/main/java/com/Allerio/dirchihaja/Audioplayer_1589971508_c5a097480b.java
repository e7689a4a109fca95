package com.Allerio.dirchihaja;

/**
 * The fields that this copy's helpers $16..$19 write; the rest is the player screen's.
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
}
