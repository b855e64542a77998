/*
 * Defines three abstract outcomes of a request: a parsed result, a server error code with its
 * message, or a failure message.
 */
package com.melderio.yingxia.callback;

/**
 * 接口请求的回调：成功时收到解析后的结果，服务器返回错误时收到错误码和提示，网络或解析出错时收到提示。
 */
public abstract class ApiCallback {

    public abstract void onSuccess(Object result);

    public abstract void onError(int errorCode, String message);

    public abstract void onFailure(String message);
}
