/*
 * Names the string keys for an article's fields, one constant per field. Some values match other
 * key classes: userId is uid, as in UserKeys and FeedKeys, and communityId is cid, as in
 * CommunityKeys, so a value stored under one class's key is found under the other's.
 */
package com.melderio.yingxia.user.keys;

public class ArticleKeys {
    public final static String articleId = "id";              // 帖子id
    public final static String communityId = "cid";           // 发帖来自哪个community
    public final static String userId = "uid";                // 发帖者id
    public final static String top = "top";                   // 是否是置顶帖
    public final static String summary = "summary";           // 帖子摘要
    public final static String content = "content";           // 帖子内容
    public final static String imgs = "imgs";                 // 帖子的照片（多张）
    public final static String commentCount = "count_comment"; // 帖子的评论数
    public final static String praiseCount = "count_praise";   // 帖子的点赞数
    public final static String createTime = "t_create";        // 帖子的发布时间
    public final static String user = "user";                 // 发帖者
    public final static String fromCommunity = "from_community"; // 发帖者来自哪个社区
    public final static String myPraise = "my_praise";  //我是否已经对它点赞了
    public final static String myFavorite = "my_favorite";  //我是否已经收藏了
}
