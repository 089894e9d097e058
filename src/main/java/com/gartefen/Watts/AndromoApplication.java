/*
 * Sets up the application process. Multidex is enabled when the base context is attached, before
 * onCreate runs. onCreate then stores the resources and application context in static fields, for
 * code without a Context of its own, and forces several singletons to be created at startup.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class  AndromoApplication extends AirBopApplication
{
    // ------------------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------------------

    static Context appContext;
    /**
     * Assigned only in onCreate, so this is null before that point.
     */
    private static Resources resources;
    private a defaultInstance;

    // ------------------------------------------------------------------------------------
    // Application Life Cycle
    // ------------------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // This must run here rather than in onCreate, because classes in secondary dex files can
        // be loaded before onCreate and would not be found without it.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        defaultInstance = a.a;
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup.
        Analytics analytics = Analytics.Holder.INSTANCE;
        AdBanner.init();
        CrashReporter crashReporter = CrashReporter.Holder.INSTANCE;
    }
}
