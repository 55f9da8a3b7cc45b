/*
 * Wraps a startActivity call as a Runnable, so the launch can be handed to other code and run
 * later. The activity and intent are held until then.
 */
package net.mivorio.dev459376.app646883;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the given intent from its activity when run, once the interstitial allows it.
 */
public class EpisodeLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
