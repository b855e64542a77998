/*
 * Lets a web page's script open the image browser on the list of image URLs fixed at construction.
 */
package com.melderio.yingxia.jsinterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.melderio.yingxia.util.ImagePicker;

import java.util.ArrayList;

/**
 * 需要JS访问的Java对象，openImage()打开图片浏览
 */

public class ImageBrowserJSInterface {
	private Context context;
	private ArrayList<String> imageUrls;

	public ImageBrowserJSInterface(Context context, ArrayList<String> imageUrls) {
		this.context = context;
		this.imageUrls = imageUrls;
	}

	/**
	 * Page script supplies index, which is handed unchanged, together with the stored list, to
	 * ImagePicker.showImages.
	 */
	@JavascriptInterface
	public void openImage(int index) {
		ImagePicker.showImages(context, imageUrls, index);
	}
}
