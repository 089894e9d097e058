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
    private static Resources resources;
    private a defaultInstance;

    // ------------------------------------------------------------------------------------
    // Application Life Cycle
    // ------------------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // load before any application code uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        defaultInstance = a.a;
        // These statics are set only once onCreate runs, so anything reading them earlier sees
        // null.
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup.
        Analytics analytics1 = Analytics.Holder.INSTANCE;
        // Repeated reads of a holder return the same instance. Only the first read triggers class
        // initialisation.
        Analytics analytics2 = Analytics.Holder.INSTANCE;
        Analytics analytics3 = Analytics.Holder.INSTANCE;
        Analytics analytics4 = Analytics.Holder.INSTANCE;
        AdBanner.init();
        CrashReporter crashReporter1 = CrashReporter.Holder.INSTANCE;
        CrashReporter crashReporter2 = CrashReporter.Holder.INSTANCE;
    }
}
