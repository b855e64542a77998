package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.create.CreateArticleActivity;
import com.melderio.yingxia.activity.create.CreateCommunityFinishActivity;
import com.melderio.yingxia.activity.create.CreateCommunityNoteActivity;
import com.melderio.yingxia.activity.create.CreateCommunityStepTwoActivity;
import com.melderio.yingxia.activity.find.CommunityListActivity;
import com.melderio.yingxia.activity.find.FindCommunityActivity;
import com.melderio.yingxia.activity.info.ReadArticleActivity;
import com.melderio.yingxia.activity.info.ReadCommunityArticlesActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.activity.me.ReadMyDraftActivity;
import com.melderio.yingxia.activity.search.SearchCommunityActivity;
import com.melderio.yingxia.activity.selector.ChooseCommunityActivity;
import com.melderio.yingxia.activity.selector.ChooseFriendActivity;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ArticleComment;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.database.ArticleDraftDao;
import com.paging.listview.PagingListView;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs D1–D15: communities and posts. */
public class CommunitiesTest extends AppTest {

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates a community owned by the user logged in. */
    private static CommunityInfo community(long uid, String name) {
        return (CommunityInfo) call(cb -> CommunityService.createCommunity(ctx(), values("uid", uid, "name", name,
                "note", name + "的说明", "head_img", "http://cdn.example/logo.png"), null, cb));
    }

    private static void join(long uid, long cid) {
        call(cb -> CommunityService.joinCommunity(ctx(), values("uid", uid, "cid", cid), cb));
    }

    private static Article post(long uid, long cid, String text) {
        return (Article) call(cb -> CommunityService.addArticle(ctx(), values("uid", uid, "cid", cid, "content", text),
                null, null, cb));
    }

