/*
 * Holds the server endpoint addresses the user module calls, as public string constants grouped by
 * feature under short section comments. Every address except the image base and the media host is
 * the private base address followed by a fixed path, so the host is set in one place. The class
 * has only constants and no methods, so nothing depends on call order.
 */
package com.melderio.yingxia.user.api;

public class ApiUrls {

    /**
     * Has no trailing slash because every path appended below starts with its own slash; adding
     * one would put a double slash into every address. This value and each concatenation with it
     * are compile-time constants, which the compiler copies into every class that reads them, so
     * after changing it those classes must be recompiled too, not only this one.
     */
    private final static String baseUrl = "https://api.app.example";

    // 圈子接口
    public final static String communityListUrl = baseUrl + "/community/list";
    public final static String myCommunityListUrl = baseUrl + "/community/mylist";
    public final static String communityUserListUrl = baseUrl + "/community/userlist";
    public final static String communityMembersUrl = baseUrl + "/community/members";
    public final static String communityJoinUrl = baseUrl + "/community/join";
    public final static String communityQuitUrl = baseUrl + "/community/quit";
    public final static String communityKickUrl = baseUrl + "/community/kick";

    /**
     * Article endpoints nest one level under /community and comment endpoints one level further,
     * so the three comment addresses share the prefix /community/article/comment/.
     */
    public final static String communityArticleListUrl = baseUrl + "/community/article/list";
    public final static String communityArticleAllUrl = baseUrl + "/community/article/all";
    public final static String communityArticleMyAllUrl = baseUrl + "/community/article/myall";    
    public final static String communityArticleAddUrl = baseUrl + "/community/article/add";
    public final static String communityArticleDelUrl = baseUrl + "/community/article/del";
    public final static String communityArticleSetTopUrl = baseUrl + "/community/article/settop";
    public final static String communityArticlePraiseUrl = baseUrl + "/community/article/praise";
    public final static String communityArticleDetailUrl = baseUrl + "/community/article/detail";
    public final static String communityArticleCommentListUrl = baseUrl + "/community/article/comment/list";
    public final static String communityArticleCommentAddUrl = baseUrl + "/community/article/comment/add";
    public final static String communityArticleCommentDelUrl = baseUrl + "/community/article/comment/del";

    // 聊天模块
    public final static String chatListUrl = baseUrl + "/chat/list";
    public final static String chatDelUrl = baseUrl + "/chat/del";
    public final static String chatIsFriendUrl = baseUrl + "/chat/isfriend";
    public final static String chatFriendListUrl = baseUrl + "/chat/user/friendlist";  //好友列表
    public final static String chatBlockUrl = baseUrl + "/chat/user/block";    //把用户加到黑名单
    public final static String chatBlockListUrl = baseUrl + "/chat/user/blocklist";
    public final static String chatUserSendUrl = baseUrl + "/chat/user/send";
    public final static String chatChannelSendUrl = baseUrl + "/chat/channel/send";

    /**
     * Registration sits apart from the account block further down, where userCreateUrl points at a
     * different path, /user/create.
     */
    public final static String userRegisterUrl = baseUrl + "/user/register";

    /**
     * These two answer-comment addresses sit apart from the other question and answer ones. Their
     * removal segment is del, as in the community article addresses, while questionDeleteUrl and
     * questionAnswerDeleteUrl use delete, so copy the exact segment when adding an address.
     */
    public final static String questionAnswerCommentAddUrl = baseUrl + "/question/answer/comment/add";
    public final static String questionAnswerCommentDelUrl = baseUrl + "/question/answer/comment/del";

    // 话题模块
    public final static String topicSearchUrl = baseUrl + "/topic/search";
    public final static String topicFollowUrl = baseUrl + "/topic/follow";
    public final static String topicMyFollowUrl = baseUrl + "/topic/myfollow";
    public final static String topicUserFollowUrl = baseUrl + "/topic/userfollow";
    public final static String topicInfoUrl = baseUrl + "/topic/info";
    public final static String topicQuestionListUrl = baseUrl + "/topic/question/list";
    public final static String topicArticleListUrl = baseUrl + "/topic/article/list";

    // 广告模块
    public final static String adListUrl = baseUrl + "/ad/list";
    public final static String adDetailUrl = baseUrl + "/ad/detail";

    // 全文搜索模块
    public final static String searchUrl = baseUrl + "/search";

    // 服务器模块
    public final static String serviceReportUrl = baseUrl + "/service/report";

    // 云存储模块
    public final static String qiniuUploadUrl = baseUrl + "/cdn/qiniu/up";
    public final static String qiniuDownloadUrl = baseUrl + "/cdn/qiniu/down";
    /**
     * Does not derive from baseUrl, so changing the base address leaves image addresses unchanged.
     * It ends with a slash, so a stored image key can be appended directly: this value followed by
     * abc.jpg gives a full image address.
     */
    public final static String qiniuImageBaseUrl = "http://images.app.example/";

