package com.melderio.yingxia.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.melderio.yingxia.R;

/**
 * 统一管理有关图片下载显示的
 */
public class ImageLoaderUtils {

	/**
	 * Same drawable goes to .a, .c, .d and .e. RGB_565 uses 2 bytes per pixel and keeps no alpha,
	 * so transparency is lost.
	 */
	static private c_2					loadingOptions	= new c_2.a_2()
																		.a(R.drawable.image_loading)
																		.c(R.drawable.image_loading)
																		.d(R.drawable.image_loading)
																		.e(R.drawable.image_loading).d(true).b(true)
																		.e(true).a(Bitmap.Config.RGB_565).d();

	/**
	 * Unlike the others, avatars use the person drawable, add a com.b.a.b.c.c instance and omit
	 * .e(true).
	 */
	static private c_2					avatarOptions	= new c_2.a_2()
																		.a(R.drawable.icon_person_logo_default)
																		.c(R.drawable.icon_person_logo_default)
																		.d(R.drawable.icon_person_logo_default)
																		.e(R.drawable.icon_person_logo_default).d(true)
																		.b(true).a(Bitmap.Config.RGB_565)
																		.a(new com.b.a.b.c.c()).d();

	/**
	 * Built with the same calls as loadingOptions.
	 */
	static private c_2					defaultOptions	= new c_2.a_2().a(R.drawable.image_loading)
																		.c(R.drawable.image_loading)
																		.d(R.drawable.image_loading)
																		.e(R.drawable.image_loading).d(true).b(true)
																		.e(true).a(Bitmap.Config.RGB_565).d();

	/**
	 * Only .a gets a drawable here; .c, .d and .e are left unset.
	 */
	static private c_2					simpleOptions	= new c_2.a_2().a(R.drawable.image_loading).d(true).b(true)
																		.e(true).a(Bitmap.Config.RGB_565).d();

	static public void displayAvatar(ImageView view, String uri) {
		// A null listener is passed when none is given.
		displayWithOptions(view, uri, avatarOptions, null);
	}

	static public void displayAvatarWithListener(ImageView view, String uri, com.b.a.b.f.a_2 listener) {
		displayWithOptions(view, uri, avatarOptions, listener);
	}

	static public void displayImage(ImageView view, String uri) {
		displayWithOptions(view, uri, defaultOptions, null);
	}

	static public void displayImageWithListener(ImageView view, String uri, com.b.a.b.f.a_2 listener) {
		displayWithOptions(view, uri, defaultOptions, listener);
	}

	static public void displayLoading(ImageView view, String uri) {
		displayWithOptions(view, uri, loadingOptions, null);
	}

	static public void displayLoadingWithListener(ImageView view, String uri, com.b.a.b.f.a_2 listener) {
		displayWithOptions(view, uri, loadingOptions, listener);
	}

	static public void displaySimple(ImageView view, String uri) {
		displayWithOptions(view, uri, simpleOptions, null);
	}

	static public void displaySimpleWithListener(ImageView view, String uri, com.b.a.b.f.a_2 listener) {
		displayWithOptions(view, uri, simpleOptions, listener);
	}

	static public void loadBitmap(String uri, com.b.a.b.f.a_2 listener) {
		// No option set is passed on this path.
		d_2.a().a(uri, listener);
	}

	/**
	 * Every display method ends here, so a change here affects all image loads.
	 */
	static public void displayWithOptions(ImageView view, String uri, c_2 ops, com.b.a.b.f.a_2 listener) {
		d_2.a().a(uri, view, ops, listener);
	}
}
