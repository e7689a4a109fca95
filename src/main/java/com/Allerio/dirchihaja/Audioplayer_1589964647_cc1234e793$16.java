package com.Allerio.dirchihaja;

/**
 * Passes the load result to the owner together with the item the load was started for.
 */
final class Audioplayer_1589964647_cc1234e793$16 implements AudioItemLoader.AudioItemLoadListener
{
	Audioplayer_1589964647_cc1234e793$16(Audioplayer_1589964647_cc1234e793 paramAudioplayer_1589964647_cc1234e793, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer_1589964647_cc1234e793;
		item = paramAudioItem;
	}

	@Override
	public final void onLoaded(AudioItemResult paramAudioItemResult)
	{
		Audioplayer_1589964647_cc1234e793.access$3300(owner, item, paramAudioItemResult);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 keep the message as the owner's last error; other codes are
		// ignored.
		if ((paramInt == -3) || (paramInt == -1))
			owner.lastErrorMessage = paramString;
	}

	final Audioplayer_1589964647_cc1234e793 owner;

	final AudioItem item;
}
