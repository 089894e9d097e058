/*
 * Configures Glide through its module hook so bitmaps decode as ARGB_8888, keeping the alpha
 * channel and full colour depth.
 */
package com.gartefen.Watts;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
