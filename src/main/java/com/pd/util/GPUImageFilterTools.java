/*
 * Builds GPUImage filters from a FilterType and maps an integer slider value onto a tunable
 * parameter of an already-built filter. createFilterForType is reached through getSpecificFilter.
 * It either opens a tone-curve raw resource or decodes bitmap resources and hands them to the
 * chosen filter. FilterAdjuster wraps one filter instance, picks a matching Adjuster by runtime
 * type once, and then converts each adjust call into a parameter value for that same instance. The
 * enum's declaration order is part of the contract: the tone-curve path selects types by ordinal
 * range and indexes rawRes by ordinal.
 */
package com.pd.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.pd.R;
import com.pd.util.filter.GPUF;
import com.pd.util.filter.GPUF1;
import com.pd.util.filter.GPUF10;
import com.pd.util.filter.GPUF11;
import com.pd.util.filter.GPUF12;
import com.pd.util.filter.GPUF13;
import com.pd.util.filter.GPUF14;
import com.pd.util.filter.GPUF15;
import com.pd.util.filter.GPUF2;
import com.pd.util.filter.GPUF3;
import com.pd.util.filter.GPUF4;
import com.pd.util.filter.GPUF5;
import com.pd.util.filter.GPUF6;
import com.pd.util.filter.GPUF7;
import com.pd.util.filter.GPUF8;
import com.pd.util.filter.GPUF9;
import com.pd.util.filter.GPUImageFilterAlpha;
import com.pd.util.filter.GPUImageHalfPolarFilter;
import com.pd.util.filter.GPUImageInkWashFilter;
import com.pd.util.filter.GPUImageLineGraduFilter;
import com.pd.util.filter.GPUImageLomoFilter;
import com.pd.util.filter.GPUImageTinyPlanetFilter;
import com.pd.util.filter.GPUImageWaldenFilter;
import com.pd.util.filter.GPUImageWhiteBlackFilter;
import com.pd.util.filter.MergeFilter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;


/**
 * Holds only static members; the single piece of shared state is the rawRes table read by both
 * factory overloads.
 */
public class GPUImageFilterTools {

    // Curve resources for the AFTERGLOW..THE_OCEAN presets, indexed by FilterType ordinal.
    static int[] rawRes = new int[]{};

    /**
     * Callback for handing a selected filter instance back to whoever asked for it; the single
     * method receives the filter itself rather than its FilterType.
     */
    public interface OnGpuImageFilterChosenListener {
        void onGpuImageFilterChosenListener(final GPUImageFilter filter);
    }

    /**
     * Two parallel lists kept in step: addFilter appends to both, so the label at index i of names
     * belongs to the type at index i of filters. Duplicate names or types are accepted without
     * checks.
     */
    private static class FilterList {
        public List<String> names = new LinkedList<String>();
        public List<FilterType> filters = new LinkedList<FilterType>();

        public void addFilter(final String name, final FilterType filter) {
            names.add(name);
            filters.add(filter);
        }
    }

    /**
     * Binds one filter to its Adjuster at construction and afterwards only forwards values. It
     * keeps a reference to the filter passed in, so each adjust call changes the parameters of
     * that same instance, including one already attached to a renderer.
     */
    public static class FilterAdjuster {
        private final Adjuster<? extends GPUImageFilter> adjuster;

