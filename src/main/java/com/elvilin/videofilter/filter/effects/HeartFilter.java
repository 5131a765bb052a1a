/*
 * Texture effect that takes its image from the asset filter/heart_new.png, loaded through
 * GlHelper.loadTexture; everything else is inherited from TextureFilter.
 */
package com.elvilin.videofilter.filter.effects;

import android.content.Context;

import com.elvilin.videofilter.filter.base.GlHelper;

public class HeartFilter extends TextureFilter{
    public HeartFilter(Context context) {
        super(context);
    }
    @Override
    protected int loadTexture() {
        return GlHelper.loadTexture(context, "filter/heart_new.png");
    }
}
