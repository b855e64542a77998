/*
 * Issues the project endpoints: propose, join, detail, next stage and list. Each adds the common
 * parameters to the caller's ContentValues and sends them through RequestHelper, by GET for
 * propose, join and next stage and by POST for detail and list. Replies with a success status are
 * mapped to beans and delivered to the callback, and replies with several parts arrive as a
 * HashMap keyed by the JSON field names. Only proposeProject writes to local storage, saving the
 * returned feed through UserFeedDao.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.service.database.UserFeedDao;
import com.melderio.yingxia.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectApi {

    /**
     * Clears the feed's new-item count and saves the feed locally before notifying, so a screen
     * that reads UserFeedDao from onSuccess already sees it inserted or updated with a zero count.
     * A null feed is not stored but is still put in the map, as are project and message, whatever
     * JsonUtils returned for them.
     */
    public static void proposeProject(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/project/propose", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                ProjectInfo project = JsonUtils.readBean(result, "project", ProjectInfo.class);
                ChatMessage message = JsonUtils.readBean(result, "message", ChatMessage.class);
                UserFeed feed = JsonUtils.readBean(result, "feed", UserFeed.class);
                if (feed != null) {
                    feed.setCount_new(0L);
                    UserFeedDao.getInstance(context).insertOrUpdate(feed);
                }
                HashMap<String, Object> data = new HashMap<>();
                data.put("project", project);
                data.put("feed", feed);
                data.put("message", message);
                RequestHelper.notifySuccess(data, callback);

            }
        });
    }

    /**
     * Reports success with a null result, so callers learn only that the server returned the OK
     * status; any other fields in the reply are ignored.
     */
    public static void joinProject(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/project/join", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                RequestHelper.notifySuccess(null, callback);

            }
        });
    }

    /**
     * The "files" entries are parsed as ChatMessage beans and delivered under "files", next to the
     * project.
     */
    public static void getProjectDetail(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/project/detail", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                ProjectInfo project = JsonUtils.readBean(result, "project", ProjectInfo.class);
                ArrayList<ChatMessage> file = JsonUtils.readBeanArray(result, "files", ChatMessage.class);
                HashMap<String, Object> data = new HashMap<>();
                data.put("project", project);
                data.put("files", file);
                RequestHelper.notifySuccess(data, callback);

            }
        });
    }

    /**
     * Delivers the updated project and the "message" bean from the same reply, keyed "project" and
     * "message".
     */
    public static void advanceProjectStage(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.getRequestWithParams(context, "http://api.example/project/next_stage", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                ProjectInfo project = JsonUtils.readBean(result, "project", ProjectInfo.class);
                ChatMessage message = JsonUtils.readBean(result, "message", ChatMessage.class);
                HashMap<String, Object> data = new HashMap<>();
                data.put("project", project);
                data.put("message", message);
                RequestHelper.notifySuccess(data, callback);
            }
        });
    }

    /**
     * Delivers the "projects" array directly as an ArrayList of ProjectInfo rather than wrapping
     * it in a map.
     */
    public static void listProjects(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/project/list", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                ArrayList<ProjectInfo> project = JsonUtils.readBeanArray(result, "projects", ProjectInfo.class);
                RequestHelper.notifySuccess(project, callback);

            }
        });
    }
}
