/*
 * Builds share payloads for four kinds of content (community, article, question and user) in three
 * forms: a type-tagged ExtraInfo and the Umeng WeChat WeiXinShareContent and CircleShareContent.
 * Each builder copies id, title and text fields from the bean. It uses an image URL when
 * StringUtils.isUrl accepts it, with QiniuUploader.appendWidthParam adding a width of 100.
 * Otherwise it falls back to the CDN logo for ExtraInfo or the launcher drawable for the WeChat
 * forms. WeChat target URLs are a per-kind share path followed by the numeric id.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.text.TextUtils;

import com.melderio.yingxia.R;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.ExtraInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.UserInfoOther;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareContentFactory {
	
	/*
	 * ExtraInfo
	 */

	public static ExtraInfo createExtraInfo(Context context, CommunityInfo mCommunityInfo) {
		long cid = mCommunityInfo.getCid();
		String name = mCommunityInfo.getName();
		String contents = mCommunityInfo.getNote();
		String head_img = mCommunityInfo.getHead_img();
		
		// The type string tells the kinds apart in an ExtraInfo: "share_community" here, and
		// "share_community_article", "share_question" and "share_user" in the overloads below.
		ExtraInfo extraInfo = new ExtraInfo();
		extraInfo.setType("share_community");
		extraInfo.setId(cid);
		extraInfo.setTitle(name);
		extraInfo.setSubtitle(contents);
		String img = "http://cdn.example/" + context.getString(R.string.qiniu_app_logo_filename);
		if(StringUtils.isUrl(head_img)){
			head_img = QiniuUploader.appendWidthParam(head_img, 100);
			img = head_img;
		}
		extraInfo.setImg(img);
		return extraInfo;
	}

	public static ExtraInfo createExtraInfo(Context context, Article article) {
		long cid = article.getId();
		// An article has no separate title here, so its content serves as both title and subtitle.
		String name = article.getContent();//title，这里用内容来代替
		String contents = article.getContent();
		
		ExtraInfo extraInfo = new ExtraInfo();
		extraInfo.setType("share_community_article");
		extraInfo.setId(cid);
		extraInfo.setTitle(name);
		extraInfo.setSubtitle(contents);		
		String img = "http://cdn.example/" + context.getString(R.string.qiniu_app_logo_filename);
		// Only the first image is considered, and only when the list has at least one entry and
		// that entry passes the URL check.
		if(CollectionUtils.size(article.getImgs()) > 0){
			String tem_img = article.getImgs().get(0);
			if(StringUtils.isUrl(tem_img)){
				tem_img = QiniuUploader.appendWidthParam(tem_img, 100);
				img = tem_img;
			}			
		}
		extraInfo.setImg(img);
		return extraInfo;
	}

	public static ExtraInfo createExtraInfo(Context context, QuestionDetail mQuestionDetail) {
		long cid = mQuestionDetail.getId();
		String name = mQuestionDetail.getTitle();
		String contents = mQuestionDetail.getDesc();
		
		ExtraInfo extraInfo = new ExtraInfo();
		extraInfo.setType("share_question");
		extraInfo.setId(cid);
		extraInfo.setTitle(name);
		extraInfo.setSubtitle(contents);
		String img = "http://cdn.example/" + context.getString(R.string.qiniu_app_logo_filename);
		// Same first-image rule as for articles. A question with no usable image keeps the logo
		// URL.
		if(CollectionUtils.size(mQuestionDetail.getImgs()) > 0){
			String tem_img = mQuestionDetail.getImgs().get(0);
			if(StringUtils.isUrl(tem_img)){
				tem_img = QiniuUploader.appendWidthParam(tem_img, 100);
				img = tem_img;
			}			
		}
		extraInfo.setImg(img);
		return extraInfo;
	}

	public static ExtraInfo createExtraInfo(Context context, UserInfoOther userInfo) {
		long uid = userInfo.getUid();
		String name = userInfo.getName();
		String contents = userInfo.getNote();
		String head_img = userInfo.getHead_img();
		
		ExtraInfo extraInfo = new ExtraInfo();
		extraInfo.setType("share_user");
		// For users the id carried is the uid, not a content id.
		extraInfo.setId(uid);
		extraInfo.setTitle(name);
		extraInfo.setSubtitle(contents);
		String img = "http://cdn.example/" + context.getString(R.string.qiniu_app_logo_filename);
		if(StringUtils.isUrl(head_img)){
			head_img = QiniuUploader.appendWidthParam(head_img, 100);
			img = head_img;
		}
		extraInfo.setImg(img);
		return extraInfo;
	}

	/*
	 * WeiXinShareContent
	 */
	
	public static WeiXinShareContent createWeiXinShareContent(Context context, CommunityInfo mCommunityInfo) {
		long cid = mCommunityInfo.getCid();
		String name = mCommunityInfo.getName();
		String contents = mCommunityInfo.getNote();
		String head_img = mCommunityInfo.getHead_img();
		
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle(name);
		// An empty note falls back to the name, so the share text is never blank when a name
		// exists.
		contents = TextUtils.isEmpty(contents) ? name : contents;
		weixinContent.setShareContent(contents);
		String targetUrl = "http://share.example/community/view/" + cid;
		weixinContent.setTargetUrl(targetUrl);
		if(StringUtils.isUrl(head_img)){
			head_img = QiniuUploader.appendWidthParam(head_img, 100);
			weixinContent.setShareImage(new UMImage(context, head_img));
		}else{
			// Without a URL head image, the WeChat forms use the bundled launcher drawable rather
			// than the CDN logo that ExtraInfo uses.
			weixinContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		}
		return weixinContent;
	}

	public static WeiXinShareContent createWeiXinShareContent(Context context, Article article) {
		long cid = article.getId();
		String name = article.getContent();
		String contents = article.getContent();
		
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// Title and text are both the article content. Unlike the other kinds, there is no
		// empty-text fallback here.
		weixinContent.setTitle(name);//title 这里使用content
		weixinContent.setShareContent(contents);
		String targetUrl = "http://share.example/community/article/view/" + cid;
		weixinContent.setTargetUrl(targetUrl);
		
		// The image starts as the launcher drawable and is swapped out only for a valid first
		// image URL.
		UMImage image = new UMImage(context, R.drawable.ic_launcher);		
		if(CollectionUtils.size(article.getImgs()) > 0){
			String img = article.getImgs().get(0);
			if(StringUtils.isUrl(img)){
				img = QiniuUploader.appendWidthParam(img, 100);
				image = new UMImage(context, img);
			}
		}
		weixinContent.setShareImage(image);
		return weixinContent;
	}

	public static WeiXinShareContent createWeiXinShareContent(Context context, QuestionDetail mQuestionDetail) {
		
		long cid = mQuestionDetail.getId();
		String name = mQuestionDetail.getTitle();
		String contents = mQuestionDetail.getDesc();
		
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle(name);
		// An empty description falls back to the question title.
		contents = TextUtils.isEmpty(contents) ? name : contents;
		weixinContent.setShareContent(contents);
		String targetUrl = "http://share.example/question/view/" + cid;
		weixinContent.setTargetUrl(targetUrl);
		
		UMImage image = new UMImage(context, R.drawable.ic_launcher);		
		if(CollectionUtils.size(mQuestionDetail.getImgs()) > 0){
			String img = mQuestionDetail.getImgs().get(0);
			if(StringUtils.isUrl(img)){
				img = QiniuUploader.appendWidthParam(img, 100);
				image = new UMImage(context, img);
			}
		}
		weixinContent.setShareImage(image);
		return weixinContent;
	}

	public static WeiXinShareContent createWeiXinShareContent(Context context,
			UserInfoOther info) {
		long uid = info.getUid();
		String name = info.getName();
		String contents = info.getNote();
		String head_img = info.getHead_img();
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setTitle(name);
		// An empty user note falls back to the user name.
		contents = TextUtils.isEmpty(contents) ? name : contents;
		weixinContent.setShareContent(contents);
		String targetUrl = "http://share.example/user/view/" + uid;
		weixinContent.setTargetUrl(targetUrl);
		if(StringUtils.isUrl(head_img)){
			head_img = QiniuUploader.appendWidthParam(head_img, 100);
			weixinContent.setShareImage(new UMImage(context, head_img));
		}else{
			weixinContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		}
		return weixinContent;
	}

	/*
	 * CircleShareContent
	 */
	
	public static CircleShareContent createCircleShareContent(Context context, CommunityInfo mCommunityInfo) {
		long cid = mCommunityInfo.getCid();
		String name = mCommunityInfo.getName();
		String contents = mCommunityInfo.getNote();
		String head_img = mCommunityInfo.getHead_img();
		
		CircleShareContent circleContent = new CircleShareContent();
		// Title and text are both name + " " + note. A null note becomes the word "null" through
		// string concatenation, for example "Cats null".
		circleContent.setTitle(name + " " + contents);
		circleContent.setShareContent(name + " " + contents);
		String targetUrl = "http://share.example/community/view/" + cid;
		circleContent.setTargetUrl(targetUrl);
		if(StringUtils.isUrl(head_img)){
			head_img = QiniuUploader.appendWidthParam(head_img, 100);
			circleContent.setShareImage(new UMImage(context, head_img));
		}else{
			circleContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		}
		return circleContent;
	}

	public static CircleShareContent createCircleShareContent(Context context, Article article) {
		long cid = article.getId();
		String name = article.getContent();
		String contents = article.getContent();
		
		CircleShareContent circleContent = new CircleShareContent();
		// Article circle shares use the content alone for both title and text, without the
		// name-plus-note joining.
		circleContent.setTitle(name);
		circleContent.setShareContent(contents);
		String targetUrl = "http://share.example/community/article/view/" + cid;
		circleContent.setTargetUrl(targetUrl);
		
		UMImage image = new UMImage(context, R.drawable.ic_launcher);
		if(CollectionUtils.size(article.getImgs()) > 0){
			String img = article.getImgs().get(0);
			if(StringUtils.isUrl(img)){
				img = QiniuUploader.appendWidthParam(img, 100);
				image = new UMImage(context, img);
			}
		}
		circleContent.setShareImage(image);
		return circleContent;
	}

	public static CircleShareContent createCircleShareContent(Context context, QuestionDetail mQuestionDetail) {
		
		long cid = mQuestionDetail.getId();
		String name = mQuestionDetail.getTitle();
		String contents = mQuestionDetail.getDesc();
		
		CircleShareContent circleContent = new CircleShareContent();
		circleContent.setTitle(name);
		// The question circle share keeps the plain title and falls back to the title when the
		// description is empty, unlike the community and user variants.
		contents = TextUtils.isEmpty(contents) ? name : contents;
		circleContent.setShareContent(contents);
		String targetUrl = "http://share.example/question/view/" + cid;
		circleContent.setTargetUrl(targetUrl);
		
		UMImage image = new UMImage(context, R.drawable.ic_launcher);
		if(CollectionUtils.size(mQuestionDetail.getImgs()) > 0){
			String img = mQuestionDetail.getImgs().get(0);
			if(StringUtils.isUrl(img)){
				img = QiniuUploader.appendWidthParam(img, 100);
				image = new UMImage(context, img);
			}
		}
		circleContent.setShareImage(image);
		return circleContent;
	}

	public static CircleShareContent createCircleShareContent(Context context, UserInfoOther info) {
		long uid = info.getUid();
		String name = info.getName();
		String contents = info.getNote();
		String head_img = info.getHead_img();
		
		CircleShareContent circleContent = new CircleShareContent();
		
		// Same name + " " + note joining as for communities, with the same "null" text when the
		// note is null.
		circleContent.setTitle(name + " " + contents);
		circleContent.setShareContent(name + " " + contents);
		String targetUrl = "http://share.example/user/view/" + uid;
		circleContent.setTargetUrl(targetUrl);
		if(StringUtils.isUrl(head_img)){
			head_img = QiniuUploader.appendWidthParam(head_img, 100);
			circleContent.setShareImage(new UMImage(context, head_img));
		}else{
			circleContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
		}
		return circleContent;
	}

}
