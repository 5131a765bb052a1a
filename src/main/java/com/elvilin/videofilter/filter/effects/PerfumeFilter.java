/*
 * Texture effect that takes its image from the asset filter/perfume_new.png, loaded through
 * GlHelper.loadTexture; everything else is inherited from TextureFilter.
 */
package com.elvilin.videofilter.filter.effects;

import android.content.Context;

import com.elvilin.videofilter.filter.base.GlHelper;

public class PerfumeFilter extends TextureFilter{
    public PerfumeFilter(Context context) {
        super(context);
    }

    @Override
    protected int loadTexture() {
        return GlHelper.loadTexture(context, "filter/perfume_new.png");
    }
}
