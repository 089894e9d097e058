/*
 * Base for interstitial ad helpers: show() stores the caller's action and runs it before, instead
 * of, or after the ad, depending on the state that the subclass reports. If the action is still
 * pending, onDismissed and onFailed run it. runPendingAction clears the action after running it,
 * so each stored action runs at most once, and AdBanner is refreshed when it runs. Static fields
 * track audio playback, fed by one shared broadcast receiver. While awaitingItem is set, a Paused
 * broadcast supplies the current audio item.
 */
package com.gartefen.Watts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    boolean enabled = true;

    static boolean playing;

    static AudioItem currentItem;

    /** While set, the next Paused broadcast stores its item in currentItem. */
    static boolean awaitingItem;

    static Context context;

    private Runnable pendingAction;

    private static AudioServiceReceiver stateReceiver;

    /**
     * The static reference is checked first, so repeated calls register only one receiver for the
     * state-changed broadcast.
     */
    static void registerStateReceiver(Context ctx) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gartefen.Watts.broadcast.STATE_CHANGED");
            filter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            ctx.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context ctx) {
        if (stateReceiver != null) {
            try {
                ctx.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when unregistering threw, so a later register call creates and registers a
        // fresh receiver.
        stateReceiver = null;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent != null && "com.gartefen.Watts.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.gartefen.Watts.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Only a Paused broadcast that arrives while awaitingItem is set captures
                        // the item. The flag is then cleared, so later pauses leave currentItem
                        // alone.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.gartefen.Watts.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        boolean shown = false;

        // In the IDLE state the action runs before any show attempt. Example: IDLE with tryShow
        // returning false runs it here, and the else branch below finds it already cleared.
        if (getState() == InterstitialState.IDLE) {
            runPendingAction();
            AdBanner.refresh();
        }

        shown = tryShow(activity);

        if (shown) {
            // When the ad is shown but the state is not LOADED, the action stays pending for
            // onDismissed or onFailed to run.
            if (getState() == InterstitialState.LOADED) {
                runPendingAction();
                AdBanner.refresh();
            }
        } else {
            runPendingAction();
            AdBanner.refresh();
        }

        return shown;
    }

    protected abstract boolean tryShow(Activity activity);

    /** Returns one of the InterstitialState constants. */
    protected abstract int getState();

    protected void onBeforeShow(Activity activity) {}

    protected final void onDismissed() {
        if (getState() == InterstitialState.SHOWING || getState() == InterstitialState.CLOSED) {
            runPendingAction();
        }
        AdBanner.refresh();
    }

    protected final void onFailed() {
        if (getState() == InterstitialState.CLOSED) {
            runPendingAction();
        }
        AdBanner.refresh();
    }

    protected abstract boolean isReady(Activity activity);

    protected abstract boolean isLoaded();
}
