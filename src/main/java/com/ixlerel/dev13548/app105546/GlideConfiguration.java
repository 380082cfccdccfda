package com.ixlerel.dev13548.app105546;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images at full 32-bit color instead of Glide's lower-memory default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
