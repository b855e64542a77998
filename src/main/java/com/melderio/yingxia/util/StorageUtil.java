/*
 * Creates directories and files under the external-storage folders, builds paths for new photos
 * and downloads, and parses and formats file names and sizes. The path builders first check that
 * external storage is mounted and writable and that the target directory exists, and return null
 * otherwise. The name and size helpers only work on strings.
 */
package com.melderio.yingxia.util;

import android.content.Context;

import com.melderio.yingxia.R;
import com.melderio.yingxia.config.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 文件、目录相关的工具，目录见StoragePaths
 */
public class StorageUtil {

	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	/**
	 * 创建目录（含上级目录），已存在时也返回true
	 */
	public static boolean makeDirs(String path) {
		File dir = new File(path);
		// isDirectory short-circuits, so an existing directory counts as success without calling
		// mkdirs, which returns false when the directory is already there.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 创建文件，上级目录不存在时先创建
	 */
	public static boolean createFile(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			// The result of makeDirs is ignored; if the parent cannot be created, createNewFile
			// throws IOException to the caller.
			makeDirs(parent.getPath());
		}
		return file.createNewFile();
	}

	/**
	 * 拍照用的新图片文件路径，外部存储不可用时返回null
	 */
	public static String createImagePath(String uid) {
		if (!isStorageReady() || !makeDirs(StoragePaths.IMAGE_DIR)) {
			return null;
		}
		// The uid plus the current time in milliseconds keeps names apart: uid "12" at time 5000
		// gives IMAGE_DIR/12_5000.jpg.
		return StoragePaths.IMAGE_DIR + File.separator + uid + "_" + System.currentTimeMillis() + ".jpg";
	}

	/**
	 * 下载附件保存的路径，外部存储不可用时返回null
	 */
	public static String getDownloadFilePath(String fileName) {
		if (!isStorageReady() || !makeDirs(StoragePaths.DOWNLOAD_DIR)) {
			return null;
		}
		return StoragePaths.DOWNLOAD_DIR + File.separator + fileName;
	}

	/**
	 * 文件扩展名（不含点），没有时返回null
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int index = fileName.lastIndexOf('.');
		// No dot, or a trailing dot, means no extension: "a.tar.gz" gives "gz", while "notes." and
		// "README" give null; ".gitignore" gives "gitignore".
		if (index < 0 || index == fileName.length() - 1) {
			return null;
		}
		return fileName.substring(index + 1);
	}

	public static boolean isImageExtension(String extension) {
		if (extension == null) {
			return false;
		}
		for (String imageExtension : IMAGE_EXTENSIONS) {
			// Case is ignored, so "JPG" and "Png" both count as images.
			if (imageExtension.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 文件类型图标
	 */
	public static int getFileIconResId(Context context, String fileName) {
		// Returns the one generic file icon whatever the name is.
		return R.drawable.icon_file;
	}

	/**
	 * 可读的文件大小，如 512B、1.5KB、2.3MB
	 */
	public static String formatFileSize(long size) {
		// The thresholds are powers of 1024 and the output has one decimal: 512 gives 512B, 1536
		// gives 1.5KB and 2411724 gives 2.3MB.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024f);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB", size / 1024f / 1024f);
		} else {
			return String.format(Locale.US, "%.1fGB", size / 1024f / 1024f / 1024f);
		}
	}

	private static boolean isStorageReady() {
		return StorageUtils.isExternalStorageMounted() && StorageUtils.isExternalStorageWritable();
	}
}
