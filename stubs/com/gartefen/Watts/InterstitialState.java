// Stand-in for the ad service's interstitial states, as InterstitialHelperBase compares them.
package com.gartefen.Watts;

public class InterstitialState
{
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int CLOSED = 3;
}
