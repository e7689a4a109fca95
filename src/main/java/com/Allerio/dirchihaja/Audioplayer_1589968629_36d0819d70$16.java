package com.Allerio.dirchihaja;

	/**
	 * Passes a loaded item to the outer activity. On error it records the message only for codes
	 * -3 and -1.
	 */
	final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener
	{
		final Audioplayer_1589968629_36d0819d70 activity;
		final AudioItem item;

		ItemDownloadListener(Audioplayer_1589968629_36d0819d70 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(AudioItemResult result)
		{
			activity.play(this.item, result);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Other codes leave lastErrorMessage unchanged.
			if (code == -3 || code == -1)
			{
				activity.lastErrorMessage = message;
			}
		}
	}
