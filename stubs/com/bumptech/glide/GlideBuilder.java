// Stand-in for Glide's GlideBuilder: it holds the decode format a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    public DecodeFormat decodeFormat;
}
