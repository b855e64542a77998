/*
 * Holds the action names and extra keys for broadcasts sent within the app, plus one static send
 * method per event. Each send method builds an Intent for its action, puts the event's data under
 * the shared extra keys and passes it to broadcast(), which limits delivery to this app's package.
 * registerReceiver is the receiving side: it accepts only this app's broadcasts on every API
 * level. The class keeps no state, so senders and receivers are linked only by matching action and
 * extra-key strings.
 */
package com.melderio.yingxia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.bean.UserFeed;

/**
 * 应用内部的静态广播
 *
 */
public class AppBroadcasts {
	// token错误或过期
	public static final String ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE = "com.melderio.yingxia.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE";
	// 回答了某个问题
	public static final String ACTION_SUBMIT_ANSWER = "com.melderio.yingxia.ACTION_SUBMIT_ANSWER";
	// 更新回答
	public static final String ACTION_UPDATE_ANSWER = "com.melderio.yingxia.ACTION_UPDATE_ANSWER";
	// 删除回答
	public static final String ACTION_DELETE_ANSWER = "com.melderio.yingxia.ACTION_DELETE_ANSWER";
	// 更新讨论话题
	public static final String ACTION_UPDATE_ARTICLE = "com.melderio.yingxia.ACTION_UPDATE_ARTICLE";
	// 删除讨论话题
	public static final String ACTION_DELETE_ARTICLE = "com.melderio.yingxia.ACTION_DELETE_ARTICLE";
	// 回答草稿有变化
	public static final String ACTION_ANSWERDRAFT_CHANGED = ".ACTION_ANSWERDRAFT_CHANGED";
	// 讨论话题草稿有变化
	public static final String ACTION_ARTICLEDRAFT_CHANGED = ".ACTION_ARTICLEDRAFT_CHANGED";

	// 关于我的消息——创建消息
	public static final String ACTION_NEW_ABOUTME_MESSAGE_NOTICE = "com.melderio.yingxia.ACTION_NEW_ABOUTME_MESSAGE_NOTICE";
	// 关于我的消息——清除消息通知
	public static final String ACTION_CLEAR_ABOUTME_MESSAGE_NOTICE = "com.melderio.yingxia.ACTION_CLEAR_ABOUTME_MESSAGE_NOTICE";
	// 私信——创建消息
	public static final String ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE = "com.melderio.yingxia.ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE";
	// 私信——消息通知有变化
	public static final String ACTION_PRIVATELETTER_MESSAGE_NOTICE_CHANGED = "com.melderio.yingxia.ACTION_PRIVATELETTER_MESSAGE_NOTICE_CHANGED";
	// 用户等级提升
	public static final String ACTION_USER_LEVEL_UP = "com.melderio.yingxia.ACTION_USER_LEVEL_UP";

	// 发布了问题
	public static final String ACTION_PUBLISH_QUESTION = "com.melderio.yingxia.ACTION_PUBLISH_QUESTION";
	// 修改成功的问题
	public static final String ACTION_UPDATE_QUESTION = "com.melderio.yingxia.ACTION_UPDATE_QUESTION";
	// 问题被删除
	public static final String ACTION_DELETE_QUESTION = "com.melderio.yingxia.ACTION_DELETE_QUESTION";
	// 关注了问题
	public static final String ACTION_FOLLOW_QUESTION = "com.melderio.yingxia.ACTION_FOLLOW_QUESTION";
	// 取消关注了一个问题
	public static final String ACTION_UNFOLLOW_QUESTION = "com.melderio.yingxia.ACTION_UNFOLLOW_QUESTION";
	// 关注了一个标签
	public static final String ACTION_FOLLOW_TOPIC = "com.melderio.yingxia.ACTION_FOLLOW_TOPIC";
	// 取消关注了一个标签
	public static final String ACTION_UNFOLLOW_TOPIC = "com.melderio.yingxia.ACTION_UNFOLLOW_TOPIC";

