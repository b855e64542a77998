/*
 * Holds another user's public profile, with display, count and job fields, and marks it as a
 * search result through SearchResultBean. The String getters and the image list getter put empty
 * values in place of null, so callers get "" or an empty list. getUserInfoSimple builds the
 * compact UserInfoSimple form from the same subset of fields that UserInfo uses. toString prints
 * the profile in this class's own declaration order.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

//他人用户信息
//相当于UserInfo去掉phone和微信字段
public class UserInfoOther extends Bean implements SearchResultBean{

    //不常变化，返回完整字段
    private long uid;                       //用户唯一key
    private String name;                    //名称
    private String note;                    //备注
    private String intro;                   //个人简介
    /**
     * Same sharing rule as in UserInfo: the getter returns this list itself when it is set, and
     * the setter keeps the caller's list, so edits on either side show up in both.
     */
    private ArrayList<String> intro_imgs;   //简介图片链接数组

    //频繁变化，返回简单字段
    private String head_img;                //默认头像

    private long level;                     //等级
    private long point;                     //贡献值

    private int sex;                        //性别 0未知 1男 2女

    //不常变化，返回完整字段
    private long count_question;                  //问题数
    private long count_topic;                     //贴子

    private long count_community;                 //聚箩数

    private String company;                 //公司
    private String position;                //职位



    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name!=null?name:"";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note!=null?note:"";
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getIntro() {
        return intro!=null?intro:"";
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * An unset list gives a new empty list on each call, and that list is not stored, so items
     * added to it are dropped; use setIntro_imgs to attach one.
     */
    public ArrayList<String> getIntro_imgs() {
        return intro_imgs!=null?intro_imgs:new ArrayList<String>();
    }

    public void setIntro_imgs(ArrayList<String> intro_imgs) {
        this.intro_imgs = intro_imgs;
    }

    public String getHead_img() {
        return head_img!=null?head_img:"";
    }

    public void setHead_img(String head_img) {
        this.head_img = head_img;
    }

    public long getLevel() {
        return level;
    }

    public void setLevel(long level) {
        this.level = level;
    }

    public long getPoint() {
        return point;
    }

    public void setPoint(long point) {
        this.point = point;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getCount_question() {
        return count_question;
    }

    public void setCount_question(long count_question) {
        this.count_question = count_question;
    }

    public long getCount_topic() {
        return count_topic;
    }

    public void setCount_topic(long count_topic) {
        this.count_topic = count_topic;
    }

    public long getCount_community() {
        return count_community;
    }

    public void setCount_community(long count_community) {
        this.count_community = count_community;
    }

    public String getCompany() {
        return company!=null?company:"";
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position!=null?position:"";
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Copies uid, name, note, head_img and level into a new UserInfoSimple from the raw fields, so
     * unset text arrives there as null rather than ""; sex, point, the counts and the job fields
     * are left behind.
     */
    public UserInfoSimple getUserInfoSimple(){
        UserInfoSimple userInfoSimple = new UserInfoSimple();
        userInfoSimple.setUid(uid);
        userInfoSimple.setName(name);
        userInfoSimple.setNote(note);
        userInfoSimple.setHead_img(head_img);
        userInfoSimple.setLevel(level);
        return userInfoSimple;
    }

    /**
     * The output order follows this class's fields, so level and point come before sex here, while
     * UserInfo prints sex first. Code that compares the two strings field by field must not assume
     * one shared layout; e.g. this gives "UserInfoOther:[uid=3,name=,...,position=]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UserInfoOther:[");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("name").append("=").append(getName()).append(",");
        builder.append("note").append("=").append(getNote()).append(",");
        builder.append("intro").append("=").append(getIntro()).append(",");
        builder.append("intro_imgs").append("=").append(getIntro_imgs()).append(",");
        builder.append("head_img").append("=").append(getHead_img()).append(",");
        builder.append("level").append("=").append(getLevel()).append(",");
        builder.append("point").append("=").append(getPoint()).append(",");
        builder.append("sex").append("=").append(getSex()).append(",");
        builder.append("count_question").append("=").append(getCount_question()).append(",");
        builder.append("count_topic").append("=").append(getCount_topic()).append(",");
        builder.append("count_community").append("=").append(getCount_community()).append(",");
        builder.append("company").append("=").append(getCompany()).append(",");
        builder.append("position").append("=").append(getPosition());
        builder.append("]");
        return builder.toString();
    }
}
