package com.Allerio.dirchihaja;

/**
 * Fills the info fields with only the item's title and path, blanks the rest, then shows dialog 2.
 */
final class Audioplayer_1589969693_8d5ee095a9$18 implements Runnable
{
	final Audioplayer_1589969693_8d5ee095a9 player;
	final AudioItem item;
	
	Audioplayer_1589969693_8d5ee095a9$18(Audioplayer_1589969693_8d5ee095a9 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);

		// Unlike the trackInfo path, dialog 2 is removed here before the fields are set.
		player.stopTrackInfoRead();
		player.removeDialog(2);

		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoPath = item.path;
		
		player.makeInfoText();
		
		player.infoReady = true;

		player.showDialog(2);
	}
}
