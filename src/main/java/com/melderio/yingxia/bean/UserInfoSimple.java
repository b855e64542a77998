/*
 * Holds a reduced user record (uid, name, note, avatar and level) read and written through
 * accessors. Every string getter turns null into an empty string, and toString builds a bracketed
 * key=value line from those getters.
 */
package com.melderio.yingxia.bean;

//简单用户信息
//列表、聊天、评论等处使用，相当于UserInfo只留uid、name、note、head_img、level
public class UserInfoSimple extends Bean {

    private long uid;                       //用户唯一key
    private String name;                    //名称
    private String note;                    //备注
    private String head_img;                //默认头像
    private long level;                     //等级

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

    @Override
    public String toString() {
        // Because the getters are used, unset strings print empty: uid 3, name "x" and the rest
        // unset gives UserInfoSimple:[uid=3,name=x,note=,head_img=,level=0].
        StringBuilder builder = new StringBuilder();
        builder.append("UserInfoSimple:[");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("name").append("=").append(getName()).append(",");
        builder.append("note").append("=").append(getNote()).append(",");
        builder.append("head_img").append("=").append(getHead_img()).append(",");
        builder.append("level").append("=").append(getLevel());
        builder.append("]");
        return builder.toString();
    }
}
