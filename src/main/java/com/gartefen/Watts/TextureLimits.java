package com.gartefen.Watts;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first draw (0 until then).
 */
public class TextureLimits
{
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
