/*
 * Stores an article draft: the community id and name, its text, an image list, one FileInfo video,
 * a topic list and a long named t. Getters replace null strings with empty text and null lists
 * with new empty lists, but getVideo may return null.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

/**
 * 文章草稿
 */
public class ArticleDraft extends Bean {
	private long cid;
	private String cname;
	private String content;
    private ArrayList<String> imgs; 
    private FileInfo video;
    private ArrayList<String> topics;//话题
    private long t;
    
	public long getCid() {
		return cid;
	}
	public void setCid(long cid) {
		this.cid = cid;
	}
	public String getCname() {
		return (cname == null) ? "" : cname;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	public String getContent() {
		return (content == null) ? "" : content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	/**
	 * When imgs is null, a fresh list is returned and not saved back, so changes to it are
	 * dropped. The same applies to getTopics.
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
	public ArrayList<String> getTopics() {
		return (topics == null) ? (new ArrayList<String>()) : topics;
	}
	public void setTopics(ArrayList<String> topics) {
		this.topics = topics;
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
	    sb.append("ArticleDraft:[");
	    sb.append("cid").append("=").append(getCid()).append(",");
	    sb.append("cname").append("=").append(getCname()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    // The lists are appended as objects, which StringBuilder turns into their toString text;
	    // an unset list gives imgs=[].
	    sb.append("imgs").append("=").append(getImgs()).append(",");
	    sb.append("video").append("=").append((getVideo() == null) ? "null" : getVideo().toString()).append(",");
	    sb.append("topics").append("=").append(getTopics()).append(",");
	    sb.append("t").append("=").append(getT());
	    sb.append("]");
	    return sb.toString();
    }	
}
