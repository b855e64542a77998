// Stand-in for UMeng push's PushAgent (2.x API): registers with a made-up registration id, keeps the
// aliases in memory and reaches no network. deliver() is the push host: for an alias registered in this
// process it starts the service set by setPushIntentServiceClass with the message JSON under the extra "body".
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

	private static PushAgent instance;

	private final Context context;
	private boolean enabled;
	private String registrationId;
	private Class<? extends UmengBaseIntentService> pushIntentServiceClass;
	private final Map<String, Set<String>> aliases = new HashMap<String, Set<String>>();

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent(context);
		}
		return instance;
	}

	/**
	 * 开启推送：注册完成后在主线程回调 onRegistered
	 */
	public synchronized void enable(final IUmengRegisterCallback callback) {
		enabled = true;
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
		}
		final String id = registrationId;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onRegistered(id);
				}
			});
		}
	}

	public synchronized void disable() {
		enabled = false;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized boolean isRegistered() {
		return registrationId != null;
	}

	public synchronized String getRegistrationId() {
		return registrationId;
	}

	public void setDebugMode(boolean debugMode) {
	}

	public synchronized void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> clazz) {
		pushIntentServiceClass = clazz;
	}

	public void setLocalNotificationIntervalLimit(boolean limit) {
	}

	public void onAppStart() {
	}

	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
	}

	public void clearLocalNotifications() {
	}

	/**
	 * 绑定别名；设备未注册时返回 false
	 */
	public synchronized boolean addAlias(String alias, String aliasType) throws Exception {
		if (registrationId == null) {
			return false;
		}
		Set<String> set = aliases.get(aliasType);
		if (set == null) {
			set = new LinkedHashSet<String>();
			aliases.put(aliasType, set);
		}
		set.add(alias);
		return true;
	}

	public synchronized boolean removeAlias(String alias, String aliasType) throws Exception {
		Set<String> set = aliases.get(aliasType);
		return set != null && set.remove(alias);
	}

	/**
	 * The aliases of one type held now, in the order they were added.
	 */
	public synchronized List<String> getAliases(String aliasType) {
		Set<String> set = aliases.get(aliasType);
		return set == null ? new ArrayList<String>() : new ArrayList<String>(set);
	}

	/**
	 * Delivers a push to an alias as the push host would: when the alias is registered in this process,
	 * starts the registered intent service with the message JSON on the main thread. Returns false,
	 * delivering nothing, when the alias is not held here, push is disabled or no service is set.
	 */
	public static boolean deliver(String alias, String aliasType, String messageJson) {
		final PushAgent agent;
		synchronized (PushAgent.class) {
			agent = instance;
		}
		if (agent == null || !agent.getAliases(aliasType).contains(alias)) {
			return false;
		}
		Class<? extends UmengBaseIntentService> service;
		synchronized (agent) {
			if (!agent.enabled || agent.pushIntentServiceClass == null) {
				return false;
			}
			service = agent.pushIntentServiceClass;
		}
		final Intent intent = new Intent(agent.context, service);
		intent.putExtra("body", messageJson);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				agent.context.startService(intent);
			}
		});
		return true;
	}
}
