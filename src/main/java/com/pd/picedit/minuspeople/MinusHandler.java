/*
 * Decodes three or more image files of equal size and copies each into a numbered buffer of a
 * NativePictureProcess. It then composes those buffers into a new ARGB_8888 bitmap.
 * initMinusBitmap must succeed before handleMinusPeople, because the result's size comes from the
 * width and height saved from the first image. The static block tries to load the PictureProcess
 * library and ignores any failure.
 */
package com.pd.picedit.minuspeople;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class MinusHandler{
	/**
	 * Set from the first decoded image and kept across calls. handleMinusPeople returns null while
	 * these are still 0.
	 */
	private int mBitmapWidth;
	private int mBitmapHeight;
	//加载动态库
	static {
		try {
			System.loadLibrary("PictureProcess");
		} catch (Throwable e) {
			// Without the library the Java stand-in (NativePictureProcess) does the work.
		}
	}
	private final NativePictureProcess process = new NativePictureProcess();
	
	/*
	 * 根据文件路径分别将三张图片的像素数据拷贝进数据数组
	 */
	public String initMinusBitmap(ArrayList<String> bitList) {//bitList是图片文件路径的集合
		// Each failure returns a short tag. The empty string at the end means success.
		if(bitList == null || bitList.size() < 3)
			return "size<3";
		
		//根据bitList里边的图片路径将图片数据一一拷贝的图片数组中
		for (int i = 0; i < bitList.size(); i++) {
			String bitPath = bitList.get(i);
			try {
				Bitmap bitmap = decodeResource(bitPath);
				if(bitmap == null)
					return "bitmapNull";
				// The first image fixes the size, and each later one must match exactly. For
				// example, 1920x1080 followed by 1080x1920 returns "sizeDifferent".
				if(i == 0) {
					mBitmapWidth = bitmap.getWidth();
					mBitmapHeight = bitmap.getHeight();
				} else {//保证传进来的图片是同样的大小
					int bitW = bitmap.getWidth();
					int bitH = bitmap.getHeight();
					if(bitW != mBitmapWidth || bitH != mBitmapHeight) {
						bitmap.recycle();
						return "sizeDifferent";
					}
				}

				//拷贝当前图片像素数据到数组中，序号从1开始
				boolean copyBitflag = copyBitmapPixelsToMinusbuffer(bitmap, i+1);
				// The bitmap is recycled right after the copy, so its pixels must already be in
				// the buffer when copy returns.
				bitmap.recycle();
				if(!copyBitflag)
					return "copyBufferFalse";
			} catch (OutOfMemoryError e) {
				// Images copied before the error are not undone here.
				e.printStackTrace();
				return "outOfMemory";
			}
		}
		return "";
	}
	
	/*
	 * 将数组中的数据进行成像
	 */
	public Bitmap handleMinusPeople() {
		Bitmap resultBitmap = null;
		// If an earlier initMinusBitmap failed after reading its first image, these are already
		// nonzero and composing is still attempted.
		if(mBitmapWidth !=0 && mBitmapHeight != 0){
			resultBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);//使用传进来的图片的宽和高
			boolean flag = doMinusPeople(resultBitmap);
			if(!flag) {
				// A failed compose discards the new bitmap reference and returns null.
				resultBitmap = null;
			}
		}
		return resultBitmap;
	}
	
	/**
     * 根据图片的路径获得bitmap
     */
    private Bitmap decodeResource(String bitPath) {
        return BitmapFactory.decodeFile(bitPath);
    }
    
    /**
     * 根据资源id获得bitmap
     */
    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }
	/*
	 * 将图片bitmap的像素移动到数组中
	 */
	public boolean copyBitmapPixelsToMinusbuffer(Bitmap bitmap, int index) {
		return process.copy(bitmap, index);
	}
	
	/*
	 * 将数组中的图片数据合成到结果图片中
	 */
	public boolean doMinusPeople(Bitmap resultbitmap) {
		return process.compose(resultbitmap);
	}
}
