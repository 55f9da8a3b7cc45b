package net.mivorio.dev459376.app646883;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a toast that track info could not be fetched.
 */
final class Podcast24213ToastRunnable implements Runnable {

    final Podcast24213 podcast;

    Podcast24213ToastRunnable(Podcast24213 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }

}
