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
import com.melderio.yingxia.activity.create.CreateCommunityFinishActivity;
import com.melderio.yingxia.activity.create.CreateCommunityNoteActivity;
import com.melderio.yingxia.activity.create.CreateCommunityStepTwoActivity;
import com.melderio.yingxia.activity.find.CommunityListActivity;
import com.melderio.yingxia.activity.find.FindCommunityActivity;
import com.melderio.yingxia.activity.info.ReadCommunityArticlesActivity;
import com.melderio.yingxia.activity.search.SearchCommunityActivity;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.service.api.CommunityService;
import com.paging.listview.PagingListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        shadowOf(android.os.Looper.getMainLooper()).idle();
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

    /** Clicks the view showing a text in the latest dialog. */
    private static void clickInDialog(String text) {
        View v = find(dialog().getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
        clickInDialog(ctx().getString(R.string.sure));
        waitFor(() -> toast().contains("该圈子名称已存在"));
        name.setText("跑步圈");
        clickInDialog(ctx().getString(R.string.sure));
        Intent stepTwoIntent = nextStarted();
        assertEquals("跑步圈", stepTwoIntent.getStringExtra("name"));
        CreateCommunityStepTwoActivity two = open(stepTwoIntent);
        assertTrue(texts(two).contains("跑步圈"));

        // logo: album, then crop (the test plays both)
        two.findViewById(R.id.create_create_community_step_two_view_logo_layout_rl).performClick();
        ListView options = first(dialog().getWindow().getDecorView(), ListView.class);
        options.performItemClick(null, 0, 0);
        Intent pick = forResult(two);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(ctx().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        shadowOf(two).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = forResult(two);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(new byte[] { 4, 5, 6 });
        }
        shadowOf(two).receiveResult(crop, Activity.RESULT_OK, new Intent());
        View next = two.findViewById(R.id.create_create_community_step_two_view_next_textview);

        // note
        two.findViewById(R.id.create_create_community_step_two_view_note_layout_rl).performClick();
        Intent noteIntent = forResult(two);
        CreateCommunityNoteActivity note = open(noteIntent);
        EditText noteText = view(note, R.id.create_create_community_note_view_clearedittext);
        noteText.setText("一起跑步");
        note.findViewById(R.id.create_create_community_note_view_save_textview).performClick();
        shadowOf(two).receiveResult(noteIntent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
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
        first(dialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        Intent pick = forResult(a);
        File picked = new File(ctx().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = forResult(a);
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(new byte[] { 4, 5, 6 });
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Opens what a screen started for a result, lets the test drive it, and hands its result back. */
    private static <T extends Activity> T answer(Activity from, java.util.function.Consumer<T> drive) {
        Intent intent = forResult(from);
        T screen = open(intent);
        drive.accept(screen);
        waitFor(screen::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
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

    /** D6: the header opens the community's info: logo, note, intro, members. */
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
        answer(mine, (Activity intro) -> {
            ((EditText) intro.findViewById(R.id.update_update_community_intro_view_edittext)).setText("每周一本");
            intro.findViewById(R.id.update_update_community_intro_view_save_textview).performClick();
        });
        assertTrue(texts(mine), texts(mine).contains("读书小组") && texts(mine).contains("好书共读") && texts(mine).contains("每周一本"));
        CommunityInfo now = (CommunityInfo) info(a, c.getCid()).get("community");
        assertEquals("读书小组|好书共读|每周一本", now.getName() + "|" + now.getNote() + "|" + now.getIntro());
    }
}
