// Stand-in for UMeng social 4.x UMImage: a share thumbnail given by URL or by drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

	private String mUrl;
	private int mResId;

	public UMImage(Context context, String url) {
		mUrl = url;
	}

	public UMImage(Context context, int resId) {
		mResId = resId;
	}

	/**
	 * The image's URL, or null for a resource image.
	 */
	public String toUrl() {
		return mUrl;
	}
}
