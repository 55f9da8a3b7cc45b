/*
 * Runnable used when only the AudioItem itself can describe the track: it drops dialog 3, restarts
 * track info loading, fills the podcast's track info fields from the item alone and opens dialog
 * 2. It works with dialogs, so it must run on the UI thread.
 */
package net.mivorio.dev459376.app646883;

	/**
	 * Shows dialog 2 with only the item's title and description; artist, album and year are
	 * cleared.
	 */
	final class Podcast24214FallbackTrackInfo implements Runnable {
		final Podcast24214 podcast;
		final AudioItem item;

		Podcast24214FallbackTrackInfo(Podcast24214 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			podcast.stopTrackInfoLoading();
			// Loading is restarted before the fields are set, the reverse of the order in the
			// track info listener.
			podcast.startTrackInfoLoading();

			podcast.trackInfoTitle = item.title;
			// Blank strings rather than null are used, so every field holds text when dialog 2
			// reads it.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";

			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;

			podcast.removeTrackInfoDialog();
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}
