/*
 * Defines the string event keys used for usage analytics and three static methods that forward one
 * of them to the Umeng MobclickAgent. A caller picks a constant and passes it with a Context to
 * onEvent for a plain count, to onEventWithMap to attach string parameters, or to
 * onEventWithDuration to attach parameters plus an int value. The class keeps no state beyond the
 * constants, so calls can be made in any order.
 */
package com.melderio.yingxia.service;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Event keys, plus thin wrappers over MobclickAgent. The wrappers add no checks: context, event,
 * map and time are passed on exactly as given.
 */
public class AnalyticsEvents{

	/**
	 * The keys form one comma-separated declaration that ends at the semicolon after
	 * HOMEPAGE_QUESTIONITEM_CLI, so a new key goes before that last entry or the semicolon has to
	 * move. Because each key is a static final String literal, it is a compile-time constant that
	 * the compiler copies into every calling class, so a changed value reaches a caller only after
	 * that caller is recompiled. The wrappers pass the string value to MobclickAgent as the event
	 * id, so changing a value changes what is recorded, while renaming a constant does not.
	 */
	public static final String
	/********************首页***************/
	HOMEPAGE_AD_CLI = "homepage_ad_cli",										//首页广告
	HOMEPAGE_SEARCH_CLI = "homepage_search_cli",									//首页搜索条
	/********************创建问题***************/
	HOMEPAGE_CREATEQUESTION_CLI = "homepage_createquestion_cli",					//首页FAB,创建问题
	CREATEQUESTION_PUBLISH_CLI = "createquestion_publish_cli",						//创建问题页面,发布按钮
	/********************问题详情***************/
	QUESTIONDETAIL_TOPIC_CLI = "questiondetail_topic_cli",							//话题
	QUESTIONDETAIL_DOFOLLOW_CLI = "questiondetail_dofollow_cli",					//点击关注
	QUESTIONDETAIL_UNDOFOLLOW_CLI = "questiondetail_undofollow_cli",				//取消关注
	QUESTIONDETAIL_CREATORLOGO_CLI = "questiondetail_creatorlogo_cli",				//创建者头像
	QUESTIONDETAIL_FOLLOWERS_CLI = "questiondetail_followers_cli",					//查看关注者
	QUESTIONDETAIL_RECOMMENDITEM_CLI = "questiondetail_recommenditem_cli",			//相关问题条目
	QUESTIONDETAIL_ANSWERITEM_CLI = "questiondetail_answeritem_cli",				//回答条目
	QUESTIONDETAIL_INVITEEXPERT_CLI = "questiondetail_inviteexpert_cli",			//邀请专家
	QUESTIONDETAIL_ADDANSWER_CLI = "questiondetail_addanswer_cli",					//添加回答入口
	QUESTIONDETAIL_SHARE_CLI = "questiondetail_share_cli",							//分享
	QUESTIONDETAIL_REPORT_CLI = "questiondetail_report_cli",						//举报
	QUESTIONDETAIL_UPDATE_CLI = "questiondetail_update_cli",						//编辑
	QUESTIONDETAIL_DEL_CLI = "questiondetail_del_cli",								//删除
	/********************创建回答***************/
	CREATEANSWER_SUBMIT_CLI = "createanswer_submit_cli",							//提交回答
	/********************回答详情***************/
	ANSWERINFO_QUESTIONTITLE_CLI = "answerinfo_questiontitle_cli",					//问题标题
	ANSWERINFO_CREATORINFO_CLI = "answerinfo_creatorinfo_cli",						//创建者个人信息
	ANSWERINFO_PRIVATELETTER_CLI = "answerinfo_privateletter_cli",					//私聊
	ANSWERINFO_COMMENT_CLI = "answerinfo_comment_cli",								//点击评论
	ANSWERINFO_PRAISE_CLI = "answerinfo_praise_cli",								//点击赞
	ANSWERINFO_REPORT_CLI = "answerinfo_report_cli",								//举报
	ANSWERINFO_DEL_CLI = "answerinfo_del_cli",										//删除
	/********************话题详情的三个Tab***************/
	FOLLOW_TOPICPAGER_CLI = "follow_topicpager_cli",								//话题圈
	FOLLOW_QUESTIONPAGER_CLI = "follow_questionpager_cli",							//问题
	FOLLOW_COMMUNITYPAGER_CLI = "follow_communitypager_cli",						//圈子
	/********************话题详情***************/
	FOLLOWTOPIC_ITEM_CLI = "followtopic_item_cli",									//话题条目
	/********************问题详情***************/
	FOLLOWQUESTION_ITEM_CLI = "followquestion_item_cli",							//问题条目
	/********************圈子详情***************/
	FOLLOWCOMMUNITY_FIND_CLI = "followcommunity_find_cli",							//查找圈子
	FOLLOWCOMMUNITY_ITEM_CLI = "followcommunity_item_cli",							//圈子条目
	/***********************关注界面***************/
	FINDCOMMUNITY_SEARCH_CLI = "findcommunity_search_cli",							//搜索
	FINDCOMMUNITY_ACTIVELIST_CLI = "findcommunity_activelist_cli",					//圈子话唠
	FINDCOMMUNITY_FANSLIST_CLI = "findcommunity_fanslist_cli",						//圈子粉丝
	FINDCOMMUNITY_LATESTLIST_CLI = "findcommunity_latestlist_cli",					//圈子动态
	FINDCOMMUNITY_ACTIVEARTICLELIST_CLI = "findcommunity_activearticlelist_cli",	//圈子管家
	FINDCOMMUNITY_RECOMMENDITEM_CLI = "findcommunity_recommenditem_cli",			//圈子
	FINDCOMMUNITY_CREATE_CLI = "findcommunity_create_cli",							//创建
	CREATECOMMUNITY_NEXT_CLI = "createcommunity_next_cli",							//下一步
	CREATECOMMUNITY_SETLOGO_CLI = "createcommunity_setlogo_cli",					//设置头像
	CREATECOMMUNITY_SETNOTE_CLI = "createcommunity_setnote_cli",					//设置简介
	CREATECOMMUNITY_INVITEFRIEND_CLI = "createcommunity_invitefriend_cli",			//邀请朋友
	/***********************分享状态到微信,微信圈,英匣***************/
	ARTICLEINFO_SHARE_CLICK = "articleinfo_share_click", 							//点击了三个分享按钮事件
	ARTICLEINFO_SHARE_WEIXIN_CLI = "articleinfo_share_weixin_cli",					//微信
	ARTICLEINFO_SHARE_WEIXINCIRCLE_CLI = "articleinfo_share_weixincircle_cli",		//微信圈
	ARTICLEINFO_SHARE_YINGXIA_CLI = "articleinfo_share_yingxia_cli",				//分享到英匣
	/********************英匣文章来源***************/
	ARTICLEINFO_SOURCE_CLI = "articleinfo_source_cli",								//英匣文章来源
	/********************动态详情评论***************/
	ARTICLEINFO_COMMENT_CLI = "articleinfo_comment_cli",							//动态详情的评论
	/********************动态详情点赞***************/
	ARTICLEINFO_PRAISE_CLI = "articleinfo_praise_cli",								//动态详情的点赞
	/********************动态详情举报***************/
	ARTICLEINFO_REPORT_CLI = "articleinfo_report_cli",								//动态详情的举报
	/********************动态详情删除***************/
	ARTICLEINFO_DEL_CLI = "articleinfo_del_cli",									//动态详情的删除
	/********************动态详情收藏***************/
	ARTICLEINFO_DOFAV_CLI = "articleinfo_dofav_cli",								//动态详情的收藏
	/********************动态详情取消收藏***************/
	ARTICLEINFO_UNDOFAV_CLI = "articleinfo_undofav_cli",							//动态详情的取消收藏
	/********************动态详情话题***************/
	ARTICLEINFO_TOPIC_CLI = "articleinfo_topic_cli",								//动态详情的话题
	/********************圈子动态详情***************/
	COMMUNITYARTICLE_DETAIL_CLI = "communityarticle_detail_cli",									//点击进入圈子动态详情页
	/********************圈子动态详情加入圈子***************/
	COMMUNITYARTICLE_JOIN_CLI = "communityarticle_join_cli",									//圈子动态详情页面加入圈子
	/********************圈子动态详情退出圈子***************/
	COMMUNITYARTICLE_QUIT_CLI = "communityarticle_quit_cli",									//圈子动态详情页面退出圈子
	/********************圈子动态详情分享微信***************/
	COMMUNITYARTICLE_SHARE_CLI = "communityarticle_share_cli",									//圈子动态详情页面分享点击
	COMMUNITYARTICLE_SHARE_WEIXIN_CLI = "communityarticle_share_weixin_cli",									//圈子动态详情页面分享微信
	/********************圈子动态详情分享微信朋友圈***************/
	COMMUNITYARTICLE_SHARE_WEIXINCIRCLE_CLI = "communityarticle_share_weixincirlce_cli",									//圈子动态详情页面分享微信朋友圈
	/********************圈子动态详情分享英匣***************/
	COMMUNITYARTICLE_SHARE_YINGXIA_CLI = "communityarticle_share_yingxia_cli",									//圈子动态详情页面分享英匣
	/********************圈子动态详情举报***************/
	COMMUNITYARTICLE_REPORT_CLI = "communityarticle_report_cli",									//圈子动态详情页面举报
	/********************圈子动态发状态***************/
	COMMUNITYARTICLE_CREATE_CLI = "communityarticle_create_cli",									//圈子动态发状态
	/********************圈子动态发状态,没有权限提示***************/
	COMMUNITYARTICLE_CREATE_NOPREMISSION_PROMPT  = "communityarticle_create_nopremission_prompt",									//圈子动态发状态,没有权限提示
	/***********************加入圈子提示对话框***********************/
	COMMUNITYARTICLE_JOIN_IN_PERMISSION_DIALOG_CLI = "communityarticle_join_in_permission_dialog_cli",									//加入圈子提示对话框
	/*********************圈子动态列表item条目********************/
	COMMUNITYARTICLE_ITEM_CLI = "communityarticle_item_cli",									//圈子动态列表item条目
	COMMUNITYARTICLE_ITEM_LOGO_CLI = "communityarticle_item_logo_cli",									//圈子动态列表item头像
	COMMUNITYARTICLE_ITEM_COMMENT_CLI = "communityarticle_item_comment_cli",									//圈子动态列表item评论
	COMMUNITYARTICLE_ITEM_PRAISE_CLI = "communityarticle_item_praise_cli",									//圈子动态列表item点赞
	COMMUNITYARTICLE_ITEM_LCLI = "communityarticle_item_lcli",									//圈子动态列表item长按
	COMMUNITYARTICLE_ITEM_DOFAV_CLI = "communityarticle_item_dofav_cli",									//圈子动态列表item长按收藏
	COMMUNITYARTICLE_ITEM_UNDOFAV_CLI = "communityarticle_item_undofav_cli",									//圈子动态列表item长按取消收藏
	COMMUNITYARTICLE_ITEM_DOTOP_CLI = "communityarticle_item_dotop_cli",									//圈子动态列表item长按置顶
	COMMUNITYARTICLE_ITEM_UNDOTOP_CLI = "communityarticle_item_undotop_cli",									//圈子动态列表item长按取消置顶
	COMMUNITYARTICLE_ITEM_REPORT_CLI = "communityarticle_item_report_cli",									//圈子动态列表item长按举报
	COMMUNITYARTICLE_ITEM_DEL_CLI = "communityarticle_item_del_cli",									//圈子动态列表item长按删除
	/*********************圈子信息********************/
	COMMUNITYINFO_MEMBERS_CLI = "communityinfo_members_cli",									//圈子信息中的成员
	COMMUNITYINFO_REPORT_CLI = "communityinfo_report_cli",									//圈子信息中的举报
	COMMUNITYINFO_JOIN_CLI = "communityinfo_join_cli",									//圈子信息中的加入
	COMMUNITYINFO_QUIT_CLI = "communityinfo_quit_cli",									//圈子信息中的退出
	/************************主页面的消息Tab*******************/
	MESSAGE_TAB_CLICK = "message_tab_click",									//消息页，聊天
	MESSAGE_ABOUTMEITEM_CLI = "message_aboutmeitem_cli",									//消息页，有关我的
	/**********************聊天界面*****************************/
	CHAT_INPUTMORE_IMAGE_CLI = "chat_inputmore_image_cli",									//图片
	CHAT_INPUTMORE_CAPTURE_CLI = "chat_inputmore_capture_cli",									//拍摄
	CHAT_INPUTMORE_PROJECT_CLI = "chat_inputmore_project_cli",									//项目
	/*****************************个人资料*******************/
	USERINFO_FOLLOWCOMMUNITY_CLI = "userinfo_followcommunity_cli",									//个人资料圈子
	USERINFO_FOLLOWQUESTION_CLI = "userinfo_followquestion_cli",									//个人资料问题
	USERINFO_FOLLOWTOPIC_CLI = "userinfo_followtopic_cli",									//个人资料话题
	USERINFO_DYNAMICPAGER_CLI = "userinfo_dynamicpager_cli",									//个人资料动态
	USERINFO_INFOPAGER_CLI = "userinfo_infopager_cli",									//个人资料信息
	USERINFO_PRIVATELETTER_CLI = "userinfo_privateletter_cli",									//个人资料私信

