// Stand-in for the ad service (banners and interstitials): the service is not rebuilt. Banners
// stay empty, and the interstitial never has an ad loaded, so the action it guards runs at once.
package com.gartefen.Watts;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdBanner
{
    private static final InterstitialHelperBase interstitial = new NoAdInterstitial();

    public static void init()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
    }

    public static void refresh()
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }

    /** Runs the launcher once the interstitial is done: at once, as none is ever loaded. */
    public static void launch(Activity activity, IntentLauncher launcher)
    {
        interstitial.show(activity, launcher);
    }

    private static class NoAdInterstitial extends InterstitialHelperBase
    {
        @Override
        protected boolean tryShow(Activity activity)
        {
            return false;
        }

        @Override
        protected int getState()
        {
            return InterstitialState.IDLE;
        }

        @Override
        protected boolean isReady(Activity activity)
        {
            return false;
        }

        @Override
        protected boolean isLoaded()
        {
            return false;
        }
    }
}
