/*
 * Maps each MagicFilterType to a GL filter instance, a display-name string, a background color and
 * a thumbnail drawable. getFilter reads the current type from the MediaConfig singleton and passes
 * it to createFilter. createFilter builds a fresh BaseGlFilter or subclass on every call and, for
 * some types, writes ShareConfig.currentIndex as a side effect. The three resource lookups are
 * plain switches that fall back to the NONE resources for types they do not list.
 */
package com.elvilin.videofilter.filter.helper;

import android.content.Context;

import com.elvilin.videofilter.R;
import com.elvilin.videofilter.filter.base.BaseGlFilter;
import com.elvilin.videofilter.filter.effects.AdoreFilter;
import com.elvilin.videofilter.filter.effects.HeartFilter;
import com.elvilin.videofilter.filter.effects.PerfumeFilter;
import com.elvilin.videofilter.filter.effects.ResponsibleFilter;
import com.elvilin.videofilter.filter.effects.SphereMeshFilter;
import com.elvilin.videofilter.media.MediaConfig;
import com.yi.libshare.ShareConfig;

/***
 *帮助类，将滤镜类型映射到滤镜处理器、名称和资源
 ***/
public class MagicFilterHelper {
    /**
     * 获取到当前的滤镜处理器
     */
    public static BaseGlFilter getFilter(Context context) {
        // A new filter object is built on each call, so each caller gets its own instance; a type
        // with no case yields null.
        MagicFilterType filterType = MediaConfig.getInstance().getFilterType();
        BaseGlFilter filter = createFilter(filterType, context) ;
        return filter;
    }

    /**
     * 通过枚举类型，获取必要的滤镜处理器
     */
    private static BaseGlFilter createFilter(MagicFilterType type, Context context){
        BaseGlFilter filter;
        switch (type) {
            case NONE:
                // NONE and the four MY types write ShareConfig.currentIndex before construction;
                // HEART, ADORE, PERFUME and RESPONSIBLE leave whatever value was already there.
                ShareConfig.currentIndex=-1;
                filter = new BaseGlFilter(context);
                break;
            case HEART:
                filter = new HeartFilter(context);
                break;
            case ADORE:
                filter = new AdoreFilter(context);
                break;
            case PERFUME:
                filter = new PerfumeFilter(context);
                break;
            case RESPONSIBLE:
                filter = new ResponsibleFilter(context);
                break;
            // The four MY cases build the same SphereMeshFilter class and differ only in the index
            // written: MY gives 3, MY1 gives 0, MY2 gives 2 and MY3 gives 1.
            case MY:
                ShareConfig.currentIndex=3;
                filter = new SphereMeshFilter(context);
                break;
            case MY1:
                ShareConfig.currentIndex=0;
                filter = new SphereMeshFilter(context);
                break;
            case MY2:
                ShareConfig.currentIndex=2;
                filter = new SphereMeshFilter(context);
                break;
            case MY3:
                ShareConfig.currentIndex=1;
                filter = new SphereMeshFilter(context);
                break;
            // Reached only by a constant without a case above, and every current constant has one;
            // a null type throws NullPointerException at the switch instead.
            default:
                filter = null;
        }
        return filter;
    }

    public static int getNameRes(MagicFilterType type){
        switch (type) {
            case NONE:
                return R.string.filter_none;
            case HEART:
                return R.string.filter_heart;
            case ADORE:
                return R.string.filter_adore;
            case PERFUME:
                return R.string.filter_perfume;
            case RESPONSIBLE:
                return R.string.filter_responsible;
            // The string suffixes do not follow the constant names: MY2 gives filter_my2, MY3
            // gives filter_my, MY gives filter_my1 and MY1 gives filter_my3.
            case MY2:
                return R.string.filter_my2;
            case MY3:
                return R.string.filter_my;
            case MY:
                return R.string.filter_my1;
            case MY1:
                return R.string.filter_my3;
            default:
               break ;
        }
        return R.string.filter_none;
    }

    public static int getBackgroundRes(MagicFilterType type){
        // Every branch and the fallback return the same color, so the result never depends on the
        // type.
        switch (type) {
            case NONE:
                return R.color.global_background;
            case HEART:
                return R.color.global_background;
            case ADORE:
                return R.color.global_background;
            case PERFUME:
                return R.color.global_background;
            case RESPONSIBLE:
                return R.color.global_background;
            default:
                break;
        }

        return R.color.global_background;
    }

    /**
     * Only NONE and the MY types have their own drawables; ADORE, HEART, PERFUME and RESPONSIBLE
     * fall through to the NONE template.
     */
    public static int getTemplateRes(MagicFilterType type){
        switch (type){
            case NONE:
                return R.drawable.template_defult_1;
            case MY:
                return R.drawable.template_1;
            case MY1:
                return R.drawable.template_2;
            case MY2:
                return R.drawable.template_3;
            case MY3:
                return R.drawable.template_4;
            default:
                break;
        }
        return R.drawable.template_defult_1;
    }
}
