/*
 * Configures Glide to prefer decoding images as 32-bit ARGB_8888 bitmaps and registers no extra
 * components. The setting covers every image load made through a Glide instance built with this
 * module.
 */
package com.elvezo.momolandtopsong;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets the default decode format for Glide.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}
