package com.Allerio.dirchihaja;

final class Audioplayer_1589969693_8d5ee095a9$17 implements TrackInfoCallback
{
	final Audioplayer_1589969693_8d5ee095a9 player;
	final AudioItem item;
	
	Audioplayer_1589969693_8d5ee095a9$17(Audioplayer_1589969693_8d5ee095a9 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the gathered fields.
		player.removeDialog(3);
		
		player.stopTrackInfoRead();

		player.infoTitle = item.title;

		// A null trackInfo leaves the fields as empty strings rather than null.
		if (trackInfo == null)
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		else
		{
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		}

		player.infoComment = "";
		player.infoPath = item.path;
		
		player.makeInfoText();
		
		// infoReady is set before dialog 2 is shown.
		player.infoReady = true;

		player.removeDialog(2);
		player.showDialog(2);
	}
}
