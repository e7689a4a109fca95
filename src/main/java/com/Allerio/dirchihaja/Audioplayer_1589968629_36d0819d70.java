package com.Allerio.dirchihaja;

import android.widget.Toast;

/**
 * This copy's track helpers and the fields they write; the rest is the player screen's.
 */
public class Audioplayer_1589968629_36d0819d70 extends Audioplayer_1589969693_8d5ee095a9
{
	String lastErrorMessage;
	String selectedUri;
	String selectedTitle;
	String selectedArtist;
	String selectedAlbum;
	String selectedComment;
	String selectedDescription;
	boolean selectedInfoReady;

	/**
	 * Passes a loaded item to the outer activity. On error it records the message only for codes
	 * -3 and -1.
	 */
	static final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener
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

	/**
	 * Fills the outer selection fields from the loaded track info, then shows dialog 2 with
	 * selectedInfoReady set.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback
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

	/**
	 * Used when no track info is available. Same result as a null info in TrackInfoLoadedCallback,
	 * except removeDialog(2) runs before the fields are set.
	 */
	static final class NoTrackInfoRunnable implements Runnable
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

	/**
	 * Closes dialog 3 and shows a long toast when track info cannot be read.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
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
}
