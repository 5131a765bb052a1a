/*
 * Applies one filter, chosen by index into a list of (type code, text) pairs, to a bitmap and
 * returns a new bitmap. execute maps the pair's integer to a GPUImageFilterTools filter type. The
 * public getBitmapByFilter then takes one of three paths: a PicEdit call on a mutable ARGB_8888
 * copy for HDR and BEAU, or a GPUImage render with a filter built for the source size and the
 * strength param1 for every other type. param1 starts at 0 unless the four-argument constructor
 * sets it, and setparam1 can change it between executions.
 */
package com.pd.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.pd.R;
import com.pd.util.GPUImageFilterTools;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class FilterUnit implements PicEditUnit {
    /**
     * position must be a valid index into filterList, or the lookup in getTypeByPosition throws
     * IndexOutOfBoundsException.
     */
    private int position;
    /**
     * The Integer of each pair is a type code, either one of the fixed values in the switch or a
     * drawable resource id. The String is not read in this class.
     */
    private List<Pair<Integer, String>> filterList;
    private float param1;
    private Context cxt;

    /**
     * Takes an int but stores it as a float. For BEAU the value carries two packed fields, which
     * are unpacked in getBitmapByFilter.
     */
    public void setparam1(int p) {
        this.param1 = p;
    }

    public float getparam1() {
        return this.param1;
    }

    public FilterUnit(int position, List<Pair<Integer, String>> filterList, Context cxt) {
        this.position = position;
        this.filterList = filterList;
        this.cxt = cxt;
        param1 = 0.0f;
    }

    public FilterUnit(int position, List<Pair<Integer, String>> filterList,
            float p, Context cxt) {
        this.position = position;
        this.filterList = filterList;
        param1 = p;
        this.cxt = cxt;
    }

    public Bitmap execute(Bitmap srcBmp) {
        return getBitmapByFilter(cxt, getTypeByPosition(position), srcBmp, getparam1());
    }

    private GPUImageFilterTools.FilterType getTypeByPosition(int position) {
        // Fixed codes are matched by the switch cases, and any other value falls to default, where
        // it is compared against drawable ids one by one.
        int type = filterList.get(position).first;
        GPUImageFilterTools.FilterType filterType = null;
        switch (type) {
            case 3001:
                filterType = GPUImageFilterTools.FilterType.GPF;
                break;
            case 3002:
                filterType = GPUImageFilterTools.FilterType.GPF1;
                break;
            case 3003:
                filterType = GPUImageFilterTools.FilterType.GPF2;
                break;
            case 3004:
                filterType = GPUImageFilterTools.FilterType.GPF3;
                break;
            case 3005:
                filterType = GPUImageFilterTools.FilterType.GPF4;
                break;
            case 3006:
                filterType = GPUImageFilterTools.FilterType.GPF5;
                break;
            case 3007:
                filterType = GPUImageFilterTools.FilterType.GPF6;
                break;
            case 3008:
                filterType = GPUImageFilterTools.FilterType.GPF11;
                break;
            case 3009:
                filterType = GPUImageFilterTools.FilterType.GPF12;
                break;
            case 3010:
                filterType = GPUImageFilterTools.FilterType.GPF13;
                break;
            case 3011:
                filterType = GPUImageFilterTools.FilterType.GPF14;
                break;
            case 3012:
                filterType = GPUImageFilterTools.FilterType.GPF15;
                break;
            default:
                // drawable ids are not compile-time constants, so they are matched here
                if (type == R.drawable.edit_luminance) {
                    filterType = GPUImageFilterTools.FilterType.BRIGHT;
                } else if (type == R.drawable.edit_contrast) {
                    filterType = GPUImageFilterTools.FilterType.CMP;
                } else if (type == R.drawable.edit_saturability) {
                    filterType = GPUImageFilterTools.FilterType.HUE;
                } else if (type == R.drawable.edit_acutance) {
                    filterType = GPUImageFilterTools.FilterType.SHARP;
                } else if (type == R.drawable.filter_origin) {
                    filterType = GPUImageFilterTools.FilterType.NONE;
                } else if (type == R.drawable.filter_lomo) {
                    filterType = GPUImageFilterTools.FilterType.GPF10;
                } else if (type == R.drawable.edit_planet_alpha) {
                    filterType = GPUImageFilterTools.FilterType.VERY_SMALL_GLASS_SPHERE;
                } else if (type == R.drawable.edit_planet_beta) {
                    filterType = GPUImageFilterTools.FilterType.HALF_GLASS_SPHERE;
                } else if (type == R.drawable.edit_planet) {
                    filterType = GPUImageFilterTools.FilterType.SMALL_GLASS_SPHERE;
                } else if (type == R.drawable.filter_walden) {
                    filterType = GPUImageFilterTools.FilterType.WALDEN;
                } else if (type == R.drawable.filter_black) {
                    filterType = GPUImageFilterTools.FilterType.WHITEBLACK;
                } else if (type == R.drawable.edit_hdr) {
                    filterType = GPUImageFilterTools.FilterType.HDR;
                } else if (type == R.drawable.ink_wash) {
                    filterType = GPUImageFilterTools.FilterType.INKWASH;
                } else if (type == R.drawable.reminiscence) {
                    filterType = GPUImageFilterTools.FilterType.GPF7;
                } else if (type == R.drawable.edit_beauty) {
                    filterType = GPUImageFilterTools.FilterType.BEAU;
                } else {
                    // An unmatched code gives null, which execute passes unchanged to
                    // getBitmapByFilter.
                    filterType = null;
                }
                break;
        }
        return filterType;
    }

    private Bitmap getBitmapByFilter(GPUImageFilterTools.FilterType type, Bitmap srcBmp) {
        Bitmap bmp = null;
        if (type != null) {
            if (type == GPUImageFilterTools.FilterType.INKWASH) {
                int inSampleWidth = 800;
                int inSampleHeight = (int) (srcBmp.getHeight() * 1.0f / srcBmp.getWidth() * inSampleWidth);
                if (srcBmp.getWidth() > 800) {
                    return Bitmap.createScaledBitmap(srcBmp, inSampleWidth, inSampleHeight, false);
                } else {
                    return srcBmp.copy(Bitmap.Config.ARGB_8888, false);
                }
            } else if (type == GPUImageFilterTools.FilterType.HDR) {
                Bitmap hdrBmp = srcBmp.copy(Bitmap.Config.ARGB_8888, true);
                if (PicEdit.getInstance().hdrBitmap(hdrBmp, 100.0f)) {
                    return hdrBmp;
                } else {
                    hdrBmp.recycle();
                    return bmp;
                }
            } else {
                GPUImage gpuImage = new GPUImage(cxt);
                gpuImage.setFilter(GPUImageFilterTools.getSpecificFilter(cxt, type, srcBmp.getWidth(),
                        srcBmp.getHeight()));
                Bitmap dstBitmap = gpuImage.getBitmapWithFilterApplied(srcBmp);
                gpuImage.deleteImage();
                return dstBitmap;
            }
        }
        return bmp;
    }

    /**
     * A null src returns null. HDR and BEAU work on a mutable ARGB_8888 copy, so src is not
     * modified by them. Every other type is rendered by a one-off GPUImage.
     */
    public Bitmap getBitmapByFilter(Context cxt, GPUImageFilterTools.FilterType type,
             Bitmap src, float param1) {
        Bitmap bmp = null;
        if (src != null) {
            if (type == GPUImageFilterTools.FilterType.HDR) {
                Bitmap hdrBmp = src.copy(Bitmap.Config.ARGB_8888, true);
                // HDR strength is param1 itself. If PicEdit reports failure, the copy is recycled
                // and null is returned, so callers must handle a null result.
                if (PicEdit.getInstance().hdrBitmap(hdrBmp, param1)) {
                    return hdrBmp;
                } else {
                    hdrBmp.recycle();
                    return bmp;
                }
            } else if (type == GPUImageFilterTools.FilterType.BEAU) {
                Bitmap beaubmp = src.copy(Bitmap.Config.ARGB_8888, true);
                // param1 packs two values: the bits above 16 divided by 200, and the low 16 bits
                // divided by 500. For example, 100*65536+250 = 6553850 gives 100/200 = 0.5 and
                // 250/500 = 0.5. A float keeps whole numbers exact only up to 16777216, so the
                // upper field must stay below 256.
                int nparam = (int) (param1);
                PicEdit.getInstance().Iwb(beaubmp, (nparam >> 16) * 1.0f / 200.0f,
                        (nparam & 0xffff) * 1.0f / 500.0f);
                return beaubmp;
            } else {
                // getSpecificFilter receives the source size and param1 so it can build a matching
                // filter. deleteImage clears the image held by this one-off GPUImage once the
                // filtered bitmap has been read.
                GPUImage gpuImage = new GPUImage(cxt);
                gpuImage.setFilter(GPUImageFilterTools.getSpecificFilter(cxt, type, src.getWidth(),
                        src.getHeight(), param1));

                Bitmap dstBitmap = gpuImage.getBitmapWithFilterApplied(src);
                gpuImage.deleteImage();
                return dstBitmap;
            }
        }
        return bmp;
    }
}
