package com.pd.picedit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The plain "show" filter of the preview: draws the picture unchanged.
 */
public class GPUImageFilterShow extends GPUImageFilter {
}
