/*
 * Runs its filters as a group and forwards the planet scale from setParam to each tiny-planet
 * filter among them.
 */
package com.pd.util.filter;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * The planet effects: the given filters drawn in turn; setParam sets the planet's scale.
 */
public class GPUImageFilterAlpha extends GPUImageFilterGroup {
    private final float viewWidth;
    private final float viewHeight;

    public GPUImageFilterAlpha(List<GPUImageFilter> filters, float viewWidth, float viewHeight) {
        super(filters);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void setParam(int param) {
        // Only GPUImageTinyPlanetFilter members take the value; any other filter in the group is
        // left unchanged.
        for (GPUImageFilter filter : getFilters()) {
            if (filter instanceof GPUImageTinyPlanetFilter) {
                ((GPUImageTinyPlanetFilter) filter).setScaleRation(param);
            }
        }
    }
}
