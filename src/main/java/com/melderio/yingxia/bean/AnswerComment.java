/*
 * Carries one comment on an answer: numeric ids for itself, the answer, the author and the comment
 * replied to, plus its text, a creation stamp and two optional nested user summaries. Only the
 * content getter gives a default (empty text). The id getters return 0 while unset, and the user
 * getters may return null. toString walks the same getters and writes the literal text null for
 * absent users.
 */
package com.melderio.yingxia.bean;

/**
 * 答案评论
 */
public class AnswerComment extends Bean {
	private long id;
	private long answer_id;
	private long uid;
	private long reply_to;
	private String content;
	private long t_create;
	/**
	 * user and reply_to_user are set apart from uid and reply_to, and nothing in this class keeps
	 * each pair in agreement.
	 */
	private UserInfoSimple user;
	private UserInfoSimple reply_to_user;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getAnswer_id() {
		return answer_id;
	}
	public void setAnswer_id(long answer_id) {
		this.answer_id = answer_id;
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
	    sb.append("AnswerComment:[");
	    sb.append("id").append("=").append(getId()).append(",");
	    sb.append("answer_id").append("=").append(getAnswer_id()).append(",");
	    sb.append("uid").append("=").append(getUid()).append(",");
	    sb.append("reply_to").append("=").append(getReply_to()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    sb.append("t_create").append("=").append(getT_create()).append(",");
	    // The nested users are checked for null first, so a comment with no user data attached
	    // still prints instead of throwing.
	    sb.append("user").append("=").append(((getUser() != null) ? getUser().toString() : "null")).append(",");
	    sb.append("reply_to_user").append("=").append(((getReply_to_user() != null) ? getReply_to_user().toString() : "null"));
	    sb.append("]");
	    return sb.toString();
    }
}
