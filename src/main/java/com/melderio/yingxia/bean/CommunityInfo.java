/*
 * Holds one community's profile and counters for display and search results. Each String getter,
 * and getIntroimgs, replaces null with an empty value, and toString lists every field in a fixed
 * order.
 */
package com.melderio.yingxia.bean;

import java.util.ArrayList;

public class CommunityInfo extends Bean implements SearchResultBean{

    /**
     * BeanHelper.getCommunityInfoIndexById matches entries on this value, and
     * BeanHelper.syncCommunityInfo never overwrites it.
     */
    private long cid;
    private String name;
    private String note;
    private String intro;
    private ArrayList<String> introimgs;
    private String head_img;
    private long uid;
    private long count_member;
    private long count_new_article;
    
    public long getUid() {
        return uid;
    }
    public void setUid(long uid) {
        this.uid = uid;
    }
    public String getName() {
        return (name==null)?"":name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNote() {
        return (note==null)?"":note;
    }
    public void setNote(String note) {
        this.note = note;
    }
    public String getIntro() {
        return (intro==null)?"":intro;
    }
    public void setIntro(String intro) {
        this.intro = intro;
    }
    public ArrayList<String> getIntroimgs() {
        // When unset, each call returns a new empty list that is not stored, so items added to it
        // are lost; assign a list through setIntroimgs instead.
        return (introimgs==null)?new ArrayList<String>():introimgs;
    }
    public void setIntroimgs(ArrayList<String> introimgs) {
        this.introimgs = introimgs;
    }
    
    public String getHead_img() {
        return (head_img==null)?"":head_img;
    }
    public void setHead_img(String head_img) {
        this.head_img = head_img;
    }
    public long getCid() {
        return cid;
    }
    public void setCid(long cid) {
        this.cid = cid;
    }
    public long getCount_member() {
        return count_member;
    }
    public void setCount_member(long count_member) {
        this.count_member = count_member;
    }
    public long getCount_new_article() {
        return count_new_article;
    }
    public void setCount_new_article(long count_new_article) {
        this.count_new_article = count_new_article;
    }
    
    @Override
    public String toString() {
        // Goes through the getters, so unset text and image fields print as empty values. The last
        // entry, count_new_article, has no trailing comma.
        StringBuilder sb_community = new StringBuilder();
        sb_community.append("CommunityInfo:[");
        sb_community.append("cid").append("=").append(getCid()).append(",");
        sb_community.append("name").append("=").append(getName()).append(",");
        sb_community.append("note").append("=").append(getNote()).append(",");
        sb_community.append("intro").append("=").append(getIntro()).append(",");
        sb_community.append("introimgs").append("=").append(getIntroimgs()).append(",");
        sb_community.append("head_img").append("=").append(getHead_img()).append(",");
        sb_community.append("uid").append("=").append(getUid()).append(",");
        sb_community.append("count_member").append("=").append(getCount_member()).append(",");
        sb_community.append("count_new_article").append("=").append(getCount_new_article());
        sb_community.append("]");
        return sb_community.toString();
    }
    
    
}
