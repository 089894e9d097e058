package com.gartefen.Watts;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer full 32-bit ARGB decoding so images keep alpha and full colour precision.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
