package com.Allerio.dirchihaja;

/**
 * The fields that this copy's helpers $16..$19 write; the rest is the player screen's.
 */
public class Audioplayer_1589968629_36d0819d70 extends Audioplayer_1589969693_8d5ee095a9 {
    String lastErrorMessage;
    String selectedUri;
    String selectedTitle;
    String selectedArtist;
    String selectedAlbum;
    String selectedComment;
    String selectedDescription;
    boolean selectedInfoReady;
}
