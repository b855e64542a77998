/*
 * Sets up process-wide services when the application starts. It stores a static instance, enables
 * push with a registration callback that logs push state, configures the shared image loader and
 * creates cache directories. getInstance returns null until onCreate has run initComponents.
 */
package com.melderio.yingxia.activity;

import android.app.Application;
import android.os.Handler;

import com.melderio.yingxia.service.PushManager;
import com.melderio.yingxia.service.YXPushIntentService;
import com.melderio.yingxia.config.StoragePaths;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.StorageUtil;
import com.melderio.yingxia.util.StringUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * Application configuration.
 */
public class MyApplication extends Application {
	private static MyApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// 初始化系统
		initComponents();
	}

	public static synchronized MyApplication getInstance() {
		return instance;
	}

	/**
	 * 初始化
	 */
	private void initComponents()
	{
		// Set before push and image loader setup, so getInstance is already non-null while they
		// run.
		instance = this;

		// 初始化推送
		initPush();
		// 初始化ImageLoader
		initImageLoader();
		// 初始化缓存路径
		initCachePaths();
	}

	/**
	 * 初始化推送
	 */
	private void initPush()
	{
		IUmengRegisterCallback callback = new IUmengRegisterCallback() {
			@Override
			public void onRegistered(String registrationId) {
				// The no-argument Handler binds to the calling thread's looper; unlike
				// MainActivity's callback, this one only logs and adds no alias.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						PushAgent agent = PushAgent.getInstance(getApplicationContext());
						boolean debugEnabled = agent.isEnabled();
						boolean isRegistered = agent.isRegistered();
						// 获取DeviceToken
						String deviceToken = agent.getRegistrationId();
						String debug = String.format("enabled:%s  isRegistered:%s  DeviceToken:%s", debugEnabled, isRegistered, StringUtils.toStringSafe(deviceToken));
						Logger.info(MyApplication.this, debug);
					}
				});
			}
		};
		PushManager.enablePush(this, callback);

		// 初始化推送
		PushAgent agent = PushAgent.getInstance(this);
		agent.setDebugMode(false);
		// Pushed messages are sent to YXPushIntentService; LaunchActivity sets the same class
		// again on its own PushAgent instance.
		agent.setPushIntentServiceClass(YXPushIntentService.class);
		// 本地通知禁止间隔取消
		agent.setLocalNotificationIntervalLimit(false);
	}

	/**
	 * 初始化images ImageLoader
	 */
	private void initImageLoader() {
		// Caps the disk cache at 100*1024*1024 = 104857600 bytes and names cached files by MD5
		// hash. LIFO order loads the most recently requested images first, and loader threads run
		// at priority 4.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPriority(4)
		.diskCacheFileNameGenerator(new Md5FileNameGenerator()) 
		.diskCacheSize(100*1024*1024)
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 初始化缓存路径
	 */
	private void initCachePaths()
	{
		// Creates the cache and logo directories named by StoragePaths.
		StorageUtil.makeDirs(StoragePaths.CACHE_DIR);
		StorageUtil.makeDirs(StoragePaths.LOGO_DIR);
	}
}