    /**
     * A host name only, with no scheme, path or trailing slash, so unlike the other constants it
     * cannot take a path appended straight onto it.
     */
    public final static String qiniuMediaHost = "media.app.example";

    // 信息模块
    public final static String versionUrl = baseUrl + "/info/version";

    // 查看模块
    public final static String communityViewUrl = baseUrl + "/community/view/";
    public final static String communityArticleViewUrl = baseUrl + "/community/article/view/";
    public final static String questionViewUrl = baseUrl + "/question/view/";
    public final static String userViewUrl = baseUrl + "/user/view/";
    public final static String userLevelUrl = baseUrl + "/user/level";

    public final static String chatMessageListUrl = baseUrl + "/chat/message/list";
    public final static String chatMessageMyUrl = baseUrl + "/chat/message/my";
    public final static String chatMessageMyDelUrl = baseUrl + "/chat/message/my/del";
    public final static String chatMessageInfoUrl = baseUrl + "/chat/message/info";

    public final static String projectProposeUrl = baseUrl + "/project/propose";
    public final static String projectJoinUrl = baseUrl + "/project/join";
    public final static String projectDetailUrl = baseUrl + "/project/detail";
    /**
     * Uses an underscore in next_stage, while most paths here join words, as in myfollow, so new
     * paths must match each segment's spelling exactly.
     */
    public final static String projectNextStageUrl = baseUrl + "/project/next_stage";
    public final static String projectListUrl = baseUrl + "/project/list";

    public final static String questionAddUrl = baseUrl + "/question/add";
    public final static String questionUpdateUrl = baseUrl + "/question/update";
    public final static String questionDetailUrl = baseUrl + "/question/detail";
    public final static String questionDeleteUrl = baseUrl + "/question/delete";
    public final static String questionListUrl = baseUrl + "/question/list";
    public final static String questionInviteUrl = baseUrl + "/question/invite";
    public final static String questionFollowUrl = baseUrl + "/question/follow";
    public final static String questionMyFollowUrl = baseUrl + "/question/myfollow";
    /**
     * Easy to confuse with the next line: this path is /question/follow/users, that one is
     * /question/userfollow.
     */
    public final static String questionFollowUsersUrl = baseUrl + "/question/follow/users";
    public final static String questionUserFollowUrl = baseUrl + "/question/userfollow";
    public final static String questionAnswerAddUrl = baseUrl + "/question/answer/add";
    public final static String questionAnswerUpdateUrl = baseUrl + "/question/answer/update";
    public final static String questionAnswerDeleteUrl = baseUrl + "/question/answer/delete";
    public final static String questionAnswerDetailUrl = baseUrl + "/question/answer/detail";
    public final static String questionAnswerListUrl = baseUrl + "/question/answer/list";
    public final static String questionAnswerPraiseUrl = baseUrl + "/question/answer/praise";
    public final static String questionAnswerCommentListUrl = baseUrl + "/question/answer/comment/list";

    public final static String userCreateUrl = baseUrl + "/user/create";
    public final static String userLoginUrl = baseUrl + "/user/login";
    public final static String userCheckinUrl = baseUrl + "/user/checkin";
    public final static String userUpdateUrl = baseUrl + "/user/update";
    public final static String userPasswordForgetUrl = baseUrl + "/user/password/forget";
    public final static String userPasswordResetUrl = baseUrl + "/user/password/reset";

    /**
     * The Wx paths also use underscores, in phone_verify, phone_bind and phone_unbind.
     */
    public final static String userWxLoginUrl = baseUrl + "/user/wx/login";
    public final static String userWxPhoneVerifyUrl = baseUrl + "/user/wx/phone_verify";
    public final static String userWxPhoneBindUrl = baseUrl + "/user/wx/phone_bind";
    public final static String userWxBindUrl = baseUrl + "/user/wx/bind";
    public final static String userWxPhoneUnbindUrl = baseUrl + "/user/wx/phone_unbind";
    public final static String userWxUnbindUrl = baseUrl + "/user/wx/unbind";
    public final static String userInfoUrl = baseUrl + "/user/info";
    public final static String userMyInfoUrl = baseUrl + "/user/myinfo";
    public final static String userSearchUrl = baseUrl + "/user/search";
    public final static String userTimelineUrl = baseUrl + "/user/timeline";
    public final static String userFavoriteAddUrl = baseUrl + "/user/favorite/add";
    public final static String userFavoriteListUrl = baseUrl + "/user/favorite/list";

    /**
     * The two check endpoints are separate paths from create itself, all under /community/ like
     * the block at the top of the class.
     */
    public final static String communityCheckNameUrl = baseUrl + "/community/checkname";
    public final static String communityCheckCreateUrl = baseUrl + "/community/checkcreate";
    public final static String communityCreateUrl = baseUrl + "/community/create";
    public final static String communityUpdateUrl = baseUrl + "/community/update";
    public final static String communityInfoUrl = baseUrl + "/community/info";
    public final static String communitySuggestUrl = baseUrl + "/community/suggest";
    public final static String communitySearchUrl = baseUrl + "/community/search";

}
