/*
 * Fetches version information and search results. Both calls add the common parameters (app key,
 * access token, version) to the caller's ContentValues and post them through RequestHelper. When
 * the reply has a success status, the named JSON fields are turned into bean objects and passed to
 * the callback.
 */
package com.melderio.yingxia.service.api;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.VersionInfo;
import com.melderio.yingxia.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoApi {

    /**
     * Passes the VersionInfo read from the "version" field to onSuccess. What arrives when that
     * field is absent is decided by JsonUtils.readBean.
     */
    public static void getVersionInfo(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/info/version", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                VersionInfo version = JsonUtils.readBean(result, "version", VersionInfo.class);
                RequestHelper.notifySuccess(version, callback);
            }
        });
    }

    /**
     * Reads six result lists and delivers them in one HashMap whose keys repeat the JSON field
     * names, so callers must cast each value back to its ArrayList type. "articles" and
     * "favorite_articles" both map to Article and differ only by key.
     */
    public static void search(Context context, ContentValues cv, final ApiCallback callback) {
        RequestHelper.postRequestWithParams(context, "http://api.example/search", true, cv, callback, new RequestHelper.ResultHandler() {
            @Override
            public void onResult(Context context, ContentValues requestValues, JSONObject result) throws JSONException {
                ArrayList<QuestionInfo> questions = JsonUtils.readBeanArray(result, "questions", QuestionInfo.class);
                ArrayList<CommunityInfo> communities = JsonUtils.readBeanArray(result, "communities", CommunityInfo.class);
                ArrayList<Article> articles = JsonUtils.readBeanArray(result, "articles", Article.class);
                ArrayList<ProjectInfo> projects = JsonUtils.readBeanArray(result, "projects", ProjectInfo.class);
                ArrayList<AnswerInfo> answers = JsonUtils.readBeanArray(result, "favorite_answers", AnswerInfo.class);
                ArrayList<Article> articleInfos = JsonUtils.readBeanArray(result, "favorite_articles", Article.class);
                // These keys must stay in step with the lookups in search callers, because
                // renaming one on either side makes HashMap.get return null for that list.
                HashMap<String, Object> data = new HashMap<>();
                data.put("questions", questions);
                data.put("communities", communities);
                data.put("articles", articles);
                data.put("projects", projects);
                data.put("favorite_answers", answers);
                data.put("favorite_articles", articleInfos);
                RequestHelper.notifySuccess(data, callback);

            }
        });
    }
}
