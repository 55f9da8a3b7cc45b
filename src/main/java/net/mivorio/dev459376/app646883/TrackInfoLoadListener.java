/*
 * Loader callback for one track. A successful load hands the metadata and item to
 * Podcast24215.showTrackInfoDialog. An error only records the returned HTML for status codes -3
 * and -1 and otherwise does nothing.
 */
package net.mivorio.dev459376.app646883;

final class TrackInfoLoadListener implements Loader.LoadListener {
	final Podcast24215 podcast;
	final AudioItem item;
	TrackInfoLoadListener(final Podcast24215 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onError(final String html, final int statusCode) {
		switch(statusCode) {
			case -3:
			case -1:
				podcast.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
	@Override
	public final void onLoaded(final TrackMetadata trackMetadata) {
		Podcast24215.showTrackInfoDialog(podcast, item, trackMetadata);
	}
}
