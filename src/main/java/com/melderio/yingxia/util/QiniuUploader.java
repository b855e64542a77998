/*
 * Uploads local files to Qiniu storage and builds Qiniu image and video-frame URLs. uploadFile
 * uses the cached upload token from getUpToken, or asks CdnApi for one. doUpload then makes a
 * unique key and calls IO.putFile, reporting a map of file, key and url. uploadFiles starts one
 * uploadFile per file without waiting and counts the finished callbacks, so it can fire
 * onAllComplete once every file has ended. A failure whose message contains "unauthorized" clears
 * the cached token and runs uploadFile again.
 */
package com.melderio.yingxia.util;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.callback.UploadCallback;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.service.api.CdnApi;
import com.melderio.yingxia.config.AuthStorage;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class QiniuUploader {
	private static final String TAG = QiniuUploader.class.getSimpleName();
	
	/**
	 * Returns the stored token only when a stored expiry, in epoch seconds, is set (not 0) and
	 * still lies in the future. Otherwise it returns null, and uploadFile then fetches a new
	 * token.
	 */
	public static String getUpToken(Context context) {
		String uptoken = null;
		long uptokenExpireTime = AuthStorage.getQiniuExpireTime(context);
		if (uptokenExpireTime != 0) {
			if (uptokenExpireTime > System.currentTimeMillis() / 1000l) {
				uptoken = AuthStorage.getQiniuToken(context);
			}
		}
		return uptoken;
	}

	/**
	 * Stores the token with an expiry 50 minutes from now in epoch seconds, so getUpToken stops
	 * returning it after that. For example, a save at 1,000,000 s expires at 1,003,000 s.
	 */
	public static void saveUpToken(Context context, String uptoken) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 50);
		long er=calendar.getTimeInMillis() / 1000l;
		AuthStorage.setQiniuToken(context, uptoken);
		AuthStorage.setQiniuExpireTime(context, er);
	}

	/**
	 * The marker check keeps an already processed URL from getting a second query appended. An
	 * empty or null url comes back unchanged.
	 */
	public static String getThumbnailUrlWidth(String url, int width) {
		if (!TextUtils.isEmpty(url)) {
			if (!url.contains("?imageView2/2/")) {
				url = appendWidthParam(url, width);
			}
		}
		return url;
	}
	public static String getThumbnailUrl(String url, int width, int height) {
		if (!TextUtils.isEmpty(url)) {
			if (!url.contains("?imageView2/2/")) {
				url = appendSizeParam(url, width, height);
			}
		}
		return url;
	}
	
	/**
	 * Appends the width query without checking for one already there, so getThumbnailUrlWidth is
	 * the guarded entry point. For example, ("a.jpg", 100) gives "a.jpg?imageView2/2/w/100". An
	 * empty url or a width of 0 or less returns the input unchanged.
	 */
	public static String appendWidthParam(String url, int width) {
		if (!TextUtils.isEmpty(url) && width > 0) {
			url = url + "?imageView2/2/w/"
					+ width;
		}
		return url;
	}
	/**
	 * For example, ("a.jpg", 200, 150) gives "a.jpg?imageView2/2/w/200/h/150". A non-positive
	 * width or height leaves the url as it was.
	 */
	public static String appendSizeParam(String url, int width, int height) {
		if (!TextUtils.isEmpty(url) && width > 0 && height > 0) {
			url = String.format("%s?imageView2/2/w/%d/h/%d", url, width, height);
		}
		return url;
	}
	
	/**
	 * Unlike the append helpers, this returns null rather than the input when the url is empty or
	 * a size is not positive.
	 */
	public static String getVideoFrameUrl(String url, int width, int height) {
		String frameUrl = null;
		if (!TextUtils.isEmpty(url) && width > 0 && height > 0) {
			frameUrl = String.format("%s?vframe/jpg/offset/0/w/%d/h/%d/rotate/auto", url, width, height);
		}
		return frameUrl;
	}
    
    /**
     * Builds the key as first-second-md5(nanoTime + 6 random digits + filename), plus the file's
     * extension when there is one. For example, ("avatar", "bob", "x.png") gives
     * "avatar-bob-<md5>.png". doUpload passes folder first and nickname second.
     */
    public static String generateFileKey(String nickname, String username, String filename) {
    	String key = nickname + "-" + username + "-" + DigestUtils.md5(String.valueOf(System.nanoTime())+StringUtils.randomDigits(6)+filename);
    	String extName = StorageUtil.getFileExtension(filename);
		if (extName != null) {
			key += "." + extName;
		}
		return key;
    }
    
	public static void uploadFiles(final Context context, final String nickname, ArrayList<File> files, final String folder, final UploadCallback callback) {
		// completed gets one entry for every terminal callback, whether success, error, failure or
		// fail. results holds only the success maps.
		final ArrayList<Boolean> completed = new ArrayList<Boolean>();
		final ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
    	// With an empty list the loop never runs, so no callback fires at all, not even
    	// onAllComplete.
    	final int total = files.size();
		for (int i=0; i<total; i++) {
			// file, key, url
			uploadFile(context, nickname, files.get(i), folder, new UploadCallback2() {

				@Override
				public void onSuccess(Object data) {
					completed.add(true);
					results.add((HashMap<String, String>)data);
					if (callback != null) {
						callback.onSuccess(data);
						// onAllComplete fires only when a callback was given and the count of
						// finished uploads reaches the number of files.
						if (completed.size() == total) {
							callback.onAllComplete(results);
						}
					}
				}
				@Override
				public void onProgress(File file, long current, long total) {
					if (callback != null) {
						callback.onProgress(file, current, total);
					}
				}
				@Override
				public void onError(int statusCode, String error) {
					// Errors count toward completion but add nothing to results, so onAllComplete
					// can receive fewer maps than there were files.
					completed.add(true);
					if (callback != null) {
						callback.onError(statusCode, error);
						if (completed.size() == total) {
							callback.onAllComplete(results);
						}
					}
				}
				@Override
				public void onFailure(String error) {
					completed.add(true);
					if (callback != null) {
						callback.onFailure(error);
						if (completed.size() == total) {
							callback.onAllComplete(results);
						}
					}
				}
				@Override
				public void onFail() {
					completed.add(true);
					if (callback != null) {
						callback.onFail();
						if (completed.size() == total) {
							callback.onAllComplete(results);
						}
					}
				}
			});
		}
    }
    
	public static void uploadFile(final Context context, final String nickname, final File file, final String folder, final UploadCallback2 callback) {
		
		String uptoken = getUpToken(context);
		if (uptoken != null) {
			doUpload(context, nickname, file, folder, uptoken, callback);
		} else {
			// With no valid cached token, a token for bucket "cyd-public" is requested. The
			// fetched token goes straight to doUpload.
			Logger.debug(TAG, "uptoken为空");
			ContentValues params = new ContentValues();
			params.put("bucket", "cyd-public");
			CdnApi.getUploadToken(context, params, new ApiCallback() {

				@Override
				public void onSuccess(Object data) {
					String token = (String) data;
					doUpload(context, nickname, file, folder, token, callback);
				}

				@Override
				public void onFailure(String m) {
					// Token-request problems reach the caller as onFailure or onError, never as
					// onFail.
					if (callback != null) {
						callback.onFailure(m);
					}
				}

				@Override
				public void onError(int c, String m) {
					if (callback != null) {
						callback.onError(c, m);
					}
				}
			});
		}
	}
	
	private static void doUpload(final Context context, final String nickname, final File file, final String folder, String uptoken, final UploadCallback2 callback) {
		// The key is generated per attempt, so a retry after "unauthorized" uploads under a new
		// key.
		final String key = generateFileKey(folder, nickname, file.getName());
		// Logs only whether the token is empty, never its value.
		Logger.debug(TAG, "uptoken:" + (TextUtils.isEmpty(uptoken) ? "empty" : "***"));
		Logger.debug(TAG, "开始上传文件到qiniu:" + file.toString());
		Logger.debug(TAG, "key:"+key);

		PutExtra options = new PutExtra();
		// Asks the Qiniu library to compute the CRC32 check automatically for the upload.
		options.checkCrc = PutExtra.AUTO_CRC32;
		IO.putFile(uptoken, key,
				file, options, new JSONObjectRet() {

					@Override
					public void onSuccess(JSONObject response) {
						// The public URL is the CDN base plus the generated key. The map passed on
						// holds the File together with the key and url strings.
						String url = "http://cdn.example/" + key;
						Logger.debug(TAG, "上传成功:"+url);
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("file", file);
						data.put("key", key);
						data.put("url", url);
						if (callback != null) {
							callback.onSuccess(data);
						}
					}

					@Override
					public void onProcess(long current, long total) {
						if (callback != null) {
							callback.onProgress(file, current, total);
						}
					}

					@Override
					public void onFailure(Exception e) {
						e.printStackTrace();
						Logger.debug(TAG, e.toString());
						// A message containing "unauthorized" overwrites the cached token with
						// null and restarts uploadFile, which fetches or reads a token again. Any
						// other exception ends in onFail.
						if (e.getMessage() != null && e.getMessage().toLowerCase().contains("unauthorized")) {
							saveUpToken(context, null);
							uploadFile(context, nickname, file, folder, callback);
						} else {
							if (callback != null) {
								callback.onFail();
							}
						}
					}
				});
	}
    
}
