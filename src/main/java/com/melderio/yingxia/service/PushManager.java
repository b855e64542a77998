/*
 * Wraps the Umeng PushAgent so that push can be switched on or off, a user id can be bound to or
 * unbound from one fixed alias type, and a do-not-disturb window can be set. The static flag
 * enabled gates enablePush, addAlias and removeAlias, but disablePush and setNoDisturb run
 * whatever its value. addAlias does nothing until the agent reports the device as registered with
 * a non-empty registration id.
 */
package com.melderio.yingxia.service;

import android.content.Context;
import android.text.TextUtils;

import com.melderio.yingxia.util.Logger;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class PushManager{
	private static final String TAG = PushManager.class.getSimpleName();
	public static final String ALIAS_TYPE = "cyd_android";
	/**
	 * Public and writable at run time. Once it is false, enablePush, addAlias and removeAlias
	 * return without touching the push agent.
	 */
	public static boolean enabled = true;//默认值为true

	public static void enablePush(Context context,IUmengRegisterCallback callback) {
		if(enabled){
			//开启推送服务
			PushAgent.getInstance(context).enable(callback);
			Logger.debug(TAG, "正在开启umeng推送服务...");
		}
	}

	public static void disablePush(Context context) {
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.disable();
		Logger.debug(TAG, "正在禁用umeng推送服务...");
	}

	public static void addAlias(Context context,String id) {
		if(enabled && id != null){
			PushAgent mPushAgent = PushAgent.getInstance(context);
			// removeAlias has no such check, so unbinding is still attempted on a device that is
			// not registered.
			if(mPushAgent.isRegistered() && !TextUtils.isEmpty(mPushAgent.getRegistrationId())){
				new AddAliasTask(context,id,ALIAS_TYPE).execute();//异步设置别名
				Logger.debug(TAG,"addPushAlias 正在设置推送别名："+id);
			}else{
				Logger.debug(TAG,"addPushAlias:设备未注册或RegistrationId为空!");
			}
		}
	}

	public static void removeAlias(Context context,String id) {
		if(enabled && id != null){
			new RemoveAliasTask(context,id,ALIAS_TYPE).execute();
			Logger.debug(TAG, "取消推送别名的设置:" + id);
		}
	}

	public static void setNoDisturb(Context context, int startHour, int startMinute, int endHour, int endMinute) {
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.setNoDisturbMode(startHour, startMinute, endHour, endMinute);
	}

}
