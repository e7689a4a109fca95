package com.Allerio.dirchihaja;

import android.widget.Toast;

	/**
	 * Closes dialog 3 and shows a long toast when track info cannot be read.
	 */
	final class TrackInfoErrorRunnable implements Runnable
	{
		final Audioplayer_1589968629_36d0819d70 activity;

		TrackInfoErrorRunnable(Audioplayer_1589968629_36d0819d70 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{

			activity.removeDialog(3);
        	Toast.makeText(activity, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
		}
	}
