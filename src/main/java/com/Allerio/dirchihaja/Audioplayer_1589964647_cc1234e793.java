/*
 * Gives this subclass its own copies of the player screen's track helpers: the nested classes have
 * the base class's names and steps but write this subclass's fields. The download listener passes
 * each load result to the inherited play, and for code -3 (refused address) or -1 (failed
 * download) it keeps the message in lastErrorMessage. The info callback and the blank fallback
 * fill the title, artist, album, year and location, rebuild the text, set trackInfoShown and
 * reopen dialog 2. The error runnable only closes dialog 3 and shows a toast.
 */
package com.Allerio.dirchihaja;

import android.widget.Toast;

/**
 * This copy's track helpers and the fields they write; the rest is the player screen's.
 */
public class Audioplayer_1589964647_cc1234e793 extends Audioplayer_1589969693_8d5ee095a9
{
	String lastErrorMessage;
	String infoYear;
	String infoLocation;
	boolean trackInfoShown;

	static final class ItemDownloadListener implements AudioItemLoader.AudioItemLoadListener
	{
		ItemDownloadListener(Audioplayer_1589964647_cc1234e793 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoaded(AudioItemResult result)
		{
			owner.play(item, result);
		}

		@Override
		public final void onError(String message, int code)
		{
			if ((code == -3) || (code == -1))
				owner.lastErrorMessage = message;
		}

		final Audioplayer_1589964647_cc1234e793 owner;

		final AudioItem item;
	}

	static final class TrackInfoLoadedCallback implements TrackInfoCallback
	{
		TrackInfoLoadedCallback(Audioplayer_1589964647_cc1234e793 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			owner.removeDialog(3);
			// Bumping the read counter drops any other tag read still pending, so a late result
			// cannot overwrite these fields.
			owner.stopTrackInfoRead();
			owner.infoTitle = item.title;

			// Without tags, artist, album and year become empty strings, so nothing from an
			// earlier track is left in them.
			if (trackInfo != null)
			{
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoYear = trackInfo.year;
			}
			else
			{
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}

			owner.infoComment = "";
			owner.infoLocation = item.path;
			owner.makeInfoText();
			owner.trackInfoShown = true;
			// Dropping dialog 2 first makes the next showDialog build it anew, with the new title
			// and text, instead of reopening the one made for an earlier track.
			owner.removeDialog(2);

			owner.showDialog(2);
		}

		final Audioplayer_1589964647_cc1234e793 owner;

		final AudioItem item;
	}

	/**
	 * Fallback used without track info: only the title and location come from the item. Unlike the
	 * callback, removeDialog(2) runs before the fields are filled.
	 */
	static final class NoTrackInfoRunnable implements Runnable
	{
		NoTrackInfoRunnable(Audioplayer_1589964647_cc1234e793 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.stopTrackInfoRead();
			owner.removeDialog(2);
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoComment = "";
			owner.infoLocation = item.path;
			owner.makeInfoText();
			owner.trackInfoShown = true;
			owner.showDialog(2);
		}

		final Audioplayer_1589964647_cc1234e793 owner;

		final AudioItem item;
	}

	static final class TrackInfoErrorRunnable implements Runnable
	{
		TrackInfoErrorRunnable(Audioplayer_1589964647_cc1234e793 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// Only dialog 3 is closed; the info fields and trackInfoShown keep their earlier
			// values.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1589964647_cc1234e793 owner;
	}
}
