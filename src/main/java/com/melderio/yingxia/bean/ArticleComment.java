/*
 * Holds one comment on an article, matching AnswerComment but with article_id in place of
 * answer_id. It keeps ids for the comment, article, author and replied-to comment, the text, a
 * creation stamp and two optional user summaries. Content reads as empty text when unset, and the
 * user getters may return null. toString prints every field on one line.
 */
package com.melderio.yingxia.bean;

/**
 * 文章评论
 */
public class ArticleComment extends Bean {
	private long id;
	private long article_id;
	private long uid;
	private long reply_to;
	private String content;
	private long t_create;
	private UserInfoSimple user;
	private UserInfoSimple reply_to_user;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getArticle_id() {
		return article_id;
	}
	public void setArticle_id(long article_id) {
		this.article_id = article_id;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public long getReply_to() {
		return reply_to;
	}
	public void setReply_to(long reply_to) {
		this.reply_to = reply_to;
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
	public UserInfoSimple getUser() {
		return user;
	}
	public void setUser(UserInfoSimple user) {
		this.user = user;
	}
	public UserInfoSimple getReply_to_user() {
		return reply_to_user;
	}
	public void setReply_to_user(UserInfoSimple reply_to_user) {
		this.reply_to_user = reply_to_user;
	}
	
	@Override
    public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("ArticleComment:[");
	    sb.append("id").append("=").append(getId()).append(",");
	    sb.append("article_id").append("=").append(getArticle_id()).append(",");
	    sb.append("uid").append("=").append(getUid()).append(",");
	    sb.append("reply_to").append("=").append(getReply_to()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    sb.append("t_create").append("=").append(getT_create()).append(",");
	    // These two lines read the fields directly rather than through getUser and
	    // getReply_to_user. The output matches only while those getters return the raw field, so a
	    // later change to them would not show up here.
	    sb.append("user").append("=").append((user != null) ? user.toString() : "null").append(",");
	    sb.append("reply_to_user").append("=").append((reply_to_user != null) ? reply_to_user.toString() : "null");
	    sb.append("]");
	    return sb.toString();
    }
}
