/*
 * Adds a no-op progress hook for each file, a failure hook and a final hook for all results to the
 * request callback.
 */
package com.melderio.yingxia.callback;

import java.io.File;

/**
 * 多个文件上传的回调：每个文件成功时 onSuccess(HashMap)，全部结束时 onAllComplete(成功结果的列表)。
 */
public abstract class UploadCallback extends ApiCallback {

    public void onProgress(File file, long current, long total) {
    }

    public abstract void onFail();

    public abstract void onAllComplete(Object results);
}
