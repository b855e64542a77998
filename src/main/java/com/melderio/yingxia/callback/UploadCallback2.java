/*
 * Adds a no-op progress hook and a failure hook for a single file to the request callback.
 */
package com.melderio.yingxia.callback;

import java.io.File;

/**
 * 单个文件上传的回调：成功时 onSuccess(HashMap)，上传出错时 onFail()。
 */
public abstract class UploadCallback2 extends ApiCallback {

    public void onProgress(File file, long current, long total) {
    }

    public abstract void onFail();
}
