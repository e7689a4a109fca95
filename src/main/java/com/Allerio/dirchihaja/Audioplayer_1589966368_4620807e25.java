package com.Allerio.dirchihaja;

/**
 * The fields that this copy's helpers $16..$19 write; the rest is the player screen's.
 */
public class Audioplayer_1589966368_4620807e25 extends Audioplayer_1589969693_8d5ee095a9 {
    String statusMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoSource;
    boolean showTrackInfo;
}
