/*
 * Holds the fields of one promoted article for transport and display. String getters turn null
 * into empty text, and toString builds a one-line dump from those getters. Because it extends
 * Bean, it is Serializable.
 */
package com.melderio.yingxia.bean;

/**
 * 推广的文章
 */
public class AdArticle extends Bean {
	private long id;
	private String img_head;
	private String title;	
    private String desc;
    private String content;
    private long t_create;
    
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getImg_head() {
		return (img_head == null) ? "" : img_head;
	}
	public void setImg_head(String img_head) {
		this.img_head = img_head;
	}
	public String getTitle() {
		return (title == null) ? "" : title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDesc() {
		return (desc == null) ? "" : desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getContent() {
		return (content == null) ? "" : content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getT_create() {
		return t_create;
	}
	public void setT_create(long t_create) {
		this.t_create = t_create;
	}	
	
	@Override
    public String toString() {
	    // Each field is read through its getter, so an unset string prints as nothing. For
	    // example, with id 7 and nothing else set, the result is
	    // AdArticle:[id=7,title=,img_head=,desc=,content=,t_create=0], with title listed before
	    // img_head.
	    StringBuilder sb = new StringBuilder();
	    sb.append("AdArticle:[");
	    sb.append("id").append("=").append(getId()).append(",");
	    sb.append("title").append("=").append(getTitle()).append(",");
	    sb.append("img_head").append("=").append(getImg_head()).append(",");
	    sb.append("desc").append("=").append(getDesc()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    sb.append("t_create").append("=").append(getT_create());
	    sb.append("]");
	    return sb.toString();
    }	
}
