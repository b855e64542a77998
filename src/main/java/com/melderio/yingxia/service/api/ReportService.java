/*
 * Sends a report with RequestHelper.getRequestWithParams; when the reply arrives, the handler
 * ignores its body and tells the callback it succeeded, passing null.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.callback.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportService {
	
	/** 提交报告信息*/
	public static void sendReport(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.getRequestWithParams(context, "http://api.example/service/report", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				RequestHelper.notifySuccess(null, callback);
			}
		});
	}
	
}
