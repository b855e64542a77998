/*
 * Fetches advertisement data by POST and hands a parsed result to the caller's ApiCallback. Each
 * method passes the caller's ContentValues to RequestHelper.postRequestWithParams along with an
 * anonymous ResultHandler. That handler alone reads the response JSON and produces the value given
 * to notifySuccess.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.bean.AdArticle;
import com.melderio.yingxia.bean.AdInfo;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.callback.ApiCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdService {

	public static void loadAds(Context context, ContentValues contentValues,
			final ApiCallback callback) {
		String url = "http://api.service.example/ad/list";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// The callback receives an ArrayList of AdInfo read from the "ads" array,
						// not the raw JSON.
						ArrayList<AdInfo> ads = JsonUtils.readBeanArray(json,
								"ads", AdInfo.class);
						RequestHelper.notifySuccess(ads, callback);
					}
				});
	}

	public static void loadAdDetail(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/ad/detail";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// Unlike loadAds, the result here is a single AdArticle read from the "ad"
						// object.
						AdArticle adArticle = JsonUtils.readBean(json, "ad",
								AdArticle.class);
						RequestHelper.notifySuccess(adArticle, callback);
					}
				});
	}

}
