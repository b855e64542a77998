/*
 * Holds one question's data as plain fields with getters and setters, and marks it as a search
 * result by implementing the empty SearchResultBean interface alongside extending Bean. The String
 * getters turn null into an empty string, and the numeric fields default to zero, so a new
 * instance reads as empty text and zero counts. toString reads through the getters, so it shows
 * the same null-free values a caller would get.
 */
package com.melderio.yingxia.bean;

public class QuestionInfo extends Bean implements SearchResultBean{

    private long id;                        //问题id
    private String title;                   //问题标题
    private String desc;                    //问题描述
    private long uid;                       //创建用户
    private long count_follow;              //关注用户数
    private long count_answer;              //回答数
    private long t_latest_answer;           //最后回答时间
    private long t_create;                  //创建时间
    /**
     * Kept apart from count_answer; no setter here changes one when the other is set, so code that
     * records answers must keep both up to date itself.
     */
    private long count_new_answer;                //新回答数

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * A title that was never set comes back as "" rather than null; the setter stores null as
     * given, so the field itself can still be null.
     */
    public String getTitle() {
        return title!=null?title:"";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc!=null?desc:"";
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

    public long getCount_new_answer() {
        return count_new_answer;
    }

    public void setCount_new_answer(long count_new_answer) {
        this.count_new_answer = count_new_answer;
    }

    /**
     * Builds "QuestionInfo:[key=value,...]" in field order, with commas only between pairs; e.g.
     * id 7 with no title or desc set gives
     * "QuestionInfo:[id=7,title=,desc=,uid=0,...,count_new_answer=0]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("QuestionInfo:[");
        builder.append("id").append("=").append(getId()).append(",");
        builder.append("title").append("=").append(getTitle()).append(",");
        builder.append("desc").append("=").append(getDesc()).append(",");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("count_follow").append("=").append(getCount_follow()).append(",");
        builder.append("count_answer").append("=").append(getCount_answer()).append(",");
        builder.append("t_latest_answer").append("=").append(getT_latest_answer()).append(",");
        builder.append("t_create").append("=").append(getT_create()).append(",");
        builder.append("count_new_answer").append("=").append(getCount_new_answer());
        builder.append("]");
        return builder.toString();
    }
}
