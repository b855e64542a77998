/*
 * Holds the full view of one question: the base fields shared with QuestionInfo, plus images,
 * topics, the asker's summary profile, a my_follow flag and a new-answer count. The String and
 * list getters return empty values instead of null. getQuestionInfo copies the base fields into a
 * new QuestionInfo for code that works with that lighter type, and toString dumps every field.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

/*
 * 问题的详细信息
 */
public class QuestionDetail extends Bean implements SearchResultBean{

    //基本属性
    private long id;  //问题id
    private String title;  //问题标题
    private String desc;  //问题描述
    private long uid;  //出题人uid
    private long count_follow;  //关注人数
    private long count_answer;  //回答数
    private long t_latest_answer;  //最新回答时间
    private long t_create;  //出题时间
    
    //扩展属性
    private ArrayList<String> imgs;
    /**
     * Like imgs, this is read through a getter that swaps null for a new, unstored empty list.
     */
    private ArrayList<String> topics;
    /**
     * Can be null; toString prints it as "null".
     */
    private UserInfoSimple user;
    private boolean my_follow;
    /**
     * getQuestionInfo copies this along with the base fields, even though it is declared among the
     * extended ones.
     */
    private long count_new_answer;
    
    
    

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return (this.title==null)?"":this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return (this.desc==null)?"":this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCount_follow() {
        return count_follow;
    }

    public void setCount_follow(long count_follow) {
        this.count_follow = count_follow;
    }

    public long getCount_answer() {
        return count_answer;
    }

    public void setCount_answer(long count_answer) {
        this.count_answer = count_answer;
    }

    public long getT_latest_answer() {
        return t_latest_answer;
    }

    public void setT_latest_answer(long t_latest_answer) {
        this.t_latest_answer = t_latest_answer;
    }

    public long getT_create() {
        return t_create;
    }

    public void setT_create(long t_create) {
        this.t_create = t_create;
    }

    public ArrayList<String> getImgs() {
        // A null list gives a new empty list on each call, and that list is not saved, so anything
        // added to it is lost.
        return (imgs==null)?new ArrayList<String>():this.imgs;
    }

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
    }

    public ArrayList<String> getTopics() {
        return (this.topics==null)?new ArrayList<String>():this.topics;
    }

    public void setTopics(ArrayList<String> topics) {
        this.topics = topics;
    }

    public UserInfoSimple getUser() {
        return this.user;
    }

    public void setUser(UserInfoSimple user) {
        this.user = user;
    }

    public boolean getMy_follow() {
        return this.my_follow;
    }

    public void setMy_follow(boolean my_follow) {
        this.my_follow = my_follow;
    }

    public long getCount_new_answer() {
        return this.count_new_answer;
    }

    public void setCount_new_answer(long count_new_answer) {
        this.count_new_answer = count_new_answer;
    }

    /**
     * Builds a new QuestionInfo on each call from the raw fields, not the getters, so an unset
     * title or desc is passed as null rather than "". imgs, topics, user and my_follow are not
     * copied.
     */
    public QuestionInfo getQuestionInfo() {
        QuestionInfo questionInfo = new QuestionInfo();
        questionInfo.setId(this.id);
        questionInfo.setTitle(title);
        questionInfo.setDesc(desc);
        questionInfo.setUid(uid);
        questionInfo.setCount_follow(count_follow);
        questionInfo.setCount_answer(count_answer);
        questionInfo.setT_latest_answer(t_latest_answer);
        questionInfo.setT_create(t_create);
        questionInfo.setCount_new_answer(count_new_answer);
        return questionInfo;
    }

    
    @Override
    public String toString() {
        // The header reads "QuestionDetails". Lists print through their toString, so two topics
        // appear as "[a, b]".
        StringBuilder sb_questionDetail = new StringBuilder();
        sb_questionDetail.append("QuestionDetails:[");
        sb_questionDetail.append("id").append("=").append(this.getId()).append(",");
        sb_questionDetail.append("title").append("=").append(this.getTitle()).append(",");
        sb_questionDetail.append("desc").append("=").append(this.getDesc()).append(",");
        sb_questionDetail.append("uid").append("=").append(this.getUid()).append(",");
        sb_questionDetail.append("count_follow").append("=").append(this.getCount_follow()).append(",");
        sb_questionDetail.append("count_answer").append("=").append(this.getCount_answer()).append(",");
        sb_questionDetail.append("t_latest_answer").append("=").append(this.getT_latest_answer()).append(",");
        sb_questionDetail.append("t_create").append("=").append(this.getT_create()).append(",");
        sb_questionDetail.append("imgs").append("=").append(this.getImgs().toString()).append(",");
        sb_questionDetail.append("topics").append("=").append(this.getTopics().toString()).append(",");
        // user is the only field checked for null, because every other getter returns either a
        // primitive or a value that already stands in for null.
        sb_questionDetail.append("user").append("=").append((this.getUser()==null)?"null":this.getUser().toString()).append(",");
        sb_questionDetail.append("my_follow").append("=").append(this.getMy_follow()).append(",");
        sb_questionDetail.append("count_new_answer").append("=").append(this.getCount_new_answer());
        sb_questionDetail.append("]");
        return sb_questionDetail.toString();
    }

    
}
