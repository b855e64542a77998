// Stand-in for UMeng social 4.x BaseShareContent: title, text and target URL of a share; the image
// is taken and not kept.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {

	private String mTitle;
	private String mShareContent;
	private String mTargetUrl;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return mTargetUrl;
	}

	public void setShareImage(UMImage shareImage) {
	}
}
