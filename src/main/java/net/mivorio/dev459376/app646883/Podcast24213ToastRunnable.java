package net.mivorio.dev459376.app646883;

import android.widget.Toast;

/**
 * This closes the getting-track-info dialog and shows a toast that track info could not be
 * fetched.
 */
final class Podcast24213ToastRunnable implements Runnable {

    final Podcast24213 podcast;

    Podcast24213ToastRunnable(Podcast24213 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast24213.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
