/*
 * Reports free space on primary external storage, returning 0 when it is not mounted.
 */
package com.briralin.camera.common.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private static String getExternalStoragePath() {
		String path = null;

		if (isExternalStorageMounted()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		return path;
	}

	/**
	 * Gets the available storage size of the external storage.
	 * 
	 * @return The available size in bytes.
	 */
	public static long getAvailableStorageSize() {
		long size = 0;

		if (isExternalStorageMounted()) {
			StatFs stat = new StatFs(getExternalStoragePath());
			// Free bytes are available blocks times block size, both as longs; for example, 1000
			// blocks of 4096 bytes give 4096000.
			long availableBlocks = stat.getAvailableBlocksLong();
			size = stat.getBlockSizeLong() * availableBlocks;
		}

		return size;
	}

}
