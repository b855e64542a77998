/*
 * Records one friendship row from uid toward friend_uid, with 0/1 flags for further contact and
 * blocking, the time they met, and a channel id. Only channel_id is a reference field, and its
 * getter returns "" when unset; every other field is primitive and starts at zero.
 */
package com.melderio.yingxia.bean;

//好友列表
public class UserFriend extends Bean {

    private long uid;                           //所属用户
    private long friend_uid;                    //好友
    private int is_friend;                      //是否进一步沟通 0否 1是
    private int is_block;                       //是否屏蔽 0否 1是
    private long t_hello;                       //相识日期

    private String channel_id;                  //频道id

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getFriend_uid() {
        return friend_uid;
    }

    public void setFriend_uid(long friend_uid) {
        this.friend_uid = friend_uid;
    }

    public int getIs_friend() {
        return is_friend;
    }

    /**
     * Stores the value as given, as setIs_block does; nothing here limits either flag to 0 or 1.
     */
    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public int getIs_block() {
        return is_block;
    }

    public void setIs_block(int is_block) {
        this.is_block = is_block;
    }

    public long getT_hello() {
        return t_hello;
    }

    public void setT_hello(long t_hello) {
        this.t_hello = t_hello;
    }

    public String getChannel_id() {
        return channel_id!=null?channel_id:"";
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    /**
     * Prints the flags as raw numbers; e.g. a pair with no channel set gives
     * "UserFriend:[uid=1,friend_uid=2,is_friend=1,is_block=0,t_hello=0,channel_id=]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UserFriend:[");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("friend_uid").append("=").append(getFriend_uid()).append(",");
        builder.append("is_friend").append("=").append(getIs_friend()).append(",");
        builder.append("is_block").append("=").append(getIs_block()).append(",");
        builder.append("t_hello").append("=").append(getT_hello()).append(",");
        builder.append("channel_id").append("=").append(getChannel_id());
        builder.append("]");
        return builder.toString();
    }
}
