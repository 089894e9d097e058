package com.gartefen.Watts;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so that the start can wait, for example behind an interstitial.
 */
public class IntentLauncher implements Runnable
{
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        context.startActivity(intent);
    }
}
