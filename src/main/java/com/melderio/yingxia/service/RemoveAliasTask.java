/*
 * Removes an alias of the given type from the push SDK's PushAgent off the main thread and returns
 * whether the call succeeded.
 */
package com.melderio.yingxia.service;

import android.content.Context;
import android.os.AsyncTask;

import com.melderio.yingxia.util.Logger;
import com.umeng.message.PushAgent;

class RemoveAliasTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = RemoveAliasTask.class.getSimpleName();

	private Context context;
	private String alias;
	private String aliasType;

	public RemoveAliasTask(Context context, String alias, String aliasType) {
		this.context = context;
		this.alias = alias;
		this.aliasType = aliasType;
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		// A primitive boolean, boxed on return; it stays false if removeAlias throws, and the
		// exception is only printed.
		boolean result = false;
		try {
			result = PushAgent.getInstance(context).removeAlias(alias, aliasType);
			Logger.info(TAG, String.format("result of add alias %s %s:", alias, aliasType) + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
