// Stand-in for UMeng social 4.x UMWXHandler: the WeChat platform handler. The stand-in service
// needs no WeChat app or app id, so its settings change nothing.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
	}

	public void setRefreshTokenAvailable(boolean refreshTokenAvailable) {
	}

	public void addToSocialSDK() {
	}
}
