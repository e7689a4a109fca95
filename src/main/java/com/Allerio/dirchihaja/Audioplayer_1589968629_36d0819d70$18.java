package com.Allerio.dirchihaja;

	/**
	 * Used when no track info is available. Same result as a null info in TrackInfoLoadedCallback,
	 * except access$5500 runs before the fields are set.
	 */
	final class NoTrackInfoRunnable implements Runnable
	{
		final Audioplayer_1589968629_36d0819d70 activity;
		final AudioItem item;

		NoTrackInfoRunnable(Audioplayer_1589968629_36d0819d70 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{

			activity.removeDialog(3);

			Audioplayer_1589968629_36d0819d70.access$5300(activity);

			Audioplayer_1589968629_36d0819d70.access$5500(activity);

			activity.selectedUri = item.path;
			activity.selectedTitle = "";
			activity.selectedArtist = "";
			activity.selectedAlbum = "";

			activity.selectedComment = "";
			activity.selectedDescription = item.description;

			Audioplayer_1589968629_36d0819d70.access$5100(activity);

			activity.selectedInfoReady = true;

			activity.showDialog(2);
		}
	}
