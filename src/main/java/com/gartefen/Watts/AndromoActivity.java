package com.gartefen.Watts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base class of the app's screens: sets the layout and the toolbar, appends the app's own options
 * menu items and navigates Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Sets the activity's layout. Called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    /** False when the subclass applies its own colours in onToolbarSwatchReady. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a detail screen, whose parent is the list screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** True if the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** The class names, relative to the package, listed by the parent dashboard. */
    public abstract String[] getParentClassNamesArray();

    /** True if Up leads back to a parent screen. */
    protected abstract boolean isParentReachable();

    /**
     * Called once the subclass's onCreate has run, with the toolbar colour and the accent colour,
     * or -1 for a colour that is not given.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null && isParentReachable())
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No colour is taken from an image, so both come from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setTitle(titleId);
        }
    }

    /**
     * Appends the app's own items after the subclass's: Preferences where the screen handles
     * R.id.preferences, then About.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences)
    {
        if (addPreferences)
        {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (isParentReachable())
                {
                    // A detail screen goes back to the list that opened it, the others to the
                    // dashboard, which is brought back to the top rather than started again.
                    if (!isDetailActivity())
                    {
                        startActivity(new Intent(this, Dashboard000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                    finish();
                    return true;
                }
                break;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity has a parent to go Up to: a detail screen always has one, and any
     * other screen when the parent dashboard lists it.
     */
    public static class ParentNavChecker
    {
        /** The navigation style names the dashboard form; only the "material" one is built. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            return activity.isDetailActivity()
                    || Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
