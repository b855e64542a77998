/*
 * Maps numeric server error codes to Chinese messages shown to the user. Each code is an int
 * constant, grouped by feature in blocks of a hundred, such as 101xx for personal info and 102xx
 * for communities, and most codes have a matching text constant. buildErrorMessages pairs them
 * into one shared SparseArray while the class initializes. The network, timeout, server, parse and
 * unknown texts have no code, so they never appear in the map and are read by name.
 */
package com.melderio.yingxia.user.api;

import android.util.SparseArray;

public class ErrorMessages {
    // 资讯错误码
    public final static int errorCodeNewsNotExist = 10401;
    public final static int errorCodeReplySelfPraise = 10402;
    public final static int errorCodeReplyAlreadyPraised = 10403;
    public final static int errorCodeNewsCommentNotExist = 10404;
    // 聊天错误码
    public final static int errorCodeGreetLimitExceeded = 10601;
    public final static int errorCodeAlreadyGreetedToday = 10602;
    public final static int errorCodeBlockedByOther = 10603;
    public final static int errorCodeOtherBlocked = 10604;
    public final static int errorCodeChatNotExist = 10605;
    public final static int errorCodeMessageNotExist = 10606;
    public final static int errorCodeNotFriends = 10607;
    // 项目错误码
    public final static int errorCodeProjectJoined = 10701;
    public final static int errorCodeProjectNotExist = 10702;
    public final static int errorCodeProjectClosed = 10703;
    // 问题错误码
    public final static int errorCodeSolutionProvided = 10801;
    public final static int errorCodeSolutionNotExist = 10802;
    public final static int errorCodeDemandNotExist = 10803;

    // 通用错误码
    public final static int errorCodeGeneral = 9999;
    public final static int errorCodeMissingAppKey = 10000;
    public final static int errorCodeNoPermission = 10001;

    // 个人信息错误码
    public final static int errorCodePhoneRegistered = 10100;
    public final static int errorCodeUserNotExist = 10101;
    public final static int errorCodeVerifyCodeWrong = 10102;
    public final static int errorCodeRegisterUnfinished = 10103;
    public final static int errorCodePasswordWrong = 10104;
    public final static int errorCodeLoginCheckFailed = 10105;
    public final static int errorCodeLoginExpired = 10106;
    public final static int errorCodeWxRegistered = 10107;
    public final static int errorCodePhoneNotBound = 10108;
    public final static int errorCodeWxNotBound = 10109;

    // 圈子错误码
    public final static int errorCodeCommunityNameExists = 10201;
    public final static int errorCodeCommunityNotExist = 10202;
    public final static int errorCodeAlreadyMember = 10203;
    public final static int errorCodeNotMember = 10204;

    // 帖子错误码
    public final static int errorCodePostNotExist = 10301;
    public final static int errorCodePostSelfPraise = 10302;
    public final static int errorCodePostAlreadyPraised = 10303;
    public final static int errorCodePostCommentNotExist = 10304;

    // 错误码到提示文字的映射
    public final static SparseArray<String> errorMessages = buildErrorMessages();

    public final static String errorTextMissingAppKey = "缺少参数:APPKEY";
    public final static String errorTextNoPermission = "没有操作权限";

    public final static String errorTextPhoneRegistered = "手机号码已注册";
    public final static String errorTextUserNotExist = "用户不存在";
    public final static String errorTextVerifyCodeWrong = "验证码错误";
    public final static String errorTextRegisterUnfinished = "用户未完成注册";
    public final static String errorTextPasswordWrong = "密码错误";
    public final static String errorTextLoginCheckFailed = "登陆校验失败";
    public final static String errorTextLoginExpired = "登陆已过期";
    /**
     * No code constant pairs with this text, so it is never put into the map.
     */
    public final static String errorTextNetworkPoor = "网络不佳，请重试";
    public final static String errorTextSolutionNotExist = "解决方案不存在";
    public final static String errorTextDemandNotExist = "需求不存在";


    public final static String errorTextWxRegistered = "微信号已注册";
    public final static String errorTextPhoneNotBound = "未绑定手机";
    public final static String errorTextWxNotBound = "未绑定微信";

    public final static String errorTextCommunityNameExists = "圈子名重复";
    public final static String errorTextCommunityNotExist = "圈子不存在";
    public final static String errorTextAlreadyMember = "已经是圈子成员";
    public final static String errorTextNotMember = "不是圈子成员";

    public final static String errorTextPostNotExist = "帖子不存在";
    public final static String errorTextPostSelfPraise = "帖子不能自己点赞";
    /**
     * Same text as errorTextReplyAlreadyPraised, and the post and news comment-missing texts match
     * each other too, so a shown message alone cannot tell which code produced it.
     */
    public final static String errorTextPostAlreadyPraised = "你已经点过赞";

    public final static String errorTextPostCommentNotExist = "评论不存在";

    public final static String errorTextNewsNotExist = "资讯不存在";
    public final static String errorTextReplySelfPraise = "回复不能自己点赞";
    public final static String errorTextReplyAlreadyPraised = "你已经点过赞";

