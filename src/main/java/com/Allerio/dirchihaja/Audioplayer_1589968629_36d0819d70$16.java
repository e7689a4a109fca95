package com.Allerio.dirchihaja;

	/**
	 * Passes a loaded item to the outer activity. On error it records the failed item only for
	 * codes -3 and -1.
	 */
	final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener
	{
		final Audioplayer_1589968629_36d0819d70 this$0;
		final AudioItem item;

		ItemDownloadListener(Audioplayer_1589968629_36d0819d70 this$, AudioItem item)
		{
			this.this$0 = this$;
			this.item = item;
		}

		@Override
		public final void onLoaded(AudioItemResult result)
		{
			Audioplayer_1589968629_36d0819d70.access$3300(this$0, this.item, result);
		}

		@Override
		public final void onError(String item, int errorMessageId)
		{
			// Other codes leave failedItem unchanged.
			if (errorMessageId == -3 || errorMessageId == -1)
			{
				this$0.failedItem = item;
			}
		}
	}
