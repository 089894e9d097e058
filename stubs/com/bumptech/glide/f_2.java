// Stand-in for Glide's obfuscated GlideBuilder (f_2; field g = decode format).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    /** The decode format. */
    public DecodeFormat g;
}
