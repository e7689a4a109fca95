package com.Allerio.dirchihaja;

	/**
	 * Used when no track info is available. Same result as a null info in TrackInfoLoadedCallback,
	 * except removeDialog(2) runs before the fields are set.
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

			activity.stopTrackInfoRead();

			activity.removeDialog(2);

			activity.selectedUri = item.path;
			activity.selectedTitle = "";
			activity.selectedArtist = "";
			activity.selectedAlbum = "";

			activity.selectedComment = "";
			activity.selectedDescription = item.description;

			activity.makeInfoText();

			activity.selectedInfoReady = true;

			activity.showDialog(2);
		}
	}
