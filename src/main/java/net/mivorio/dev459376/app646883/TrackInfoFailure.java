package net.mivorio.dev459376.app646883;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Podcast24215 podcast;
	TrackInfoFailure(final Podcast24215 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		// Dismisses the progress dialog and shows a long toast instead of the info dialog.
		podcast.removeDialog(Podcast24215.TRACK_DETAILS_PROGRESS_DIALOG);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
