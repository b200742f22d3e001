/*
 * A Glide module that has decoded images prefer the 32-bit ARGB_8888 pixel format.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

  @Override public void applyOptions(Context context,
      GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty: no custom loaders or decoders are registered with Glide.
   */
  @Override public void registerComponents(Context context, Glide glide) {
  }
}
