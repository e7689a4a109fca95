package com.Allerio.dirchihaja;

/**
 * The fields that this copy's helpers $16..$19 write; the rest is the player screen's.
 */
public class Audioplayer_1589964647_cc1234e793 extends Audioplayer_1589969693_8d5ee095a9 {
    String lastErrorMessage;
    String infoYear;
    String infoLocation;
    boolean trackInfoShown;
}
