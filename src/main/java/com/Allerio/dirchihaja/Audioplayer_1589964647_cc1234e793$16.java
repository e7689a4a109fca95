package com.Allerio.dirchihaja;

/**
 * Passes the load result to the owner together with the item the load was started for.
 */
final class Audioplayer_1589964647_cc1234e793$16 implements AudioItemLoader.AudioItemLoadListener
{
	Audioplayer_1589964647_cc1234e793$16(Audioplayer_1589964647_cc1234e793 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioItemResult result)
	{
		owner.play(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message as the owner's last error; other codes are
		// ignored.
		if ((code == -3) || (code == -1))
			owner.lastErrorMessage = message;
	}

	final Audioplayer_1589964647_cc1234e793 owner;

	final AudioItem item;
}
