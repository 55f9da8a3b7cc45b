/*
 * Passes Loader callbacks for one item to the podcast screen: loaded metadata goes to
 * showTrackInfo together with the item it was requested for, and only some error statuses leave
 * their content in lastStatusHtml.
 */
package net.mivorio.dev459376.app646883;

	/**
	 * Receives metadata loading events for item on behalf of podcast.
	 */
	final class Podcast24214LoadListener implements Loader.LoadListener {
		final Podcast24214 podcast;
		final AudioItem item;

		Podcast24214LoadListener(Podcast24214 podcast, AudioItem item) {
			super();
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onError(String content, int status) {
			// Only status values -3 and -1 keep the message in lastStatusHtml; all others are
			// ignored.
			switch (status) {
			case -3:
			case -1:
				podcast.lastStatusHtml = content;
				break;
			}
		}


		@Override
		public final void onLoaded(TrackMetadata data) {
			// item is fixed at construction, so a late result still goes with the track it was
			// loaded for, even if another track is current by then.
			podcast.showTrackInfo(item, data);
		}
	}
