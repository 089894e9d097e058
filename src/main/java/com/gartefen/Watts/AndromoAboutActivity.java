package com.gartefen.Watts;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{

    // ------------------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------------------

    protected Toolbar toolbar;

    // ------------------------------------------------------------------------------------
    // Activity Life Cycle
    // ------------------------------------------------------------------------------------

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // The toolbar is optional; when the layout has none, the action bar comes from the theme,
        // if any, which is why the action bar result is also null-checked below.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        final ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.a();
            ab.c(false);
            ab.b();
            // The up button this enables is handled in onOptionsItemSelected, which finishes the
            // activity.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.b(true);

            // The title format string takes the app name as its argument, so the title follows the
            // app name resource.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        if (appVersion != null)
        {
            // The format string is passed through Html.fromHtml, so markup in the resource or in
            // the version name is rendered rather than shown as tags.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo
                    .getVersionName(this))));
        }

        TextView dev = (TextView)findViewById(R.id.app_developer);
        if (dev != null)
        {
            // The developer name is passed in as bold HTML and rendered by Html.fromHtml; the view
            // is then made visible explicitly, whatever its visibility in the layout.
            dev.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b>Sample Studio</b>")));
            dev.setVisibility(View.VISIBLE);
        }

        TextView build = (TextView)findViewById(R.id.build_version);
        if (build != null)
        {
            // Unlike the version and developer lines, the build text is set as a plain string, so
            // markup in it would appear literally.
            build.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));
        }

        final TextView copyright = (TextView)findViewById(R.id.copyright);
        if (copyright != null)
        {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // These visibility calls are unconditional: the analytics notice and the three branding
        // views are always hidden, and the separator is always shown.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);

        View separator = findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);

        View andromoMore = findViewById(R.id.about_andromo);
        if (andromoMore != null)
            andromoMore.setVisibility(View.GONE);

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null)
        {
            customText.setVisibility(View.GONE);
        }
    }

    /**
     * Pressing home finishes the activity, but control still falls through to super, and its
     * result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Called when the activity is stopping.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
