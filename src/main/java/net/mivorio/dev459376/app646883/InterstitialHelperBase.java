/*
 * Base for interstitial ad helpers that runs a caller's callback at most once, at a point chosen
 * by the subclass's getState. requestShow stores the callback and runs it before loading or after
 * a failed or finished load, or leaves it for onDismissed or onShowFailed. Each of these ends is
 * reported to AdManager.onInterstitialDone. A single static receiver, shared by all helpers,
 * records the current AudioItem from a Paused state broadcast while awaitingItem is set.
 */
package net.mivorio.dev459376.app646883;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean initialized;

    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers only once; later calls do nothing until unregisterReceiver clears the field.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * The receiver overwrites currentItem only while awaitingItem is true and then clears
     * awaitingItem, so later Paused broadcasts leave the item alone.
     */
    static AudioItem currentItem;
    static boolean awaitingItem;
    private Runnable pendingCallback;

    boolean enabled = true;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED")) {
                    String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                    // A missing or unknown STATE is not Paused, so it is ignored.
                    if (AudioService.PlaybackState.Paused.name().equals(state)) {
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                    }

                }
            }
        }
    }

    protected abstract boolean doShow(Activity context);

    protected abstract boolean doLoad(Activity context);

    /**
     * Returns the current state of the ad.
     *
     * @return the current state
     */
    protected abstract int getState();

    protected abstract boolean isLoaded();

    protected void onAttach(Activity activity) {
    }

    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    /**
     * Requests an interstitial ad; the callback is run at a point that depends on getState().
     *
     * @return the result of doLoad.
     */
    public final boolean requestShow(Activity activity, Runnable callback) {
        // Stored before any state check so every later path reads the same callback;
        // runPendingCallback clears it after running, so it runs at most once.
        pendingCallback = callback;

        if (getState() == AdState.BEFORE_LOAD) {
            runPendingCallback();
            AdManager.onInterstitialDone();
        }

        boolean result = doLoad(activity);

        // Checked after doLoad, so a false result always releases the callback now. For example,
        // with AFTER_DISMISS a failed load runs it here instead of waiting for onDismissed.
        if (!result || getState() == AdState.AFTER_LOAD) {
            runPendingCallback();
            AdManager.onInterstitialDone();
        }

        return result;
    }

    protected final void onDismissed() {
        if (getState() == AdState.AFTER_DISMISS || getState() == AdState.AFTER_DISMISS_OR_FAILURE) {
            runPendingCallback();
        }
        // AdManager is told the interstitial is done on every dismissal, whether or not the
        // callback was waiting for it.
        AdManager.onInterstitialDone();
    }

    protected final void onShowFailed() {
        if (getState() == AdState.AFTER_DISMISS_OR_FAILURE) {
            runPendingCallback();
        }
        AdManager.onInterstitialDone();
    }

}
