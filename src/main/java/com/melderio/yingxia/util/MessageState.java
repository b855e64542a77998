/*
 * Stores one flag for unseen about-me messages through SettingsPrefs.putBoolean2/getBoolean2 under
 * a single key; it reads as false until it is set. getChatFriendTime returns UserFeedDao's
 * findAllNewCount for "chat_friend" as a long.
 */
package com.melderio.yingxia.util;

import android.content.Context;

import com.melderio.yingxia.service.database.UserFeedDao;

public class MessageState {
	public static void setNewAboutMeMessage(Context context) {
        SettingsPrefs.putBoolean2(context, "have_new_aboutme_message" , true);
	}

	public static void clearNewAboutMeMessage(Context context) {
        SettingsPrefs.putBoolean2(context, "have_new_aboutme_message", false);
	}

    public static boolean hasNewAboutMeMessage(Context context) {
        return SettingsPrefs.getBoolean2(context, "have_new_aboutme_message", false);
    }

    public static long getChatFriendTime(Context context){
        return UserFeedDao.getInstance(context).findAllNewCount("chat_friend");
    }
}
