/*
 * Starts the app's screens from any Context by building an explicit Intent for each destination,
 * putting the ids each screen reads into extras, and calling startActivity right away. The extra
 * keys and their Java types form the contract with the target activities: long ids, an int report
 * type, String topic and channel, and whole objects for the article and the chat partner. The
 * targets must read each extra back under the same key with the matching getter. Two methods pick
 * the destination from data: openUserInfo uses the signed-in uid and openProject uses the accepted
 * flag.
 */
package com.melderio.yingxia.util;

import android.content.Context;
import android.content.Intent;

import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.activity.info.ReadAnswerInfoActivity;
import com.melderio.yingxia.activity.info.ReadArticleActivity;
import com.melderio.yingxia.activity.info.ReadCommunityArticlesActivity;
import com.melderio.yingxia.activity.info.ReadCommunityInfoActivity;
import com.melderio.yingxia.activity.info.ReadProjectInfoActivity;
import com.melderio.yingxia.activity.info.ReadProjectScheduleActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.activity.info.ReadTopicActivity;
import com.melderio.yingxia.activity.info.ReadUserInfoActivity;
import com.melderio.yingxia.activity.me.ReadMyUserInfoActivity;
import com.melderio.yingxia.activity.message.ChatActivity;
import com.melderio.yingxia.activity.others.ReportActivity;
import com.melderio.yingxia.activity.search.SearchAllActivity;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.UserInfoSimple;

public class ActivityNavigator {

    /**
     * The long uid becomes its decimal text and is compared with the uid AuthStorage holds. For
     * example, uid 42 matches a stored "42" and opens the own-profile screen with no extras. Any
     * other value, including no stored uid, opens the other-user screen with the uid attached.
     */
    public static void openUserInfo(Context context, long uid) {
        if (String.valueOf(uid).equals(AuthStorage.getUid(context))) {
            context.startActivity(new Intent(context, ReadMyUserInfoActivity.class));
        } else {
            Intent intent = new Intent(context, ReadUserInfoActivity.class);
            intent.putExtra("uid", uid);
            context.startActivity(intent);
        }
    }

    public static void openQuestionDetail(Context context, long qid) {
        Intent intent = new Intent(context, ReadQuestionDetailActivity.class);
        intent.putExtra("question_id", qid);
        context.startActivity(intent);
    }

    public static void openAnswerInfo(Context context, long aid) {
        Intent intent = new Intent(context, ReadAnswerInfoActivity.class);
        intent.putExtra("answer_id", aid);
        context.startActivity(intent);
    }

    /**
     * Sends both the id and the full Article under separate keys, while openArticleById sends only
     * the id. The same reader screen therefore gets intents both with and without the "article"
     * extra.
     */
    public static void openArticle(Context context, Article article) {
        Intent intent = new Intent(context, ReadArticleActivity.class);
        intent.putExtra("article_id", article.getId());
        intent.putExtra("article", article);
        context.startActivity(intent);
    }

    public static void openArticleById(Context context, long articleId){
        Intent intent = new Intent(context, ReadArticleActivity.class);
        intent.putExtra("article_id", articleId);
        context.startActivity(intent);
    }

    /**
     * Both community screens take the same "cid" long extra; only the target class differs.
     */
    public static void openCommunityArticles(Context context, long cid) {
        Intent intent = new Intent(context, ReadCommunityArticlesActivity.class);
        intent.putExtra("cid", cid);
        context.startActivity(intent);
    }

    public static void openCommunityInfo(Context context, long cid) {
        Intent intent = new Intent(context, ReadCommunityInfoActivity.class);
        intent.putExtra("cid", cid);
        context.startActivity(intent);
    }

    /**
     * A project whose accepted flag is 0 opens the info screen, and any other value, such as 1,
     * opens the schedule screen. Both get only the project id.
     */
    public static void openProject(Context context, ProjectInfo project) {
        if (project.getAccepted() == 0) {
            Intent intent = new Intent(context, ReadProjectInfoActivity.class);
            intent.putExtra("project_id", project.getId());
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ReadProjectScheduleActivity.class);
            intent.putExtra("project_id", project.getId());
            context.startActivity(intent);
        }
    }

    public static void openTopic(Context context, String topicName) {
        Intent intent = new Intent(context, ReadTopicActivity.class);
        intent.putExtra("topic_name", topicName);
        context.startActivity(intent);
    }

    /**
     * This overload adds no "channel_id" extra, so ChatActivity reads null for that key.
     */
    public static void openChat(Context context, UserInfoSimple userInfoSimple) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("user_info_simple", userInfoSimple);
        context.startActivity(intent);
    }

    /**
     * Open chat further with a channel id information.
     *
     * @param context        context
     * @param userInfoSimple the friend opposite in a chat
     * @param channelId      the channel id of the chat
     */
    public static void openChat(Context context, UserInfoSimple userInfoSimple, String channelId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("user_info_simple", userInfoSimple);
        intent.putExtra("channel_id", channelId);
        context.startActivity(intent);
    }

    public static void openSearch(Context context) {
        Intent intent = new Intent(context, SearchAllActivity.class);
        context.startActivity(intent);
    }

    /**
     * reportType goes in as an int and reportId as a long, so the receiver must use getIntExtra
     * and getLongExtra to read them.
     */
    public static void openReport(Context context, int reportType, long reportId) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("report_type", reportType);
        intent.putExtra("report_id", reportId);
        context.startActivity(intent);
    }

    /**
     * Sends the launcher's main/home intent rather than opening an app screen.
     * FLAG_ACTIVITY_NEW_TASK lets this succeed from a non-Activity context such as a service.
     */
    public static void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