    /** Waits until a list shows a row, then taps the row at that position. */
    private static void tapRow(ListView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The latest dialog still showing. */
    private static Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a row of the list dialog showing last. */
    private static void menu(int position) {
        first(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, position, position);
    }

    /** Clicks the view showing a text in the latest dialog. */
    private static void clickInDialog(String text) {
        View v = find(dialog().getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity a screen started for a result (plain starts skipped), taken off the record. */
    private static Intent forResult(Activity a) {
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(a).getNextStartedActivityForResult();
        } while (r.requestCode < 0);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return r.intent;
    }

    /** The text of the latest toast (the app's toasts have their own view). */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : visibleTexts(ShadowToast.getLatestToast().getView());
    }

    private static String texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** D1: Follow > Communities lists joined communities with the new-post badge; a row opens the feed. */
    @Test
    public void D1_followedCommunitiesWithBadgesOpen() {
        long owner = loginAs("13800000001", "张三");
        CommunityInfo c = community(owner, "摄影圈");
        long me = loginAs("13800000002", "李四");
        join(me, c.getCid());
        loginAs("13800000001", "张三");
        post(owner, c.getCid(), "第一帖");
        post(owner, c.getCid(), "第二帖");

        loginAs("13800000002", "李四");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.content_view_main_bottom_layout_follow_rl).performClick();
        waitFor(() -> main.findViewById(R.id.fragment_follow_community_view_listview) != null);
        ListView list = view(main, R.id.fragment_follow_community_view_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String row = visibleTexts(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.contains("摄影圈") && row.contains("2"));
        tapRow(list, 1);
        assertEquals(FindCommunityActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapRow(list, 0);
        Intent next = nextStarted();
        assertEquals(ReadCommunityArticlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(c.getCid(), next.getLongExtra("cid", 0));
    }

    /** D2: suggested communities, the ranked lists by type, the search entry. */
    @Test
    public void D2_findCommunitiesSuggestedListsAndSearch() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo popular = community(a, "老圈子");
        community(a, "新圈子");
        long b = loginAs("13800000002", "李四");
        join(b, popular.getCid());

        loginAs("13800000003", "王五");
        FindCommunityActivity find = open(FindCommunityActivity.class);
        waitFor(() -> texts(find).contains("新圈子"));
        assertTrue(texts(find).contains("老圈子"));

        find.findViewById(R.id.find_find_community_view_fanslist_textview).performClick();
        CommunityListActivity fans = follow();
        ListView fansList = view(fans, R.id.find_community_list_view_paginglistview);
        waitFor(() -> fansList.getAdapter().getCount() >= 2);
        assertTrue(texts(fans).contains("人气圈子榜"));
        assertEquals("老圈子", ((CommunityInfo) fansList.getAdapter().getItem(0)).getName());

        find.findViewById(R.id.find_find_community_view_latestlist_textview).performClick();
        CommunityListActivity latest = follow();
        ListView latestList = view(latest, R.id.find_community_list_view_paginglistview);
        waitFor(() -> latestList.getAdapter().getCount() >= 2);
        assertEquals("新圈子", ((CommunityInfo) latestList.getAdapter().getItem(0)).getName());
        tapRow(latestList, 0);
        assertEquals(ReadCommunityArticlesActivity.class.getName(), nextStarted().getComponent().getClassName());

        find.findViewById(R.id.find_find_community_view_search_textview).performClick();
        assertEquals(SearchCommunityActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** D3: create: quota and name checked, logo picked, cropped and uploaded, note written, created, finish page enters it. */
    @Test
    public void D3_createCommunity() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long a = loginAs("13800000001", "张三");
        community(a, "已有圈子");
        FindCommunityActivity find = open(FindCommunityActivity.class);
        find.findViewById(R.id.find_find_community_view_create_textview).performClick();
        waitFor(() -> dialog() != null && first(dialog().getWindow().getDecorView(), EditText.class) != null);
        EditText name = first(dialog().getWindow().getDecorView(), EditText.class);
        name.setText("已有圈子");
        clickInDialog(s(R.string.sure));
        waitFor(() -> toast().contains("该圈子名称已存在"));
        name.setText("跑步圈");
        clickInDialog(s(R.string.sure));
        Intent stepTwoIntent = nextStarted();
        assertEquals("跑步圈", stepTwoIntent.getStringExtra("name"));
        CreateCommunityStepTwoActivity two = open(stepTwoIntent);
        assertTrue(texts(two).contains("跑步圈"));

        two.findViewById(R.id.create_create_community_step_two_view_logo_layout_rl).performClick();
        pickAndCropLogo(two);
        View next = two.findViewById(R.id.create_create_community_step_two_view_next_textview);

        two.findViewById(R.id.create_create_community_step_two_view_note_layout_rl).performClick();
        answer(two, (CreateCommunityNoteActivity note) -> {
            ((EditText) note.findViewById(R.id.update_update_community_note_view_clearedittext)).setText("一起跑步");
            note.findViewById(R.id.update_update_community_note_view_save_textview).performClick();
        });
        waitFor(next::isEnabled);

        next.performClick();
        Intent finishIntent = nextStarted();
        CreateCommunityFinishActivity finish = open(finishIntent);
        assertTrue(texts(finish).contains("跑步圈"));
        CommunityInfo created = (CommunityInfo) finishIntent.getSerializableExtra("community_info");
        assertTrue(created.getHead_img().startsWith("http://cdn.example/"));
        assertEquals("一起跑步", created.getNote());
        finish.findViewById(R.id.create_create_community_finish_view_enter_button).performClick();
        assertEquals(created.getCid(), nextStarted().getLongExtra("cid", 0));
    }

    private static Intent feedIntent(long cid) {
        return new Intent(ctx(), ReadCommunityArticlesActivity.class).putExtra("cid", cid);
    }

    private static String s(int res) {
        return ctx().getString(res);
    }

    /** The test plays the album and the crop for a logo pick started by a screen. */
    private static void pickAndCropLogo(Activity a) throws IOException {
        menu(0);
        Intent pick = forResult(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile("picked.jpg"))));
        Intent crop = forResult(a);
        Files.write(Paths.get(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), new byte[] { 4, 5, 6 });
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Opens what a screen started for a result, lets the test drive it, and hands its result back. */
    private static <T extends Activity> T answer(Activity from, java.util.function.Consumer<T> drive) {
        Intent intent = forResult(from);
        T screen = open(intent);
        drive.accept(screen);
        waitFor(screen::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return screen;
    }

    private static java.util.Map<?, ?> info(long uid, long cid) {
        return (java.util.Map<?, ?>) call(cb -> CommunityService.loadInfo(ctx(), values("uid", uid, "cid", cid), cb));
    }

    /** D4: the feed shows the header, pinned posts first, and loads more at the end. */
    @Test
    public void D4_communityFeedPinnedFirstThenMore() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        Article pinned = post(a, c.getCid(), "置顶的帖子");
        for (int i = 0; i < 21; i++) {
            post(a, c.getCid(), "帖子" + i);
        }
        call(cb -> CommunityService.setArticleTop(ctx(), values("uid", a, "id", pinned.getId(), "top", 1), cb));

        loginAs("13800000002", "李四");
        ReadCommunityArticlesActivity feed = open(feedIntent(c.getCid()));
        ListView list = view(feed, R.id.info_read_community_articles_view_paginglistview);
        waitFor(() -> list.getAdapter().getCount() > 2);
        assertTrue(texts(feed), texts(feed).contains("读书会的圈子") && texts(feed).contains("读书会的说明"));
        assertEquals(pinned.getId(), ((Article) list.getAdapter().getItem(1)).getId());
        assertEquals(1 + 21 + 1, list.getAdapter().getCount()); // header, pinned and 20, loading row
        list.setSelection(list.getAdapter().getCount() - 2); // scrolled to the last post
        waitFor(() -> ((PagingListView) list).getFooterViewsCount() == 0);
        assertEquals(1 + 22, list.getAdapter().getCount());
        assertEquals("帖子0", ((Article) list.getAdapter().getItem(22)).getContent());
    }

    /** D5: join from the feed's header, then quit after confirming. */
    @Test
    public void D5_joinAndQuitCommunity() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        long b = loginAs("13800000002", "李四");
        ReadCommunityArticlesActivity feed = open(feedIntent(c.getCid()));
        TextView join = view(feed, R.id.header_view_community_info_join_button);
        waitFor(() -> join.getVisibility() == View.VISIBLE);
        assertEquals(s(R.string.join), join.getText().toString());
        join.performClick();
        waitFor(() -> s(R.string.have_been_join).equals(join.getText().toString()));
        assertEquals(true, info(b, c.getCid()).get("is_member"));

        join.performClick();
        clickInDialog(s(R.string.quit));
        waitFor(() -> s(R.string.join).equals(join.getText().toString()));
        assertEquals(false, info(b, c.getCid()).get("is_member"));
    }

    /** D6: the header opens the community's info: logo, note, intro, members; joining and quitting there update the member count. */
    @Test
    public void D6_communityInfo() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        call(cb -> CommunityService.updateCommunity(ctx(), values("uid", a, "cid", c.getCid(), "intro", "每周读一本书"),
                new java.util.ArrayList<Object>(java.util.Arrays.asList("http://cdn.example/intro.png")), null, cb));
        loginAs("13800000002", "李四");
        ReadCommunityArticlesActivity feed = open(feedIntent(c.getCid()));
        waitFor(() -> texts(feed).contains("读书会的圈子"));
        feed.findViewById(R.id.header_view_community_info_layout_ll).performClick();
        Activity info = follow();
        waitFor(() -> texts(info).contains("每周读一本书"));
        assertTrue(texts(info), texts(info).contains("读书会的说明") && texts(info).contains("圈子成员(1)"));
        info.findViewById(R.id.info_read_communityinfo_view_members_layout_ll).performClick();
        assertEquals(c.getCid(), nextStarted().getLongExtra("cid", 0));

        info.findViewById(R.id.info_read_community_info_view_join_button).performClick();
        waitFor(() -> texts(info).contains("圈子成员(2)"));
        info.findViewById(R.id.info_read_community_info_view_join_button).performClick();
        clickInDialog(s(R.string.quit));
        waitFor(() -> texts(info).contains("圈子成员(1)"));
    }

