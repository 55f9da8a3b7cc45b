/*
 * A Runnable that replaces the track-details progress dialog with the details dialog, filled only
 * from the AudioItem. The title and description come from the item, the other fields are blanked,
 * and the scroll is reset before the dialog shows.
 */
package net.mivorio.dev459376.app646883;

final class TrackInfoFallback implements Runnable {
	final Podcast24215 podcast;
	final AudioItem item;
	TrackInfoFallback(final Podcast24215 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(Podcast24215.TRACK_DETAILS_PROGRESS_DIALOG);
		Podcast24215.clearTrackInfoRequest(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24215.resetTrackInfoScroll(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast24215.TRACK_DETAILS_DIALOG);
	}
}
