/*
 * Runnable that reports a failed track info lookup on the podcast screen with a long toast. It
 * touches a dialog and a toast, so it must run on the UI thread.
 */
package net.mivorio.dev459376.app646883;

import android.widget.Toast;

	final class Podcast24214ErrorToast implements Runnable {
		final Podcast24214 podcast;

		Podcast24214ErrorToast(Podcast24214 podcast) {
			super();
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			// Dialog 3 is closed before the toast appears.
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
