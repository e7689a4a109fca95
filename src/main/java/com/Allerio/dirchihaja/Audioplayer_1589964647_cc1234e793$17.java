package com.Allerio.dirchihaja;

/**
 * Fills the owner's info fields for the item, then closes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1589964647_cc1234e793$17 implements TrackInfoCallback
{
	Audioplayer_1589964647_cc1234e793$17(Audioplayer_1589964647_cc1234e793 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRead();
		owner.infoTitle = item.title;

		// With no track info, artist, album and year are cleared so dialog 2 shows nothing from an
		// earlier track.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoComment = "";
		owner.infoLocation = item.path;
		owner.makeInfoText();
		// Set before dialog 2 is shown.
		owner.trackInfoShown = true;
		owner.removeDialog(2);

		owner.showDialog(2);
	}

	final Audioplayer_1589964647_cc1234e793 owner;

	final AudioItem item;
}
