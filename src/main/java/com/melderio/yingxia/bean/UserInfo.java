/*
 * Holds the signed-in user's own profile, including the contact and WeChat identifiers, and tags
 * it as a search result through SearchResultBean. Every String getter, and the getter for the
 * intro image list, replaces null with an empty value, so readers see "" or an empty list rather
 * than null. getUserInfoSimple cuts the profile down to UserInfoSimple, the same type UserFeed
 * carries as friend. toString renders the whole profile through the getters.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

//自己用户信息
public class UserInfo extends Bean implements SearchResultBean{

    private long uid;                       //用户唯一key

    //不常变化，返回完整字段
    private String name;                    //名称
    private String note;                    //备注
    private String intro;                   //个人简介
    /**
     * When this list is set, the getter hands back the list itself, so changes made through it
     * alter this object; the setter keeps the caller's list rather than a copy.
     */
    private ArrayList<String> intro_imgs;   //简介图片链接数组

    //频繁变化，返回简单字段
    private String head_img;                //默认头像
    /**
     * Stays 0 until it is set, because int fields default to zero.
     */
    private int sex;                        //性别 0未知 1男 2女
    private long level;                     //等级
    private long point;                     //贡献值

    //不常变化，返回完整字段
    private String company;                 //公司
    private String position;                //头衔

    /**
     * Kept apart from phone, and no getter joins the two, so a full number needs
     * getPhone_country() and getPhone() read together.
     */
    private String phone_country;           //手机电话区号
    private String phone;                   //手机电话

    private long count_question;                  //问题数
    private long count_topic;                     //贴子数

    private long count_community;                 //聚箩数

    private String wx_openid;               //微信openid
    private String wx_unionid;              //微信unionid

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
     * When the field is null, each call builds a new empty list that is never stored, so items
     * added to that returned list are lost and intro_imgs stays null; call setIntro_imgs to attach
     * a list.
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

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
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

    public String getPhone_country() {
        return phone_country!=null?phone_country:"";
    }

    public void setPhone_country(String phone_country) {
        this.phone_country = phone_country;
    }

    public String getPhone() {
        return phone!=null?phone:"";
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getWx_openid() {
        return wx_openid!=null?wx_openid:"";
    }

    public void setWx_openid(String wx_openid) {
        this.wx_openid = wx_openid;
    }

    public String getWx_unionid() {
        return wx_unionid!=null?wx_unionid:"";
    }

    public void setWx_unionid(String wx_unionid) {
        this.wx_unionid = wx_unionid;
    }

    /**
     * Builds a new UserInfoSimple on each call from uid, name, note, head_img and level only. The
     * raw fields are passed rather than the getters, so an unset name, note or head_img reaches
     * UserInfoSimple as null, not "". Sex, point, the counts, company, position, phone and WeChat
     * fields are not carried over.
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
     * Lists the fields in declaration order, showing the image list through ArrayList.toString;
     * e.g. two links render as intro_imgs=[a, b] and an unset list as intro_imgs=[].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UserInfo:[");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("name").append("=").append(getName()).append(",");
        builder.append("note").append("=").append(getNote()).append(",");
        builder.append("intro").append("=").append(getIntro()).append(",");
        builder.append("intro_imgs").append("=").append(getIntro_imgs()).append(",");
        builder.append("head_img").append("=").append(getHead_img()).append(",");
        builder.append("sex").append("=").append(getSex()).append(",");
        builder.append("level").append("=").append(getLevel()).append(",");
        builder.append("point").append("=").append(getPoint()).append(",");
        builder.append("company").append("=").append(getCompany()).append(",");
        builder.append("position").append("=").append(getPosition()).append(",");
        builder.append("phone_country").append("=").append(getPhone_country()).append(",");
        builder.append("phone").append("=").append(getPhone()).append(",");
        builder.append("count_question").append("=").append(getCount_question()).append(",");
        builder.append("count_topic").append("=").append(getCount_topic()).append(",");
        builder.append("count_community").append("=").append(getCount_community()).append(",");
        builder.append("wx_openid").append("=").append(getWx_openid()).append(",");
        builder.append("wx_unionid").append("=").append(getWx_unionid());
        builder.append("]");
        return builder.toString();
    }
}
