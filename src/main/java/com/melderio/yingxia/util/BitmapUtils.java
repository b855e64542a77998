/*
 * Loads image files into memory at reduced size and writes compressed JPEG copies. Both public
 * paths first read only the image bounds, choose a power-of-two sample size from them, then do the
 * real decode. Compression goes further: it scales the long side down to a limit and lowers JPEG
 * quality in steps before saving to the cache directory.
 */
package com.melderio.yingxia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melderio.yingxia.config.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

	/**
	 * 压缩图片：长边缩到maxSide以内，再降低JPEG质量直到不超过maxBytes，写到缓存目录。
	 * 返回新文件的路径，失败时返回null。耗时，在工作线程调用。
	 */
	public static String compressImageFile(String path, long maxBytes, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A path that is not a readable image leaves the bounds at 0 or below, so the method stops
		// before any real decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Using maxSide for both sides keeps the sampled image at least maxSide on each edge, so
		// the exact scaling below finishes the job.
		options.inSampleSize = calculateInSampleSize(options, maxSide, maxSide);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > maxSide) {
			// Example: a 3000x2000 image with maxSide 1080 keeps sample size 1, because 2000/2 is
			// below 1080. Scale 1080/3000 = 0.36 then gives 1080x720. The max(1, ...) keeps a very
			// thin image from rounding down to zero.
			float scale = (float) maxSide / longSide;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// createScaledBitmap can return the same object when the size does not change, so the
			// source is recycled only when a new bitmap came back.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality starts at 90 and drops by 10 while the output is still over maxBytes, with 10 as
		// the lowest, so the result can stay above maxBytes. Example: if 90 gives 600KB and 80
		// gives 450KB against a 500KB limit, the loop runs once and keeps 80.
		while (out.size() > maxBytes && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		// The JPEG bytes are already in the buffer, so the bitmap's memory is freed before any
		// file work.
		bitmap.recycle();

		FileOutputStream fos = null;
		try {
			File dir = new File(StoragePaths.CACHE_DIR);
			StorageUtil.makeDirs(dir.getPath());
			// createTempFile puts a unique part between the prefix and suffix, so repeated calls
			// do not overwrite each other's output.
			File file = File.createTempFile("img_", ".jpg", dir);
			fos = new FileOutputStream(file);
			out.writeTo(fos);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 按期望的宽高缩小采样解码；宽或高为0时按原图解码
	 */
	public static Bitmap decodeSampled(String path, int desiredWidth, int desiredHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Unlike compressImageFile there is no bounds check here; the final decode returns null
		// for an unreadable file.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, desiredWidth, desiredHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 最大的2的幂，使缩小后的宽高仍不小于期望的宽高
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A requested size of zero or less skips the loop and keeps sample size 1, which makes
		// decodeSampled decode at full size.
		if (reqWidth > 0 && reqHeight > 0) {
			// Example: 4000x3000 with a request of 1000x1000. Halving to 2000x1500 still fits, but
			// halving again to 1000x750 would drop the height below 1000, so the result is 2.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
