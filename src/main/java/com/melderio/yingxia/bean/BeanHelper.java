/*
 * Converts the app's beans to and from Android database rows, and keeps beans already in memory in
 * step with freshly fetched copies. Each toContentValues overload writes a bean's getters under
 * fixed column names, and the matching cursorTo method reads those same names back from the
 * cursor's current row, so both sides of a pair must change together. List fields are stored as
 * their toString text and rebuilt with StringUtils.toList. Video and file attachments go through
 * JsonUtils. The sync methods copy selected fields from a new object into a stored one, and the
 * index lookups find where an id sits in a list.
 */
package com.melderio.yingxia.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.StringUtils;

import java.util.ArrayList;

/*
 *
 *辅助类用于将各种Bean对象以及结构的操作简化
 */
public class BeanHelper {
    
    /**
     * 将UserInfo对象转换为ContentValues对象，用于数据库操作
     */
    public static ContentValues toContentValues(UserInfo userinfo) {
        // The column names here are the keys cursorToUserInfo reads back, so a name changed on one
        // side alone leaves that field out of the round trip.
        ContentValues value = new ContentValues();
        value.put("uid", userinfo.getUid());
        value.put("name", userinfo.getName());
        value.put("note", userinfo.getNote());
        value.put("intro", userinfo.getIntro());
        // The intro image list is stored as the text of its toString, and cursorToUserInfo turns
        // that text back into a list with StringUtils.toList.
        value.put("intro_imgs", userinfo.getIntro_imgs().toString());
        value.put("head_img", userinfo.getHead_img());
        value.put("sex", userinfo.getSex());
        value.put("level", userinfo.getLevel());
        value.put("point", userinfo.getPoint());
        value.put("company", userinfo.getCompany());
        value.put("position", userinfo.getPosition());
        value.put("phone_country", userinfo.getPhone_country());
        value.put("phone", userinfo.getPhone());
        value.put("count_question", userinfo.getCount_question());
        value.put("count_topic", userinfo.getCount_topic());
        value.put("count_community", userinfo.getCount_community());
        value.put("wx_openid", userinfo.getWx_openid());
        value.put("wx_unionid", userinfo.getWx_unionid());
        return value;
    }
    
    public static ContentValues toContentValues(UserInfoSimple userinfo) {
        // Writes only the five columns that cursorToUserInfoSimple reads; every other profile
        // field is left out of this row.
        ContentValues value = new ContentValues();
        value.put("uid", userinfo.getUid());
        value.put("name", userinfo.getName());
        value.put("note", userinfo.getNote());
        value.put("head_img", userinfo.getHead_img());
        value.put("level", userinfo.getLevel());
        return value;
    }
    
    /**
     * 将UserFeed对象转换为ContentValues对象，用于数据库操作
     */
    public static ContentValues toContentValues(UserFeed feed) {
        // Each column written here is read back under the same name by cursorToUserFeed, which
        // uses getLong for the id, sender, time and count columns and getString for the rest.
        ContentValues value = new ContentValues();
        value.put("uid", feed.getUid());
        value.put("feed_type", feed.getFeed_type());
        value.put("feed_id", feed.getFeed_id());
        value.put("channel_id", feed.getChannel_id());
        value.put("latest_message", feed.getLatest_message());
        value.put("latest_message_sender", feed.getLatest_message_sender());
        value.put("t_latest_message", feed.getT_latest_message());
        value.put("count_new", feed.getCount_new());
        return value;
    }
    
    public static ContentValues toContentValues(ArticleDraft draft) {
        ContentValues value = new ContentValues();
        value.put("cid", draft.getCid());
        value.put("cname", draft.getCname());
        value.put("content", draft.getContent());
        value.put("imgs", draft.getImgs().toString());
        // A null result from the JSON writer is stored as an empty string, so the video column
        // always gets text rather than SQL null.
        String video_json_string = JsonUtils.writeBeanToJson(draft.getVideo());
        value.put("video", (video_json_string == null)?"":video_json_string);
        value.put("topics", draft.getTopics().toString());
        value.put("t", draft.getT());
        return value;
    }
    
    public static ContentValues toContentValues(AnswerDraft draft) {
        ContentValues value = new ContentValues();
        value.put("question_id", draft.getQuestion_id());
        value.put("question_title", draft.getQuestion_title());
        value.put("content", draft.getContent());
        value.put("imgs", draft.getImgs().toString());
        String video_json_string = JsonUtils.writeBeanToJson(draft.getVideo());
        value.put("video", (video_json_string == null)?"":video_json_string);
        
        // Files get the same treatment as the video: their JSON text is stored, or an empty string
        // when the writer returns null.
        String files_json_string = JsonUtils.writeBeanToJson(draft.getFiles());
        value.put("files", (files_json_string == null)?"":files_json_string);
        
        value.put("t", draft.getT());
        return value;
    }
    
