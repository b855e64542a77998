/*
 * Routes ImageView loads through the Universal Image Loader singleton with one of four preset
 * DisplayImageOptions. Each pair of public methods picks a preset and passes either null or a
 * caller listener to displayWithOptions, which makes the single call into the library. loadBitmap
 * skips the view and presets and loads the image for the listener only. Every preset caches in
 * memory and on disk and decodes to RGB_565.
 */
package com.melderio.yingxia.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melderio.yingxia.R;

/**
 * 统一管理有关图片下载显示的
 */
public class ImageLoaderUtils {

	/**
	 * Same drawable goes to showImageOnLoading, showImageForEmptyUri and showImageOnFail. RGB_565 uses 2 bytes per pixel and keeps no alpha,
	 * so transparency is lost.
	 */
	static private DisplayImageOptions					loadingOptions	= new DisplayImageOptions.Builder()
																		.showImageOnLoading(R.drawable.image_loading)
																		.showImageForEmptyUri(R.drawable.image_loading)
																		.showImageOnFail(R.drawable.image_loading)
																		.cacheOnDisk(true).cacheInMemory(true)
																		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Unlike the others, avatars use the person drawable, add a CircleBitmapDisplayer and omit
	 * considerExifParams(true).
	 */
	static private DisplayImageOptions					avatarOptions	= new DisplayImageOptions.Builder()
																		.showImageOnLoading(R.drawable.icon_person_logo_default)
																		.showImageForEmptyUri(R.drawable.icon_person_logo_default)
																		.showImageOnFail(R.drawable.icon_person_logo_default)
																		.cacheOnDisk(true)
																		.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
																		.displayer(new CircleBitmapDisplayer()).build();

	/**
	 * Built with the same settings as loadingOptions, so displayImage and displayLoading render
	 * alike.
	 */
	static private DisplayImageOptions					defaultOptions	= new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading)
																		.showImageForEmptyUri(R.drawable.image_loading)
																		.showImageOnFail(R.drawable.image_loading)
																		.cacheOnDisk(true).cacheInMemory(true)
																		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Only showImageOnLoading gets a drawable here; the empty-uri and fail drawables are left unset.
	 */
	static private DisplayImageOptions					simpleOptions	= new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading).cacheOnDisk(true).cacheInMemory(true)
																		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Circle-cropped avatar with the person placeholder and no listener.
	 */
	static public void displayAvatar(ImageView view, String uri) {
		displayWithOptions(view, uri, avatarOptions, null);
	}

	static public void displayAvatarWithListener(ImageView view, String uri, ImageLoadingListener listener) {
		displayWithOptions(view, uri, avatarOptions, listener);
	}

	/**
	 * General image display using defaultOptions; the listener variant below differs only in
	 * passing the caller's listener.
	 */
	static public void displayImage(ImageView view, String uri) {
		displayWithOptions(view, uri, defaultOptions, null);
	}

	static public void displayImageWithListener(ImageView view, String uri, ImageLoadingListener listener) {
		displayWithOptions(view, uri, defaultOptions, listener);
	}

	/**
	 * Uses loadingOptions; behaves like displayImage.
	 */
	static public void displayLoading(ImageView view, String uri) {
		displayWithOptions(view, uri, loadingOptions, null);
	}

	static public void displayLoadingWithListener(ImageView view, String uri, ImageLoadingListener listener) {
		displayWithOptions(view, uri, loadingOptions, listener);
	}

	/**
	 * Shows only the loading drawable while fetching, so empty or failed URIs get no drawable from
	 * these options.
	 */
	static public void displaySimple(ImageView view, String uri) {
		displayWithOptions(view, uri, simpleOptions, null);
	}

	static public void displaySimpleWithListener(ImageView view, String uri, ImageLoadingListener listener) {
		displayWithOptions(view, uri, simpleOptions, listener);
	}

	/**
	 * Passes no options, so the library's configured defaults apply, and the listener receives the
	 * bitmap.
	 */
	static public void loadBitmap(String uri, ImageLoadingListener listener) {
		ImageLoader.getInstance().loadImage(uri, listener);
	}

	/**
	 * The one place that calls the library; ImageLoader.getInstance() must have been configured
	 * elsewhere, as the library throws on display before it is.
	 */
	static public void displayWithOptions(ImageView view, String uri, DisplayImageOptions ops, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, view, ops, listener);
	}
}
