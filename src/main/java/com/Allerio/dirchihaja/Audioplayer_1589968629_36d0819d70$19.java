package com.Allerio.dirchihaja;

import android.widget.Toast;

	/**
	 * Closes dialog 3 and shows a long toast when track info cannot be read.
	 */
	final class TrackInfoErrorRunnable implements Runnable
	{
		final Audioplayer_1589968629_36d0819d70 this$0;

		TrackInfoErrorRunnable(Audioplayer_1589968629_36d0819d70 this$)
		{
			this.this$0 = this$;
		}

		@Override
		public final void run()
		{

			this$0.removeDialog(3);
        	Toast.makeText(this$0, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
		}
	}
