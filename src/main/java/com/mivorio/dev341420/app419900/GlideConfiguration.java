package com.mivorio.dev341420.app419900;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

  @Override public void a(
      GlideBuilder builder) {
    // ARGB_8888 uses four bytes per pixel, including full alpha.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
