/*
 * Wraps two CDN endpoints. Each posts the caller's ContentValues through RequestHelper without
 * adding the common parameters, reads one string from the JSON reply and hands it to the callback.
 * The upload token is also stored through QiniuUploader before the callback runs.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.util.QiniuUploader;

import org.json.JSONException;
import org.json.JSONObject;

public class CdnApi {

    /**
     * The token is stored before notifying, so code in onSuccess can already read it back. A reply
     * without "token" makes getString throw JSONException, which RequestHelper reports as a parse
     * failure.
     */
    public static void getUploadToken(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.postRequest(context, "http://api.example/cdn/qiniu/up", cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                String token = result.getString("token");
                QiniuUploader.saveUpToken(context, token);
                RequestHelper.notifySuccess(token, callback);

            }
        });
    }

    public static void getDownloadUrl(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.postRequest(context, "http://api.example/cdn/qiniu/down", cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                String url = result.getString("url");
                RequestHelper.notifySuccess(url, callback);

            }
        });
    }
}