    /**
     * 将数据库游标中的UserInfo表中的一行数据转换为UserInfo对象
     */
    public static UserInfo cursorToUserInfo(Cursor cursor) {
        UserInfo userinfo = new UserInfo();
        // Reads only the cursor's current row, so the caller must have moved the cursor onto a row
        // first; this method does not move or close the cursor.
        userinfo.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
        userinfo.setName(cursor.getString(cursor.getColumnIndex("name")));
        userinfo.setNote(cursor.getString(cursor.getColumnIndex("note")));
        userinfo.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
        // Rebuilds the image list from the toString text written by toContentValues(UserInfo).
        userinfo.setIntro_imgs(StringUtils.toList(cursor.getString(cursor.getColumnIndex("intro_imgs"))));
        userinfo.setHead_img(cursor.getString(cursor.getColumnIndex("head_img")));
        userinfo.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
        userinfo.setLevel(cursor.getLong(cursor.getColumnIndex("level")));
        userinfo.setPoint(cursor.getLong(cursor.getColumnIndex("point")));
        userinfo.setCompany(cursor.getString(cursor.getColumnIndex("company")));
        userinfo.setPosition(cursor.getString(cursor.getColumnIndex("position")));
        userinfo.setPhone_country(cursor.getString(cursor.getColumnIndex("phone_country")));
        userinfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        userinfo.setCount_question(cursor.getLong(cursor.getColumnIndex("count_question")));
        userinfo.setCount_topic(cursor.getLong(cursor.getColumnIndex("count_topic")));
        userinfo.setCount_community(cursor.getLong(cursor.getColumnIndex("count_community")));
        userinfo.setWx_openid(cursor.getString(cursor.getColumnIndex("wx_openid")));
        userinfo.setWx_unionid(cursor.getString(cursor.getColumnIndex("wx_unionid")));
        return userinfo;
    }
    
    public static UserInfoSimple cursorToUserInfoSimple(Cursor cursor) {
        // Reads only the five columns written by toContentValues(UserInfoSimple), so a full user
        // row that holds these columns can also be read this way.
        UserInfoSimple userinfo = new UserInfoSimple();
        userinfo.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
        userinfo.setName(cursor.getString(cursor.getColumnIndex("name")));
        userinfo.setNote(cursor.getString(cursor.getColumnIndex("note")));
        userinfo.setHead_img(cursor.getString(cursor.getColumnIndex("head_img")));
        userinfo.setLevel(cursor.getLong(cursor.getColumnIndex("level")));
        return userinfo;
    }
    
    
    public static UserFeed cursorToUserFeed(Cursor cursor) {
        UserFeed userFeed = new UserFeed();
        userFeed.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
        userFeed.setFeed_type(cursor.getString(cursor.getColumnIndex("feed_type")));
        userFeed.setFeed_id(cursor.getLong(cursor.getColumnIndex("feed_id")));
        userFeed.setChannel_id(cursor.getString(cursor.getColumnIndex("channel_id")));
        userFeed.setLatest_message(cursor.getString(cursor.getColumnIndex("latest_message")));
        userFeed.setLatest_message_sender(cursor.getLong(cursor.getColumnIndex("latest_message_sender")));
        userFeed.setT_latest_message(cursor.getLong(cursor.getColumnIndex("t_latest_message")));
        userFeed.setCount_new(cursor.getLong(cursor.getColumnIndex("count_new")));
        return userFeed; 
    }
    
    public static ArticleDraft cursorToArticleDraft(Cursor cursor) {
        ArticleDraft draft = new ArticleDraft();
        draft.setCid(cursor.getLong(cursor.getColumnIndex("cid")));
        draft.setCname(cursor.getString(cursor.getColumnIndex("cname")));
        draft.setContent(cursor.getString(cursor.getColumnIndex("content")));
        draft.setImgs(StringUtils.toList(cursor.getString(cursor.getColumnIndex("imgs"))));
        
        // The video column holds JSON written by toContentValues(ArticleDraft), or an empty string
        // when that writer returned null; readBean turns the text back into a FileInfo.
        String video_string = cursor.getString(cursor.getColumnIndex("video"));
        FileInfo fileinfo = JsonUtils.readBean(video_string, FileInfo.class);
        draft.setVideo(fileinfo);
        
        draft.setTopics(StringUtils.toList(cursor.getString(cursor.getColumnIndex("topics"))));
        draft.setT(cursor.getLong(cursor.getColumnIndex("t")));
        return draft;
    }
    
