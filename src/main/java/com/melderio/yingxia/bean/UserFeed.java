/*
 * Describes one feed entry for a user: who owns it, what kind of thing it points at, the latest
 * message with its sender and time, and how many new items are pending. It can also carry an
 * optional UserInfoSimple detail for the other party. The text fields read back as "" when unset,
 * while friend is returned as stored and may be null. toString gathers all of these through the
 * getters into one line.
 */
package com.melderio.yingxia.bean;

//新消息信息
//频繁变化，返回简单字段
public class UserFeed extends Bean{

    private long uid;                       //所属用户
    private String feed_type;               //频道类型：msg消息
    private long feed_id;                   //频道的主体id

    private String channel_id;              //频道id

    private String latest_message;          //聊天或者feed新内容
    private long latest_message_sender;     //新内容创建用户
    private long t_latest_message;          //新内容时间

    private long count_new;                 //新动态数量

    /**
     * The only field whose getter has no null fallback, so callers must check getFriend() for null
     * before they use it.
     */
    private UserInfoSimple friend;          //详情，键和feed_type相对应

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Returns "" when no type was set, so a caller can compare the result with equals, for example
     * against the msg type, without a null check.
     */
    public String getFeed_type() {
        return feed_type!=null?feed_type:"";
    }

    public void setFeed_type(String feed_type) {
        this.feed_type = feed_type;
    }

    public long getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(long feed_id) {
        this.feed_id = feed_id;
    }

    public String getChannel_id() {
        return channel_id!=null?channel_id:"";
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getLatest_message() {
        return latest_message!=null?latest_message:"";
    }

    public void setLatest_message(String latest_message) {
        this.latest_message = latest_message;
    }

    public long getLatest_message_sender() {
        return latest_message_sender;
    }

    public void setLatest_message_sender(long latest_message_sender) {
        this.latest_message_sender = latest_message_sender;
    }

    public long getT_latest_message() {
        return t_latest_message;
    }

    public void setT_latest_message(long t_latest_message) {
        this.t_latest_message = t_latest_message;
    }

    public long getCount_new() {
        return count_new;
    }

    public void setCount_new(long count_new) {
        this.count_new = count_new;
    }

    public UserInfoSimple getFriend() {
        return friend;
    }

    public void setFriend(UserInfoSimple friend) {
        this.friend = friend;
    }


    /**
     * Uses the same key=value layout as the other beans; friend is added through its own toString,
     * or as the literal text null when absent, so a missing detail still shows in the output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UserFeed:[");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("feed_type").append("=").append(getFeed_type()).append(",");
        builder.append("feed_id").append("=").append(getFeed_id()).append(",");
        builder.append("channel_id").append("=").append(getChannel_id()).append(",");

        builder.append("latest_message").append("=").append(getLatest_message()).append(",");
        builder.append("latest_message_sender").append("=").append(getLatest_message_sender()).append(",");
        builder.append("t_latest_message").append("=").append(getT_latest_message()).append(",");

        builder.append("count_new").append("=").append(getCount_new()).append(",");
        builder.append("friend").append("=").append(getFriend()!=null?getFriend():"null");

        builder.append("]");
        return builder.toString();
    }
}
