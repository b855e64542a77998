// Stand-in for the Qiniu Android SDK 6.x JSONObjectRet: the upload callbacks, delivered on the
// main thread as the SDK's AsyncTask did.
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {

	public abstract void onSuccess(JSONObject obj);

	public abstract void onFailure(Exception ex);

	public void onProcess(long current, long total) {
	}
}
