/*
 * Integer codes for when the interstitial callback runs: before loading, after loading, after
 * dismissal, or after dismissal or failure.
 */
package net.mivorio.dev459376.app646883;

/**
 * The point at which InterstitialHelperBase runs the caller's callback, as its getState() reports.
 */
public class AdState {
    public static final int BEFORE_LOAD = 0;
    public static final int AFTER_LOAD = 1;
    public static final int AFTER_DISMISS = 2;
    public static final int AFTER_DISMISS_OR_FAILURE = 3;
}
