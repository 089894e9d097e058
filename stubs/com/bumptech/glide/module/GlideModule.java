// Stand-in for Glide's GlideModule, as GlideConfiguration implements it. No image loading runs here.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {

    void applyOptions(GlideBuilder builder);
}
