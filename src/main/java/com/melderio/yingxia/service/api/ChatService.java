/*
 * Wraps the chat endpoints, sending the caller's ContentValues through RequestHelper by GET or
 * POST depending on the endpoint. Each method registers an anonymous ResultHandler that reads the
 * response JSON and passes a typed result to notifySuccess. Several handlers also keep the local
 * UserFeedDao in step with the server: loadChatList stores every returned feed, deleteChannel
 * removes one, sendFriendMessage stores the returned feed, and loadMessages clears a channel's
 * unread count. These writes come before notifySuccess, so the callback is only notified after the
 * local store has been changed.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.bean.UserFriend;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.service.database.UserFeedDao;
import com.melderio.yingxia.callback.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatService {

	/**
	 * The result is a HashMap holding "feeds" (an ArrayList of UserFeed) and "has_more" (a Boolean
	 * boxed from the JSON value). Callers read and cast each entry by these keys.
	 */
	public static void loadChatList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/list";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<UserFeed> userFeeds = JsonUtils
								.readBeanArray(json, "feeds", UserFeed.class);
						// getBoolean throws JSONException when "has_more" is missing, so onResult
						// then exits before the feeds are stored or the callback is notified.
						boolean hasMore = json.getBoolean("has_more");
						UserFeedDao.getInstance(context).insertOrUpdateAll(
								userFeeds);
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("feeds", userFeeds);
						retMap.put("has_more", hasMore);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * The local feed row is deleted only inside the handler, so it stays if the handler never
	 * runs. The callback receives null.
	 */
	public static void deleteChannel(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/del";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// The channel id comes from the request parameters, not from the response,
						// so the local delete uses whatever "channel_id" the caller sent.
						String channelId = contentValues
								.getAsString("channel_id");
						UserFeedDao.getInstance(context).delete(channelId);
						RequestHelper.notifySuccess(null, callback);
					}
				});
	}

	public static void checkFriend(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/isfriend";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// Both flags are delivered as Integer values keyed "is_friend" and
						// "is_block", exactly as sent; nothing converts them to booleans.
						int is_friend = json.getInt("is_friend");
						int is_block = json.getInt("is_block");
						HashMap<String, Integer> status = new HashMap<String, Integer>();
						status.put("is_friend", is_friend);
						status.put("is_block", is_block);
						RequestHelper.notifySuccess(status, callback);
					}
				});
	}

	public static void loadFriendList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/user/friendlist";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<UserInfoSimple> userFriends = JsonUtils
								.readBeanArray(json, "friends",
										UserInfoSimple.class);
						RequestHelper.notifySuccess(userFriends, callback);
					}
				});
	}

	/**
	 * Like deleteMyMessages, this only confirms completion: the response body is not read and the
	 * callback receives null.
	 */
	public static void blockUser(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/user/block";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						RequestHelper.notifySuccess(null, callback);
					}
				});
	}

	public static void loadBlockList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/user/blocklist";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<UserInfoSimple> blocks = JsonUtils
								.readBeanArray(json, "blocks",
										UserInfoSimple.class);
						RequestHelper.notifySuccess(blocks, callback);
					}
				});
	}

	public static void sendFriendMessage(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/user/send";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// Of the three objects in the response, only the feed is written locally.
						UserFriend friend = JsonUtils.readBean(json, "friend",
								UserFriend.class);
						UserFeed feed = JsonUtils.readBean(json, "feed",
								UserFeed.class);
						ChatMessage message = JsonUtils.readBean(json,
								"message", ChatMessage.class);
						// The feed is stored only when it is non-null, with count_new forced to 0.
						// The map still gets a "feed" key, holding null when no feed came back.
						if (feed != null) {
							feed.setCount_new(0L);
							UserFeedDao.getInstance(context)
									.insertOrUpdate(feed);
						}
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("friend", friend);
						retMap.put("feed", feed);
						retMap.put("message", message);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * Unlike sendFriendMessage, nothing is written to UserFeedDao here; the feed and message are
	 * only returned in the map.
	 */
	public static void sendChannelMessage(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/channel/send";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						UserFeed feed = JsonUtils.readBean(json, "feed",
								UserFeed.class);
						ChatMessage message = JsonUtils.readBean(json,
								"message", ChatMessage.class);
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("feed", feed);
						retMap.put("message", message);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	public static void loadMessages(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/message/list";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<ChatMessage> messages = JsonUtils
								.readBeanArray(json, "messages",
										ChatMessage.class);
						CollectionUtils.reverse(messages);
						// reset the channel's unread count when its newest page is loaded
						if (!contentValues.containsKey("before_id")
								|| contentValues.getAsLong("before_id") == 0) {
							// The reset needs "channel_id" among the parameters; without it
							// nothing is written. Example: {channel_id: c1} or {channel_id: c1,
							// before_id: 0} writes count_new 0 for c1, while {channel_id: c1,
							// before_id: 40} leaves the stored count unchanged.
							if (contentValues.containsKey("channel_id")) {
								String channelId = contentValues
										.getAsString("channel_id");
								// Only channel_id and count_new are put into cv, so those are the
								// only values handed to update.
								ContentValues cv = new ContentValues();
								cv.put("channel_id", channelId);
								cv.put("count_new", 0L);
								UserFeedDao.getInstance(context).update(cv);
							}
						}
						RequestHelper.notifySuccess(messages, callback);
					}
				});
	}

	public static void loadMyMessages(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/message/my";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// The list is returned as parsed, without the CollectionUtils.reverse call
						// or the unread reset that loadMessages applies.
						ArrayList<ChatMessage> messages = JsonUtils
								.readBeanArray(json, "messages",
										ChatMessage.class);
						RequestHelper.notifySuccess(messages, callback);
					}
				});
	}

	public static void deleteMyMessages(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/chat/message/my/del";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						RequestHelper.notifySuccess(null, callback);
					}
				});
	}

}
