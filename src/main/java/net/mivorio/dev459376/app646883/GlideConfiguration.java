/*
 * Configures Glide through its module hooks: applyOptions asks for ARGB_8888 decoding, which gives
 * full colour and alpha at four bytes per pixel, and registerComponents adds nothing.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
