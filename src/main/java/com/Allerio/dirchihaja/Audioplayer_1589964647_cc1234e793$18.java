package com.Allerio.dirchihaja;

/**
 * Fallback used without track info: only the title and location come from the item. Unlike the
 * callback, removeDialog(2) runs before the fields are filled.
 */
final class Audioplayer_1589964647_cc1234e793$18 implements Runnable
{
	Audioplayer_1589964647_cc1234e793$18(Audioplayer_1589964647_cc1234e793 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRead();
		owner.removeDialog(2);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.path;
		owner.makeInfoText();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}

	final Audioplayer_1589964647_cc1234e793 owner;

	final AudioItem item;
}
