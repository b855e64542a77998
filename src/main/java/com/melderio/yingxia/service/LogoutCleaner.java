/*
 * Tears down the logged-in user's state in a fixed order: local notifications and the push alias
 * first, then stored credentials and the about-me unread flag, then the database and its DAO
 * singletons.
 */
package com.melderio.yingxia.service;

import android.content.Context;

import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.MessageState;
import com.melderio.yingxia.service.database.AnswerDraftDao;
import com.melderio.yingxia.service.database.ArticleDraftDao;
import com.melderio.yingxia.service.database.DatabaseHelper;
import com.melderio.yingxia.service.database.UserFeedDao;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.umeng.message.PushAgent;

public class LogoutCleaner {
	private static final String TAG = LogoutCleaner.class.getSimpleName();

	public static void performLogoutCleanup(Context context) {
		Logger.debug(TAG, "开始进行退出登录时的销毁工作...");
		// uid is read before it is cleared below, because removeAlias still needs the old value.
		String uid = AuthStorage.getUid(context);
		// 清除通知栏通知
		PushAgent.getInstance(context).clearLocalNotifications();
		// 移除推送别名
		PushManager.removeAlias(context, uid);
		// 停止PushService
		PushManager.disablePush(context);
		// 清除uid,access_token,token_expired
		AuthStorage.setUid(context.getApplicationContext(), null);
		// The access token is set to null and the expiry below to 0, alongside the null uid.
		AuthStorage.setAccessToken(context.getApplicationContext(), null);
		AuthStorage.setTokenExpire(context.getApplicationContext(), 0);
		// 清除“关于我”的未读标记
		MessageState.clearNewAboutMeMessage(context);
		// 关闭数据库,清空单例数据库帮助类及各表的单例
		DatabaseHelper.closeDatabase();
		// The database is closed first, then the helper and each DAO singleton are dropped.
		DatabaseHelper.destroy();
		UserInfoDao.clearInstance();
		UserFeedDao.destroy();
		ArticleDraftDao.release();
		AnswerDraftDao.release();
		Logger.debug(TAG, "退出登录时的销毁工作完成.");
	}
}
