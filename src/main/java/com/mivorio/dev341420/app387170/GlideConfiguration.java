package com.mivorio.dev341420.app387170;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide reads this module's options when it builds its instance; only the decode format is changed
 * here.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 decoding
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
