package com.mivorio.dev722938.app833853;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(final f_2 builder) {
        // Only field g is set; the builder's other fields stay as they are.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