    public final static String errorTextNewsCommentNotExist = "评论不存在";
    public final static String errorTextGreetLimitExceeded = "超出今天打招呼人数限制";
    public final static String errorTextAlreadyGreetedToday = "今天已经打过招呼了";
    public final static String errorTextBlockedByOther = "对方已经屏蔽你的消息";
    public final static String errorTextOtherBlocked = "你已拉黑对方";
    public final static String errorTextChatNotExist = "对话不存在";
    public final static String errorTextMessageNotExist = "消息不存在";
    public final static String errorTextNotFriends = "你们不是好友";

    public final static String errorTextProjectJoined = "你已加入项目";
    public final static String errorTextProjectNotExist = "项目不存在";
    public final static String errorTextProjectClosed = "项目已结项";
    public final static String errorTextSolutionProvided = "已有人提供解决方案, 不能删除";

    public final static String errorTextTimeout = "网络连接超时，请重试";
    public final static String errorTextServerError = "服务器内部出错";
    public final static String errorTextParseError = "数据解析出错";
    public final static String errorTextUnknown = "发生了未知错误";

    /**
     * Puts one entry for every declared code except errorCodeGeneral. SparseArray keeps its keys
     * sorted and finds them by binary search, so the grouping of the puts only aids reading and
     * does not change lookups. All codes are distinct, so no put overwrites another; reusing a
     * number for a new code would silently replace the older message, because put on an existing
     * key replaces its value.
     */
    private static SparseArray<String> buildErrorMessages() {
        SparseArray<String> errorMessages = new SparseArray<String>();

        // After this put, errorMessages.get(10000) returns errorTextMissingAppKey; a code never
        // put returns null.
        errorMessages.put(errorCodeMissingAppKey, errorTextMissingAppKey);
        errorMessages.put(errorCodeNoPermission, errorTextNoPermission);
        errorMessages.put(errorCodePhoneRegistered, errorTextPhoneRegistered);
        errorMessages.put(errorCodeUserNotExist, errorTextUserNotExist);
        errorMessages.put(errorCodeVerifyCodeWrong, errorTextVerifyCodeWrong);
        errorMessages.put(errorCodeRegisterUnfinished, errorTextRegisterUnfinished);
        errorMessages.put(errorCodePasswordWrong, errorTextPasswordWrong);
        errorMessages.put(errorCodeLoginCheckFailed, errorTextLoginCheckFailed);
        errorMessages.put(errorCodeLoginExpired, errorTextLoginExpired);

        errorMessages.put(errorCodeWxRegistered, errorTextWxRegistered);
        errorMessages.put(errorCodePhoneNotBound, errorTextPhoneNotBound);
        errorMessages.put(errorCodeWxNotBound, errorTextWxNotBound);

        errorMessages.put(errorCodeCommunityNameExists, errorTextCommunityNameExists);
        errorMessages.put(errorCodeCommunityNotExist, errorTextCommunityNotExist);
        errorMessages.put(errorCodeAlreadyMember, errorTextAlreadyMember);
        errorMessages.put(errorCodeNotMember, errorTextNotMember);

        errorMessages.put(errorCodePostNotExist, errorTextPostNotExist);
        errorMessages.put(errorCodePostSelfPraise, errorTextPostSelfPraise);
        errorMessages.put(errorCodePostAlreadyPraised, errorTextPostAlreadyPraised);
        errorMessages.put(errorCodePostCommentNotExist, errorTextPostCommentNotExist);

        errorMessages.put(errorCodeNewsNotExist, errorTextNewsNotExist);
        errorMessages.put(errorCodeReplySelfPraise, errorTextReplySelfPraise);
        errorMessages.put(errorCodeReplyAlreadyPraised, errorTextReplyAlreadyPraised);
        errorMessages.put(errorCodeNewsCommentNotExist, errorTextNewsCommentNotExist);

        errorMessages.put(errorCodeGreetLimitExceeded, errorTextGreetLimitExceeded);
        errorMessages.put(errorCodeAlreadyGreetedToday, errorTextAlreadyGreetedToday);
        errorMessages.put(errorCodeBlockedByOther, errorTextBlockedByOther);
        errorMessages.put(errorCodeOtherBlocked, errorTextOtherBlocked);
        errorMessages.put(errorCodeChatNotExist, errorTextChatNotExist);
        errorMessages.put(errorCodeMessageNotExist, errorTextMessageNotExist);
        errorMessages.put(errorCodeNotFriends, errorTextNotFriends);

        errorMessages.put(errorCodeProjectJoined, errorTextProjectJoined);
        errorMessages.put(errorCodeProjectNotExist, errorTextProjectNotExist);
        errorMessages.put(errorCodeProjectClosed, errorTextProjectClosed);

        errorMessages.put(errorCodeSolutionProvided, errorTextSolutionProvided);
        errorMessages.put(errorCodeSolutionNotExist, errorTextSolutionNotExist);
        errorMessages.put(errorCodeDemandNotExist, errorTextDemandNotExist);

        // Runs once, while the class initializes, and its result becomes the static field; nothing
        // else in this class calls it.
        return errorMessages;
    }


}
