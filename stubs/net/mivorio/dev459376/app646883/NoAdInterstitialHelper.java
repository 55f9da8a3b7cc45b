package net.mivorio.dev459376.app646883;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which cannot be had here: it loads and shows no ad,
 * so every request fails to load and InterstitialHelperBase runs the caller's callback at once.
 */
public class NoAdInterstitialHelper extends InterstitialHelperBase {
    int state = AdState.AFTER_LOAD;

    @Override
    protected boolean doShow(Activity context) {
        return false;
    }

    @Override
    protected boolean doLoad(Activity context) {
        return false;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }
}