    /** D7: the owner sees the members and kicks one out. */
    @Test
    public void D7_membersListAndKick() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        long b = loginAs("13800000002", "李四");
        join(b, c.getCid());
        loginAs("13800000001", "张三");
        Activity members = open(new Intent(ctx(), com.melderio.yingxia.activity.info.ReadCommunityMembersActivity.class)
                .putExtra("cid", c.getCid()));
        ListView list = view(members, R.id.info_read_community_members_view_paginglistview);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(texts(members), texts(members).contains("张三") && texts(members).contains("李四"));
        View row = list.getChildAt(1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.listview_item_button).getVisibility());
        row.findViewById(R.id.listview_item_button).performClick();
        clickInDialog(s(R.string.kick_out));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, ((CommunityInfo) info(a, c.getCid()).get("community")).getCount_member());
    }

    /** D8: the owner changes the logo, name, note and intro of their community. */
    @Test
    public void D8_updateOwnCommunity() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        ReadCommunityArticlesActivity feed = open(feedIntent(c.getCid()));
        waitFor(() -> texts(feed).contains("读书会的圈子"));
        feed.findViewById(R.id.header_view_community_info_layout_ll).performClick();
        Activity mine = follow();
        ListView basic = view(mine, R.id.info_read_my_communityinfo_view_basicinfo_listview);
        waitFor(() -> basic.getAdapter() != null);
        mine.findViewById(R.id.info_read_my_communityinfo_view_logo_imageview).performClick(); // the logo itself
        assertEquals(2, first(dialog().getWindow().getDecorView(), ListView.class).getCount()); // the logo menu
        dialog().dismiss();

        mine.findViewById(R.id.info_read_my_communityinfo_view_logo_layout_rl).performClick();
        pickAndCropLogo(mine);
        waitFor(() -> !"http://cdn.example/logo.png".equals(((CommunityInfo) info(a, c.getCid()).get("community")).getHead_img()));

        tapRow(basic, 0);
        answer(mine, (Activity name) -> {
            ((EditText) name.findViewById(R.id.update_update_community_name_view_clearedittext)).setText("读书小组");
            name.findViewById(R.id.update_update_community_name_view_save_textview).performClick();
        });
        tapRow(basic, 1);
        answer(mine, (Activity note) -> {
            ((EditText) note.findViewById(R.id.update_update_community_note_view_clearedittext)).setText("好书共读");
            note.findViewById(R.id.update_update_community_note_view_save_textview).performClick();
        });
        tapRow(basic, 2);
        Uri picture = Uri.fromFile(imageFile("intro.jpg"));
        answer(mine, (Activity intro) -> {
            ((EditText) intro.findViewById(R.id.update_update_community_intro_view_edittext)).setText("每周一本");
            intro.findViewById(R.id.update_update_community_intro_view_add_image_gridview).performClick();
            shadowOf(intro).receiveResult(forResult(intro), Activity.RESULT_OK, new Intent().setData(picture));
            android.widget.GridView images = intro.findViewById(R.id.update_update_community_intro_view_image_gridview);
            waitFor(() -> images.getAdapter().getCount() == 1);
            intro.findViewById(R.id.update_update_community_intro_view_save_textview).performClick();
        });
        assertTrue(texts(mine), texts(mine).contains("读书小组") && texts(mine).contains("好书共读") && texts(mine).contains("每周一本"));
        CommunityInfo now = (CommunityInfo) info(a, c.getCid()).get("community");
        assertEquals("读书小组|好书共读|每周一本|1", now.getName() + "|" + now.getNote() + "|" + now.getIntro() + "|" + now.getIntroimgs().size());
    }

    private static File imageFile(String name) throws IOException {
        return Files.write(new File(ctx().getCacheDir(), name).toPath(), new byte[] { 1, 2, 3 }).toFile();
    }

    /** D9: an image shared from another app goes through ChooseCommunity into a post; more images, a topic, text; publish. */
    @Test
    public void D9_writePostFromSharedImage() throws IOException {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        open(new Intent(ctx(), ChooseCommunityActivity.class)); // started without an action: no crash
        Intent share = new Intent(Intent.ACTION_SEND).setClass(ctx(), ChooseCommunityActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile("shared.jpg")));
        Activity choose = open(share);
        tapRow(view(choose, R.id.selector_choose_community_view_paginglistview), 0);
        Intent createIntent = nextStarted();
        assertEquals(c.getCid(), createIntent.getLongExtra("cid", 0));
        Activity create = open(createIntent);
        View publish = create.findViewById(R.id.create_create_article_view_publish_textview);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        waitFor(publish::isEnabled); // the shared image alone can be published

        create.findViewById(R.id.create_create_article_view_bottom_menu_image_image).performClick();
        Intent images = forResult(create);
        assertEquals(8, images.getIntExtra("max_num", 0));
        shadowOf(create).receiveResult(images, Activity.RESULT_OK, new Intent().putStringArrayListExtra("choosed_images_filepath",
                new java.util.ArrayList<>(java.util.Arrays.asList(imageFile("a.jpg").getPath(), imageFile("b.jpg").getPath()))));
        android.widget.GridView grid = view(create, R.id.create_create_article_view_images_gridview);
        waitFor(() -> grid.getAdapter().getCount() == 4);

        create.findViewById(R.id.create_create_article_view_bottom_menu_topic_imageview).performClick();
        Intent topics = forResult(create);
        shadowOf(create).receiveResult(topics, Activity.RESULT_OK, new Intent().putStringArrayListExtra("choosed_topics",
                new java.util.ArrayList<>(java.util.Arrays.asList("阅读"))));
        ((EditText) view(create, R.id.create_create_article_view_input_edittext)).setText("新书推荐");
        publish.performClick();
        waitFor(create::isFinishing);
        Article article = (Article) shadowOf(create).getResultIntent().getSerializableExtra("new_article");
        assertEquals("新书推荐", article.getContent());
        assertEquals(3, article.getImgs().size());
        assertEquals("[阅读]", String.valueOf(article.getTopics()));
    }

    /** D10: leaving a post with "save" keeps a draft: listed in My drafts, restored on return, deleted there. */
    @Test
    public void D10_postDraftSavedRestoredListedDeleted() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        Intent write = new Intent(ctx(), CreateArticleActivity.class).putExtra("cid", c.getCid()).putExtra("cname", "读书会");
        ActivityController<CreateArticleActivity> first = Robolectric.buildActivity(CreateArticleActivity.class, write).setup();
        ((EditText) view(first.get(), R.id.create_create_article_view_input_edittext)).setText("写了一半");
        first.get().findViewById(R.id.create_create_article_view_back_imageview).performClick();
        clickInDialog(s(R.string.save));
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        CreateArticleActivity again = open(write);
        assertEquals("写了一半", ((EditText) view(again, R.id.create_create_article_view_input_edittext)).getText().toString());

        Activity drafts = open(ReadMyDraftActivity.class);
        ((android.support.v4.view.ViewPager) view(drafts, R.id.me_read_my_draft_view_viewpager)).setCurrentItem(1);
        idle();
        ListView list = view(drafts, R.id.fragment_draft_article_view_listview);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(visibleTexts(list), visibleTexts(list).contains("读书会") && visibleTexts(list).contains("写了一半"));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        menu(0);
        assertEquals(null, ArticleDraftDao.getInstance(ctx()).findAll3());
        assertEquals(View.GONE, list.getVisibility());
    }

    private static Intent articleIntent(long id) {
        return new Intent(ctx(), ReadArticleActivity.class).putExtra("article_id", id);
    }

    private static java.util.Map<?, ?> detail(long uid, long id) {
        return (java.util.Map<?, ?>) call(cb -> CommunityService.loadArticleDetail(ctx(), values("uid", uid, "id", id), cb));
    }

    private static ArticleComment comment(long uid, long id, String text) {
        return (ArticleComment) ((java.util.Map<?, ?>) call(cb -> CommunityService.addComment(ctx(),
                values("uid", uid, "id", id, "content", text), cb))).get("comment");
    }

    /** Taps a row of the popup menu the screen showed last. */
    private static void popup(int position) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        first(content, ListView.class).performItemClick(null, position, position);
        idle();
    }

    private static String header(Activity a) {
        return visibleTexts(a.findViewById(R.id.header_view_article_count_prompt_textview).getRootView());
    }

    /** D11: a post with its source, text and counts; comments, more comments. */
    @Test
    public void D11_readPostAndComments() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        Article p = post(a, c.getCid(), "今天读完了一本书");
        for (int i = 0; i < 22; i++) {
            comment(a, p.getId(), "评论" + i);
        }
        ReadArticleActivity read = open(articleIntent(p.getId()));
        ListView list = view(read, R.id.info_read_article_view_comment_paginglistview);
        waitFor(() -> list.getAdapter().getCount() == 1 + 20 + 1);
        assertTrue(header(read), header(read).contains("读书会") && header(read).contains("今天读完了一本书")
                && header(read).contains("0赞  22评论"));
        list.setSelection(20);
        waitFor(() -> ((PagingListView) list).getFooterViewsCount() == 0);
        assertEquals(1 + 22, list.getAdapter().getCount());
        assertEquals("评论0", ((ArticleComment) list.getAdapter().getItem(22)).getContent());
    }

    /** D12: praise a post, favorite it and take the favorite back. */
    @Test
    public void D12_praiseAndFavoritePost() {
        long a = loginAs("13800000001", "张三");
        Article p = post(a, community(a, "读书会").getCid(), "好书");
        long b = loginAs("13800000002", "李四");
        ReadArticleActivity read = open(articleIntent(p.getId()));
        waitFor(() -> header(read).contains("0赞  0评论"));
        read.findViewById(R.id.header_view_article_empty_praise_prompt_layout_ll).performClick();
        waitFor(() -> header(read).contains("1赞  0评论"));
        assertEquals(true, ((Article) detail(b, p.getId()).get("article")).getMy_praise());

        read.findViewById(R.id.info_read_article_view_more_imageview).performClick();
        popup(0);
        waitFor(() -> ((Article) detail(b, p.getId()).get("article")).getMy_favorite());
        read.findViewById(R.id.info_read_article_view_more_imageview).performClick();
        popup(0);
        waitFor(() -> !((Article) detail(b, p.getId()).get("article")).getMy_favorite());
    }

    /** D13: reply to a comment with an emotion, copy a comment, delete one's own. */
    @Test
    public void D13_commentReplyCopyDelete() {
        long a = loginAs("13800000001", "张三");
        Article p = post(a, community(a, "读书会").getCid(), "好书");
        long b = loginAs("13800000002", "李四");
        ArticleComment theirs = comment(b, p.getId(), "写得好");
        loginAs("13800000001", "张三");
        ReadArticleActivity read = open(articleIntent(p.getId()));
        ListView list = view(read, R.id.info_read_article_view_comment_paginglistview);
        waitFor(() -> list.getAdapter().getCount() == 2);

        list.performItemClick(null, 1, 1); // another's comment: reply to it
        EditText input = view(read, R.id.content_layout_chat_input_edittext);
        assertEquals("回复:李四", input.getHint().toString());
        input.setText("谢谢");
        input.setSelection(2);
        read.findViewById(R.id.content_layout_chat_input_emotion_imageview).performClick();
        View emotions = read.findViewById(R.id.info_read_article_view_emotion_panel);
        waitFor(() -> first(emotions, android.widget.GridView.class) != null);
        first(emotions, android.widget.GridView.class).performItemClick(null, 0, 0);
        String text = input.getText().toString();
        assertTrue(text, text.startsWith("谢谢[") && text.endsWith("]"));
        read.findViewById(R.id.content_layout_chat_input_send_textview).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        ArticleComment reply = (ArticleComment) list.getAdapter().getItem(1);
        assertEquals(text, reply.getContent());
        assertEquals("李四", reply.getReply_to_user().getName());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2); // another's: copy
        menu(0);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(theirs.getContent(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        list.performItemClick(null, 1, 1); // one's own: copy or delete
        menu(1);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(header(read), header(read).contains("0赞  1评论"));
    }

    /** D14: the owner pins and unpins a member's post in the feed, and deletes their own post. */
    @Test
    public void D14_pinPostAndDeleteOwnPost() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        long b = loginAs("13800000002", "李四");
        join(b, c.getCid());
        Article theirs = post(b, c.getCid(), "成员的帖子");
        loginAs("13800000001", "张三");
        Article mine = post(a, c.getCid(), "圈主的帖子");
        ReadCommunityArticlesActivity feed = open(feedIntent(c.getCid()));
        ListView list = view(feed, R.id.info_read_community_articles_view_paginglistview);
        waitFor(() -> list.getChildCount() == 3);
        list.getAdapter().getView(2, null, list).findViewById(R.id.listview_item_content_layout_ll).performLongClick();
        menu(0); // pin
        waitFor(() -> ((Article) list.getAdapter().getItem(1)).getId() == theirs.getId());
        assertEquals(1, ((Article) detail(a, theirs.getId()).get("article")).getTop());
        list.getAdapter().getView(1, null, list).findViewById(R.id.listview_item_content_layout_ll).performLongClick();
        assertEquals(s(R.string.cancel_top), first(dialog().getWindow().getDecorView(), ListView.class).getAdapter().getItem(0));
        menu(0); // unpin
        waitFor(() -> ((Article) detail(a, theirs.getId()).get("article")).getTop() == 0);

        ReadArticleActivity read = open(articleIntent(mine.getId()));
        waitFor(() -> header(read).contains("圈主的帖子"));
        read.findViewById(R.id.info_read_article_view_more_imageview).performClick();
        popup(1); // delete
        waitFor(read::isFinishing);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(theirs.getId(), ((Article) list.getAdapter().getItem(1)).getId());
    }

    /** D15: share a post, a community and a question to WeChat and Moments, and a post to an app friend. */
    @Test
    public void D15_sharePostCommunityQuestion() {
        long a = loginAs("13800000001", "张三");
        CommunityInfo c = community(a, "读书会");
        Article p = post(a, c.getCid(), "好书");
        long b = loginAs("13800000002", "李四");
        call(cb -> ChatService.sendFriendMessage(ctx(), values("uid", b, "to_uid", a, "content_type", 0, "content", "你好"), cb));
        loginAs("13800000001", "张三");
        call(cb -> ChatService.sendFriendMessage(ctx(), values("uid", a, "to_uid", b, "content_type", 0, "content", "你好"), cb));

        ReadArticleActivity read = open(articleIntent(p.getId()));
        waitFor(() -> read.findViewById(R.id.info_read_article_view_share_imageview).getVisibility() == View.VISIBLE);
        read.findViewById(R.id.info_read_article_view_share_imageview).performClick();
        popup(0);
        read.findViewById(R.id.info_read_article_view_share_imageview).performClick();
        popup(1);
        java.util.List<String> shares = UMServiceFactory.getRecordedShares();
        assertTrue(shares.get(shares.size() - 2), shares.get(shares.size() - 2).startsWith("WEIXIN ")
                && shares.get(shares.size() - 2).endsWith("http://share.example/community/article/view/" + p.getId()));
        assertTrue(shares.get(shares.size() - 1).startsWith("WEIXIN_CIRCLE "));

        read.findViewById(R.id.info_read_article_view_share_imageview).performClick();
        popup(2);
        answer(read, (Activity friends) -> tapRow(view(friends, R.id.selector_choose_friend_view_paginglistview), 0));
        waitFor(() -> toast().contains("分享成功"));
        java.util.List<?> messages = (java.util.List<?>) call(cb -> ChatService.loadMessages(ctx(),
                values("uid", a, "to_uid", b, "count", 20), cb));
        String card = ((ChatMessage) messages.get(messages.size() - 1)).getContent();
        assertTrue(card, card.contains("share_community_article") && card.contains(String.valueOf(p.getId())));

        ReadCommunityArticlesActivity feed = open(feedIntent(c.getCid()));
        waitFor(() -> feed.findViewById(R.id.info_read_community_articles_view_share_imageview).getVisibility() == View.VISIBLE);
        feed.findViewById(R.id.info_read_community_articles_view_share_imageview).performClick();
        popup(1);
        shares = UMServiceFactory.getRecordedShares();
        assertTrue(shares.get(shares.size() - 1).endsWith("http://share.example/community/view/" + c.getCid()));
        feed.findViewById(R.id.info_read_community_articles_view_share_imageview).performClick();
        popup(2);
        assertEquals(ChooseFriendActivity.class.getName(), forResult(feed).getComponent().getClassName());

        QuestionDetail q = (QuestionDetail) call(cb -> QuestionService.addQuestion(ctx(), values("uid", a, "title", "哪本书好",
                "desc", "推荐一下"), null, null, cb));
        Activity question = open(new Intent(ctx(), ReadQuestionDetailActivity.class).putExtra("question_id", q.getId()));
        waitFor(() -> texts(question).contains("哪本书好"));
        question.findViewById(R.id.info_read_question_detail_view_more_imageview).performClick();
        menu(0);
        shares = UMServiceFactory.getRecordedShares();
        assertTrue(shares.get(shares.size() - 1).endsWith("http://share.example/question/view/" + q.getId()));
        question.findViewById(R.id.info_read_question_detail_view_more_imageview).performClick();
        menu(2);
        assertEquals(ChooseFriendActivity.class.getName(), forResult(question).getComponent().getClassName());
    }

    /** With more than a page of communities: the find row follows the rows and the list pages. */
    @Test
    public void longCommunityListKeepsFindRow() {
        long x = loginAs("13900000000", "赵六");
        for (int i = 0; i < 21; i++) {
            community(loginAs("1380000000" + (i / 5), "圈主" + i / 5), "圈子" + i);
        }
        loginAs("13900000000", "赵六");
        java.util.List<?> all = (java.util.List<?>) ((java.util.Map<?, ?>) call(cb -> CommunityService.loadList(ctx(),
                values("uid", x, "type", 2, "count", 30, "page", 1), cb))).get("communities");
        for (Object c : all) {
            join(x, ((CommunityInfo) c).getCid());
        }

        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.content_view_main_bottom_layout_follow_rl).performClick();
        waitFor(() -> main.findViewById(R.id.fragment_follow_community_view_listview) != null);
        ListView follow = view(main, R.id.fragment_follow_community_view_listview);
        waitFor(() -> follow.getAdapter() != null && follow.getAdapter().getCount() == 20 + 1 + 1);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        follow.performItemClick(null, 20, 20); // the find row
        assertEquals(FindCommunityActivity.class.getName(), nextStarted().getComponent().getClassName());
        follow.setSelection(20);
        waitFor(() -> ((PagingListView) follow).getFooterViewsCount() == 0);
        assertEquals(21 + 1, follow.getAdapter().getCount());
    }
}
