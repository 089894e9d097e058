package com.gartefen.Watts;

import android.view.Menu;

/**
 * Base class of the dashboards: the app's top screens, with no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity
{
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
}
