/*
 * Drives the app's "me" and profile screens end to end under Robolectric, one test per job G1 to
 * G9. Each test logs in through the inherited helpers, seeds data through the app's own service
 * calls, opens activities and drives their views by resource id. It then checks the visible texts,
 * the intents started, the rows in the local user store, or what the test server recorded. The
 * session is shared state: the private question and community helpers read the current uid from
 * AuthStorage, so content always belongs to whoever logged in last. The order of loginAs calls
 * therefore decides each item's owner.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.account.BindPhoneStepOneActivity;
import com.melderio.yingxia.activity.info.ReadArticleActivity;
import com.melderio.yingxia.activity.info.ReadFollowCommunitesActivity;
import com.melderio.yingxia.activity.info.ReadFollowQuestionsActivity;
import com.melderio.yingxia.activity.info.ReadFollowTopicsActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.activity.info.ReadUserInfoActivity;
import com.melderio.yingxia.activity.me.ReadMyDraftActivity;
import com.melderio.yingxia.activity.me.ReadMyFavoriteActivity;
import com.melderio.yingxia.activity.me.ReadMyProjectActivity;
import com.melderio.yingxia.activity.me.ReadMyTimelineActivity;
import com.melderio.yingxia.activity.me.ReadMyUserInfoActivity;
import com.melderio.yingxia.activity.message.ChatActivity;
import com.melderio.yingxia.activity.others.AboutActivity;
import com.melderio.yingxia.activity.others.BlockListActivity;
import com.melderio.yingxia.activity.others.ReportActivity;
import com.melderio.yingxia.activity.others.SettingsActivity;
import com.melderio.yingxia.activity.others.UserLevelActivity;
import com.melderio.yingxia.activity.search.SearchFavoriteByTypeActivity;
import com.melderio.yingxia.activity.update.UpdateUserIntroActivity;
import com.melderio.yingxia.activity.update.UpdateUserNameActivity;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.PushManager;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.SettingsPrefs;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;
import com.umeng.message.PushAgent;

/** Jobs G1–G9: me and profiles. */
public class ProfileTest extends AppTest {

