package com.Allerio.dirchihaja;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1589964647_cc1234e793$19 implements Runnable
{
	Audioplayer_1589964647_cc1234e793$19(Audioplayer_1589964647_cc1234e793 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1589964647_cc1234e793 owner;
}