	// 加入了一个讨论话题圈
	public static final String ACTION_JOIN_COMMUNITY = "com.melderio.yingxia.ACTION_JOIN_COMMUNITY";
	// 退出了一个讨论话题圈
	public static final String ACTION_QUIT_COMMUNITY = "com.melderio.yingxia.ACTION_QUIT_COMMUNITY";
	// 关注了某个问题/话题/讨论话题圈，应用内通知视图
	public static final String ACTION_NEW_FOLLOW_NOTICE = "com.melderio.yingxia.ACTION_NEW_FOLLOW_NOTICE";
	// 关注通知有变化
	public static final String ACTION_FOLLOW_NOTICE_CHANGED = "com.melderio.yingxia.ACTION_FOLLOW_NOTICE_CHANGED";

	/**
	 * The actions below are built from this prefix, e.g. PACKAGE_NAME + ".ACTION_LOGIN_SUCCESS"
	 * gives "com.melderio.yingxia.ACTION_LOGIN_SUCCESS", the same form as the literal actions
	 * above.
	 */
	public static final String PACKAGE_NAME = "com.melderio.yingxia";
	public static final String ACTION_LOGIN_SUCCESS = PACKAGE_NAME + ".ACTION_LOGIN_SUCCESS";
	public static final String ACTION_LOGOUT_SUCCESS = PACKAGE_NAME + ".ACTION_LOGOUT_SUCCESS";
	public static final String ACTION_KILL_MAINACTIVITY = PACKAGE_NAME + ".ACTION_KILL_MAINACTIVITY";
	public static final String ACTION_FIND_NEW_VERSION_NOTICE = PACKAGE_NAME + ".ACTION_FIND_NEW_VERSION_NOTICE";
	public static final String ACTION_CLEAR_NEW_VERSION_NOTICE = PACKAGE_NAME + ".ACTION_CLEAR_NEW_VERSION_NOTICE";

	/**
	 * Several actions share one key, e.g. EXTRA_QUESTION_INFO is set by both the publish-question
	 * and follow-question broadcasts, so a receiver must check the action before reading extras.
	 */
	public static final String EXTRA_QUESTION_ID = "question_id";
	public static final String EXTRA_QUESTION_INFO = "question_info";
	public static final String EXTRA_QUESTION_DETAIL = "question_detail";
	public static final String EXTRA_ANSWER_ID = "answer_id";
	public static final String EXTRA_ANSWER_INFO = "answer_info";
	public static final String EXTRA_COUNT_ANSWER = "count_answer";
	public static final String EXTRA_ARTICLE_ID = "article_id";
	public static final String EXTRA_ARTICLE = "article";
	/**
	 * Only sendUpdateArticleTop sets this; an ACTION_UPDATE_ARTICLE receiver must cope with it
	 * being absent.
	 */
	public static final String EXTRA_TOP = "top";
	public static final String EXTRA_CID = "cid";
	public static final String EXTRA_COMMUNITY_INFO = "community_info";
	public static final String EXTRA_TOPIC_ID = "topic_id";
	public static final String EXTRA_TOPIC_INFO = "topic_info";
	public static final String EXTRA_UID = "uid";
	public static final String EXTRA_SENDER_UID = "sender_uid";
	public static final String EXTRA_USER_FEED = "user_feed";
	public static final String EXTRA_USER_LEVEL = "user_level";
	/**
	 * The push service sends 0 for a followed community, 1 for a followed question and 2 for a
	 * followed topic.
	 */
	public static final String EXTRA_FOLLOW_TYPE_INDEX = "follow_type_index";
	public static final String EXTRA_CHAT_MESSAGE_ID = "chat_message_id";
	public static final String EXTRA_CHAT_MESSAGE = "chat_message";

