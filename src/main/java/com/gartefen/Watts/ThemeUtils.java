package com.gartefen.Watts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads themes and colours from theme attributes.
 */
public class ThemeUtils
{
    /** The theme resource an attribute of the context's theme names, or 0 if it is not set. */
    public static int resolveThemeRes(Context context, int attr)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int themeRes = a.getResourceId(0, 0);
        a.recycle();
        return themeRes;
    }

    /** The theme resource applied as an overlay on top of the context's theme. */
    public static Resources.Theme resolveTheme(Context context, int themeRes)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getThemeColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour (inactive controls), or the fallback if it has none. */
    public static int getThemeColor(Resources.Theme theme, int fallback)
    {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColorAttr(Context context, int attr)
    {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
