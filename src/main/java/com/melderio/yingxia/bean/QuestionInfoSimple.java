/*
 * Holds the short form of a question that an answer belongs to: its id, title, creating user and
 * creation time, set through setters and read through getters. The title getter never returns
 * null, and toString builds a one-line dump from the getters.
 */
package com.melderio.yingxia.bean;

//简单问题信息，回答所属的问题
public class QuestionInfoSimple extends Bean {

    private long id;                        //问题id
    private String title;                   //问题标题
    private long uid;                       //创建用户
    private long t_create;                  //创建时间

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title!=null?title:"";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getT_create() {
        return t_create;
    }

    public void setT_create(long t_create) {
        this.t_create = t_create;
    }

    @Override
    public String toString() {
        // Reads through the getters, so a null title prints as empty: id 5, title unset, uid 7,
        // t_create 0 gives QuestionInfoSimple:[id=5,title=,uid=7,t_create=0].
        StringBuilder builder = new StringBuilder();
        builder.append("QuestionInfoSimple:[");
        builder.append("id").append("=").append(getId()).append(",");
        builder.append("title").append("=").append(getTitle()).append(",");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("t_create").append("=").append(getT_create());
        builder.append("]");
        return builder.toString();
    }
}
