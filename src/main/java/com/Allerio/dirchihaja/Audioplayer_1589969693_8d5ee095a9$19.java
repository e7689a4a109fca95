package com.Allerio.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1589969693_8d5ee095a9$19 implements Runnable
{
	final Audioplayer_1589969693_8d5ee095a9 player;
	
	Audioplayer_1589969693_8d5ee095a9$19(Audioplayer_1589969693_8d5ee095a9 player)
	{
		this.player = player;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a toast instead of the info dialog.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
