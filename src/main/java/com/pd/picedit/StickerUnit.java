/*
 * Builds a new ARGB_8888 bitmap the size of the input, draws the input onto it, then paints each
 * sticker decoded from its file path with the scale, position and rotation from its StickerData.
 * The input bitmap is not drawn on.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

public class StickerUnit implements PicEditUnit {

	private List<PicSticker.StickerData> results;

	public StickerUnit(PicSticker.StickerData sticker) {
		results = new ArrayList<PicSticker.StickerData>();
		results.add(sticker);
	}

	/**
	 * Keeps the caller's list itself, so later changes to it are seen by execute.
	 */
	public StickerUnit(List<PicSticker.StickerData> stickerDatas) {
		results = stickerDatas;
	}

	@Override
	public Bitmap execute(Bitmap bmp) {
		return drawPaster(bmp, results);
	}

	private Bitmap drawPaster(Bitmap bmpsource,
			List<PicSticker.StickerData> data) {

		Bitmap bmpmodify = Bitmap.createBitmap(bmpsource.getWidth(),
				bmpsource.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmpmodify);

		// canvas draw source bitmap
		cv.drawBitmap(bmpsource, 0, 0, null);
		if (data != null && data.size() > 0) {
			for (PicSticker.StickerData sticker : data) {
				Bitmap bmpcurr;
				// A sticker with no path, or whose file does not decode, is skipped.
				if (sticker.mStickerPath != null
						&& (bmpcurr = sticker.mStickerPath != null ? BitmapFactory
								.decodeFile(sticker.mStickerPath) : null) != null) {
				} else {
					continue;
				}

				Matrix m = new Matrix();
				// Uniform scale from the decoded width to the target width: a target width of 200
				// over a 400-pixel file gives 0.5 on both axes, then the image is moved to its
				// left and top.
				float factor = (float) sticker.mStickerWidth
						/ bmpcurr.getWidth();
				m.postScale(factor, factor, 0, 0);
				m.postTranslate(sticker.mStickerLeft, sticker.mStickerTop);
				// Only positive angles rotate, about the center of the target box.
				if (sticker.mAngle > 0) {
					float ang = sticker.mAngle;
					float centX = sticker.mStickerLeft
							+ (sticker.mStickerWidth / 2);
					float centY = sticker.mStickerTop
							+ (sticker.mStickerHeight / 2);

					m.postRotate(ang, centX, centY);
				}
				// canvas draw sticker bitmap
				cv.drawBitmap(bmpcurr, m, null);
				// Each decoded bitmap is recycled once it has been drawn.
				bmpcurr.recycle();

			}

			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();

		}

		return bmpmodify;
	}
}
