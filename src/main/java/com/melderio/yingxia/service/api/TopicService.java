/*
 * Runs topic searches, follows and listings through RequestHelper. Each call's ResultHandler turns
 * the JSON reply into beans and passes them to an ApiCallback. followTopic uses
 * getRequestWithParams and returns a boxed count, while every other method uses
 * postRequestWithParams. Paged lists come back as a HashMap keyed by the JSON field names, holding
 * the bean list and total_page as an Integer. getUserFollowTopics, getTopicQuestions and
 * getTopicArticles also put total_count, as a Long.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** 话题服务*/
public class TopicService {

	/** 搜索话题*/
	public static void searchTopics(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/topic/search", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// Search results are passed on as a bare list with no paging data.
				ArrayList<TopicInfo> topics = JsonUtils.readBeanArray(resultJson, "topics", TopicInfo.class);
				RequestHelper.notifySuccess(topics, callback);
			}
		});	
	}
	
	/** 关注话题*/
	public static void followTopic(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.getRequestWithParams(context, "http://api.example/topic/follow", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// The new count_follow is autoboxed to Long, so the callback must cast to Long.
				long countFollow = resultJson.getLong("count_follow");
				RequestHelper.notifySuccess(countFollow, callback);
			}
		});	
	}
	
	/** 我关注的话题*/
	public static void getMyFollowTopics(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/topic/myfollow", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<TopicInfo> topics = JsonUtils.readBeanArray(resultJson, "topics", TopicInfo.class);
				// Only total_page is returned here; unlike getUserFollowTopics, no total_count is
				// read.
				int totalPage = resultJson.getInt("total_page");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("topics", topics);
				data.put("total_page", totalPage);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	
	/** 获取用户关注的话题列表*/
	public static void getUserFollowTopics(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/topic/userfollow", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<TopicInfo> topics = JsonUtils.readBeanArray(resultJson, "topics", TopicInfo.class);
				int totalPage = resultJson.getInt("total_page");
				// total_count is a long, so the map holds a Long, while total_page holds an
				// Integer.
				long totalCount = resultJson.getLong("total_count");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("topics", topics);
				data.put("total_page", totalPage);
				data.put("total_count", totalCount);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	
	/** 获取话题详情*/
	public static void getTopicInfo(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/topic/info", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				TopicInfo topic = JsonUtils.readBean(resultJson, "topic", TopicInfo.class);	
				// my_follow is boxed to a Boolean and stored under the same key beside the
				// TopicInfo.
				boolean myFollow = resultJson.getBoolean("my_follow");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("topic", topic);
				data.put("my_follow", myFollow);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	
	/** 获取话题关联的问题列表*/
	public static void getTopicQuestions(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/topic/question/list", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<QuestionInfo> questions = JsonUtils.readBeanArray(resultJson, "questions", QuestionInfo.class);	
				int totalPage = resultJson.getInt("total_page");
				// total_count is read with getInt and widened to long, so the map still holds a
				// Long, as in getUserFollowTopics.
				long totalCount = resultJson.getInt("total_count");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("questions", questions);
				data.put("total_page", totalPage);
				data.put("total_count", totalCount);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	
	/** 获取话题关联的文章列表*/
	public static void getTopicArticles(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/topic/article/list", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<Article> articles = JsonUtils.readBeanArray(resultJson, "articles", Article.class);	
				int totalPage = resultJson.getInt("total_page");
				// As in getTopicQuestions, getInt's value is widened to long, so callers cast
				// total_count to Long.
				long totalCount = resultJson.getInt("total_count");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("articles", articles);
				data.put("total_page", totalPage);
				data.put("total_count", totalCount);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
}
