package com.Allerio.dirchihaja;

	/**
	 * Fills the outer selection fields from the loaded track info, then shows dialog 2 with
	 * addingTrack set.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback
	{
		final Audioplayer_1589968629_36d0819d70 this$0;
		final AudioItem item;


			TrackInfoLoadedCallback(Audioplayer_1589968629_36d0819d70 this$, AudioItem item)
			{
				this.this$0 = this$;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo tI)
			{
				this$0.removeDialog(3);

				Audioplayer_1589968629_36d0819d70.access$5300(this$0);

				this$0.selectedUri = item.path;

		    	// Null info clears title, artist and album to empty strings, not null. The
		    	// description always comes from the item.
		    	if (tI == null)
		    	{
		    		this$0.selectedTitle = "";
		    		this$0.selectedArtist = "";
		    		this$0.selectedAlbum = "";
		    	}
		    	else
		    	{
		    		this$0.selectedTitle = tI.title;
		    		this$0.selectedArtist = tI.artist;
		    		this$0.selectedAlbum = tI.album;
		    	}

		    	this$0.selectedComment = "";
		    	this$0.selectedDescription = item.description;

		    	Audioplayer_1589968629_36d0819d70.access$5100(this$0);

				this$0.addingTrack = true;

		    	Audioplayer_1589968629_36d0819d70.access$5500(this$0);

				this$0.showDialog(2);
			}
	}
