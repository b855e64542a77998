// Stand-in for UMeng social 4.x UMImage: a share thumbnail given by URL or by drawable resource;
// the stand-in shares no image, so it keeps neither.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

	public UMImage(Context context, String url) {
	}

	public UMImage(Context context, int resId) {
	}
}