	/***********************发状态之选择发项目***********************/
	CREATEPROJECT_PUBLISH_CLI = "createproject_publish_cli",									//发状态之选择发项目,创建项目点击发布
	/***********************发状态之选择加入项目***********************/
	PROJECTINFO_JOIN_CLI = "projectinfo_join_cli",												//发状态之选择加入项目,加入项目点击发布
	/***********************项目中添加文本***********************/
	PROJECTSCHEDULE_PUBLISHTEXT_CLI = "projectschedule_publishtext_cli",						//项目中添加文本,点击发布
	/***********************项目中添加图片***********************/
	PROJECTSCHEDULE_PUBLISHIMAGE_CLI = "projectschedule_publishimage_cli",						//项目中添加图片,点击发布
	/***********************项目中添加附件***********************/
	PROJECTSCHEDULE_PUBLISHFILE_CLI = "projectschedule_publishfile_cli",						//项目中添加附件,点击发布
	/***********************项目中改变阶段***********************/
	PROJECTSCHEDULE_NEXTSTAGE_CLI = "projectschedule_nextstage_cli",							//项目中改变阶段
	/***********************项目中动态详情***********************/
	PROJECTSCHEDULE_DETAIL_CLI = "projectschedule_detail_cli",									//项目中动态详情
	/***********************项目中动态详情点击下载***********************/
	PROJECTSCHEDULE_DOWNLOADFILE_CLI = "projectschedule_downloadfile_cli",						//项目中动态详情点击下载
	/***********************项目首页点击下载***********************/
	PROJECTDETAIL_DOWNLOADFILE_CLI = "projectdetail_downloadfile_cli",							//项目首页点击下载
	/**********************首页排序***********************/
	HOMEPAGE_SORT_CLI = "homepage_sort_cli",													//首页排序
	HOMEPAGE_SORT_TCREATE_CLI = "homepage_sort_tcreate_cli",									//首页最新
	HOMEPAGE_SORT_COUNTFOLLOW_CLI = "homepage_sort_countfollow_cli",							//首页关注最多
	HOMEPAGE_SORT_COUNTANSWER_CLI = "homepage_sort_countanswer_cli",							//首页答案最多
	HOMEPAGE_SORT_TLATESTANSWER_CLI = "homepage_sort_tlatestanswer_cli",									//首页最新回答
	HOMEPAGE_QUESTIONITEM_CLI = "homepage_questionitem_cli";									//首页问题item

	/**
	 * 友盟事件统计
	 * @param event 事件名称
	 */
	public static void onEvent(Context context, String event){
		//友盟统计
		MobclickAgent.onEvent(context, event);
	}
	/**
	 * 统计带有参数的事件
	 * @param map 参数集合
	 */
	public static void onEventWithMap(Context context, String event,HashMap<String, String> map){
		//友盟统计
		MobclickAgent.onEvent(context, event, map);
	}
	/**
	 * 统计带有参数和时间的事件
	 * @param event 事件名称
	 * @param map 参数集合
	 * @param time 时间
	 */
	public static void onEventWithDuration(Context context, String event,HashMap<String, String> map,int time){
		//友盟统计
		MobclickAgent.onEventValue(context, event, map, time);
	}
}
