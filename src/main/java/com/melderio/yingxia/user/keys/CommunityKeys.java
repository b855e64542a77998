/*
 * Key names for community fields; time is the bare key t, shared with QuestionKeys, while
 * ArticleKeys uses t_create.
 */
package com.melderio.yingxia.user.keys;

public class CommunityKeys {
    public final static String communityId = "cid";
    public final static String communityName = "cname";
    public final static String content = "content";
    public final static String imgs = "imgs";
    public final static String video = "video";
    public final static String topics = "topics";
    public final static String time = "t";
}