        /**
         * Branches are tested in order and the first instanceof match wins, so a filter whose
         * class extends an earlier-tested class gets that earlier adjuster; moving a branch can
         * change which parameter a slider drives. Example: the HUE type builds a
         * GPUImageSaturationFilter, so it lands in the SaturationAdjuster branch.
         */
        public FilterAdjuster(final GPUImageFilter filter) {
            if (filter instanceof GPUImageSharpenFilter) {
                adjuster = new SharpnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSepiaToneFilter) {
                adjuster = new SepiaAdjuster().filter(filter);
            } else if (filter instanceof GPUImageContrastFilter) {
                adjuster = new ContrastAdjuster().filter(filter);
            } else if (filter instanceof GPUImageGammaFilter) {
                adjuster = new GammaAdjuster().filter(filter);
            } else if (filter instanceof GPUImageBrightnessFilter) {
                adjuster = new BrightnessAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSobelEdgeDetectionFilter) {
                adjuster = new SobelAdjuster().filter(filter);
            } else if (filter instanceof GPUImage3x3TextureSamplingFilter) {
                adjuster = new GPU3x3TextureAdjuster().filter(filter);
            } else if (filter instanceof GPUImageEmbossFilter) {
                adjuster = new EmbossAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHueFilter) {
                adjuster = new HueAdjuster().filter(filter);
            } else if (filter instanceof GPUImagePosterizeFilter) {
                adjuster = new PosterizeAdjuster().filter(filter);
            } else if (filter instanceof GPUImagePixelationFilter) {
                adjuster = new PixelationAdjuster().filter(filter);
            } else if (filter instanceof GPUImageSaturationFilter) {
                adjuster = new SaturationAdjuster().filter(filter);
            } else if (filter instanceof GPUImageExposureFilter) {
                adjuster = new ExposureAdjuster().filter(filter);
            } else if (filter instanceof GPUImageHighlightShadowFilter) {
                adjuster = new HighlightShadowAdjuster().filter(filter);
            } else if (filter instanceof GPUImageMonochromeFilter) {
                adjuster = new MonochromeAdjuster().filter(filter);
            } else if (filter instanceof GPUImageOpacityFilter) {
                adjuster = new OpacityAdjuster().filter(filter);
            } else if (filter instanceof GPUImageRGBFilter) {
                adjuster = new RGBAdjuster().filter(filter);
            } else if (filter instanceof GPUImageWhiteBalanceFilter) {
                adjuster = new WhiteBalanceAdjuster().filter(filter);
            } else if (filter instanceof GPUImageVignetteFilter) {
                adjuster = new VignetteAdjuster().filter(filter);
            } else if (filter instanceof GPUImageDissolveBlendFilter) {
                adjuster = new DissolveBlendAdjuster().filter(filter);
            }
            else if (filter instanceof GPUImageFilterAlpha) {
                adjuster = new GPUImageFilterAlphaAdjuster().filter(filter);
            }else if (filter instanceof GPUImageHalfPolarFilter) {
                adjuster = new GPUImageHalfPolarFilterAdjuster().filter(filter);
            }else if (filter instanceof GPUF5) {
                adjuster = new GPUF5Adjuster().filter(filter);
            }else if (filter instanceof GPUF2) {
                adjuster = new GPUF2Adjuster().filter(filter);
            }else if (filter instanceof GPUF) {
                adjuster = new GPUFAdjuster().filter(filter);
            }else if (filter instanceof GPUF4) {
                adjuster = new GPUF4Adjuster().filter(filter);
            }else if (filter instanceof GPUF1) {
                adjuster = new GPUF1Adjuster().filter(filter);
            }else if (filter instanceof GPUF3) {
                adjuster = new GPUF3Adjuster().filter(filter);
            }else if (filter instanceof GPUF6) {
                adjuster = new GPUF6Adjuster().filter(filter);
            }else if (filter instanceof GPUF7) {
            adjuster = new GPUF7Adjuster().filter(filter);
        }else if (filter instanceof GPUF8) {
            adjuster = new GPUF8Adjuster().filter(filter);
        }else if (filter instanceof GPUF9) {
            adjuster = new GPUF9Adjuster().filter(filter);
        }else if (filter instanceof GPUF10) {
            adjuster = new GPUF10Adjuster().filter(filter);
        }else if (filter instanceof GPUF11) {
            adjuster = new GPUF11Adjuster().filter(filter);
        }else if (filter instanceof GPUF12) {
            adjuster = new GPUF12Adjuster().filter(filter);
        }else if (filter instanceof GPUF13) {
            adjuster = new GPUF13Adjuster().filter(filter);
        }else if (filter instanceof GPUF14) {
            adjuster = new GPUF14Adjuster().filter(filter);
        }else if (filter instanceof GPUF15) {
            adjuster = new GPUF15Adjuster().filter(filter);
        }else if (filter instanceof MergeFilter) {
            adjuster = new MergeAdjuster().filter(filter);
        } else {
                adjuster = null;
            }
        }

        /**
         * percentage is the value each adjuster maps into its range. progress is read only by
         * PixelationAdjuster, where it acts as the divisor. With no matching adjuster the call
         * silently does nothing.
         */
        public void adjust(final int percentage,int progress) {
            if (adjuster != null) {
                adjuster.adjust(percentage,progress);
            }
        }

        /**
         * Base for all per-filter adjusters. It is a non-static inner class, so instances need an
         * enclosing FilterAdjuster, which is why the constructor above creates them. Subclasses
         * read the typed filter through getFilter and implement adjust.
         */
        private abstract class Adjuster<T extends GPUImageFilter> {
            private T filter;

            @SuppressWarnings("unchecked")
            public Adjuster<T> filter(final GPUImageFilter filter) {
                this.filter = (T) filter;
                return this;
            }

            public T getFilter() {
                return filter;
            }

            public abstract void adjust(final int percentage,int progress);

            /**
             * Linear map of a 0..100 percentage onto start..end, with no clamping. Example: 50 on
             * 0..3 gives 1.5, while 150 extrapolates to 4.5.
             */
            protected float range(final int percentage, final float start, final float end) {
                return (end - start) * percentage / 100.0f + start;
            }

