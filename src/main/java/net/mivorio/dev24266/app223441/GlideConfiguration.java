/*
 * Glide module whose one setting asks image decoding for ARGB_8888 and which registers no
 * components.
 */
package net.mivorio.dev24266.app223441;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER makes this a preference, not a guarantee: 32-bit colour with alpha where the
        // decoder allows it.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
