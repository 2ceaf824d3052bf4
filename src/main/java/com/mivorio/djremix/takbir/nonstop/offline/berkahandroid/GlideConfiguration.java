package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
  @Override
  public final void a(f_2 builder) {
    // Images decode at four bytes per pixel, with alpha kept.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
