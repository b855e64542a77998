/*
 * Wraps the community, article and comment endpoints, forwarding the caller's ContentValues
 * through RequestHelper by GET or POST depending on the endpoint. An anonymous ResultHandler reads
 * the response JSON into beans or primitives and passes one result object to notifySuccess. The
 * three methods that take ArrayList arguments pack them into a map keyed by field name and send it
 * with postRequestWithMap. Only joinCommunity and quitCommunity write local state, copying the
 * server's community count into UserInfoDao. Multi-value results are HashMaps whose keys repeat
 * the JSON field names, so callers read entries by those keys and cast them.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ArticleComment;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.callback.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityService {

	/**
	 * The callback receives a Boolean, the value of "exist". If that field is missing, getBoolean
	 * throws JSONException and notifySuccess is not reached.
	 */
	public static void checkName(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/checkname";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						boolean nameExist = json.getBoolean("exist");
						RequestHelper.notifySuccess(nameExist, callback);
					}
				});
	}

	public static void checkCreate(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/checkcreate";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// In the map, count is boxed as Long and can_create as Boolean, so a
						// caller casting "count" to Integer would get a ClassCastException.
						long count = json.getLong("count");
						boolean canCreate = json.getBoolean("can_create");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("count", count);
						retMap.put("can_create", canCreate);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * The image list travels under "addintroimg" in the map given to postRequestWithMap, beside
	 * the plain parameters in contentValues. The callback receives the created CommunityInfo from
	 * "community".
	 */
	public static void createCommunity(Context context,
			ContentValues contentValues, ArrayList<Object> addintroimg,
			final ApiCallback callback) {
		String url = "http://api.service.example/community/create";
		HashMap<String, ArrayList<Object>> paramMap = new HashMap<String, ArrayList<Object>>();
		paramMap.put("addintroimg", addintroimg);
		RequestHelper.postRequestWithMap(context, url, true, contentValues,
				paramMap, callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						CommunityInfo communityInfo = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						RequestHelper
								.notifySuccess(communityInfo, callback);
					}
				});
	}

	public static void updateCommunity(Context context,
			ContentValues contentValues, ArrayList<Object> addintroimg,
			ArrayList<Object> delintroimg, final ApiCallback callback) {
		String url = "http://api.service.example/community/update";
		// Both image lists go into one map as "addintroimg" and "delintroimg". The result is the
		// CommunityInfo read from "community", as in createCommunity.
		HashMap<String, ArrayList<Object>> paramMap = new HashMap<String, ArrayList<Object>>();
		paramMap.put("addintroimg", addintroimg);
		paramMap.put("delintroimg", delintroimg);
		RequestHelper.postRequestWithMap(context, url, true, contentValues,
				paramMap, callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						CommunityInfo communityInfo = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						RequestHelper
								.notifySuccess(communityInfo, callback);
					}
				});
	}

	/**
	 * loadSuggested and searchCommunities call different endpoints but parse alike. The callback
	 * receives the ArrayList of CommunityInfo from "communities", with no paging fields.
	 */
	public static void loadSuggested(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/suggest";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<CommunityInfo> communities = JsonUtils
								.readBeanArray(json, "communities",
										CommunityInfo.class);
						RequestHelper.notifySuccess(communities, callback);
					}
				});
	}

	public static void searchCommunities(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/search";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<CommunityInfo> communities = JsonUtils
								.readBeanArray(json, "communities",
										CommunityInfo.class);
						RequestHelper.notifySuccess(communities, callback);
					}
				});
	}

	/**
	 * Combines three fields into one map: "community" (CommunityInfo), "members" (ArrayList of
	 * UserInfoSimple) and "is_member" (Boolean).
	 */
	public static void loadInfo(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/info";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						CommunityInfo communityInfo = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						ArrayList<UserInfoSimple> members = JsonUtils
								.readBeanArray(json, "members",
										UserInfoSimple.class);
						// This read comes after both bean reads, so a missing "is_member" throws
						// JSONException and discards them too.
						boolean isMember = json.getBoolean("is_member");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("community", communityInfo);
						retMap.put("members", members);
						retMap.put("is_member", isMember);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * loadList and loadMyList return the same shape: "communities" plus "total_page". getInt puts
	 * total_page in the map as an Integer, not a Long.
	 */
	public static void loadList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/list";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<CommunityInfo> communities = JsonUtils
								.readBeanArray(json, "communities",
										CommunityInfo.class);
						int total_page = json.getInt("total_page");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("communities", communities);
						retMap.put("total_page", total_page);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	public static void loadMyList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/mylist";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<CommunityInfo> communities = JsonUtils
								.readBeanArray(json, "communities",
										CommunityInfo.class);
						int total_page = json.getInt("total_page");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("communities", communities);
						retMap.put("total_page", total_page);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * Same shape as loadList plus "total_count". The two counters box differently: total_page as
	 * Integer, total_count as Long.
	 */
	public static void loadUserList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/userlist";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<CommunityInfo> communities = JsonUtils
								.readBeanArray(json, "communities",
										CommunityInfo.class);
						int total_page = json.getInt("total_page");
						long total_count = json.getLong("total_count");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("communities", communities);
						retMap.put("total_page", total_page);
						retMap.put("total_count", total_count);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * The callback gets one map with the members list, the CommunityInfo from "community" and
	 * "has_more" as a Boolean.
	 */
	public static void loadMembers(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/members";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<UserInfoSimple> members = JsonUtils
								.readBeanArray(json, "members",
										UserInfoSimple.class);
						CommunityInfo community = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						boolean hasMore = json.getBoolean("has_more");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("members", members);
						retMap.put("community", community);
						retMap.put("has_more", hasMore);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * The server's new community count is written into the local user record through
	 * UserInfoDao.updateValues. Only then is the callback notified with the community and that
	 * same count.
	 */
	public static void joinCommunity(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/join";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						CommunityInfo community = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						// getLong throws JSONException if "count_community" is missing, so neither
						// the local write nor the callback happens.
						long count_community = json.getLong("count_community");
						ContentValues cv = new ContentValues();
						// uid is taken from the caller's request parameters, not from the
						// response. When "uid" is absent, getAsLong yields null and cv holds a
						// null uid.
						cv.put("uid", contentValues.getAsLong("uid"));
						cv.put("count_community", count_community);
						UserInfoDao.getInstance(context).updateValues(cv);
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("community", community);
						retMap.put("count_community", count_community);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * Follows the same steps as joinCommunity against the quit endpoint, writing the returned
	 * count_community locally the same way before notifying.
	 */
	public static void quitCommunity(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/quit";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						CommunityInfo community = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						long count_community = json.getLong("count_community");
						ContentValues cv = new ContentValues();
						cv.put("uid", contentValues.getAsLong("uid"));
						cv.put("count_community", count_community);
						UserInfoDao.getInstance(context).updateValues(cv);
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("community", community);
						retMap.put("count_community", count_community);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	public static void kickMember(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/kick";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						// The callback receives only the new member count, as a Long; neither a
						// map nor the community is returned.
						long count_member = json.getLong("count_member");
						RequestHelper.notifySuccess(count_member, callback);
					}
				});
	}

	/**
	 * The map holds the community, the "is_member" Boolean, "top_articles" and "articles" as two
	 * separate lists, and "has_more".
	 */
	public static void loadArticleList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/list";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						CommunityInfo community = JsonUtils.readBean(json,
								"community", CommunityInfo.class);
						boolean is_member = json.getBoolean("is_member");
						ArrayList<Article> top_articles = JsonUtils
								.readBeanArray(json, "top_articles",
										Article.class);
						ArrayList<Article> articles = JsonUtils.readBeanArray(
								json, "articles", Article.class);
						// has_more is read after both lists, so if it is absent the JSONException
						// drops the whole response.
						boolean hasMore = json.getBoolean("has_more");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("community", community);
						retMap.put("is_member", is_member);
						retMap.put("top_articles", top_articles);
						retMap.put("articles", articles);
						retMap.put("has_more", hasMore);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * loadAllArticles and loadMyArticles differ only in endpoint; both return "articles" and
	 * "has_more" with no community data.
	 */
	public static void loadAllArticles(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/all";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<Article> articles = JsonUtils.readBeanArray(
								json, "articles", Article.class);
						boolean hasMore = json.getBoolean("has_more");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("articles", articles);
						retMap.put("has_more", hasMore);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	public static void loadMyArticles(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/myall";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<Article> articles = JsonUtils.readBeanArray(
								json, "articles", Article.class);
						boolean hasMore = json.getBoolean("has_more");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("articles", articles);
						retMap.put("has_more", hasMore);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * Image and topic lists go under "addimg" and "addtopic" in the map for postRequestWithMap.
	 * The callback receives the created Article read from "article".
	 */
	public static void addArticle(Context context,
			ContentValues contentValues, ArrayList<Object> addimg,
			ArrayList<Object> addtopic, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/add";
		HashMap<String, ArrayList<Object>> paramMap = new HashMap<String, ArrayList<Object>>();
		paramMap.put("addimg", addimg);
		paramMap.put("addtopic", addtopic);
		RequestHelper.postRequestWithMap(context, url, true, contentValues,
				paramMap, callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						Article article = JsonUtils.readBean(json, "article",
								Article.class);
						RequestHelper.notifySuccess(article, callback);
					}
				});
	}

	/**
	 * deleteArticle and setArticleTop go by GET and ignore the response body; the callback
	 * receives null.
	 */
	public static void deleteArticle(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/del";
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

	public static void setArticleTop(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/settop";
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

	/**
	 * The callback receives the new praise total as a Long read from "count_praise"; the article
	 * itself is not returned.
	 */
	public static void praiseArticle(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/praise";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						long count_praise = json.getLong("count_praise");
						RequestHelper.notifySuccess(count_praise, callback);
					}
				});
	}

	/**
	 * Bundles the article, its "praises" (as UserInfoSimple) and its "comments" into one map, with
	 * no "has_more". loadCommentList is the call that reports has_more.
	 */
	public static void loadArticleDetail(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/detail";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						Article article = JsonUtils.readBean(json, "article",
								Article.class);
						ArrayList<UserInfoSimple> praises = JsonUtils
								.readBeanArray(json, "praises",
										UserInfoSimple.class);
						ArrayList<ArticleComment> comments = JsonUtils
								.readBeanArray(json, "comments",
										ArticleComment.class);
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("article", article);
						retMap.put("praises", praises);
						retMap.put("comments", comments);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	public static void loadCommentList(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/comment/list";
		RequestHelper.postRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArrayList<ArticleComment> comments = JsonUtils
								.readBeanArray(json, "comments",
										ArticleComment.class);
						boolean hasMore = json.getBoolean("has_more");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("comments", comments);
						retMap.put("has_more", hasMore);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * Sent by GET. The map holds the new ArticleComment and the updated "count_comment" as a Long,
	 * the same field deleteComment returns.
	 */
	public static void addComment(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/comment/add";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						ArticleComment comment = JsonUtils.readBean(json,
								"comment", ArticleComment.class);
						long count_comment = json.getLong("count_comment");
						HashMap<String, Object> retMap = new HashMap<String, Object>();
						retMap.put("comment", comment);
						retMap.put("count_comment", count_comment);
						RequestHelper.notifySuccess(retMap, callback);
					}
				});
	}

	/**
	 * Returns only the count_comment value as a Long, with no map and no comment object.
	 */
	public static void deleteComment(Context context,
			ContentValues contentValues, final ApiCallback callback) {
		String url = "http://api.service.example/community/article/comment/del";
		RequestHelper.getRequestWithParams(context, url, true, contentValues,
				callback, new RequestHelper.ResultHandler() {

					@Override
					public void onResult(Context context,
							ContentValues contentValues, JSONObject json)
							throws JSONException {
						long count_comment = json.getLong("count_comment");
						RequestHelper.notifySuccess(count_comment, callback);
					}
				});
	}

}
