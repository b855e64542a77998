/*
 * Sends question, answer and answer-comment requests through RequestHelper and hands each JSON
 * reply to an ApiCallback. Each public method first builds its inputs. It then calls
 * postRequestWithParams, postRequestWithMap or getRequestWithParams with an endpoint URL and an
 * anonymous ResultHandler. That handler's onResult reads the reply and calls
 * RequestHelper.notifySuccess. Methods that send lists of items use postRequestWithMap, each list
 * under a fixed form key. A composite reply arrives as a HashMap whose keys repeat the JSON field
 * names, so callers read it back with those same strings and cast each value.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.bean.AnswerComment;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.UserInfoOther;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers over RequestHelper, one per question or answer endpoint. Each handler turns
 * resultJson into a single bean, a boxed count, null or a keyed map, then passes it to
 * notifySuccess. The handlers declare JSONException, so a missing or mistyped field thrown by
 * getLong, getInt or getBoolean leaves before notifySuccess runs.
 */
public class QuestionService {

	/** 创建问题*/
	public static void addQuestion(Context context, ContentValues formData,
			ArrayList<Object> attachImages, ArrayList<Object> attachTopics,
			final ApiCallback callback) {
		// Images go under the form key addimg and topics under addtopic, the same keys
		// updateQuestion uses for additions.
		HashMap<String, ArrayList<Object>> fileParams = new HashMap<String, ArrayList<Object>>();
		fileParams.put("addimg", attachImages);
		fileParams.put("addtopic", attachTopics);
		RequestHelper.postRequestWithMap(context, "http://api.example/question/add", true, formData, fileParams, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues formData, JSONObject resultJson) throws JSONException {
				// Only the question object is passed on, so the callback receives a
				// QuestionDetail, not a map.
				QuestionDetail question = JsonUtils.readBean(resultJson, "question", QuestionDetail.class);
				RequestHelper.notifySuccess(question, callback);
			}	
		});
	}
	
	/** 更新问题*/
	public static void updateQuestion(Context context, ContentValues formData,
			ArrayList<Object> attachImages, ArrayList<Object> deleteImages,
			ArrayList<Object> attachTopics, ArrayList<Object> deleteTopics,
			final ApiCallback callback) {
		// Four lists are sent: addimg and addtopic hold what to attach, delimg and deltopic what
		// to remove. All four keys are put, whether or not a list has items.
		HashMap<String, ArrayList<Object>> fileParams = new HashMap<String, ArrayList<Object>>();
		fileParams.put("addimg", attachImages);
		fileParams.put("delimg", deleteImages);
		fileParams.put("addtopic", attachTopics);
		fileParams.put("deltopic", deleteTopics);
		RequestHelper.postRequestWithMap(context, "http://api.example/question/update", true, formData, fileParams, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues formData, JSONObject resultJson) throws JSONException {
				QuestionDetail question = JsonUtils.readBean(resultJson, "question", QuestionDetail.class);
				RequestHelper.notifySuccess(question, callback);
			}	
		});
	}
	
	/** 删除问题*/
	public static void deleteQuestion(Context context, ContentValues params, final ApiCallback callback) {
		// The reply body is not read; success is reported with null, so the callback learns only
		// that the request went through.
		RequestHelper.postRequestWithParams(context, "http://api.example/question/delete", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject json) throws JSONException {
				RequestHelper.notifySuccess(null, callback);
			}
		});
	}
	
	/** 获取问题详情*/
	public static void getQuestionDetail(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/detail", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// The question, related questions and answers are read one after another from the
				// same reply object.
				QuestionDetail question = JsonUtils.readBean(resultJson, "question", QuestionDetail.class);
				ArrayList<QuestionInfo> relateQuestions = JsonUtils.readBeanArray(resultJson, "relate_questions", QuestionInfo.class);
				ArrayList<AnswerInfo> answers = JsonUtils.readBeanArray(resultJson, "answers", AnswerInfo.class);
				// Keys match the JSON names, so a caller gets the QuestionDetail with
				// get("question") and the two lists with get("relate_questions") and
				// get("answers").
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("question", question);
				data.put("relate_questions", relateQuestions);
				data.put("answers", answers);
				RequestHelper.notifySuccess(data, callback);
			}
		});
	}
	
	/** 获取问题列表*/
	public static void getQuestionList(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/list", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// The bare list is passed on with no paging data, unlike getMyFollowQuestions,
				// which adds total_page.
				ArrayList<QuestionInfo> questions = JsonUtils.readBeanArray(resultJson, "questions", QuestionInfo.class);	
				RequestHelper.notifySuccess(questions, callback);
			}
		});	
	}

	/** 邀请用户回答*/
	public static void inviteUsers(Context context, ContentValues formParams, ArrayList<Object> userId,
			final ApiCallback callback) {
		// ContentValues keeps one value per key, so the several user ids travel as a list under
		// user_id in the map argument.
		HashMap<String, ArrayList<Object>> params = new HashMap<String, ArrayList<Object>>();
		params.put("user_id", userId);
		RequestHelper.postRequestWithMap(context, "http://api.example/question/invite", true, formParams, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues formData, JSONObject resultJson) throws JSONException {
				RequestHelper.notifySuccess(null, callback);
			}	
		});
	}
	
	/** 关注问题*/
	public static void followQuestion(Context context, ContentValues params, final ApiCallback callback) {
		// This call uses getRequestWithParams rather than a POST helper. The long count_follow is
		// autoboxed to Long, so the callback must cast its result to Long, not Integer.
		RequestHelper.getRequestWithParams(context, "http://api.example/question/follow", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// getLong throws JSONException when count_follow is absent or not numeric, and
				// then notifySuccess is never reached.
				long countFollow = resultJson.getLong("count_follow");
				RequestHelper.notifySuccess(countFollow, callback);
			}
		});
	}
	
	/**  获取我关注的问题*/
	public static void getMyFollowQuestions(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/myfollow", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<QuestionInfo> questions = JsonUtils.readBeanArray(resultJson, "questions", QuestionInfo.class);
				// total_page is read as int, so the map holds an Integer; for example a reply with
				// total_page 3 gives data.get("total_page") equal to Integer 3.
				int totalPage = resultJson.getInt("total_page");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("questions", questions);
				data.put("total_page", totalPage);
				RequestHelper.notifySuccess(data, callback);
			}
		});
	}
	
	/** 用户关注的问题*/
	public static void getUserFollowQuestions(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/userfollow", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<QuestionInfo> questions = JsonUtils.readBeanArray(resultJson, "questions", QuestionInfo.class);
				int totalPage = resultJson.getInt("total_page");
				// total_count is read as long, so unlike total_page it comes back as a Long;
				// casting it to Integer throws ClassCastException.
				long totalCount = resultJson.getLong("total_count");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("questions", questions);
				data.put("total_page", totalPage);
				data.put("total_count", totalCount);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	
	/** 获取问题关注者列表*/
	public static void getQuestionFollowers(Context context,ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/follow/users", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// Followers are read as UserInfoSimple beans, not question beans, under the users
				// key; paging uses the same total_page and total_count types as
				// getUserFollowQuestions.
				ArrayList<UserInfoSimple> users = JsonUtils.readBeanArray(resultJson, "users", UserInfoSimple.class);
				int totalPage = resultJson.getInt("total_page");
				long totalCount = resultJson.getLong("total_count");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("users", users);
				data.put("total_page", totalPage);
				data.put("total_count", totalCount);
				RequestHelper.notifySuccess(data, callback);
			}
		});
	}
	/** 添加问题回答*/
	public static void addAnswer(Context context, ContentValues formData,ArrayList<Object> attachImages, ArrayList<Object> attachAudios,
			final ApiCallback callback) {
		// Images go under addimg as for questions, while the audio list goes under addfile.
		HashMap<String, ArrayList<Object>> fileParams = new HashMap<String, ArrayList<Object>>();
		fileParams.put("addimg", attachImages);
		fileParams.put("addfile", attachAudios);
		RequestHelper.postRequestWithMap(context, "http://api.example/question/answer/add", true, formData, fileParams, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues formData, JSONObject resultJson) throws JSONException {
				// Both counters are read with getLong before the answer bean. If count_answer or
				// t_latest_answer is missing, the handler throws before readBean runs and no
				// success is sent.
				long countAnswer  = resultJson.getLong("count_answer");	
				long tLatestAnswer = resultJson.getLong("t_latest_answer");
				AnswerInfo answer = JsonUtils.readBean(resultJson, "answer", AnswerInfo.class);
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("count_answer", countAnswer);
				data.put("t_latest_answer", tLatestAnswer);
				data.put("answer", answer);
				RequestHelper.notifySuccess(data, callback);
			}	
		});
	}
	
	/**
	 * Works like updateQuestion, but the audio lists go under addfile and delfile in place of
	 * topic keys. The reply's answer is passed on alone as an AnswerInfo.
	 */
	public static void updateAnswer(Context context, ContentValues formData,
			ArrayList<Object> attachImages, ArrayList<Object> deleteImages,
			ArrayList<Object> attachAudios, ArrayList<Object> deleteAudios,
			final ApiCallback callback) {
		HashMap<String, ArrayList<Object>> fileParams = new HashMap<String, ArrayList<Object>>();
		fileParams.put("addimg", attachImages);
		fileParams.put("delimg", deleteImages);
		fileParams.put("addfile", attachAudios);
		fileParams.put("delfile", deleteAudios);
		RequestHelper.postRequestWithMap(context, "http://api.example/question/answer/update", true, formData, fileParams, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues formData, JSONObject resultJson) throws JSONException {
				AnswerInfo answer = JsonUtils.readBean(resultJson, "answer", AnswerInfo.class);
				RequestHelper.notifySuccess(answer, callback);
			}	
		});
	}
	/** 删除问题回答*/
	public static void deleteAnswer(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/answer/delete", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// The success value is the new count_answer boxed as a Long, not the deleted
				// answer.
				long countAnswer = resultJson.getLong("count_answer");
				RequestHelper.notifySuccess(countAnswer, callback);
			}
		});
	}
	/** 获取问题回答详情*/
	public static void getAnswerDetail(Context context, ContentValues params, final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/answer/detail", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				AnswerInfo answer = JsonUtils.readBean(resultJson, "answer", AnswerInfo.class);
				// The reply also carries the question's creator, read as a UserInfoOther and
				// stored beside the answer under question_creator.
				UserInfoOther questionCreator = JsonUtils.readBean(resultJson, "question_creator", UserInfoOther.class);
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("answer", answer);
				data.put("question_creator", questionCreator);
				RequestHelper.notifySuccess(data, callback);
			}
		});
	}
	
	/** 获取该问题的回答列表*/
	public static void getAnswerList(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/answer/list", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				ArrayList<AnswerInfo> answers = JsonUtils.readBeanArray(resultJson, "answers", AnswerInfo.class);	
				// This list pages with the Boolean has_more instead of total_page, so a caller
				// keeps loading while data.get("has_more") is true.
				boolean hasMore = resultJson.getBoolean("has_more");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("answers", answers);
				data.put("has_more", hasMore);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}

	/** 为问题回答点赞*/
	public static void praiseAnswer(Context context, ContentValues params, final ApiCallback callback) {
		// This call is a GET request like followQuestion, and the new count_praise comes back as a
		// Long.
		RequestHelper.getRequestWithParams(context, "http://api.example/question/answer/praise", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				long countPraise = resultJson.getLong("count_praise");
				RequestHelper.notifySuccess(countPraise, callback);
			}
		});
	}
	
	/** 获取回答评论列表*/
	public static void getAnswerComments(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.postRequestWithParams(context, "http://api.example/question/answer/comment/list", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// Comments page the same way as getAnswerList, with a has_more flag beside the
				// list.
				ArrayList<AnswerComment> comments = JsonUtils.readBeanArray(resultJson, "comments", AnswerComment.class);	
				boolean hasMore = resultJson.getBoolean("has_more");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("comments", comments);
				data.put("has_more", hasMore);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	/** 添加回答评论*/
	public static void addAnswerComment(Context context, ContentValues params,final ApiCallback callback) {
		// This call is a GET request. The new comment bean is read first, then count_comment, and
		// both go into one map.
		RequestHelper.getRequestWithParams(context, "http://api.example/question/answer/comment/add", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				AnswerComment comment = JsonUtils.readBean(resultJson, "comment", AnswerComment.class);
				long countComment = resultJson.getLong("count_comment");
				HashMap<String,Object> data = new HashMap<String, Object>();
				data.put("comment", comment);
				data.put("count_comment", countComment);
				RequestHelper.notifySuccess(data, callback);
			}
		});	
	}
	/** 删除回答评论*/
	public static void deleteAnswerComment(Context context, ContentValues params,final ApiCallback callback) {
		RequestHelper.getRequestWithParams(context, "http://api.example/question/answer/comment/del", true, params, callback, new RequestHelper.ResultHandler() {
			@Override
			public void onResult(Context context, ContentValues params,JSONObject resultJson) throws JSONException {
				// Only the updated count_comment is returned, boxed as a Long.
				long countComment = resultJson.getLong("count_comment");
				RequestHelper.notifySuccess(countComment, callback);
			}
		});	
	}
}
