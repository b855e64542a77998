/*
 * Sends API requests through RequestSender and turns each reply into callback events. Each of the
 * three send methods can first add the app key, access token and version code to the caller's
 * ContentValues, then parses the response body as JSON. A status other than 1 is reported through
 * onError by handleErrorResponse, and a status of 1 goes to the endpoint's ResultHandler, which
 * maps the JSON into beans and calls notifySuccess. A transport error or any JSONException is
 * reported through onFailure, with a message chosen from the Volley error type.
 */
package com.melderio.yingxia.service.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.user.api.ErrorMessages;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.RequestSender;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    private static final String TAG = RequestHelper.class.getSimpleName();

    /**
     * These are the JSON field names read from replies: status decides success, error_code selects
     * the message, and error holds the server's fallback text.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_ERROR = "error";
    private static final String KEY_ERROR_CODE = "error_code";

    /**
     * Only this status value counts as success; any other integer, including zero, goes to the
     * error path.
     */
    private static final int STATUS_OK = 1;

    /**
     * Writes into the caller's ContentValues rather than a copy, so reusing the same object for
     * another request carries these keys along. put replaces an existing key instead of
     * duplicating it, and removeCommonParams strips the keys again.
     */
    public static void addCommonParams(ContentValues cv, Context context) {
        addAppKey(cv);
        addAccessToken(cv, context);
        addVersion(cv, context);
    }

    public static void addAccessToken(ContentValues cv, Context context) {
        cv.put("access_token", AuthStorage.getAccessToken(context, ""));
    }

    public static void addAppKey(ContentValues cv) {
        cv.put("appkey", 10001);
    }

    public static void addVersion(ContentValues cv, Context context) {
        cv.put("version", VersionUtils.getVersionCode(context));
    }

    public static void removeCommonParams(ContentValues cv) {
        removeAccessToken(cv);
        removeAppKey(cv);
        removeVersion(cv);
    }

    public static void removeAccessToken(ContentValues cv) {
        cv.remove("access_token");
    }

    public static void removeAppKey(ContentValues cv) {
        cv.remove("appkey");
    }

    public static void removeVersion(ContentValues cv) {
        cv.remove("version");
    }

    /**
     * getInt throws JSONException when status is missing or not numeric. The send methods catch
     * that exception and report it as a parse failure.
     */
    public static boolean isSuccess(JSONObject jsonObject) throws JSONException {
        return jsonObject.getInt(KEY_STATUS) == STATUS_OK;
    }

    // 返回 true 表示服务器返回了错误，并已通知回调
    private static boolean handleErrorResponse(Context context, JSONObject result, ApiCallback callback) throws JSONException {
        // Takes the message from ErrorMessages by error_code first, then falls back to the reply's
        // error field, and uses the generic unknown-error text when both are missing or empty. For
        // example, error_code 10105 with no ErrorMessages entry and error "x" produces
        // onError(10105, "x").
        if (isSuccess(result)) {
            return false;
        }
        if (result.has(KEY_ERROR_CODE)) {
            int errorCode = result.getInt(KEY_ERROR_CODE);
            String errMsg = ErrorMessages.errorMessages.get(errorCode, null);
            if (errMsg == null && result.has(KEY_ERROR)) {
                errMsg = result.getString(KEY_ERROR);
            }
            // The callback is told first, and for the two token codes the broadcast and the
            // MainActivity launch follow. That launch casts context to Activity, so requests that
            // can return these codes must be sent with an Activity context.
            notifyError(errorCode, TextUtils.isEmpty(errMsg) ? "发生了未知错误" : errMsg, callback);
            // 以下是需要明确处理的错误
            if (errorCode == 10105 || errorCode == 10106) {
                // token 错误或过期
                context.sendBroadcast(new Intent("com.melderio.yingxia.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE"));
                ((Activity) context).startActivity(new Intent(context, MainActivity.class));

            }
        } else {
            // A failed status with no error_code is reported with code 9999 and the generic
            // message.
            notifyError(9999, "发生了未知错误", callback);
        }
        // Returning true tells the send methods to skip the ResultHandler.
        return true;
    }

    /**
     * A null callback silently drops the result, and notifyError and notifyVolleyError follow the
     * same rule.
     */
    public static void notifySuccess(Object result, ApiCallback callback) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public static void notifyError(int errorCode, String errorMessage, ApiCallback callback) {
        if (callback != null) {
            callback.onError(errorCode, errorMessage);
        }
    }

    /**
     * Picks a user-facing message from the Volley error subclass and calls onFailure, not onError,
     * so callers can tell transport and parse problems apart from server-reported errors. Types
     * that match no branch keep the generic message.
     */
    public static void notifyVolleyError(VolleyError error, ApiCallback callback) {
        if (callback != null) {
            String errorMessage = "发生了未知错误";
            if (error instanceof NetworkError) {
                errorMessage = "网络不佳，请重试";
            } else if (error instanceof ServerError) {
                errorMessage = "服务器内部出错";
            } else if (error instanceof ParseError) {
                errorMessage = "数据解析出错";
            } else if (error instanceof NoConnectionError) {
                errorMessage = "网络不佳，请重试";
            } else if (error instanceof TimeoutError) {
                errorMessage = "网络连接超时，请重试";
            }
            callback.onFailure(errorMessage);
        }
    }

    /**
     * Sends without the common parameters, so only what the caller put in cv reaches the server.
     */
    public static void postRequest(Context context, String url, ContentValues cv, ApiCallback callback, ResultHandler resultHandler) {
        postRequestWithParams(context, url, false, cv, callback, resultHandler);
    }

    /**
     * When addCommonParam is set, cv is changed before sending. The same cv is later handed to the
     * ResultHandler as requestValues, so the handler also sees the added keys.
     */
    public static void postRequestWithParams(final Context context, final String url, boolean addCommonParam, final ContentValues cv, final ApiCallback callback, final ResultHandler resultHandler) {
        if (addCommonParam) {
            addCommonParams(cv, context);
        }
        RequestSender.post(context, url, cv, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                Logger.debug(TAG, "onResponse: " + StringUtils.toStringSafe(response));

                // One try block covers parsing, the status check and the ResultHandler. A
                // JSONException from any of them, including a missing field inside an endpoint's
                // handler, therefore becomes a ParseError failure.
                try {
                    JSONObject result = new JSONObject(response);
                    // The handler runs only for a success status; with a null handler, a
                    // successful reply produces no callback at all.
                    if (!handleErrorResponse(context, result, callback) && resultHandler != null) {
                        resultHandler.onResult(context, cv, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "onResponse:" + StringUtils.toStringSafe(url));
                    Logger.error(TAG, "JSONException:" + e.toString());
                    notifyVolleyError(new ParseError(), callback);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley delivers network errors, timeouts and non-success HTTP responses here, so
                // these never reach handleErrorResponse.
                Logger.error(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                Logger.error(TAG, "onErrorResponse: " + error.toString());
                notifyVolleyError(error, callback);
            }
        });
    }

    public static void getRequest(Context context, String url, ContentValues cv, ApiCallback callback, ResultHandler resultHandler) {
        getRequestWithParams(context, url, false, cv, callback, resultHandler);
    }

    /**
     * Follows the same flow as postRequestWithParams but sends through RequestSender.get; how cv
     * is encoded for a GET is decided by RequestSender.
     */
    public static void getRequestWithParams(final Context context, final String url, boolean addCommonParam, final ContentValues cv, final ApiCallback callback, final ResultHandler resultHandler) {
        if (addCommonParam) {
            addCommonParams(cv, context);
        }

        RequestSender.get(context, url, cv, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                Logger.debug(TAG, "onResponse: " + StringUtils.toStringSafe(response));

                try {
                    JSONObject result = new JSONObject(response);
                    if (!handleErrorResponse(context, result, callback) && resultHandler != null) {
                        resultHandler.onResult(context, cv, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                    Logger.error(TAG, "JSONException: " + e.toString());
                    notifyVolleyError(new ParseError(), callback);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                Logger.error(TAG, "onErrorResponse: " + error.toString());
                notifyVolleyError(error, callback);
            }
        });
    }

    /**
     * Multipart variant that passes cv and the parts map to RequestSender.postMultipart. The reply
     * goes through the same status check, handler call and error mapping as in the other send
     * methods.
     */
    public static void postRequestWithMap(final Context context, final String url, boolean addCommonParam, final ContentValues cv, HashMap<String, ArrayList<Object>> parts, final ApiCallback callback, final ResultHandler resultHandler) {
        if (addCommonParam) {
            addCommonParams(cv, context);
        }
        RequestSender.postMultipart(context, url, cv, parts, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                Logger.debug(TAG, "onResponse: " + StringUtils.toStringSafe(response));

                try {
                    JSONObject result = new JSONObject(response);
                    if (!handleErrorResponse(context, result, callback) && resultHandler != null) {
                        resultHandler.onResult(context, cv, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                    Logger.error(TAG, "JSONException: " + e.toString());
                    notifyVolleyError(new ParseError(), callback);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "onResponse: " + StringUtils.toStringSafe(url));
                Logger.error(TAG, "onErrorResponse: " + error.toString());
                notifyVolleyError(error, callback);
            }
        });
    }


    /**
     * Each endpoint implements this to read fields from a reply whose status is already OK. It may
     * throw JSONException, which the send method logs and turns into a ParseError failure.
     */
    public interface ResultHandler {
        public void onResult(Context context, ContentValues requestValues, JSONObject commonJsonResult) throws JSONException;
    }
}
