/*
 * Models an answer as shown to a reader: ids linking it to its question and author, its text and
 * media, praise and comment counts, an is_old value, a creation stamp, optional nested user and
 * question summaries, and per-viewer praise and favorite flags. It implements SearchResultBean, so
 * it can be used wherever that type is expected. Strings and lists fall back to empty values in
 * their getters, ids and counts read 0 until set, and the nested objects stay null when unset.
 * toString relies on those same getters.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

public class AnswerInfo extends Bean implements SearchResultBean {
	private long id;
	private long question_id;
	private long uid;
	private String content;
	private ArrayList<String> imgs;
	private long count_praise;
	private long count_comment;
	/**
	 * Unlike AnswerDraft, the attachments and the video are plain strings here rather than
	 * FileInfo objects.
	 */
	private ArrayList<String> files;
	private String video;
	private int is_old;
	private long t_create;
	private UserInfoSimple user;
	private QuestionInfoSimple question;
	/**
	 * Both booleans default to false, so an answer built without viewer data reads as neither
	 * praised nor favorited.
	 */
	private boolean my_praise;//是否点赞
	private boolean my_favorite;//是否收藏
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getQuestion_id() {
		return question_id;
	}
	public void setQuestion_id(long question_id) {
		this.question_id = question_id;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public String getContent() {
		return (content == null) ? "" : content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * A null imgs yields a new empty list on each call that is not kept on the object. Callers
	 * must use setImgs rather than adding to the result. getFiles works the same way.
	 */
	public ArrayList<String> getImgs() {
		return (imgs == null) ? (new ArrayList<String>()) : imgs;
	}
	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}
	public long getCount_praise() {
		return count_praise;
	}
	public void setCount_praise(long count_praise) {
		this.count_praise = count_praise;
	}
	public long getCount_comment() {
		return count_comment;
	}
	public void setCount_comment(long count_comment) {
		this.count_comment = count_comment;
	}
	public int getIs_old() {
		return is_old;
	}
	public void setIs_old(int is_old) {
		this.is_old = is_old;
	}
	public long getT_create() {
		return t_create;
	}
	public void setT_create(long t_create) {
		this.t_create = t_create;
	}
	public ArrayList<String> getFiles() {
		return (files == null) ? (new ArrayList<String>()) : files;
	}
	public void setFiles(ArrayList<String> files) {
		this.files = files;
	}
	public String getVideo() {
		return (video == null) ? "" : video;
	}
	public void setVideo(String video) {
		this.video = video;
	}
	public UserInfoSimple getUser() {
		return user;
	}
	public void setUser(UserInfoSimple user) {
		this.user = user;
	}
	public boolean getMy_praise() {
		return my_praise;
	}
	public void setMy_praise(boolean my_praise) {
		this.my_praise = my_praise;
	}
	public boolean getMy_favorite() {
		return my_favorite;
	}
	public void setMy_favorite(boolean my_favorite) {
		this.my_favorite = my_favorite;
	}
	public QuestionInfoSimple getQuestion() {
		return question;
	}
	public void setQuestion(QuestionInfoSimple question) {
		this.question = question;
	}
	
	@Override
    public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("AnswerInfo:[");
	    sb.append("id").append("=").append(getId()).append(",");
	    sb.append("question_id").append("=").append(getQuestion_id()).append(",");
	    sb.append("uid").append("=").append(getUid()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    sb.append("imgs").append("=").append(getImgs().toString()).append(",");
	    sb.append("count_praise").append("=").append(getCount_praise()).append(",");
	    sb.append("count_comment").append("=").append(getCount_comment()).append(",");
	    sb.append("files").append("=").append(getFiles().toString()).append(",");
	    // getVideo never returns null, so this toString call cannot throw. An unset video prints
	    // as video= with nothing after it.
	    sb.append("video").append("=").append(getVideo().toString()).append(",");
	    sb.append("is_old").append("=").append(getIs_old()).append(",");
	    sb.append("t_create").append("=").append(getT_create()).append(",");
	    sb.append("user").append("=").append((getUser() != null) ? getUser().toString() : "null").append(",");
	    sb.append("my_praise").append("=").append(getMy_praise()).append(",");
	    sb.append("my_favorite").append("=").append(getMy_favorite()).append(",");
	    sb.append("question").append("=").append((getQuestion() != null) ? getQuestion().toString() : "null");
	    sb.append("]");
	    return sb.toString();
    }
}
