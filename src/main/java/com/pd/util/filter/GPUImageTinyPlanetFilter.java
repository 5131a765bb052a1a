/*
 * Renders a tiny-planet view by treating the input texture as an equirectangular (longitude by
 * latitude) image and, for each output pixel, sampling the point reached through an inverse
 * stereographic projection. The Java side only carries three float uniforms: aspect, scale and
 * type. The constructor stores them, onInit looks up their locations once the program exists, and
 * onInitialized pushes the stored values, so values given before initialization still reach the
 * shader.
 */
package com.pd.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageTinyPlanetFilter extends GPUImageFilter {
    /**
     * Centers the coordinate, scales x by scale and y by scale/aspect, lifts the point onto the
     * unit sphere, then divides longitude by 2π and latitude by π to get texture coordinates in
     * 0..1. For the centre pixel, pnt is (0,0), sphere_pnt is (0,0,-1), lat is π and y is 1, so
     * the centre samples the last row unless a positive type flips y.
     */
    public static final String TINYPLANET_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
    		" \n" +
    		" uniform sampler2D inputImageTexture;\n" +
    		" \n" +
    		" \n" +
    		" uniform int aroundType;\n" +
    		" \n" +
    		" uniform highp float aspect;\n" +
    		" \n" +
    		" uniform highp float scale;\n" +
    		" \n" +
    		" uniform highp float type;\n" +
    		" \n" +
    		"#define PI 3.141592653589793\n" +
    		" \n" +
    		" void main()\n" +
    		" {\n" +
    		"     highp  vec2 rads = vec2(PI * 2., PI);\n" +
    		"     highp vec2 pnt = (textureCoordinate - vec2(0.5,0.5)) * vec2(scale, scale * (1.0/aspect));\n" +
    		"     \n" +
    		"     highp float x2y2 = pnt.x * pnt.x + pnt.y * pnt.y;\n" +
    		"     highp vec3 sphere_pnt = vec3(2. * pnt, x2y2 - 1.) / (x2y2 + 1.);\n" +
    		"     \n" +
    		"     highp float r = length(sphere_pnt);\n" +
    		"     highp float lon = atan(sphere_pnt.x, -sphere_pnt.y) + PI;\n" +
    		"     highp float lat = acos(sphere_pnt.z / r);\n" +
    		"     \n" +
    		"     pnt = vec2(lon, lat) / rads;\n" +
    		"     \n" +
    		"     if(type > 0.0) pnt.y = 1.0 - pnt.y;\n" +
    		"     \n" +
    		"     gl_FragColor = texture2D(inputImageTexture, pnt);\n" +
    		"     \n" +
    		" }";
    
    private float aspectRation;
    private float scaleRation;
    private float typeRation;
    
    private int mAspectionRation;
    private int mScaleRation;
    private int mTypeRation;
    
    public GPUImageTinyPlanetFilter() {
    	// Defaults are aspect 1, scale 8 and no flip; a larger scale spreads output pixels over
    	// more of the sphere.
    	this(1.0f, 8.0f, 0.0f);
    }
    
    public GPUImageTinyPlanetFilter(float aspect, float scale, float type) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", TINYPLANET_FRAGMENT_SHADER);
        aspectRation = aspect;
        scaleRation = scale;
        typeRation = type;
    }
    
    @Override
    public void onInit() {
    	super.onInit();
    	// Locations exist only after super.onInit has linked the program; a name the program lacks
    	// yields -1.
    	mAspectionRation = GLES20.glGetUniformLocation(getProgram(), "aspect");
    	mScaleRation = GLES20.glGetUniformLocation(getProgram(), "scale");
    	mTypeRation = GLES20.glGetUniformLocation(getProgram(), "type");
    }
    
    @Override
    public void onInitialized() {
    	super.onInitialized();
    	// Sends values held since construction or from earlier setter calls.
    	setAspectionRation(aspectRation);
    	setScaleRation(scaleRation);
    	setTypeRation(typeRation);
    }
    
    /**
     * Keeps the field so onInitialized can resend it, and updates the uniform through setFloat.
     */
    public void setAspectionRation(float ration) {
    	aspectRation = ration;
    	setFloat(mAspectionRation, aspectRation);
    }
    
    public void setScaleRation(float ration) {
    	scaleRation = ration;
    	setFloat(mScaleRation, scaleRation);
    }
    
    public void setTypeRation(float ration) {
    	typeRation = ration;
    	setFloat(mTypeRation, typeRation);
    }
}
