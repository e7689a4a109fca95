package com.Allerio.dirchihaja;

	/**
	 * Used when no track info is available. Same result as a null info in TrackInfoLoadedCallback,
	 * except access$5500 runs before the fields are set.
	 */
	final class NoTrackInfoRunnable implements Runnable
	{
		final Audioplayer_1589968629_36d0819d70 this$0;
		final AudioItem item;

		NoTrackInfoRunnable(Audioplayer_1589968629_36d0819d70 this$, AudioItem item)
		{
			this.this$0 = this$;
			this.item = item;
		}

		@Override
		public final void run()
		{

			this$0.removeDialog(3);

			Audioplayer_1589968629_36d0819d70.access$5300(this$0);

			Audioplayer_1589968629_36d0819d70.access$5500(this$0);

			this$0.selectedUri = item.path;
			this$0.selectedTitle = "";
			this$0.selectedArtist = "";
			this$0.selectedAlbum = "";

			this$0.selectedComment = "";
			this$0.selectedDescription = item.description;

			Audioplayer_1589968629_36d0819d70.access$5100(this$0);

			this$0.addingTrack = true;

			this$0.showDialog(2);
		}
	}
