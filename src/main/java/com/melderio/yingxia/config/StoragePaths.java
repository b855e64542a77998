package com.melderio.yingxia.config;

import android.os.Environment;

import java.io.File;

/**
 * 外部存储中的目录
 */
public class StoragePaths {
	//根目录
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yingxia";
	//缓存目录（压缩后的图片等）
	public static final String CACHE_DIR = ROOT_DIR + File.separator + "cache";
	//下载的logo
	public static final String LOGO_DIR = ROOT_DIR + File.separator + "logo";
	//拍照图片
	public static final String IMAGE_DIR = ROOT_DIR + File.separator + "image";
	//下载的附件
	public static final String DOWNLOAD_DIR = ROOT_DIR + File.separator + "download";
}
