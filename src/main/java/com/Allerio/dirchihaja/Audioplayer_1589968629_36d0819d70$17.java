package com.Allerio.dirchihaja;

	/**
	 * Fills the outer selection fields from the loaded track info, then shows dialog 2 with
	 * selectedInfoReady set.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback
	{
		final Audioplayer_1589968629_36d0819d70 activity;
		final AudioItem item;


			TrackInfoLoadedCallback(Audioplayer_1589968629_36d0819d70 activity, AudioItem item)
			{
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackInfo)
			{
				activity.removeDialog(3);

				Audioplayer_1589968629_36d0819d70.access$5300(activity);

				activity.selectedUri = item.path;

		    	// Null info clears title, artist and album to empty strings, not null. The
		    	// description always comes from the item.
		    	if (trackInfo == null)
		    	{
		    		activity.selectedTitle = "";
		    		activity.selectedArtist = "";
		    		activity.selectedAlbum = "";
		    	}
		    	else
		    	{
		    		activity.selectedTitle = trackInfo.title;
		    		activity.selectedArtist = trackInfo.artist;
		    		activity.selectedAlbum = trackInfo.album;
		    	}

		    	activity.selectedComment = "";
		    	activity.selectedDescription = item.description;

		    	Audioplayer_1589968629_36d0819d70.access$5100(activity);

				activity.selectedInfoReady = true;

		    	Audioplayer_1589968629_36d0819d70.access$5500(activity);

				activity.showDialog(2);
			}
	}
