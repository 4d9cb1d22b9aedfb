package com.elvezo.momolandtopsong;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets the default decode format for Glide.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 keeps four bytes per pixel, with full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
