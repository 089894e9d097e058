package com.gartefen.Watts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: the store that installed this app, as the package manager records it, and the
 * Amazon and Samsung forms of a Play "details?id=PACKAGE" sublink.
 */
public class MarketUtils
{
    private static final String DETAILS = "details?id=";

    public static boolean isAmazonStore()
    {
        return "com.amazon.venezia".equals(getInstaller());
    }

    public static boolean isSamsungStore()
    {
        return "com.sec.android.app.samsungapps".equals(getInstaller());
    }

    private static String getInstaller()
    {
        Context context = AndromoApplication.appContext;
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /** The Amazon link token "android?p=PACKAGE", or "" for any other sublink. */
    public static String getAmazonId(String sublink)
    {
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /** The Samsung store link "samsungapps://ProductDetail/PACKAGE", or null for any other sublink. */
    public static String getSamsungLink(Context context, String sublink)
    {
        return sublink.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + sublink.substring(DETAILS.length()) : null;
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
