/*
 * Tests AdManager.showInterstitial and the AudioServiceReceiver of InterstitialHelperBase on a
 * bare Robolectric Activity. A registered receiver is detected by asking the shadow application
 * which receivers match a STATE_CHANGED intent. This lets a test see that the receiver is
 * registered while the callback runs and gone afterwards. The receiver tests feed it hand-built
 * intents carrying the state and item extras.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static final String STATE_CHANGED = "net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private boolean receiverRegistered() {
        // An empty list means no registered receiver matches this action in the default category.
        return !shadowOf(activity.getApplication()).getReceiversForIntent(
                new Intent(STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)).isEmpty();
    }

    @Test
    public void showInterstitialRunsTheCallbackOnceInEachStateThenLetsGo() {
        // One-element arrays let the lambda update counts, since captured locals must be
        // effectively final.
        final int[] runs = new int[1];
        final boolean[] registeredWhileShowing = new boolean[1];
        Runnable callback = () -> { runs[0]++; registeredWhileShowing[0] = receiverRegistered(); };
        // This first call is not checked; the loop resets runs before each call it asserts on.
        AdManager.showInterstitial(activity, callback);
        int[] states = {AdState.BEFORE_LOAD, AdState.AFTER_LOAD, AdState.AFTER_DISMISS, AdState.AFTER_DISMISS_OR_FAILURE};
        for (int state : states) {
            ((NoAdInterstitialHelper) AdManager.interstitial).state = state;
            runs[0] = 0;
            AdManager.showInterstitial(activity, callback);
            assertEquals(1, runs[0]);
            assertTrue(registeredWhileShowing[0]);
            assertFalse(receiverRegistered()); // onInterstitialDone was told
        }
    }

    @Test
    public void episodeLauncherStartsItsIntent() {
        Intent intent = new Intent(activity, HomeActivity.class);
        AdManager.showInterstitial(activity, new EpisodeLauncher(activity, intent));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiverKeepsTheItemOfTheFirstPauseAfterItIsAwaited() {
        AdManager.showInterstitial(activity, () -> { });
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        receiver.onReceive(activity, paused("first"));
        receiver.onReceive(activity, paused("second"));
        // The second pause must not replace currentItem once the first one has been taken.
        assertEquals("first", InterstitialHelperBase.currentItem.uri);
    }

    @Test
    public void receiverIgnoresAStateChangeWithoutAState() {
        AdManager.showInterstitial(activity, () -> { });
        new InterstitialHelperBase.AudioServiceReceiver().onReceive(activity, new Intent(STATE_CHANGED));
        // With no state extra the intent is ignored, so the receiver is still awaiting an item.
        assertTrue(InterstitialHelperBase.awaitingItem);
    }

    private static Intent paused(String uri) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        return new Intent(STATE_CHANGED)
                .putExtra("net.mivorio.dev459376.app646883.extra.STATE", "Paused")
                .putExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM", item);
    }
}
