package com.gartefen.Watts;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and version, and the titles of its screens.
 */
public class AppInfo
{
    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Not reached: the app's own package is always installed.
            return null;
        }
    }

    /** The string resource of the title that names the app where no track text is at hand. */
    public static int getDefaultTitleId(Context context)
    {
        return R.string.app_name;
    }

    /** The title of a string resource given by getDefaultTitleId. */
    public static String getTitle(Context context, int titleId)
    {
        return context.getString(titleId);
    }

    /** The dashboard title of the entry at an index of R.array.activity_000_classes. */
    public static String getIdentity(Context context, int activityIndex)
    {
        return context.getResources().getStringArray(R.array.activity_000_titles)[activityIndex];
    }
}
