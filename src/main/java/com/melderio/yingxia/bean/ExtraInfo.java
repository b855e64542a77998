/*
 * Holds extra content attached to messages and activity items: a type, the target object's id,
 * title, subtitle, image and an extra text. Every string getter returns "" in place of null, and
 * id stays 0 until it is set.
 */
package com.melderio.yingxia.bean;

//消息、动态中附带的内容（分享、评论、回复、点赞、邀请、项目等），以JSON文本存放
public class ExtraInfo extends Bean {

    private String type;                    //类型
    private long id;                        //对象id
    private String title;                   //标题
    private String subtitle;                //副标题
    private String img;                     //图片
    private String extra;                   //附加信息

    public String getType() {
        // An unset type returns "", so calling equals on the result cannot throw
        // NullPointerException.
        return type!=null?type:"";
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public String getSubtitle() {
        return subtitle!=null?subtitle:"";
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImg() {
        return img!=null?img:"";
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getExtra() {
        // Same null-to-empty rule as the other string getters.
        return extra!=null?extra:"";
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
