/*
 * Represents a posted article: its id, owning community id, author id, a numeric top value, text,
 * comment and praise counts, creation stamp, images, topics, a video string, optional author and
 * community objects, and two viewer flags. Like AnswerInfo, it implements SearchResultBean.
 * Getters turn null strings into empty text and null lists into fresh empty lists, while the user
 * and community getters return null when unset. toString puts every field through those getters
 * onto one bracketed line.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

/**
 * 文章
 */
public class Article extends Bean implements SearchResultBean {
	private long id; 
	private long cid; //所属社区
	private long uid; //用户
	/**
	 * top is a long, not a boolean, and this class places no limit on which values it may hold.
	 */
	private long top; //置顶
	private String content;
	private long count_comment;
	private long count_praise;
	private long t_create;
	private ArrayList<String> imgs;
	private ArrayList<String> topics;//话题
	private String video; //视频
	private UserInfoSimple user;
	private CommunityInfo from_community;
    /**
     * Both viewer flags stay false until set.
     */
    private boolean my_praise;//是否点赞
    private boolean my_favorite;//是否收藏
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCid() {
		return cid;
	}
	public void setCid(long cid) {
		this.cid = cid;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public long getTop() {
		return top;
	}
	public void setTop(long top) {
		this.top = top;
	}
	public String getContent() {
		return (content == null) ? "" : content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getCount_comment() {
		return count_comment;
	}
	public void setCount_comment(long count_comment) {
		this.count_comment = count_comment;
	}
	public long getCount_praise() {
		return count_praise;
	}
	public void setCount_praise(long count_praise) {
		this.count_praise = count_praise;
	}
	public long getT_create() {
		return t_create;
	}
	public void setT_create(long t_create) {
		this.t_create = t_create;
	}	
	public ArrayList<String> getImgs() {
		return (imgs == null) ? (new ArrayList<String>()) : imgs;
	}
	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}	
	/**
	 * A null topics list gives a new empty list on each call that is not written back, so
	 * additions to it vanish. Use setTopics to keep changes. getImgs works the same way.
	 */
	public ArrayList<String> getTopics() {
		return (topics == null) ? (new ArrayList<String>()) : topics;
	}
	public void setTopics(ArrayList<String> topics) {
		this.topics = topics;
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
	public CommunityInfo getFrom_community() {
		return from_community;
	}
	public void setFrom_community(CommunityInfo from_community) {
		this.from_community = from_community;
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
	
	@Override
    public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("Article:[");
	    sb.append("id").append("=").append(getId()).append(",");
	    sb.append("cid").append("=").append(getCid()).append(",");
	    sb.append("uid").append("=").append(getUid()).append(",");
	    sb.append("top").append("=").append(getTop()).append(",");
	    sb.append("content").append("=").append(getContent()).append(",");
	    sb.append("count_comment").append("=").append(getCount_comment()).append(",");
	    sb.append("count_praise").append("=").append(getCount_praise()).append(",");
	    sb.append("t_create").append("=").append(getT_create()).append(",");
	    // If imgs holds a.jpg and b.jpg, this entry reads imgs=[a.jpg, b.jpg], following
	    // ArrayList.toString. An unset list prints as imgs=[].
	    sb.append("imgs").append("=").append(getImgs().toString()).append(",");
	    sb.append("topics").append("=").append(getTopics().toString()).append(",");
	    sb.append("video").append("=").append(getVideo()).append(",");	    
	    sb.append("user").append("=").append(((getUser() != null) ? getUser().toString() : "null")).append(",");
	    // from_community and user are null-checked here because their getters, unlike the others,
	    // have no default.
	    sb.append("from_community").append("=").append((getFrom_community() != null) ? getFrom_community().toString() : "null").append(",");
	    sb.append("my_praise").append("=").append(getMy_praise()).append(",");
	    sb.append("my_favorite").append("=").append(getMy_favorite());
	    sb.append("]");
	    return sb.toString();
    }
}
