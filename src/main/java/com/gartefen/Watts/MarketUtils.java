package com.gartefen.Watts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: this build is for the Play store, whose "details?id=" sub-link also gives the
 * Amazon and Samsung forms.
 */
public class MarketUtils
{
    private static final String DETAILS_PREFIX = "details?id=";

    public static boolean isAmazonStore()
    {
        return false;
    }

    public static boolean isSamsungStore()
    {
        return false;
    }

    /** The Amazon link token for a details sub-link, or "" for a sub-link naming no app. */
    public static String getAmazonId(String sublink)
    {
        return sublink.startsWith(DETAILS_PREFIX) ? "android?p=" + sublink.substring(DETAILS_PREFIX.length()) : "";
    }

    /** The Samsung store link for a details sub-link, or null for a sub-link naming no app. */
    public static String getSamsungLink(Context context, String sublink)
    {
        return sublink.startsWith(DETAILS_PREFIX) ? "samsungapps://ProductDetail/" + sublink.substring(DETAILS_PREFIX.length()) : null;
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
