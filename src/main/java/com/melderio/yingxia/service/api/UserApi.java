/*
 * Wraps the server's user endpoints. Each static method passes a URL, the caller's ContentValues
 * and the ApiCallback to a RequestHelper request method, together with a ResultHandler. That
 * handler's onResult turns the JSON result into beans and ends by calling
 * RequestHelper.notifySuccess on the same callback. Password login, check-in and WeChat login
 * store the returned uid and access token through AuthStorage, and both logins also write the user
 * into UserInfoDao, all before the callback is notified. Binding and unbinding calls change only
 * the matching columns of the local user row. List calls return either a bean list or a HashMap
 * whose keys callers must read by name.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.TimelineInfo;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.bean.UserInfoOther;
import com.melderio.yingxia.bean.UserToken;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关的API接口
 *
 */
public class UserApi {

    /**
     * 注册接口
     */
    public static void registerUser(Context context, ContentValues parameters, final ApiCallback callback) {
        // Only the outcome matters here: the JSON result is ignored and the callback is notified
        // with null, so no local state changes on registration.
        RequestHelper.getRequest(context, "http://api.example/user/register", parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    /**
     * Same null-result pattern as registration, but sent through RequestHelper.postRequest with
     * the caller's values as given.
     */
    public static void createUser(Context context, ContentValues contentValues, final ApiCallback callback) {
        RequestHelper.postRequest(context, "http://api.example/user/create", contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }


    /**
     * 登陆接口
     */
    public static void loginUser(Context context, ContentValues parameters, final ApiCallback callback) {
        // App key and version are added to the parameters before the request is built, so they are
        // part of what postRequest sends; wxLogin and checkin do not add them here.
        RequestHelper.addAppKey(parameters);
        RequestHelper.addVersion(parameters,context);
        RequestHelper.postRequest(context, "http://api.example/user/login", parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 将用户信息和token保存到本地
                UserInfo userInfo = JsonUtils.readBean(result, "user", UserInfo.class);
                // Both the "user" and "token" objects are parsed before anything is stored, so a
                // JSONException from either leaves AuthStorage and the database untouched.
                UserToken token = JsonUtils.readBean(result, "token", UserToken.class);
                // The uid is saved first, then the access token with its t_expire value; both are
                // stored before the database write and before notifySuccess, so the callback
                // already sees the new login state.
                AuthStorage.setUidFromLong(context, userInfo.getUid());
                AuthStorage.saveToken(context, token.getAccess_token(), token.getT_expire());

                // 保存用户信息在数据库
                UserInfoDao.getInstance(context).insertOrUpdate(userInfo);

                // 返回结果
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    public static void checkin(Context context, ContentValues contentValues, final ApiCallback callback) {
        // Check-in stores uid and token like loginUser, but it does not write the user into
        // UserInfoDao and passes the caller's values without adding app key or version.
        RequestHelper.getRequestWithParams(context, "http://api.example/user/checkin", true, contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 将用户信息和token保存到本地
                UserInfo userInfo = JsonUtils.readBean(result, "user", UserInfo.class);
                UserToken token = JsonUtils.readBean(result, "token", UserToken.class);
                AuthStorage.setUidFromLong(context, userInfo.getUid());
                AuthStorage.saveToken(context, token.getAccess_token(), token.getT_expire());

                // 返回结果
                RequestHelper.notifySuccess(null, callback);
            }
        });

    }

    /**
     * 更新用户信息的接口
     */
    public static void updateUser(Context context, ContentValues parameters, ArrayList<Object> addImages, ArrayList<Object> deleteImages, final ApiCallback callback) {
        // Image changes travel as a map keyed "addimg" and "delimg"; the two lists are put in as
        // given, with no null or empty checks in this method.
        HashMap<String, ArrayList<Object>> images = new HashMap<String, ArrayList<Object>>();
        images.put("addimg", addImages);
        images.put("delimg", deleteImages);

        RequestHelper.postRequestWithMap(context, "http://api.example/user/update", true, parameters, images, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 保存用户信息在数据库
                UserInfo userInfo = JsonUtils.readBean(result, "user", UserInfo.class);
                // The server's copy of the user replaces the local row through update, and the
                // same UserInfo object is then handed to the callback, unlike login, which reports
                // null.
                UserInfoDao.getInstance(context).update(userInfo);

                // 返回结果
                RequestHelper.notifySuccess(userInfo, callback);
            }
        });
    }

    /**
     * 忘记密码接口
     */
    public static void forgetPassword(Context context, ContentValues parameters, final ApiCallback callback) {
        // Nothing is stored locally; success carries null.
        RequestHelper.getRequest(context, "http://api.example/user/password/forget", parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    /**
     * 重置密码接口
     */
    public static void resetPassword(Context context, ContentValues parameters, final ApiCallback callback) {
        // Differs from forgetPassword only by its URL and by using postRequest.
        RequestHelper.postRequest(context, "http://api.example/user/password/reset", parameters, callback, new RequestHelper.ResultHandler() {

            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    public static void wxLogin(Context context, ContentValues contentValues, final ApiCallback callback) {
        // WeChat login stores uid, token and the user row exactly as loginUser does, but it adds
        // no app key or version to the parameters first.
        RequestHelper.getRequest(context, "http://api.example/user/wx/login", contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 将用户信息和token保存到本地
                UserInfo userInfo = JsonUtils.readBean(result, "user", UserInfo.class);
                UserToken token = JsonUtils.readBean(result, "token", UserToken.class);
                AuthStorage.setUidFromLong(context, userInfo.getUid());
                AuthStorage.saveToken(context, token.getAccess_token(), token.getT_expire());

                // 保存用户信息在数据库
                UserInfoDao.getInstance(context).insertOrUpdate(userInfo);

                // 返回结果
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    public static void wxPhoneVerify(Context context, ContentValues contentValues, final ApiCallback callback) {

        // Verifying the phone writes nothing locally; only the outcome is reported.
        RequestHelper.getRequestWithParams(context, "http://api.example/user/wx/phone_verify", true, contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    public static void wxPhoneBind(Context context, ContentValues contentValues, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/user/wx/phone_bind", true, contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 更新本地数据
                ContentValues values = new ContentValues();
                // The local row is patched from the values that were sent, not from the JSON
                // result: uid, the new phone and, when present, its country code.
                values.put("uid",parameters.getAsString("uid"));
                values.put("phone", parameters.getAsString("phone"));
                // 特别判断是否包含国家代码
                if (parameters.getAsString("phone_country") != null) {
                    // phone_country is copied only when it was sent, so values has no
                    // phone_country key at all when the request had none, instead of holding a
                    // null.
                    values.put("phone_country", parameters.getAsString("phone_country"));
                }
                UserInfoDao.getInstance(context).updateValues(values);

                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    public static void wxBind(Context context, ContentValues contentValues, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/user/wx/bind", true, contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {

                // 更新本地数据
                UserInfoDao dao = UserInfoDao.getInstance(context);
                // The local user is looked up by the uid that was sent; if no row is found nothing
                // is saved, yet success is still reported.
                UserInfo userInfo = dao.findByUid(parameters.getAsLong("uid"));
                if (userInfo != null) {
                    // openid and unionid are always overwritten with the sent values, even when
                    // they are null.
                    userInfo.setWx_openid(parameters.getAsString("openid"));
                    userInfo.setWx_unionid(parameters.getAsString("unionid"));
                    // The head image only fills a gap. For example, an empty local head_img with a
                    // non-empty sent head_img adopts the sent one, while a head_img that is
                    // already set locally is kept.
                    if (TextUtils.isEmpty(userInfo.getHead_img()) && !TextUtils.isEmpty(parameters.getAsString("head_img"))) {
                        // 如果原来无头像且新增头像则取此值
                        userInfo.setHead_img(parameters.getAsString("head_img"));
                    }
                    dao.update(userInfo);
                }

                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    /**
     * 解绑手机号
     */
    public static void wxPhoneUnbind(Context context, ContentValues contentValues, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/user/wx/phone_unbind", true, contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 清空本地数据
                RequestHelper.removeCommonParams(parameters);
                // The request's own parameters are reused as the update set once
                // RequestHelper.removeCommonParams has stripped its shared fields. phone and
                // phone_country are put as empty strings so they become part of the update.
                parameters.put("phone", "");
                parameters.put("phone_country", "");
                UserInfoDao.getInstance(context).updateValues(parameters);

                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    /**
     * 解绑微信
     */
    public static void wxUnbind(Context context, ContentValues contentValues, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/user/wx/unbind", true, contentValues, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 清空本地数据
                RequestHelper.removeCommonParams(parameters);
                // Same reuse of the request parameters as in wxPhoneUnbind, blanking wx_openid and
                // wx_unionid instead.
                parameters.put("wx_openid", "");
                parameters.put("wx_unionid", "");
                UserInfoDao.getInstance(context).updateValues(parameters);

                //返回结果给调用的方法
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    /**
     * 查看用户基本信息的接口
     */
    public static void getUserInfo(Context context, ContentValues parameters, final ApiCallback callback) {

        RequestHelper.postRequestWithParams(context, "http://api.example/user/info", true, parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 由于查询别人的信息，所以不处理，直接返回结果给调用的方法
                UserInfoOther userInfo = JsonUtils.readBean(result, "user", UserInfoOther.class);
                // Another user's profile is parsed as UserInfoOther and handed straight to the
                // callback; unlike getMyInfo, nothing reaches UserInfoDao.
                RequestHelper.notifySuccess(userInfo, callback);
            }
        });
    }

    /**
     * 获取自己的最新信息接口
     */
    public static void getMyInfo(Context context, ContentValues parameters, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/user/myinfo", true, parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // 保存用户信息在数据库
                UserInfo userInfo = JsonUtils.readBean(result, "user", UserInfo.class);
                // insertOrUpdate lets this refresh create the local row if it is missing; the same
                // object then goes to the callback.
                UserInfoDao.getInstance(context).insertOrUpdate(userInfo);

                // 返回结果
                RequestHelper.notifySuccess(userInfo, callback);
            }
        });
    }

    // 搜索联系人接口
    public static void searchUsers(Context context, ContentValues parameters, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/user/search", true, parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // The "users" array becomes a list of UserInfoOther, returned as it is with no
                // local storage.
                ArrayList<UserInfoOther> users = JsonUtils.readBeanArray(result, "users", UserInfoOther.class);

                // 返回结果
                RequestHelper.notifySuccess(users, callback);
            }
        });
    }

    /**
     * 获取time line接口
     */
    public static void getTimeline(Context context, ContentValues parameters, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/user/timeline", true, parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                ArrayList<TimelineInfo> timelines = JsonUtils.readBeanArray(result, "timelines", TimelineInfo.class);
                // getBoolean throws JSONException when has_more is missing or cannot be read as a
                // boolean, which leaves onResult before notifySuccess is reached.
                boolean hasMore = result.getBoolean("has_more");
                // Callers read the result by key: "timelines" holds the list and "has_more" a
                // Boolean.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("timelines", timelines);
                map.put("has_more", hasMore);
                RequestHelper.notifySuccess(map, callback);
            }
        });
    }


    /**
     * 添加收藏接口
     */
    public static void addFavorite(Context context, ContentValues parameters, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/user/favorite/add", true, parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // Adding a favorite reports only success, with no local change.
                RequestHelper.notifySuccess(null, callback);
            }
        });
    }

    /**
     * 获取收藏列表接口
     */
    public static void getFavorites(Context context, ContentValues parameters, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/user/favorite/list", true, parameters, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues parameters, JSONObject result) throws JSONException {
                // Articles and answers are read as two separate lists and returned together in one
                // map keyed "articles" and "answers".
                ArrayList<Article> articles = JsonUtils.readBeanArray(result, "articles", Article.class);
                ArrayList<AnswerInfo> answers = JsonUtils.readBeanArray(result, "answers", AnswerInfo.class);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("articles", articles);
                map.put("answers", answers);
                RequestHelper.notifySuccess(map, callback);
            }
        });
    }
}
