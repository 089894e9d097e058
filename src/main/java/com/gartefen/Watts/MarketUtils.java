package com.gartefen.Watts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: this build is for the Play store, so it has no Amazon or Samsung store link.
 */
public class MarketUtils
{
    public static boolean isAmazonStore()
    {
        return false;
    }

    public static boolean isSamsungStore()
    {
        return false;
    }

    /** The Amazon link token: none in this build. */
    public static String getAmazonId(String sublink)
    {
        return "";
    }

    /** The Samsung store link: none in this build. */
    public static String getSamsungLink(Context context, String sublink)
    {
        return null;
    }

    /** Opens the store link, or the web page where no store app handles it. */
    public static void openMarketLink(Context context, String uri, String fallbackUrl)
    {
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        catch (ActivityNotFoundException e)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }
}
