/*
 * Checks that the app's Glide options, applied to a fresh builder, set the builder's decode format
 * to prefer ARGB_8888.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;

public class GlideConfigurationTest {

    @Test
    public void builderIsSetToArgb8888() {
        GlideBuilder builder = new GlideBuilder();
        new GlideConfiguration().applyOptions(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
