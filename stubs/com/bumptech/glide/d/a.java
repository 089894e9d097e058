// Stand-in for Glide's obfuscated module interface (d.a; a(f_2) = applyOptions). No image loading runs here.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