	/**
	 * setPackage restricts delivery to receivers in this app's own package, so other apps
	 * registered for the same action get neither the broadcast nor its extras; every send method
	 * below goes through here.
	 */
	private static void broadcast(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * 注册只接收本应用广播的接收器：33起不导出，之前要求发送方持有本应用的签名权限
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the RECEIVER_NOT_EXPORTED flag blocks outside senders.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The permission name resolves to "com.melderio.yingxia.permission.APP_BROADCAST"; the
			// null scheduler makes onReceive run on the main thread.
			context.registerReceiver(receiver, filter, PACKAGE_NAME + ".permission.APP_BROADCAST", null);
		}
	}

	public static void sendPublishQuestion(Context context, QuestionInfo questionInfo) {
		Intent intent = new Intent(ACTION_PUBLISH_QUESTION);
		intent.putExtra(EXTRA_QUESTION_INFO, questionInfo);
		broadcast(context, intent);
	}

	public static void sendUpdateQuestion(Context context, QuestionDetail questionDetail) {
		Intent intent = new Intent(ACTION_UPDATE_QUESTION);
		intent.putExtra(EXTRA_QUESTION_DETAIL, questionDetail);
		broadcast(context, intent);
	}

	/**
	 * The id is a long extra, so a receiver reads it with getLongExtra under EXTRA_QUESTION_ID.
	 */
	public static void sendDeleteQuestion(Context context, long questionId) {
		Intent intent = new Intent(ACTION_DELETE_QUESTION);
		intent.putExtra(EXTRA_QUESTION_ID, questionId);
		broadcast(context, intent);
	}

	/**
	 * The new answer and the question's updated answer total travel together; the total is a long
	 * under EXTRA_COUNT_ANSWER.
	 */
	public static void sendSubmitAnswer(Context context, AnswerInfo answerInfo, long totalAnswerNum) {
		Intent intent = new Intent(ACTION_SUBMIT_ANSWER);
		intent.putExtra(EXTRA_ANSWER_INFO, answerInfo);
		intent.putExtra(EXTRA_COUNT_ANSWER, totalAnswerNum);
		broadcast(context, intent);
	}

	public static void sendUpdateAnswer(Context context, AnswerInfo answerInfo) {
		Intent intent = new Intent(ACTION_UPDATE_ANSWER);
		intent.putExtra(EXTRA_ANSWER_INFO, answerInfo);
		broadcast(context, intent);
	}

	public static void sendDeleteAnswer(Context context, long answerId) {
		Intent intent = new Intent(ACTION_DELETE_ANSWER);
		intent.putExtra(EXTRA_ANSWER_ID, answerId);
		broadcast(context, intent);
	}

	public static void sendUpdateArticle(Context context, Article articleInfo) {
		Intent intent = new Intent(ACTION_UPDATE_ARTICLE);
		intent.putExtra(EXTRA_ARTICLE, articleInfo);
		broadcast(context, intent);
	}

	/**
	 * Uses the same action as sendUpdateArticle; receivers tell the two apart by whether the int
	 * EXTRA_TOP extra is present.
	 */
	public static void sendUpdateArticleTop(Context context, Article articleInfo, int top) {
		Intent intent = new Intent(ACTION_UPDATE_ARTICLE);
		intent.putExtra(EXTRA_ARTICLE, articleInfo);
		intent.putExtra(EXTRA_TOP, top);
		broadcast(context, intent);
	}

	public static void sendDeleteArticle(Context context, long articleId) {
		Intent intent = new Intent(ACTION_DELETE_ARTICLE);
		intent.putExtra(EXTRA_ARTICLE_ID, articleId);
		broadcast(context, intent);
	}

	/**
	 * Join and quit carry the same CommunityInfo extra and differ only by action.
	 */
	public static void sendJoinCommunity(Context context, CommunityInfo info) {
		Intent intent = new Intent(ACTION_JOIN_COMMUNITY);
		intent.putExtra(EXTRA_COMMUNITY_INFO, info);
		broadcast(context, intent);
	}

	public static void sendQuitCommunity(Context context, CommunityInfo info) {
		Intent intent = new Intent(ACTION_QUIT_COMMUNITY);
		intent.putExtra(EXTRA_COMMUNITY_INFO, info);
		broadcast(context, intent);
	}

	// 关注了一个问题
	public static void sendFollowQuestion(Context context, QuestionInfo questionInfo) {
		Intent intent = new Intent(ACTION_FOLLOW_QUESTION);
		intent.putExtra(EXTRA_QUESTION_INFO, questionInfo);
		broadcast(context, intent);
	}

	/**
	 * Unlike sendFollowQuestion, which sends the whole QuestionInfo, unfollow carries only the
	 * question id.
	 */
	public static void sendUnfollowQuestion(Context context, long questionId) {
		Intent intent = new Intent(ACTION_UNFOLLOW_QUESTION);
		intent.putExtra(EXTRA_QUESTION_ID, questionId);
		broadcast(context, intent);
	}

	// 关注了一个话题
	public static void sendFollowTopic(Context context, TopicInfo topicInfo) {
		Intent intent = new Intent(ACTION_FOLLOW_TOPIC);
		intent.putExtra(EXTRA_TOPIC_INFO, topicInfo);
		broadcast(context, intent);
	}

	public static void sendUnfollowTopic(Context context, long topicId) {
		Intent intent = new Intent(ACTION_UNFOLLOW_TOPIC);
		intent.putExtra(EXTRA_TOPIC_ID, topicId);
		broadcast(context, intent);
	}

	// 关注了某个问题/话题/讨论话题圈后，新的回答/回复/讨论话题来了
	public static void sendNewFollowNotice(Context context, int followTypeIndex) {
		// followTypeIndex is passed through as is; YXPushIntentService sends 0, 1 or 2.
		Intent intent = new Intent(ACTION_NEW_FOLLOW_NOTICE);
		intent.putExtra(EXTRA_FOLLOW_TYPE_INDEX, followTypeIndex);
		broadcast(context, intent);
	}

	/**
	 * Same index scheme as sendNewFollowNotice, under a different action.
	 */
	public static void sendFollowNoticeChanged(Context context, int followTypeIndex) {
		Intent intent = new Intent(ACTION_FOLLOW_NOTICE_CHANGED);
		intent.putExtra(EXTRA_FOLLOW_TYPE_INDEX, followTypeIndex);
		broadcast(context, intent);
	}

	// 回答草稿有变化
	public static void sendAnswerDraftChanged(Context context) {
		// Carries no extras, so a receiver has to reload drafts itself.
		Intent intent = new Intent(ACTION_ANSWERDRAFT_CHANGED);
		broadcast(context, intent);
	}

	public static void sendArticleDraftChanged(Context context) {
		Intent intent = new Intent(ACTION_ARTICLEDRAFT_CHANGED);
		broadcast(context, intent);
	}

	// 关于我的消息——有新消息来了
	public static void sendNewAboutMeMessage(Context context, long messageId, long senderUid) {
		// Both ids are longs; the push service has already dropped zero ids and messages from the
		// current user before calling this.
		Intent intent = new Intent(ACTION_NEW_ABOUTME_MESSAGE_NOTICE);
		intent.putExtra(EXTRA_CHAT_MESSAGE_ID, messageId);
		intent.putExtra(EXTRA_SENDER_UID, senderUid);
		broadcast(context, intent);
	}

	public static void sendClearAboutMeMessage(Context context) {
		Intent intent = new Intent(ACTION_CLEAR_ABOUTME_MESSAGE_NOTICE);
		broadcast(context, intent);
	}

	// 私信——有新的消息来了
	public static void sendNewPrivateMessage(Context context, long messageId, long senderUid, UserFeed userFeed,
			ChatMessage chatMessage) {
		// userFeed can be null when the fetched chat response had no feed; it is put in the Intent
		// as is.
		Intent intent = new Intent(ACTION_NEW_PRIVATELETTER_MESSAGE_NOTICE);
		intent.putExtra(EXTRA_CHAT_MESSAGE_ID, messageId);
		intent.putExtra(EXTRA_SENDER_UID, senderUid);
		intent.putExtra(EXTRA_USER_FEED, userFeed);
		intent.putExtra(EXTRA_CHAT_MESSAGE, chatMessage);
		broadcast(context, intent);
	}

	/**
	 * No extras; only signals that the private-message notice state changed.
	 */
	public static void sendPrivateMessageChanged(Context context) {
		Intent intent = new Intent(ACTION_PRIVATELETTER_MESSAGE_NOTICE_CHANGED);
		broadcast(context, intent);
	}

	public static void sendUserLevelUp(Context context, long level) {
		// The push service passes the push's id field here as the level.
		Intent intent = new Intent(ACTION_USER_LEVEL_UP);
		intent.putExtra(EXTRA_USER_LEVEL, level);
		broadcast(context, intent);
	}
}
