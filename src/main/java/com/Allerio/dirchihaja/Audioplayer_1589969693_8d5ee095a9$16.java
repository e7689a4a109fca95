package com.Allerio.dirchihaja;

/**
 * Passes the loaded result to the player together with the item it was requested for.
 */
final class Audioplayer_1589969693_8d5ee095a9$16 implements AudioItemLoader.AudioItemLoadListener
{
	final Audioplayer_1589969693_8d5ee095a9 player;
	final AudioItem item;
	
	Audioplayer_1589969693_8d5ee095a9$16(Audioplayer_1589969693_8d5ee095a9 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(AudioItemResult result)
	{
		player.play(item, result);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Only error codes -3 and -1 store the message on the player; other codes are ignored.
		if (errorCode == -3
			|| errorCode == -1)
		{
			player.errorMessage = errorMessage;
		}
	}
};
