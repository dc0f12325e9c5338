/*
 * Configures Glide when it loads this module so that bitmaps decode with the 32-bit ARGB_8888
 * format preferred; no extra components are registered.
 */
package com.mivorio.dev341420.app387170;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 decoding
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