    public static AnswerDraft cursorToAnswerDraft(Cursor cursor) {
        AnswerDraft draft = new AnswerDraft();
        draft.setQuestion_id(cursor.getLong(cursor.getColumnIndex("question_id")));
        draft.setQuestion_title(cursor.getString(cursor.getColumnIndex("question_title")));
        draft.setContent(cursor.getString(cursor.getColumnIndex("content")));
        draft.setImgs(StringUtils.toList(cursor.getString(cursor.getColumnIndex("imgs"))));
        
        String video_string = cursor.getString(cursor.getColumnIndex("video"));
        FileInfo video = JsonUtils.readBean(video_string, FileInfo.class);
        draft.setVideo(video);
        
        String files_string = cursor.getString(cursor.getColumnIndex("files"));
        // The files column is decoded as a JSON array into a list of FileInfo, the reverse of what
        // toContentValues(AnswerDraft) writes.
        ArrayList<FileInfo> files = JsonUtils.readBeanArray(files_string, FileInfo.class);
        draft.setFiles(files);
        
        
        draft.setT(cursor.getLong(cursor.getColumnIndex("t")));
        return draft;
    }
    
    
    /**
     * 将新获取的Article对象的部分字段属性同步到原存储Article中
     */
    public static void syncArticle(Article original_item, Article new_item) {
    	// Nothing happens unless both arguments are non-null. Only top, the comment and praise
    	// counters, and the my_praise and my_favorite flags are copied. Every other field of
    	// original_item keeps its stored value, and the same object stays in place.
    	if(original_item!=null && new_item!=null){
    		original_item.setTop(new_item.getTop());
    		original_item.setCount_comment(new_item.getCount_comment());
    		original_item.setCount_praise(new_item.getCount_praise());
    		original_item.setMy_praise(new_item.getMy_praise());
    		original_item.setMy_favorite(new_item.getMy_favorite());
    	}
    }
    
    
    public static void syncAnswerInfo(AnswerInfo original_item, AnswerInfo new_item) {
    	// Copies the same counters and flags as syncArticle, without the top field; if either
    	// argument is null, nothing happens.
    	if(original_item!=null && new_item!=null){
    		original_item.setCount_comment(new_item.getCount_comment());
    		original_item.setCount_praise(new_item.getCount_praise());
    		original_item.setMy_praise(new_item.getMy_praise());
    		original_item.setMy_favorite(new_item.getMy_favorite());
    	}
    }
    
    
    /**
     * 将新获取的CommunityInfo的部分字段同步到原本地存储的CommunityInfo中
     */
    public static void syncCommunityInfo(CommunityInfo original_item, CommunityInfo new_item) {
        // Only the name, head image, note and intro are refreshed. The cid, uid, intro images and
        // counts stay as they were.
        if (original_item!=null && new_item!=null){
            original_item.setName(new_item.getName());
            original_item.setHead_img(new_item.getHead_img());
            original_item.setNote(new_item.getNote());
            original_item.setIntro(new_item.getIntro());
        }
    }
    
    /**
     * 在ArrayList<CommunityInfo>对象中根据Community Id来获取位置index
     */
    public static int getCommunityInfoIndexById(ArrayList<CommunityInfo> list, long id) {
        // Scans the list in order and returns the first position whose cid equals id, or -1 when
        // no entry matches or CollectionUtils.size reports no elements. For cids [5, 9, 9] and id
        // 9, the result is 1 because the loop stops at the first match.
        int index = -1;
        if (CollectionUtils.size(list) > 0) {
            int length = list.size();
            for (int i=0; i < length; i++) {
                if (list.get(i).getCid() == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    
    /**
     * 在ArrayList<Article>对象中根据Id来获取位置index
     */
    public static int getArticleIndexById(ArrayList<Article> list, long id) {
        // Uses the same first-match scan on getId. Callers must check for -1 before using the
        // result to index into the list.
        int index = -1;
        if (CollectionUtils.size(list) > 0) {
            int length = list.size();
            for (int i=0; i < length; i++) {
                if (list.get(i).getId() == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    /**
     * Same scan over question ids: the first matching position, or -1.
     */
    public static int getQuestionInfoIndexById(ArrayList<QuestionInfo> list, long id) {
        int index = -1;
        if (CollectionUtils.size(list) > 0) {
            int length = list.size();
            for (int i=0; i < length; i++) {
                if (list.get(i).getId() == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    
    /**
     * Same scan over answer ids: the first matching position, or -1.
     */
    public static int getAnswerInfoIndexById(ArrayList<AnswerInfo> list, long id) {
        int index = -1;
        if (CollectionUtils.size(list) > 0) {
            int length = list.size();
            for (int i=0; i < length; i++) {
                if (list.get(i).getId() == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    
    /**
     * Same scan over topic ids: the first matching position, or -1.
     */
    public static int getTopicInfoIndexById(ArrayList<TopicInfo> list, long id) {
        int index = -1;
        if (CollectionUtils.size(list) > 0) {
            int length = list.size();
            for (int i=0; i < length; i++) {
                if (list.get(i).getId() == id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

}
