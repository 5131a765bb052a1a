/*
 * Texture effect that takes its image from the asset filter/responsible_new.png, loaded through
 * GlHelper.loadTexture; everything else is inherited from TextureFilter.
 */
package com.elvilin.videofilter.filter.effects;

import android.content.Context;

import com.elvilin.videofilter.filter.base.GlHelper;

public class ResponsibleFilter extends TextureFilter{
    public ResponsibleFilter(Context context) {
        super(context);
    }
    @Override
    protected int loadTexture() {
        return GlHelper.loadTexture(context, "filter/responsible_new.png");
    }
}
