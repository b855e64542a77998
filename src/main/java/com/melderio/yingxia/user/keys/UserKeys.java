/*
 * Key names for user profile fields, one constant per field; the count keys share the count_
 * prefix used in ArticleKeys and FeedKeys.
 */
package com.melderio.yingxia.user.keys;

public class UserKeys {
    public final static String userId = "uid";
    public final static String name = "name";
    public final static String note = "note";
    public final static String intro = "intro";
    public final static String introImgs = "intro_imgs";
    public final static String headImg = "head_img";
    public final static String sex = "sex";
    public final static String level = "level";
    public final static String point = "point";
    public final static String company = "company";
    public final static String position = "position";
    /**
     * The phone country and the number have separate keys.
     */
    public final static String phoneCountry = "phone_country";
    public final static String phone = "phone";
    public final static String questionCount = "count_question";
    public final static String topicCount = "count_topic";
    public final static String communityCount = "count_community";

    /**
     * The two Wx identifiers use separate keys with different values, wx_openid and wx_unionid.
     */
    public final static String wxOpenId = "wx_openid";
    public final static String wxUnionId = "wx_unionid";

}
