/*
 * Keeps an unsent answer draft: the target question, its text, an image list, one video file,
 * attached files and a long named t. Strings and lists come back as empty text or a fresh empty
 * list in place of null, while getVideo can return null. toString lays out every field through
 * those getters.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

/**
 * 答案草稿
 */
public class AnswerDraft extends Bean {
	private long question_id;//问题id
	private String question_title;//问题标题
	private String content;//答案文字描述
	private ArrayList<String> imgs;//图片
	private FileInfo video;//视频
	private ArrayList<FileInfo> files;//附件
	private long t;//草稿时间
	
	public long getQuestion_id() {
		return question_id;
	}
	public void setQuestion_id(long question_id) {
		this.question_id = question_id;
	}
	public String getQuestion_title() {
		return (question_title == null) ? "" : question_title;
	}
	public void setQuestion_title(String question_title) {
		this.question_title = question_title;
	}
	public String getContent() {
		return (content == null) ? "" : content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * When imgs is null, each call builds a new list that is never stored, so items added to the
	 * returned list are lost. Call setImgs to keep them. getFiles behaves the same way.
	 */
	public ArrayList<String> getImgs() {
		return (imgs == null) ? (new ArrayList<String>()) : imgs;
	}
	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}
	public FileInfo getVideo() {
		return video;
	}
	public void setVideo(FileInfo video) {
		this.video = video;
	}
	public ArrayList<FileInfo> getFiles() {
		return (files == null) ? (new ArrayList<FileInfo>()) : files;
	}
	public void setFiles(ArrayList<FileInfo> files) {
		this.files = files;
	}
	public long getT() {
		return t;
	}
	public void setT(long t) {
		this.t = t;
	}
	
	@Override
    public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("AnswerDraft:[");
	    sb.append("question_id").append("=").append(getQuestion_id()).append(",");
	    sb.append("question_title").append("=").append(getQuestion_title()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    sb.append("imgs").append("=").append(getImgs().toString()).append(",");
	    // video needs this null check because, unlike the strings and lists, its getter has no
	    // default.
	    sb.append("video").append("=").append((getVideo() == null) ? "null" : getVideo().toString()).append(",");
	    sb.append("files").append("=").append(getFiles().toString()).append(",");
	    sb.append("t").append("=").append(getT());
	    sb.append("]");
	    return sb.toString();
    }	
}
