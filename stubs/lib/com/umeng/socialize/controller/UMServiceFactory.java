// Stand-in for UMeng social 4.x UMServiceFactory and its service: no network and no WeChat app.
// Sharing records what was shared (getRecordedShares) and reports success (200). WeChat sign-in
// hands back the account in the system property
// "wx.account" = "openid,unionid,nickname,headimgurl[,sex]" (sex 0/1/2, default 0): with the
// property unset or empty the sign-in is cancelled; the user info answers 200 with the account, or
// the failure status -1 when it has fewer than four fields.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();
	private static final SocializeConfig config = new SocializeConfig();
	private static final List<String> shares = new ArrayList<String>();

	/**
	 * The shares posted, oldest first, each "PLATFORM title | text | target url".
	 */
	public static List<String> getRecordedShares() {
		synchronized (shares) {
			return new ArrayList<String>(shares);
		}
	}

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new SocialService();
			services.put(descriptor, service);
		}
		return service;
	}

	private static class SocialService implements UMSocialService {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final SocializeEntity entity = new SocializeEntity();
		private UMediaObject media;

		@Override
		public SocializeConfig getConfig() {
			return config;
		}

		@Override
		public void setShareMedia(UMediaObject media) {
			this.media = media;
		}

		@Override
		public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
			listener.onStart();
			String share = platform.toString();
			if (media instanceof BaseShareContent) {
				BaseShareContent content = (BaseShareContent) media;
				share += " " + content.getTitle() + " | " + content.getShareContent() + " | " + content.getTargetUrl();
			}
			synchronized (shares) {
				shares.add(share);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(platform, 200, entity);
				}
			});
		}

		@Override
		public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
			listener.onStart(platform);
			final String account = System.getProperty("wx.account");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(account)) {
						listener.onCancel(platform);
						return;
					}
					listener.onComplete(new Bundle(), platform);
				}
			});
		}

		@Override
		public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
			listener.onStart();
			final String account = System.getProperty("wx.account");
			handler.post(new Runnable() {
				@Override
				public void run() {
					String[] fields = TextUtils.isEmpty(account) ? new String[0] : account.split(",");
					if (fields.length < 4) {
						listener.onComplete(-1, null);
						return;
					}
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("openid", fields[0]);
					info.put("unionid", fields[1]);
					info.put("nickname", fields[2]);
					info.put("headimgurl", fields[3]);
					info.put("sex", fields.length > 4 ? Integer.valueOf(fields[4].trim()) : Integer.valueOf(0));
					listener.onComplete(200, info);
				}
			});
		}
	}
}