    /**
     * Application context used by every service call, DAO lookup and preference read below; JUnit
     * builds a new test instance per method, so each test gets it afresh.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** G1: the Me tab shows the stored user and each entry opens its screen. */
    @Test
    public void G1_meTabShowsOwnProfileAndEntries() {
        // The returned uid ties the later update call and DAO lookups to this account, which is
        // now the current session.
        long uid = loginAs("13800000101", "张三");
        // Sets the note that the Me tab is expected to show as its third text.
        call(cb -> UserApi.updateUser(ctx, values("uid", uid, "note", "做产品设计"), null, null, cb));
        MainActivity main = open(MainActivity.class);
        view(main, R.id.content_view_main_bottom_layout_me_ll).performClick();
        // The Me fragment's views are attached only after the tab click is processed, so wait for
        // the user row before reading it.
        waitFor(() -> main.findViewById(R.id.fragment_me_view_userinfo_layout_rl) != null);
        String texts = visibleTexts(main.findViewById(R.id.fragment_me_view_userinfo_layout_rl));
        // Expected texts are the name, a second label, then the note from the update above, each
        // followed by " | " in layout order; a changed layout order breaks this exact match.
        assertEquals("张三 | 江湖小虾 | 做产品设计 | ", texts);

        // Parallel to screens below: entries[i] must open screens[i], so an entry added here needs
        // its screen at the same index.
        int[] entries = {R.id.fragment_me_view_userinfo_layout_rl, R.id.fragment_me_view_my_project_textview,
                R.id.fragment_me_view_my_dynamic_textview, R.id.fragment_me_view_my_favorite_textview,
                R.id.fragment_me_view_my_draft_textview, R.id.fragment_me_view_settings_textview};
        Class<?>[] screens = {ReadMyUserInfoActivity.class, ReadMyProjectActivity.class, ReadMyTimelineActivity.class,
                ReadMyFavoriteActivity.class, ReadMyDraftActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            view(main, entries[i]).performClick();
            // Each click must start exactly the screen at the same index; nextStarted consumes one
            // started intent per click, so the checks stay in step.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** G2: own profile: edit the name, change the avatar (pick, crop, upload), edit the intro, level page, bind WeChat, bind phone. */
    @Test
    public void G2_ownProfileEditsNameAvatarIntroAndBindsPhone() throws IOException {
        // Marks external storage as mounted before the activity starts, since the avatar steps
        // below write a file and read it back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long uid = loginAs("13800000102", "张三");
        // setup() runs the activity through create, start and resume; the controller is kept so
        // later steps can pause and resume it to refresh the shown values.
        ActivityController<ReadMyUserInfoActivity> c = Robolectric.buildActivity(ReadMyUserInfoActivity.class).setup();
        ReadMyUserInfoActivity me = c.get();
        waitFor(() -> visibleTexts(me.getWindow().getDecorView()).contains("张三"));

        view(me, R.id.me_read_my_userinfo_view_name_layout_rl).performClick();
        // follow() hands back the editor activity that the row click launched.
        UpdateUserNameActivity edit = follow();
        this.<EditText>view(edit, R.id.update_update_user_name_view_clearedittext).setText("张小三");
        view(edit, R.id.update_update_user_name_view_save_textview).performClick();
        waitFor(edit::isFinishing);
        // Pausing and resuming makes the profile show the saved name again; the assertion relies
        // on that refresh, not on a live update.
        c.pause().resume();
        assertTrue(visibleTexts(me.getWindow().getDecorView()).contains("张小三"));

        view(me, R.id.me_read_my_userinfo_view_logo_layout_rl).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File picked = File.createTempFile("picked", ".jpg");
        // Returns a real temp file as the picked image, which should make the activity go on to
        // the crop step.
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextStarted();
        // The crop intent names its output file in EXTRA_OUTPUT; the test writes three bytes there
        // to act as the cropped image, and the file must exist before the RESULT_OK result
        // arrives.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            out.write(new byte[] {1, 2, 3});
        }
        shadowOf(me).receiveResult(crop, Activity.RESULT_OK, null);
        // The upload is asynchronous; success shows only when the stored head image URL carries
        // the test server's head prefix.
        waitFor(() -> UserInfoDao.getInstance(ctx).findByUid(uid).getHead_img().startsWith("http://cdn.example/head-"));

        view(me, R.id.me_read_my_userinfo_view_intro_layout_rl).performClick();
        UpdateUserIntroActivity intro = follow();
        this.<EditText>view(intro, R.id.update_update_user_intro_view_edittext).setText("十年经验");
        view(intro, R.id.update_update_user_intro_view_save_textview).performClick();
        waitFor(intro::isFinishing);
        // Same pause and resume refresh as after the name edit.
        c.pause().resume();
        assertTrue(visibleTexts(me.getWindow().getDecorView()).contains("十年经验"));

        view(me, R.id.me_read_my_userinfo_view_level_layout_rl).performClick();
        assertEquals(UserLevelActivity.class.getName(), nextStarted().getComponent().getClassName());

        // WeChat not bound: the row signs in with WeChat and binds it
        TextView wechat = view(me, R.id.me_read_my_userinfo_view_wechat_textview);
        assertEquals("未绑定", wechat.getText().toString());
        // Supplies, as four comma-separated values, the WeChat account this environment signs in
        // with; the first value is the openid checked below.
        System.setProperty("wx.account", "wx-open-102b,wx-union-102b,微信张三,http://wx.example/head/0");
        try {
            view(me, R.id.me_read_my_userinfo_view_wechat_layout_rl).performClick();
            waitFor(() -> "已绑定".equals(wechat.getText().toString()));
        } finally {
            // Cleared in finally so a failed wait cannot leak the account into later tests.
            System.clearProperty("wx.account");
        }
        assertEquals("wx-open-102b", UserInfoDao.getInstance(ctx).findByUid(uid).getWx_openid());

        // a WeChat user has no phone: the phone row starts the binding
        call(cb -> UserApi.wxLogin(ctx, values("openid", "wx-openid-102", "name", "微信用户"), cb));
        ReadMyUserInfoActivity wx = open(ReadMyUserInfoActivity.class);
        waitFor(() -> visibleTexts(wx.getWindow().getDecorView()).contains("未绑定"));
        view(wx, R.id.me_read_my_userinfo_view_phone_layout_rl).performClick();
        assertEquals(BindPhoneStepOneActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * G3: another user's profile, their followed questions, topics and communities, and a private letter, which
     * needs level 2: three questions of mine raise it and the server pushes the rise.
     */
    @Test
    public void G3_otherUsersProfileListsAndPrivateLetter() {
        long other = loginAs("13800000103", "李四");
        // Still logged in as the other user, so this question and its topic belong to them.
        long qid = question("如何做用户调研", "用户调研");
        call(cb -> QuestionService.followQuestion(ctx, values("uid", other, "id", qid), cb));
        // getTopicInfo returns a map whose "topic" entry holds the topic created with the
        // question.
        TopicInfo topic = (TopicInfo) ((Map<?, ?>) call(cb -> TopicService.getTopicInfo(ctx, values("uid", other, "name", "用户调研"), cb))).get("topic");
        call(cb -> TopicService.followTopic(ctx, values("uid", other, "topic_id", topic.getId()), cb));
        // Created before the second login, so the other user owns it and counts as having joined
        // one circle.
        community("调研圈");
        // From here on the session belongs to this viewer; every question created later is theirs.
        long me = loginAs("13800000104", "王五");
        MainActivity main = open(MainActivity.class);
        // Waits until the push alias for this uid is registered, so the level rise pushed later
        // can reach this user.
        waitFor(() -> PushAgent.getInstance(ctx).getAliases(PushManager.ALIAS_TYPE).contains(String.valueOf(me)));

        ActivityNavigator.openUserInfo(main, other);
        ReadUserInfoActivity info = follow();
        waitFor(() -> visibleTexts(info.getWindow().getDecorView()).contains("李四"));
        String texts = visibleTexts(info.getWindow().getDecorView());
        // The whole screen text is the failure message, so a wrong count shows what was actually
        // displayed.
        assertTrue(texts, texts.contains("关注的问题(1)") && texts.contains("关注的话题(1)") && texts.contains("加入的圈子(1)"));

        view(info, R.id.info_read_userinfo_view_follow_questions_textview).performClick();
        ReadFollowQuestionsActivity questions = follow();
        // The list screen must be told whose followed questions to load, the viewed user's id, not
        // the current one.
        assertEquals(other, questions.getIntent().getLongExtra("uid", 0));
        PagingListView list = view(questions, R.id.info_read_follow_questions_view_paginglistview);
        waitFor(() -> visibleTexts(list).contains("如何做用户调研"));
        // Position 0 is the only followed question; the started detail intent must carry its id.
        list.performItemClick(null, 0, 0);
        Intent detail = nextStarted();
        assertEquals(ReadQuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(qid, detail.getLongExtra("question_id", 0));

        view(info, R.id.info_read_userinfo_view_follow_communities_textview).performClick();
        ReadFollowCommunitesActivity communities = follow();
        PagingListView clist = view(communities, R.id.info_read_follow_communities_view_paginglistview);
        waitFor(() -> visibleTexts(clist).contains("调研圈"));

        view(info, R.id.info_read_userinfo_view_follow_topics_textview).performClick();
        ReadFollowTopicsActivity topics = follow();
        PagingListView tlist = view(topics, R.id.info_read_follow_topics_view_paginglistview);
        waitFor(() -> visibleTexts(tlist).contains("用户调研"));

        view(info, R.id.info_read_userinfo_view_privateletter_button).performClick();
        // The toast is read through visibleTexts, which adds the trailing " | ".
        assertEquals(info.getString(R.string.privateletter_function_unavailable_prompt) + " | ", visibleTexts(ShadowToast.getLatestToast().getView()));
        // Three questions by the viewer are what should raise their level; the wait below goes by
        // the stored level, not by the screen.
        for (int i = 1; i <= 3; i++) {
            question("问卷怎么设计" + i, "用户调研");
        }
        waitFor(() -> UserInfoDao.getInstance(ctx).findLevel(me) == 2);
        // The same button, with level 2 now stored, must open the chat instead of the toast.
        view(info, R.id.info_read_userinfo_view_privateletter_button).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    /** G4: my timeline lists what I published, opens an entry, and follows a post's edit and deletion. */
    @Test
    public void G4_timelineListsMoreAndOpensEntries() {
        long uid = loginAs("13800000105", "张三");
        // Twenty older questions plus the newest one give 21 entries, one more than the first page
        // holds, so a second page is needed.
        for (int i = 1; i <= 20; i++) {
            question("需求" + i, "调研");
        }
        long qid = question("最新需求", "调研");
        ReadMyTimelineActivity timeline = open(ReadMyTimelineActivity.class);
        PagingListView list = view(timeline, R.id.me_read_my_timeline_view_paginglistview);
        waitFor(() -> visibleTexts(list).contains("最新需求"));
        // Every timeline row starts with the action label for a published question.
        assertTrue(visibleTexts(list).startsWith("发起了需求 | "));

        // Selecting the second-to-last row reaches the end of the list, which should ask the
        // paging list for more.
        list.setSelectionFromTop(list.getCount() - 2, 0); // scrolled to the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the list out
        // With 21 items the second page adds one; the footer disappears once no more pages remain,
        // so both conditions together mean loading finished.
        waitFor(() -> list.getFooterViewsCount() == 0 && adapter(list).getCount() == 21);

        // Newest first: position 0 is the last question created.
        list.performItemClick(null, 0, 0);
        Intent detail = nextStarted();
        assertEquals(ReadQuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(qid, detail.getLongExtra("question_id", 0));

        long cid = community("调研圈");
        Article post = (Article) call(cb -> CommunityService.addArticle(ctx, values("uid", uid, "cid", cid,
                "content", "调研帖"), null, new ArrayList<>(), cb));
        // A fresh timeline screen loads only its first page of 20 of the now 22 entries.
        PagingListView posts = view(open(ReadMyTimelineActivity.class), R.id.me_read_my_timeline_view_paginglistview);
        waitFor(() -> adapter(posts).getCount() == 20);
        // Changing the local object and sending the app's update broadcast stands in for an edit
        // made on another screen.
        post.setContent("改过的调研帖"); // an edit made elsewhere arrives as the app's update broadcast
        AppBroadcasts.sendUpdateArticle(ctx, post);
        // getView builds row 0 from adapter data, so the check does not depend on the list having
        // laid out its children.
        waitFor(() -> visibleTexts(adapter(posts).getView(0, null, posts)).contains("改过的调研帖"));
        posts.performItemClick(null, 0, 0);
        ReadArticleActivity read = follow();
        // Both the old and the edited content contain this substring, so either passes.
        waitFor(() -> visibleTexts(read.getWindow().getDecorView()).contains("调研帖"));
        view(read, R.id.info_read_article_view_more_imageview).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_window_view_listview);
        // Item 1 in the popup menu is delete.
        menu.performItemClick(null, 1, 1); // delete
        // Removing the post from the 20 loaded items leaves 19; row 0 must then be something else.
        waitFor(() -> adapter(posts).getCount() == 19);
        assertFalse(visibleTexts(adapter(posts).getView(0, null, posts)).contains("调研帖"));
    }

    /** G5: favorite answers and posts (topics as #a#), unfavorite by long press, search the favorites. */
    @Test
    public void G5_favoritesListUnfavoriteAndSearch() {
        long uid = loginAs("13800000106", "张三");
        long qid = question("如何选型", "技术");
        AnswerInfo answer = (AnswerInfo) ((Map<?, ?>) call(cb -> QuestionService.addAnswer(ctx,
                values("uid", uid, "id", qid, "content", "用开源方案"), null, null, cb))).get("answer");
        long cid = community("技术圈");
        Article article = (Article) call(cb -> CommunityService.addArticle(ctx, values("uid", uid, "cid", cid,
                "content", "选型心得"), null, new ArrayList<>(Arrays.asList("技术", "开源")), cb));
        // The two favorite_type values pick the answer and the article lists; favorite 1 adds
        // rather than removes.
        call(cb -> UserApi.addFavorite(ctx, values("uid", uid, "id", answer.getId(), "favorite_type", "favorite:answer", "favorite", 1), cb));
        call(cb -> UserApi.addFavorite(ctx, values("uid", uid, "id", article.getId(), "favorite_type", "favorite:article", "favorite", 1), cb));

        ReadMyFavoriteActivity favorites = open(ReadMyFavoriteActivity.class);
        // its update receiver takes the app's own broadcasts only
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.context == favorites.getBaseContext() && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        PagingListView answers = view(favorites, R.id.fragment_favorite_answer_view_paginglistview);
        waitFor(() -> visibleTexts(answers).contains("如何选型"));
        answers.performItemClick(null, 0, 0);
        // Tapping a favorite answer must pass that answer's id.
        assertEquals(answer.getId(), nextStarted().getLongExtra("answer_id", 0));

        // Page 1 of the pager is the article tab; its fragment is created only after the switch,
        // hence the wait.
        this.<ViewPager>view(favorites, R.id.me_read_my_favorite_view_viewpager).setCurrentItem(1);
        waitFor(() -> favorites.findViewById(R.id.fragment_favorite_article_view_paginglistview) != null);
        PagingListView articles = view(favorites, R.id.fragment_favorite_article_view_paginglistview);
        // Topics are shown as #name# ahead of the content, in the order they were given when the
        // post was created.
        waitFor(() -> visibleTexts(articles).contains("#技术##开源#选型心得"));

        view(favorites, R.id.me_read_my_favorite_view_search_imageview).performClick();
        SearchFavoriteByTypeActivity search = follow();
        // The search type comes from the tab currently shown.
        assertEquals("favorite_article", search.getIntent().getStringExtra("search_type"));
        this.<EditText>view(search, R.id.search_search_favoritebytype_view_input_editview).setText("心得");
        ListView found = view(search, R.id.search_search_favoritebytype_view_favorite_listview);
        waitFor(() -> visibleTexts(found).contains("选型心得"));

        // The long-press listener is called directly with the first visible row.
        articles.getOnItemLongClickListener().onItemLongClick(articles, articles.getChildAt(0), 0, 0);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), favorites.getString(R.string.cancel_favorite));
        // The list must empty on screen, and the server query below confirms the favorite was
        // removed there too.
        waitFor(() -> articles.getAdapter().getCount() == 0);
        Map<?, ?> left = (Map<?, ?>) call(cb -> UserApi.getFavorites(ctx, values("uid", uid, "favorite_type",
                "favorite:article", "count", 20, "page", 1), cb));
        assertEquals(0, ((ArrayList<?>) left.get("articles")).size());
    }

    /** G6: the level page loads the user's level URL; its overlay hides when the page is done. */
    @Test
    public void G6_userLevelPageLoads() throws IOException {
        long uid = loginAs("13800000107", "张三");
        UserLevelActivity level = open(UserLevelActivity.class);
        WebView web = view(level, R.id.others_userlevel_view_webview);
        // The level page URL is the fixed base followed by the current uid.
        String url = "http://app.example/user/level/" + uid;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Fetches the same URL to check that the page served for this uid names the user.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("张三"));
        }

        View loading = view(level, R.id.networkloadinglayout);
        // Reporting full progress is what should hide the loading overlay.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, loading.getVisibility());
    }

    /** G7: settings: notice switches kept where the push path reads them, block list, feedback mail, About. */
    @Test
    public void G7_settingsSwitchesAndEntries() {
        loginAs("13800000108", "张三");
        SettingsActivity settings = open(SettingsActivity.class);
        ListView notices = view(settings, R.id.others_settings_view_message_listview);
        // Row 0 is the about-me notice switch; one click turns it from its default of on to off.
        notices.performItemClick(notices.getChildAt(0), 0, 0);
        // Both reads default to true, so false proves a stored value; the private notice must stay
        // untouched.
        assertFalse(SettingsPrefs.getBoolean2(ctx, "message_aboutme_notice", true));
        assertTrue(SettingsPrefs.getBoolean2(ctx, "message_private_notice", true));
        // A new settings screen must read the saved value back into row 0's checkbox.
        ListView reopened = view(open(SettingsActivity.class), R.id.others_settings_view_message_listview);
        assertFalse(((Checkable) reopened.getChildAt(0).findViewById(R.id.listview_item_checkbox_checkbox)).isChecked());

        ListView others = view(settings, R.id.others_settings_view_other_listview);
        // Rows 0, 1 and 2 of the second list open the block list, a feedback mail and About, in
        // that order.
        others.performItemClick(null, 0, 0);
        assertEquals(BlockListActivity.class.getName(), nextStarted().getComponent().getClassName());
        others.performItemClick(null, 1, 1);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback mail is a mailto: URI built from the address resource.
        assertEquals("mailto:" + settings.getString(R.string.feedback_email_address), mail.getDataString());
        others.performItemClick(null, 2, 2);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** G8: About shows the version, shares the app, and opens a newer version on offer. */
    @Test
    public void G8_aboutSharesAndOffersUpdate() {
        loginAs("13800000109", "张三");
        AboutActivity about = open(AboutActivity.class);
        assertTrue(visibleTexts(about.getWindow().getDecorView()).contains("版本: 1.0"));
        view(about, R.id.others_about_view_share_textview).performClick();
        // Sharing starts a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(about.getString(R.string.app_download_url)));

        view(about, R.id.others_about_view_check_update_textview).performClick();
        // The update dialog appears asynchronously and must offer version 1.1, newer than the 1.0
        // shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1.1"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), about.getString(R.string.download_now));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    /** G9: report a user from their profile: the sixth reason needs a text; the report reaches the server. */
    @Test
    public void G9_reportUserWithOtherReason() {
        // Logging in as the reported user only obtains their id; the next login makes the reporter
        // current.
        long other = loginAs("13800000110", "李四");
        loginAs("13800000111", "王五");
        // The navigator needs an activity to start from; main() gives a plain one.
        ActivityNavigator.openUserInfo(main(), other);
        ReadUserInfoActivity info = follow();
        view(info, R.id.info_read_userinfo_view_report_textview).performClick();
        ReportActivity report = follow();
        ListView reasons = view(report, R.id.others_report_view_reason_listview);
        View send = view(report, R.id.others_report_view_report_button);
        // Position 5 is the sixth reason, which keeps sending disabled until detail text is
        // entered.
        reasons.performItemClick(null, 5, 5);
        assertFalse(send.isEnabled());
        this.<EditText>view(report, R.id.others_report_view_detail_edittext).setText("发广告");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(report::isFinishing);
        Map<String, Object> sent = server.reports().get(0);
        // Checks the four fields of the first recorded report in this order; list equality also
        // requires the numeric fields to be stored as Long.
        assertEquals(Arrays.asList(4L, other, 99L, "发广告"), Arrays.asList(sent.get("report_type"),
                sent.get("report_id"), sent.get("reason_type"), sent.get("reason")));
    }

    // ---------------------------------------------------------------- helpers

    private long question(String title, String topic) {
        // The author is the current session's uid, and the question gets exactly one topic.
        QuestionDetail q = (QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid",
                AuthStorage.getUid(ctx), "title", title, "desc", "详情"), null,
                new ArrayList<>(Arrays.asList(topic)), cb));
        return q.getId();
    }

    /**
     * Like question(), the community is created for the current session's uid.
     */
    private long community(String name) {
        CommunityInfo c = (CommunityInfo) call(cb -> CommunityService.createCommunity(ctx, values("uid",
                AuthStorage.getUid(ctx), "name", name, "note", "简介"), null, cb));
        return c.getCid();
    }

    /**
     * A bare Activity with no app layout, used only as a starting context for navigation.
     */
    private Activity main() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * PagingListView wraps its adapter in a HeaderViewListAdapter; unwrapping gives the data items
     * alone, without the loading footer, so counts match the items loaded.
     */
    @SuppressWarnings("unchecked")
    private static PagingBaseAdapter<Object> adapter(ListView list) {
        return (PagingBaseAdapter<Object>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Searches depth first: a TextView whose text equals the target is clicked, a ListView item
     * whose string form equals it is clicked by position, and any other ViewGroup is searched
     * child by child.
     */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        // ListView is tested before the general ViewGroup case so that dialog list items, which
        // may not be laid out as children, are still found through the adapter.
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, i);
                    return;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
