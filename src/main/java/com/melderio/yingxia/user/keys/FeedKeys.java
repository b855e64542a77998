/*
 * Key names for feed entries, following the prefixes used elsewhere: newCount is count_new and
 * latestMessageTime is t_latest_message, with the count_ and t_ prefixes.
 */
package com.melderio.yingxia.user.keys;

public class FeedKeys {
    public static final String userId = "uid";
    public static final String feedType = "feed_type";
    public static final String feedId = "feed_id";
    public static final String channelId = "channel_id";
    public static final String latestMessage = "latest_message";
    public static final String latestMessageSender = "latest_message_sender";
    public static final String latestMessageTime = "t_latest_message";
    public static final String newCount = "count_new";

    public static final String friend = "friend";
}
