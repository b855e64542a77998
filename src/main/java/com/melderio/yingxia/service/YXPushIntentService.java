/*
 * Receives push messages from the push SDK, ignores them when push is disabled or no user is
 * logged in, and dispatches on the push_type in the message's custom JSON. About-me and chat
 * pushes set state and send an in-app broadcast; when the app is in the background or the screen
 * is locked, they also post a system notification if the user's settings allow it. Follow pushes
 * only broadcast a follow-type index. Level-up pushes store the new level and broadcast it. Chat
 * pushes first fetch the full message and sender feed over HTTP and cache the feed.
 */
package com.melderio.yingxia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.service.api.RequestHelper;
import com.melderio.yingxia.service.database.UserFeedDao;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ClipboardUtil;
import com.melderio.yingxia.util.HttpRequests;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.MapUtils;
import com.melderio.yingxia.util.MessageState;
import com.melderio.yingxia.util.SettingsPrefs;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 自定义推送消息处理器（继承umeng提供的UmengBaseIntentService基类）
 * @see UmengBaseIntentService
 *
 */
public class YXPushIntentService extends UmengBaseIntentService {
	// 消息体的类型
	public static final String KEY_PUSH_TYPE = "push_type";
	/**
	 * For user_level_up pushes this field carries the new level instead of an object id.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_SENDER_UID = "sender_uid";
	// 消息类型定义;
	public static final String TYPE_CHAT_FRIEND = "chat_friend";// 聊天消息
	public static final String TYPE_COMMENT = "comment";// 评论
	public static final String TYPE_REPLY = "reply";// 回复
	public static final String TYPE_PRAISE = "praise";// 点赞
	public static final String TYPE_INVITE_QUESTION = "invite_question";// 邀请回答了问题

	public static final String TYPE_FOLLOW_COMMUNITY_ARTICLE = "follow_community_article";// 关注讨论话题圈的推送消息
	public static final String TYPE_FOLLOW_QUESTION_ANSWER = "follow_question_answer";// 关注问题有了新的回复
	public static final String TYPE_FOLLOW_TOPIC_QUESTION = "follow_topic_question";// 关注的话题下有了新的问题
	public static final String TYPE_FOLLOW_TOPIC_ARTICLE = "follow_topic_article";// 关注的话题下有了新的讨论话题

	public static final String TYPE_USER_LEVEL_UP = "user_level_up";// 用户升级

	private static final String TAG = YXPushIntentService.class.getSimpleName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		Logger.debug(TAG, "onMessage");
		String uid = AuthStorage.getUid(context);
		// Returns before parsing, so nothing is tracked or handled while push is off or when no
		// uid is stored.
		if (!PushManager.enabled || TextUtils.isEmpty(uid))
			return;
		try {
			String message = intent.getStringExtra("body");
			// The body extra is the whole push as JSON; a missing or malformed body throws and
			// ends in the catch below.
			UMessage msg = new UMessage(new JSONObject(message));
			// 消息打开统计
			UTrack.getInstance(context).trackMsgClick(msg);
			Logger.info(TAG, "MESSAGE_BODY: " + message);
			// 取得推送内容
			// title, 标题
			String title = msg.title;
			// content, 简略内容
			String content = msg.text;
			// actionarguments，附带的信息
			String actionArguments = msg.custom;
			// custom must itself be a JSON string, e.g.
			// {"push_type":"reply","id":12,"sender_uid":34}. getString and getLong throw on a
			// missing key, so all three keys are needed for every type, including follow and
			// level-up pushes, which never use sender_uid.
			JSONObject json = new JSONObject(actionArguments);
			// 不同的消息类型有不同的作用
			String pushType = json.getString(KEY_PUSH_TYPE);
			long id = json.getLong(KEY_ID);
			long senderUid = json.getLong(KEY_SENDER_UID);

			// 新的关于我的消息（点赞/回复/回答问题）
			if (pushType.equals(TYPE_COMMENT) || pushType.equals(TYPE_REPLY) || pushType.equals(TYPE_PRAISE)
					|| pushType.equals(TYPE_INVITE_QUESTION)) {
				handleAboutMeMessage(context, uid, title, content, pushType, id, senderUid);
			}
			// 新的关注通知
			else if (pushType.equals(TYPE_FOLLOW_COMMUNITY_ARTICLE)// 关注讨论话题圈
					|| pushType.equals(TYPE_FOLLOW_QUESTION_ANSWER)// 关注问题
					|| pushType.equals(TYPE_FOLLOW_TOPIC_QUESTION)// 话题下新问题推送
					|| pushType.equals(TYPE_FOLLOW_TOPIC_ARTICLE)// 话题下新的讨论话题推送
			) {
				handleFollowMessage(context, uid, title, content, pushType, id, senderUid);
			} else if (pushType.equals(TYPE_CHAT_FRIEND)) {// 新的聊天消息
				handleChatMessage(context, uid, title, content, pushType, id, senderUid);
			} else if (pushType.equals(TYPE_USER_LEVEL_UP)) {// 用户等级提升
				handleUserLevelUp(context, uid, title, content, pushType, id, senderUid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, e.toString());
		}
	}

	// 新的关于我的消息（点赞/回复/回答问题）
	private void handleAboutMeMessage(Context context, String uid, String title, String content, String pushType,
			long id, long senderUid) {
		// Drops pushes with id 0, sender 0, or a sender equal to the current user. uid is
		// non-empty here; if it is not numeric, Long.valueOf throws and onMessage's catch handles
		// it.
		if (id == 0 || senderUid == 0 || senderUid == Long.valueOf(uid))
			return;
		// The unread flag is set before the broadcast goes out.
		MessageState.setNewAboutMeMessage(context);
		AppBroadcasts.sendNewAboutMeMessage(context, id, senderUid);
		// A system notification is considered only when the app is in the background or the screen
		// is locked.
		if (!ClipboardUtil.isAppOnForeground(context) || ClipboardUtil.isScreenLocked(context)) {
			notifyIfEnabled(context, title, content, pushType, id, senderUid);
		}
	}

	// 私信
	private void handleChatMessage(Context context, String uid, String title, String content, String pushType, long id,
			long senderUid) {
		if (id == 0 || senderUid == 0 || senderUid == Long.valueOf(uid))
			return;
		// null when the request fails, the response is not a success or parsing throws; in each
		// case nothing is stored, broadcast or notified.
		HashMap<String, Object> data = fetchChatMessage(context, uid, id);
		if (data == null)
			return;
		// userFeed is null when the response's feed field was null; it is passed on as is.
		UserFeed userFeed = (UserFeed) MapUtils.getValue(data, "feed");
		ChatMessage msg = (ChatMessage) MapUtils.getValue(data, "message");
		// The sender's feed is cached before the broadcast goes out.
		UserFeedDao.getInstance(context).insertOrUpdate(userFeed);
		AppBroadcasts.sendNewPrivateMessage(context, id, senderUid, userFeed, msg);
		if (!ClipboardUtil.isAppOnForeground(context) || ClipboardUtil.isScreenLocked(context)) {
			notifyIfEnabled(context, title, content, pushType, id, senderUid);
		}
	}

	// 关注了一个话题/问题/讨论话题圈，有了新的回复/回答/话题
	private void handleFollowMessage(Context context, String uid, String title, String content, String pushType,
			long id, long senderUid) {
		// Maps each follow type to an index: community article 0, question answer 1, and topic
		// question and topic article both 2. No system notification is posted for follow pushes.
		if (pushType.equals(TYPE_FOLLOW_COMMUNITY_ARTICLE)) {// 关注讨论话题圈
			AppBroadcasts.sendNewFollowNotice(context, 0);
		} else if (pushType.equals(TYPE_FOLLOW_QUESTION_ANSWER)) {// 关注问题有了新回答
			AppBroadcasts.sendNewFollowNotice(context, 1);
		} else if (pushType.equals(TYPE_FOLLOW_TOPIC_QUESTION) // 关注的话题下有了新的问题
				|| pushType.equals(TYPE_FOLLOW_TOPIC_ARTICLE)// 关注的话题下有了新的讨论话题
		) {
			AppBroadcasts.sendNewFollowNotice(context, 2);
		}
	}

	// 用户等级提升
	private void handleUserLevelUp(Context context, String uid, String title, String content, String pushType, long id,
			long senderUid) {
		// The push id is stored as the level for the row keyed by the current uid, then broadcast.
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("level", id);
		UserInfoDao.getInstance(context).updateValues(values);
		AppBroadcasts.sendUserLevelUp(context, id);
	}

	// 根据用户的个人设置判断是否要显示在通知栏上
	private void notifyIfEnabled(Context context, String title, String content, String pushType, long id,
			long senderUid) {
		// Both settings default to true, so notifications stay on until the user turns them off;
		// other push types post nothing here.
		if (pushType.equals(TYPE_COMMENT) || pushType.equals(TYPE_REPLY) || pushType.equals(TYPE_PRAISE)
				|| pushType.equals(TYPE_INVITE_QUESTION)) {
			if (SettingsPrefs.getBoolean2(context, "message_aboutme_notice", true)) {
				notifyAboutMe(context, title, content, id, senderUid);
			}
		} else if (pushType.equals(TYPE_CHAT_FRIEND)) {
			if (SettingsPrefs.getBoolean2(context, "message_private_notice", true)) {
				notifyPrivateMessage(context, title, content, id, senderUid);
			}
		}
	}

	// 通知——关于我的消息
	private void notifyAboutMe(Context context, String title, String content, long id, long senderUid) {
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
		// intent_jump_type is 0 for about-me and 1 for private messages; this is the only
		// difference between the two notify methods apart from the default texts.
		intent.putExtra("intent_jump_type", 0);
		showNotification(context, TextUtils.isEmpty(title) ? "新消息" : title, TextUtils.isEmpty(content) ? "你有新的相关消息"
				: content, intent);
	}

	// 通知——私信
	private void notifyPrivateMessage(Context context, String title, String content, long id, long senderUid) {
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
		intent.putExtra("intent_jump_type", 1);
		showNotification(context, TextUtils.isEmpty(title) ? "新消息" : title, TextUtils.isEmpty(content) ? "你有新的私信消息"
				: content, intent);
	}

	@SuppressLint("Wakelock")
	private void showNotification(Context context, String title, String tickerText, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock is held only while the notification is built and posted, then
		// released at the end.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
		wl.acquire();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
		notification.tickerText = tickerText;
		// FLAG_AUTO_CANCEL removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
		// 自定义通知——声音、震动
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Quiet hours: from 23:00 to 6:59 (e.g. hour 23 or 6) there is no sound; from 7:00 to
		// 22:59 the app's raw push_sound resource plays.
		if (hour >= 23 || hour < 7) {
			notification.sound = null;
		} else {
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/"
					+ context.getResources().getIdentifier("push_sound", "raw", context.getPackageName()));
		}
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		// Pattern in ms: wait 0, vibrate 100, pause 200, vibrate 300.
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		// The request code is fixed and FLAG_UPDATE_CURRENT is set, so both notification kinds
		// share one PendingIntent; each new notification replaces its extras with the latest
		// intent_jump_type.
		PendingIntent contentIntent = PendingIntent.getActivity(context, YXPushIntentService.class.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context.getApplicationContext(), title, tickerText, contentIntent);
		// A fixed id of 0 means each new notification replaces the one this service posted before.
		notificationManager.notify(0, notification);
		wl.release();
	}

	private HashMap<String, Object> fetchChatMessage(Context context, String uid, long id) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("id", id);
		RequestHelper.addCommonParams(values, context);
		// GET request with uid, message id and the common request params.
		String result = HttpRequests.sendGet("http://chat.server.example/chat/message/info", values);
		try {
			JSONObject json = new JSONObject(result);
			if (RequestHelper.isSuccess(json)) {
				UserFeed userFeed = null;
				// feed is optional, but message is required: getJSONObject throws if it is
				// missing, and the catch returns null.
				if (!json.isNull("feed")) {
					userFeed = JsonUtils.readBean(json.getJSONObject("feed").toString(), UserFeed.class);
				}
				ChatMessage msg = JsonUtils.readBean(json.getJSONObject("message").toString(), ChatMessage.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("feed", userFeed);
				data.put("message", msg);
				return data;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "getChatMessageByNetwork:" + e.toString());
			return null;
		}
	}
}
