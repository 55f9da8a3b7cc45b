package net.mivorio.dev459376.app646883;

final class TrackInfoResultListener implements TrackInfoListener {
	final Podcast24215 podcast;
	final AudioItem item;
	TrackInfoResultListener(final Podcast24215 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is removed before the details dialog is shown. Fields are filled
		// before showDialog so the dialog reads the new values.
		podcast.removeDialog(Podcast24215.TRACK_DETAILS_PROGRESS_DIALOG);
		Podcast24215.clearTrackInfoRequest(podcast);
		podcast.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from a previous track
		// do not show.
		if(trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24215.resetTrackInfoScroll(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast24215.TRACK_DETAILS_DIALOG);
	}
}
