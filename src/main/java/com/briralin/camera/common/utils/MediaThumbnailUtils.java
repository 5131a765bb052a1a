/*
 * Reads video and image dimensions and rotation, and produces thumbnail files for sharing under
 * the app's thumbnail directory. Each metadata getter opens its own MediaMetadataRetriever and
 * releases it in finally. Thumbnail producers get a Bitmap, either from ImageLoader or from a
 * video frame, optionally scale it down to a width cap, and pass it to saveBitmap. saveBitmap
 * encodes by suffix, writes the file and reports through ThumbnailCallback. loadShareThumbnail
 * treats an MD5-named file as a cache, while saveVideoThumbnail writes a new timestamp-named file
 * on every call.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.priberex.common.imageloader.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaThumbnailUtils {
	public static final String TAG = MediaThumbnailUtils.class.getName();

	/**
	 * Fallback sizes kept as strings and parsed with Float.parseFloat when a video's metadata
	 * cannot be read, so a failed read reports 320 by 480.
	 */
	public static String defaultWidth = "320";
	public static String defaultHeight = "480";
	public static String defaultInterval = "1000";
	public static int maxImageWidth = 1600;
	public static int maxImageHeight = 1600;
	public static int thumbWidth = 1440;
	public static int thumbHeight = 1440;

	public static float getVideoWidth(String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		float width;

		try {
			retriever.setDataSource(file);
			// Any failure lands in the catch and yields the default, including setDataSource
			// throwing or parseFloat receiving a null or non-numeric value.
			width = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		} catch (Exception e) {
			e.printStackTrace();
			width = Float.parseFloat(defaultWidth);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return width;
	}

	public static float getVideoHeight(String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		float height;

		try {
			retriever.setDataSource(file);
			height = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (Exception e) {
			e.printStackTrace();
			height = Float.parseFloat(defaultHeight);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return height;
	}

	public static String getVideoRotation(String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		String rotation = "0";

		try {
			retriever.setDataSource(file);
			// The retriever's string is returned unchanged; the "0" default survives only when an
			// exception skips this assignment.
			rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return rotation;
	}

	public static int getImageWidth(String file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth without allocating pixels; for an unreadable file
		// outWidth is set to -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		int width = options.outWidth;
		return width;
	}

	public static int getImageHeight(String file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		int height = options.outHeight;
		return height;
	}

	public static void loadShareThumbnail(Context context, String url, String suffix, ThumbnailCallback callback) {
		// The cache key is the MD5 of the URL plus the suffix, so the same URL saved with another
		// suffix gets a separate file. An existing file is reported at once without reloading.
		String path = buildThumbnailPath(context, Md5Utils.md5String(url), suffix);
		File file = new File(path);
		if (file.exists()) {
			callback.onSuccess(path);
			return;
		}
		Bitmap bitmap = ImageLoader.getBitmapDirect(context, url);
		saveBitmap(bitmap, path, callback, suffix);
	}

	private static String buildTempThumbnailPath(Context context, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtils.getThumbnailDir(context).getAbsolutePath());
		sb.append("/share_thumbnail_");
		// The name is timestamp-based, so video thumbnails do not reuse a cached file.
		sb.append(TimeUtil.formatTimestamp(System.currentTimeMillis()));
		sb.append(suffix);

		return sb.toString();
	}

	private static String buildThumbnailPath(Context context, String md5, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(FileUtils.getThumbnailDir(context).getAbsolutePath());
		sb.append("/share_thumbnail_");
		sb.append(md5);
		sb.append(suffix);

		return sb.toString();
	}

	public static void saveBitmap(Bitmap bitmap, String path, ThumbnailCallback callback, String suffix) {
		if (bitmap == null) {
			callback.onFailure();
		} else {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Only the exact suffix ".jpg" selects JPEG; every other suffix is written as PNG.
				Bitmap.CompressFormat format = suffix.equals(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
				bitmap.compress(format, 100, stream);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// The bitmap is encoded at quality 100 into memory, decoded back as ARGB_8888,
				// then encoded again into the file, so the file holds the round-tripped copy.
				bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options);
				try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(path))) {
					bitmap.compress(format, 100, fos);
					fos.flush();
				}

				// On the write path a null callback is allowed, but the null-bitmap branch above
				// requires a non-null callback.
				if (callback != null)
					callback.onSuccess(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (callback != null)
					callback.onFailure();
			} catch (IOException e) {
				e.printStackTrace();
				if (callback != null)
					callback.onFailure();
			}
		}
	}

	public static Bitmap scaleBitmapToWidth(Bitmap bitmap, int maxWidth) {
		if (maxWidth > 0) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int desireWidth = width;
			int desireHeight = height;
			// This only shrinks. For example, 2000x1000 with maxWidth 1440 gives 1440 x
			// (1000*1440/2000) = 720, while a narrower bitmap keeps its size; a maxWidth of zero
			// or less returns the input untouched.
			if (width > maxWidth) {
				desireWidth = maxWidth;
				desireHeight = height * maxWidth / width;
			}

			bitmap = ThumbnailUtils.extractThumbnail(bitmap, desireWidth, desireHeight);
		}

		return bitmap;
	}

	public static void saveVideoThumbnail(Context context, String source, int width, String suffix, ThumbnailCallback callback) {
		String temp = buildTempThumbnailPath(context, suffix);
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(source, MediaStore.Images.Thumbnails.MINI_KIND);
		// A width of zero or less counts as failure here, unlike scaleBitmapToWidth, which returns
		// the bitmap unscaled in that case.
		if (bitmap == null || width <= 0) {
			callback.onFailure();
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int nw = w;
		int nh = h;
		if (w > width) {
			nw = width;
			nh = h * width / w;
		}
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, nw, nh);

		saveBitmap(bitmap, temp, callback, suffix);
	}

	public static boolean isStitchedFile(String filePath) {
		// This is a case-sensitive substring test over the whole path, so a matching directory
		// name also counts.
		return filePath.contains("Stitch_");
	}

	public interface ThumbnailCallback {
		void onSuccess(String path);

		void onFailure();
	}
}