            /**
             * Same linear map, but the divisor mi sets the input value that reaches end. Example:
             * progress 25, mi 100, range 0.8..1.2 gives 0.4*25/100+0.8 = 0.9. The arithmetic is
             * float, so fractions survive.
             */
            protected float range_d(final int progress,final float mi,final float start, final float end) {
                return (end - start) * progress / mi + start;
            }

            /**
             * Integer overload, chosen when start and end are int literals. The multiply happens
             * before a truncating division. Example: range 1..50 at 50 gives 49*50=2450, then
             * 2450/100=24, plus 1 is 25; at 99 it gives 48+1=49, so only 100 reaches 50.
             */
            protected int range(final int percentage, final int start, final int end) {
                return (end - start) * percentage / 100 + start;
            }
        }

        /**
         * Sharpness spans 0..2. Passing 100 as the divisor makes this equal to range(percentage,
         * ...), so 50 gives 1.0.
         */
        private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setSharpness(range_d(percentage,100.0f,0.0f, 2.0f));
            }
        }

        /**
         * A narrow contrast band around neutral: 0 gives 0.8, 50 gives 1.0 and 100 gives 1.2.
         */
        private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setContrast(range_d(percentage,100.0f,0.8f, 1.2f));
            }
        }

        /**
         * Centred on zero: 50 gives 0.0, 25 gives -0.05 and 100 gives 0.1.
         */
        private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setBrightness(range_d(percentage,100.0f,-0.1f, 0.1f));
            }
        }

        /**
         * Saturation 0..2, where 50 gives 1.0 and 0 gives 0.0.
         */
        private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setSaturation(range_d(percentage,100.0f,0.0f, 2.0f));
            }
        }

        /**
         * Gamma 0..3. Example: 50 gives 1.5 and 0 gives 0.0.
         */
        private class GammaAdjuster extends Adjuster<GPUImageGammaFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setGamma(range(percentage, 0.0f, 3.0f));
            }
        }

        /**
         * Sepia intensity 0..2, so 50 gives 1.0 and 100 gives 2.0.
         */
        private class SepiaAdjuster extends Adjuster<GPUImageSepiaToneFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setIntensity(range(percentage, 0.0f, 2.0f));
            }
        }

        /**
         * Edge line size 0..5. Example: 40 gives 2.0.
         */
        private class SobelAdjuster extends Adjuster<GPUImageSobelEdgeDetectionFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setLineSize(range(percentage, 0.0f, 5.0f));
            }
        }

        /**
         * Emboss intensity 0..4. Example: 25 gives 1.0.
         */
        private class EmbossAdjuster extends Adjuster<GPUImageEmbossFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setIntensity(range(percentage, 0.0f, 4.0f));
            }
        }

        /**
         * The int literals select the integer range overload, so colour levels are whole numbers
         * from 1 at 0 percent up to 50 at 100 percent, truncated in between.
         */
        private class PosterizeAdjuster extends Adjuster<GPUImagePosterizeFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setColorLevels(range(percentage, 1, 50));
            }
        }

        /**
         * Uses the same 0..5 line-size mapping as SobelAdjuster, for any filter that reached the
         * GPUImage3x3TextureSamplingFilter branch first.
         */
        private class GPU3x3TextureAdjuster extends Adjuster<GPUImage3x3TextureSamplingFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setLineSize(range(percentage, 0.0f, 5.0f));
            }
        }

        /**
         * Hue angle in degrees over 0..360. Example: 25 gives 90.
         */
        private class HueAdjuster extends Adjuster<GPUImageHueFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setHue(range(percentage, 0.0f, 360.0f));
            }
        }



        /**
         * Exposure spans -10..10 with 50 as neutral: 50 gives 0 and 75 gives 5.
         */
        private class ExposureAdjuster extends Adjuster<GPUImageExposureFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setExposure(range(percentage, -10.0f, 10.0f));
            }
        }

        /**
         * One slider drives both values, so shadows and highlights always receive the same number.
         * Example: 30 sets both to 0.3.
         */
        private class HighlightShadowAdjuster extends Adjuster<GPUImageHighlightShadowFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setShadows(range(percentage, 0.0f, 1.0f));
                getFilter().setHighlights(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Monochrome intensity 0..1. Example: 60 gives 0.6.
         */
        private class MonochromeAdjuster extends Adjuster<GPUImageMonochromeFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setIntensity(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Opacity 0..1. Example: 100 gives fully opaque 1.0.
         */
        private class OpacityAdjuster extends Adjuster<GPUImageOpacityFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setOpacity(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Only the red channel is set; green and blue keep whatever values the filter already had.
         */
        private class RGBAdjuster extends Adjuster<GPUImageRGBFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setRed(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Colour temperature over 2000..8000. Example: 50 gives 5000 and 10 gives 2600.
         */
        private class WhiteBalanceAdjuster extends Adjuster<GPUImageWhiteBalanceFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setTemperature(range(percentage, 2000.0f, 8000.0f));
            }
        }



        /**
         * Only the vignette start moves, over 0..1. The end keeps its value, which is 0.75 for a
         * filter built by the VIGNETTE case.
         */
        private class VignetteAdjuster extends Adjuster<GPUImageVignetteFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setVignetteStart(range(percentage, 0.0f, 1.0f));
            }
        }

        /**
         * Dissolve mix 0..1. Example: 50 blends the two inputs evenly at 0.5.
         */
        private class DissolveBlendAdjuster extends Adjuster<GPUImageDissolveBlendFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setMix(range(percentage, 0.0f, 1.0f));
            }
        }


        /**
         * Matches the GPUImageFilterAlpha returned for the two glass-sphere types. The raw
         * percentage goes to setParam unscaled, so the filter interprets it.
         */
        private class GPUImageFilterAlphaAdjuster extends Adjuster<GPUImageFilterAlpha> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }

        /**
         * The only adjuster that reads progress. It maps percentage over 1..100 with progress as
         * the full-scale value: percentage 50 with progress 100 gives 99*50/100+1 = 50.5, and
         * percentage equal to progress gives 100.
         */
        private class PixelationAdjuster extends Adjuster<GPUImagePixelationFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setPixel(range_d(percentage,progress,1.0f, 100.0f));
            }
        }
        /**
         * Pairs with the GPUF5 built by the GPF5 case from six bitmaps. The percentage is
         * forwarded as-is, with no range mapping.
         */
        private class GPUF5Adjuster extends Adjuster<GPUF5> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF2 from the GPF2 case (six bitmaps); the raw percentage is forwarded.
         */
        private class GPUF2Adjuster extends Adjuster<GPUF2> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF from the GPF case (six bitmaps). This branch is tested after GPUF5
         * and GPUF2 in the constructor.
         */
        private class GPUFAdjuster extends Adjuster<GPUF> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF4 from the GPF4 case (four bitmaps); the raw percentage is forwarded.
         */
        private class GPUF4Adjuster extends Adjuster<GPUF4> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF1 from the GPF1 case, whose list holds the same resource twice.
         */
        private class GPUF1Adjuster extends Adjuster<GPUF1> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }

        /**
         * Pairs with the GPUF3 from the GPF3 case (two bitmaps).
         */
        private class GPUF3Adjuster extends Adjuster<GPUF3> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF6 from the GPF6 case (six bitmaps).
         */
        private class GPUF6Adjuster extends Adjuster<GPUF6> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF7 from the GPF7 case (two bitmaps).
         */
        private class GPUF7Adjuster extends Adjuster<GPUF7> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF8 from the GPF8 case (two bitmaps).
         */
        private class GPUF8Adjuster extends Adjuster<GPUF8> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }

        /**
         * Pairs with the GPUF9 from the GPF9 case (three bitmaps).
         */
        private class GPUF9Adjuster extends Adjuster<GPUF9> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF10 from the GPF10 case (four bitmaps).
         */
        private class GPUF10Adjuster extends Adjuster<GPUF10> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF11 from the GPF11 case (six bitmaps).
         */
        private class GPUF11Adjuster extends Adjuster<GPUF11> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF12 from the GPF12 case (four bitmaps).
         */
        private class GPUF12Adjuster extends Adjuster<GPUF12> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF13 from the GPF13 case (three bitmaps).
         */
        private class GPUF13Adjuster extends Adjuster<GPUF13> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF14 from the GPF14 case (four bitmaps).
         */
        private class GPUF14Adjuster extends Adjuster<GPUF14> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the GPUF15 from the GPF15 case (three bitmaps).
         */
        private class GPUF15Adjuster extends Adjuster<GPUF15> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the MergeFilter from createMergeFilter; the raw percentage is forwarded to
         * setParam.
         */
        private class MergeAdjuster extends Adjuster<MergeFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setParam(percentage);
            }
        }
        /**
         * Pairs with the HALF_GLASS_SPHERE filter. The raw percentage goes to setScaleRation,
         * while the constructor had already received intensity as its second argument.
         */
        private class GPUImageHalfPolarFilterAdjuster extends Adjuster<GPUImageHalfPolarFilter> {
            @Override
            public void adjust(final int percentage,final int progress) {
                getFilter().setScaleRation(percentage);
            }
        }
    }

    /**
     * Builds a MergeFilter sized to the view, with a three-entry list in fixed order: index 0 is
     * the map1977 resource, decoded anew on each call, index 1 is lutBip and index 2 is smallBip.
     * The list stores references to the caller's two bitmaps, so those must stay valid while the
     * filter uses them.
     */
    public static GPUImageFilter createMergeFilter(Context context, float viewWidth, float viewHeight, float intensity, Bitmap lutBip, Bitmap smallBip) {
        MergeFilter currentFilter = new MergeFilter(viewWidth, viewHeight);
        ArrayList<Bitmap>                      bmpList        = new ArrayList<Bitmap>();
        bmpList.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.map1977));
        bmpList.add(lutBip);
        bmpList.add(smallBip);
        currentFilter.setBmpList(bmpList);
        return currentFilter;
    }


    @SuppressLint("ResourceType")
    public static GPUImageFilter createFilterForType(final Context context, final FilterType type, float viewWidth, float viewHeight, float intensity) {
        // Width over height of the view, used only by the tiny-planet filters. Example: 1080 by
        // 1920 gives 0.5625.
        float whRatio = viewWidth * 1.0f / viewHeight;

        // The range is inclusive and follows enum declaration order, so adding a constant between
        // AFTERGLOW and THE_OCEAN adds it to this path and shifts the rawRes index of every later
        // preset.
        if(type.ordinal() >= FilterType.AFTERGLOW.ordinal() && type.ordinal() <= FilterType.THE_OCEAN.ordinal()) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            // openRawResource throws Resources.NotFoundException for an id that does not exist.
            // The stream is handed to the filter, which reads the curve data from it.
            InputStream is = context.getResources().openRawResource(rawRes[type.ordinal()]);
            filter.setFromCurveFileInputStream(is);
            return filter;
        }

        switch (type) {
            case SMALL_GLASS_SPHERE: {
                // A line-gradient pass comes first and the tiny-planet pass second. Both are
                // wrapped in GPUImageFilterAlpha with the view size, which FilterAdjuster later
                // matches to GPUImageFilterAlphaAdjuster.
                List<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();
                filters.add(new GPUImageLineGraduFilter());
                filters.add(new GPUImageTinyPlanetFilter(whRatio, intensity,0.0f));
                return new GPUImageFilterAlpha(filters,viewWidth,viewHeight);
            }
            case VERY_SMALL_GLASS_SPHERE: {
                // Identical to SMALL_GLASS_SPHERE except for the tiny-planet third argument, 1.0f
                // here instead of 0.0f.
                List<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();
                filters.add(new GPUImageLineGraduFilter());
                filters.add(new GPUImageTinyPlanetFilter(whRatio, intensity,1.0f));
                return new GPUImageFilterAlpha(filters,viewWidth,viewHeight);
            }
            case HALF_GLASS_SPHERE: {
                // The first constructor argument is fixed at 1.0f, and intensity fills the second.
                return new GPUImageHalfPolarFilter(1.0f, intensity);
            }
            case LOMO: {
                // The lomo filter takes the nashville_map resource as its single input bitmap.
                GPUImageLomoFilter filter = new GPUImageLomoFilter();
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map));
                return filter;
            }
            case WHITEBLACK:{
                GPUImageWhiteBlackFilter filter = new GPUImageWhiteBlackFilter();
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                return filter;
            }
            case WALDEN:{
                // Walden needs two extra images: walden_map through setBitmap and vignette_map
                // through setThirdBitmap.
                GPUImageWaldenFilter filter = new GPUImageWaldenFilter();
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                filter.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                return filter;
            }
            case INKWASH:{
                // This overload gives the ink-wash filter the inkpic resource; the four-argument
                // overload uses ink_wash instead.
                GPUImageInkWashFilter filter = new GPUImageInkWashFilter(viewWidth,viewHeight);
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkpic));
                return filter;
            }
            case LITERATURE:{
                // Chains a white-black pass and then a Walden pass. A GPUImageFilterGroup renders
                // its filters in list order, so the Walden pass works on the white-black output.
                List<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();
                GPUImageWhiteBlackFilter filter0 = new GPUImageWhiteBlackFilter();
                filter0.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                filters.add(filter0);
                GPUImageWaldenFilter filter1 = new GPUImageWaldenFilter();
                filter1.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                filter1.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                filters.add(filter1);
                return new GPUImageFilterGroup(filters);
            }
            case GPF:
            {
                // Six bitmaps, with map1977 first, as in every GPF case and in createMergeFilter.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.brannanprocess));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.earlybirdblowout));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.brannancontrast));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.brannanluma));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.brannanscreen));
                GPUF gpuf1 =new GPUF(viewWidth,viewHeight);
                gpuf1.setBmpList(bmpList);
                return gpuf1;
            }
            case GPF1:
            {
                // map1977 is decoded twice, giving two separate bitmaps of the same resource at
                // indexes 0 and 1.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                GPUF1 gpuf2 =new GPUF1(viewWidth,viewHeight);
                gpuf2.setBmpList(bmpList);
                return gpuf2;
            }case GPF2:
            {
                // Six bitmaps; vignettemap here is a different resource from the vignette_map used
                // by WALDEN.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.earlybirdcurves));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.earlybirdoverlaymap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.vignettemap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.earlybirdblowout));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.earlybirdmap));
                GPUF2 gpuf3 =new GPUF2(viewWidth,viewHeight);
                gpuf3.setBmpList(bmpList);
                return gpuf3;
            }case GPF3:
            {
                // Two bitmaps: map1977 and kelvinmap.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.kelvinmap));
                GPUF3 gpuf4 =new GPUF3(viewWidth,viewHeight);
                gpuf4.setBmpList(bmpList);
                return gpuf4;
            }case GPF4:
            {
                // Four bitmaps; overlaymap is also used by GPF12 and GPF14.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.sierravignette));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.overlaymap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.sierramap));
                GPUF4 gpuf =new GPUF4(viewWidth,viewHeight);
                gpuf.setBmpList(bmpList);
                return gpuf;
            }case GPF5:
            {

                // Six bitmaps for GPUF5, in the order the list is filled.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.vignettemap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.sutrometal));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.softlight));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.sutroedgeburn));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.sutrocurves));
                GPUF5 filter = new GPUF5(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }



            case GPF6:
            {
                // Six bitmaps, all after the first being toaster resources.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.toastermetal));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.toastersoftlight));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.toastercurves));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.toasteroverlaymapwarm));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.toastercolorshift));
                GPUF6 filter = new GPUF6(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF7:
            {
                // Two bitmaps; nashville_map is the same resource the LOMO case uses.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.nashville_map));
                GPUF7 filter = new GPUF7(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                // Writes an error-level log line each time this case builds a filter.
                Log.e("-------","createFilterForType: GPF7");
                return filter;
            }
            case GPF8:
            {
                // Two bitmaps; inkwell_map is shared with WHITEBLACK and LITERATURE.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.inkwell_map));
                GPUF8 filter = new GPUF8(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF9:
            {
                // Three bitmaps in the same pairing as the WALDEN case: walden_map, then
                // vignette_map.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.walden_map));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.vignette_map));
                GPUF9 filter = new GPUF9(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF10:
            {
                // Four bitmaps combining the LITERATURE inputs: inkwell_map, walden_map,
                // vignette_map.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.inkwell_map));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.walden_map));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.vignette_map));
                GPUF10 filter = new GPUF10(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF11:
            {
                // Six bitmaps; edgeburn here is a different resource from sutroedgeburn in GPF5.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.edgeburn));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.hefemap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.hefegradientmap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.hefesoftlight));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.hefemetal));
                GPUF11 filter = new GPUF11(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF12:
            {
                // Four bitmaps: background, shared overlaymap, then hudsonmap.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.hudsonbackground));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.overlaymap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.hudsonmap));
                GPUF12 filter = new GPUF12(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF13:
            {
                // Three bitmaps: lomomap, then vignettemap.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.lomomap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.vignettemap));
                GPUF13 filter = new GPUF13(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF14:
            {
                // Four bitmaps: blackboard1024, shared overlaymap, then risemap.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.blackboard1024));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.overlaymap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.risemap));
                GPUF14 filter = new GPUF14(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }
            case GPF15:
            {
                // Three bitmaps: valenciamap, then valenciagradientmap.
                ArrayList<Bitmap> bmpList = new ArrayList<Bitmap>();
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.map1977));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.valenciamap));
                bmpList.add(BitmapFactory.decodeResource(context.getResources(),R.drawable.valenciagradientmap));
                GPUF15 filter = new GPUF15(viewWidth,viewHeight);
                filter.setBmpList(bmpList);
                return filter;
            }



            case CONTRAST:
                // The contrast is fixed at 2.0 and intensity is not used; the CMP case passes
                // intensity instead.
                return new GPUImageContrastFilter(2.0f);

            case GAMMA:
                return new GPUImageGammaFilter(2.0f);

            case BRIGHT:
            {

                // intensity becomes the brightness directly. A later BrightnessAdjuster call
                // replaces it with a value in -0.1..0.1.
                return  new GPUImageBrightnessFilter(intensity);
            }

            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();

            case HUE:
            {
                // HUE builds a saturation filter seeded with intensity. FilterAdjuster therefore
                // gives it SaturationAdjuster, so its slider maps onto saturation 0..2.
                return new GPUImageSaturationFilter(intensity);
            }

            case SHARP:
            {
                // intensity becomes the starting sharpness; SharpnessAdjuster later remaps it over
                // 0..2.
                return new GPUImageSharpenFilter(intensity);
            }

            case CMP:
            {
                // intensity becomes the starting contrast; ContrastAdjuster later remaps it over
                // 0.8..1.2.
                return new GPUImageContrastFilter(intensity);
            }

            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);

            case MONOCHROME:
                // Full intensity 1.0 and an RGBA tint array with alpha 1.0.
                return new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});

            case VIGNETTE: {
                // The centre point is in normalised texture coordinates, so 0.5, 0.5 is the
                // middle. The colour is black, the start 0.3 and the end 0.75; VignetteAdjuster
                // later moves only the start.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                return new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            }

            case LOOKUP_AMATORKA: {
                // A lookup filter reads colour mappings from the lookup_amatorka bitmap set here.
                GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return amatorka;
            }

            case DILATION:
                return new GPUImageDilationFilter();

            case KUWAHARA:
                return new GPUImageKuwaharaFilter();



            case HAZE:
                return new GPUImageHazeFilter();

            case NONE:
            {
                // NONE gets a pass-through base filter in this overload. The four-argument
                // getSpecificFilter returns null for NONE instead of building anything.
                return new GPUImageFilter();
            }
            default:
                // Reached by HDR, BEAU and GPF16, which have no case in this switch.
                throw new IllegalStateException("No filter of that type!");
        }

    }
    /**
     * Fixed-parameter variant. It has no NONE, GPF, BRIGHT, HUE, SHARP or CMP cases, so those
     * types throw here. It also wraps the glass spheres in a plain GPUImageFilterGroup with a
     * constant 8.0f, not in GPUImageFilterAlpha.
     */
    private static  GPUImageFilter createFilterForType(final Context context, final FilterType type, float viewWidth, float viewHeight) {
        // Same width-over-height ratio as the five-argument overload, used only by the two
        // tiny-planet cases.
        float whRatio = viewWidth * 1.0f / viewHeight;

        // The same inclusive ordinal range and rawRes lookup as the other overload, so both depend
        // on the same enum ordering.
        if(type.ordinal() >= FilterType.AFTERGLOW.ordinal() && type.ordinal() <= FilterType.THE_OCEAN.ordinal()) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            InputStream is = context.getResources().openRawResource(rawRes[type.ordinal()]);
            filter.setFromCurveFileInputStream(is);
            return filter;
        }

        switch (type) {

            case SMALL_GLASS_SPHERE: {
                List<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();
                filters.add(new GPUImageLineGraduFilter());
                // 8.0f stands where the other overload passes the caller's intensity.
                filters.add(new GPUImageTinyPlanetFilter(whRatio, 8.0f,0.0f));
                return new GPUImageFilterGroup(filters);
            }
            case VERY_SMALL_GLASS_SPHERE: {
                List<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();
                filters.add(new GPUImageLineGraduFilter());
                filters.add(new GPUImageTinyPlanetFilter(whRatio, 8.0f,1.0f));
                return new GPUImageFilterGroup(filters);
            }
            case HALF_GLASS_SPHERE: {
                // 4.0f stands where the other overload passes intensity.
                return new GPUImageHalfPolarFilter(1.0f, 4.0f);
            }
            case LOMO: {
                GPUImageLomoFilter filter = new GPUImageLomoFilter();
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nashville_map));
                return filter;
            }
            case WHITEBLACK:{
                GPUImageWhiteBlackFilter filter = new GPUImageWhiteBlackFilter();
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                return filter;
            }
            case WALDEN:{
                GPUImageWaldenFilter filter = new GPUImageWaldenFilter();
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                filter.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                return filter;
            }
            case INKWASH:{
                GPUImageInkWashFilter filter = new GPUImageInkWashFilter(viewWidth,viewHeight);
                // Uses the ink_wash resource, not the inkpic bitmap the five-argument overload
                // passes.
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ink_wash));
                return filter;
            }
            case LITERATURE:{
                List<GPUImageFilter> filters=new LinkedList<GPUImageFilter>();
                GPUImageWhiteBlackFilter filter0 = new GPUImageWhiteBlackFilter();
                filter0.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.inkwell_map));
                filters.add(filter0);
                GPUImageWaldenFilter filter1 = new GPUImageWaldenFilter();
                filter1.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.walden_map));
                filter1.setThirdBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.vignette_map));
                filters.add(filter1);
                return new GPUImageFilterGroup(filters);
            }
            case CONTRAST:
                return new GPUImageContrastFilter(2.0f);

            case GAMMA:
                return new GPUImageGammaFilter(2.0f);

            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();

            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);

            case MONOCHROME:
                return new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});

            case VIGNETTE: {
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                return new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            }

            case LOOKUP_AMATORKA: {
                GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return amatorka;
            }

            case DILATION:
                return new GPUImageDilationFilter();

            case KUWAHARA:
                return new GPUImageKuwaharaFilter();

            case HAZE:
                return new GPUImageHazeFilter();

            default:
                throw new IllegalStateException("No filter of that type!");
        }

    }

    /**
     * Direct pass-through, so NONE yields a pass-through GPUImageFilter and uncovered types throw
     * IllegalStateException.
     */
    public static GPUImageFilter getSpecificFilter(Context context, FilterType mFilterType, float viewWidth, float viewHeight, float intensity) {
        return createFilterForType(context, mFilterType, viewWidth, viewHeight, intensity);
    }
    public static GPUImageFilter getSpecificFilter(Context context, FilterType mFilterType, float viewWidth, float viewHeight) {
        // NONE returns null here rather than a filter, so callers of this overload must handle
        // null before attaching or wrapping the result.
        if(mFilterType == FilterType.NONE) {
            return null;
        }
        return createFilterForType(context, mFilterType, viewWidth, viewHeight);
    }

    /**
     * Declaration order matters. Every constant from AFTERGLOW through THE_OCEAN is treated as a
     * tone-curve preset by ordinal and indexed into rawRes, so a new non-curve type belongs after
     * THE_OCEAN.
     */
    public  enum FilterType {
        AFTERGLOW,
        ALICE_IN_WONDERLAND,
        AMBERS,
        AUGUST_MARCH,
        AURORA,
        BLACK_WHITE_POINT,
        BLOOD_ORANGE,
        BLUE_POPPIES,
        BLUE_YELLOW_FIELD,
        CAROUSEL,
        COLD_DESERT,
        COLD_HEART,
        CROSSPROCESS,
        DARKEN_MIDTONES,
        DIGITAL_FILM,
        DOCUMENTARY,
        ELECTRIC,
        GHOSTS_IN_YOUR_HEAD,
        GOLDEN_HOUR,
        GOOD_LUCK_CHARM,
        GREEN_ENVY,
        HUMMING_BEES,
        HUMMINGBIRDS,
        KISS_KISS,
        LEFT_HAND_BLUES,
        LIGHT_PARADES,
        LIGHTEN_MIDTONES,
        LULLABYE,
        MIDNIGHT_HOUR,
        MOTH_WINGS,
        OLD_TONE,
        PISTOL,
        PORTRAESQUE,
        PROVIAESQUE,
        RAGDOLL,
        RETROMATIC_BLUEBLACK,
        RETROMATIC_LOESS,
        RETROMATIC_NAVY,
        RETROMATIC_PINK1,
        RETROMATIC_PINK2,
        RETROMATIC_PINK3,
        RETROMATIC_RED,
        RETROMATIC_YELLOW,
        REVERSE_S,
        RIVERS_AND_RAIN,
        ROSE_THORNS_ONE,
        ROSE_THORNS_TWO,
        SET_YOU_FREE,
        SNOW_WHITE,
        SPARKS,
        SUNLIGHT,
        TOES_IN_THE_OCEAN,
        TWIN_LUNGS,
        VELVIAESQUE,
        WILD_AT_HEART,
        WINDOW_WARMTH,
        ZONE_SYSTEM,
        IVORY_BOW,
        ANALOG_LOVE,
        BASIC_BLOG,
        BEACON,
        BLUTRO,
        COBALT,
        CONTRASTBOOST,
        DAISY_SPELL,
        FLAIR,
        GIVE_ME_LIGHT,
        GOLD_VASE,
        LEMON_PELL,
        NIGHT_POP,
        NIGHT_WALK,
        OLD_POPPY,
        POPPYLOVE,
        SKY_HIGH,
        SUMMER_LIGHT,
        SUNLIGHT2,
        SUNLIGHT_MEADOW,
        THE_OCEAN,
        SMALL_GLASS_SPHERE,
        VERY_SMALL_GLASS_SPHERE,
        HALF_GLASS_SPHERE,
        HDR,
        LOMO,
        WALDEN,
        WHITEBLACK,
        INKWASH,
        LITERATURE,
        CONTRAST,
        GAMMA,
        GRAYSCALE,
        SATURATION,
        MONOCHROME,
        VIGNETTE,
        LOOKUP_AMATORKA,
        DILATION,
        KUWAHARA,
        HAZE,
        NONE,
        GPF,
        GPF1,
        GPF2,
        GPF3,
        GPF4,
        GPF5,
        GPF6,
        BRIGHT,
        HUE,
        SHARP,
        CMP,
        BEAU,
        GPF7,GPF8,GPF9,GPF10,GPF11,GPF12,GPF13,GPF14,GPF15,GPF16
    }
}
