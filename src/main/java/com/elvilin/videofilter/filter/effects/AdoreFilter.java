/*
 * Texture effect that takes its image from the asset filter/adore_new.png, loaded through
 * GlHelper.loadTexture; everything else is inherited from TextureFilter.
 */
package com.elvilin.videofilter.filter.effects;

import android.content.Context;

import com.elvilin.videofilter.filter.base.GlHelper;

public class AdoreFilter extends TextureFilter{
    public AdoreFilter(Context context) {
        super(context);
    }

    @Override
    protected int loadTexture() {
        return GlHelper.loadTexture(context, "filter/adore_new.png");
    }
}
