/*
 * Turns a TrackInfo result into the podcast screen's track info fields for one AudioItem, then
 * opens dialog 2. Title and description always come from the item; artist, album and year come
 * from info when it is present.
 */
package net.mivorio.dev459376.app646883;

	/**
	 * Fills the track info fields from the result for item, then shows dialog 2.
	 */
	final class Podcast24214TrackInfoListener implements TrackInfoListener {
		final Podcast24214 podcast;
		final AudioItem item;

		Podcast24214TrackInfoListener(Podcast24214 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			podcast.removeDialog(3);
			podcast.stopTrackInfoLoading();

			podcast.trackInfoTitle = item.title;
			// A null info blanks artist, album and year, so no values from a track shown earlier
			// remain.
			if (info != null) {
				podcast.trackInfoArtist = info.artist;
				podcast.trackInfoAlbum = info.album;
				podcast.trackInfoYear = info.year;
			}
			else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}

			// The shoutcast field is always cleared for a track.
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;

			podcast.removeTrackInfoDialog();
			podcast.showingTrackInfo = true;
			// Loading starts again only after every field is set, just before the dialog is shown.
			podcast.startTrackInfoLoading();
			podcast.showDialog(2);
		}
	}
