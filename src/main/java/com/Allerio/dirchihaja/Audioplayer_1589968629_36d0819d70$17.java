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

				activity.stopTrackInfoRead();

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

		    	activity.makeInfoText();

				activity.selectedInfoReady = true;

		    	activity.removeDialog(2);

				activity.showDialog(2);
			}
	}
