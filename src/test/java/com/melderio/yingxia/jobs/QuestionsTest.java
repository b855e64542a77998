/*
 * Exercises the question-and-answer screens: the home list, the ad carousel, a question's detail,
 * asking, editing and deleting questions, invitations, followers, answering with pictures and
 * attachments, drafts, reading, praising, deleting and commenting on answers. Content is seeded
 * through QuestionService as the user held in the uid field, which tests set from each loginAs, so
 * what is seeded belongs to whoever logged in last. Screen results are answered with
 * receiveResult, and outcomes are checked both on screen and by reading the server back through
 * the same service, or from the app's recorded broadcasts. The view finders walk the tree depth
 * first.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.create.CreateAnswerActivity;
import com.melderio.yingxia.activity.create.CreateQuestionActivity;
import com.melderio.yingxia.activity.info.ReadAdArticleActivity;
import com.melderio.yingxia.activity.info.ReadAnswerCommentsActivity;
import com.melderio.yingxia.activity.info.ReadAnswerInfoActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.activity.info.ReadQuestionFollowersActivity;
import com.melderio.yingxia.activity.me.ReadMyDraftActivity;
import com.melderio.yingxia.activity.selector.ChooseUserActivity;
import com.melderio.yingxia.activity.update.UpdateQuestionActivity;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.FileInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.jsinterface.ImageBrowserJSInterface;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.database.AnswerDraftDao;
import com.melderio.yingxia.util.JsonUtils;
import com.paging.listview.PagingListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs B1–B15: questions and answers. */
public class QuestionsTest extends AppTest {

    /**
     * The application context, used for service calls, files and system services.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The uid sent with every service call; it has to match the current login, so tests set it
     * from each loginAs.
     */
    private long uid;

    private static ArrayList<Object> list(Object... items) {
        // Arrays.asList gives a fixed-size list, so it is copied into a resizable ArrayList.
        return new ArrayList<>(Arrays.asList(items));
    }

    private long ask(String title, Object... topics) {
        // The description is the title followed by "的描述", no pictures are sent, and the topics
        // come from the arguments.
        return ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", uid, "title", title,
                "desc", title + "的描述"), list(), list(topics), cb))).getId();
    }

    @SuppressWarnings("unchecked")
    private long answer(long qid, String content) {
        // The answer call replies with a map whose "answer" entry is the stored answer.
        return ((AnswerInfo) ((HashMap<String, Object>) call(cb -> QuestionService.addAnswer(ctx,
                values("uid", uid, "id", qid, "content", content), list(), list(), cb))).get("answer")).getId();
    }

    private static Intent detail(long qid) {
        return new Intent(RuntimeEnvironment.getApplication(), ReadQuestionDetailActivity.class).putExtra("question_id", qid);
    }

    /** Brings a row into view as a person scrolling would; at the last row the list asks for its next page. */
    private static void scrollTo(ListView list, int position) {
        // setSelection alone does not lay anything out here; measuring and laying out at the
        // list's current size brings that row in, which lets the paging list notice it reached the
        // end.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The cast means the list must be a PagingListView; the wait lasts until any page it asked
        // for has arrived.
        waitFor(() -> !((PagingListView) list).isLoading());
    }

    private static void scrollToEnd(ListView list) {
        // The last data row sits before the footers: with 22 entries and one footer, position 20
        // is chosen.
        scrollTo(list, list.getCount() - 1 - list.getFooterViewsCount());
    }

    /** The texts of a list's header, shown above its rows. */
    private static String header(ListView list) {
        // Position 0 is assumed to be the header; building a new view from the adapter reads its
        // texts even when the header is off screen.
        return visibleTexts(list.getAdapter().getView(0, null, list));
    }

    private static int rows(ListView list) {
        // With one header and one footer, 22 entries leave 20 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The first view under root, root included, that matches. */
    private static View find(View root, Predicate<View> match) {
        // Unlike a visibility-checked search, hidden views match too, and the root is tested
        // first.
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // type.cast keeps the result typed and returns null when nothing matched.
        return type.cast(find(root, type::isInstance));
    }

    /** Taps the button or the list row with this text in the dialog shown last. */
    private static void inDialog(String text) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View v = find(root, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
        // A matching text outside a list is a button and is clicked; one that is a list row, or no
        // match at all, goes through the dialog's list instead.
        if (v != null && !(v.getParent() instanceof ListView)) {
            v.performClick();
        } else {
            ListView items = find(root, ListView.class);
            int i = 0;
            // Rows are compared by String.valueOf of their items; a missing text runs past the end
            // and fails there.
            while (!text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                i++;
            }
            // The clicked row gets a freshly built view, since the list may have no child laid out
            // for it.
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        }
        // Idling lets whatever the click started (another dialog, a request) begin before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(Activity a) {
        // Unlike a helper that idles first, this reads the views as they are now.
        return visibleTexts(a.getWindow().getDecorView());
    }

    private static String texts(Dialog d) {
        return visibleTexts(d.getWindow().getDecorView());
    }

    /** B1: the home list loads (after a retry), pages, refreshes and follows the sort, paging again after both. */
    @Test
    public void B1_homeQuestionList() {
        // 21 plain questions plus 问题22 with one answer make 22, so the first page of 20 leaves two
        // for the second.
        uid = loginAs("13800000201", "张三");
        for (int i = 1; i <= 21; i++) {
            ask("问题" + i);
        }
        answer(ask("问题22"), "一个方案");
        // Proxy port 1 cannot be reached, so the first load fails and shows the retry text.
        System.setProperty("http.proxyPort", "1");
        MainActivity main = open(MainActivity.class);
        ListView list = view(main, R.id.fragment_homepage_question_view_paginglistview);
        waitFor(() -> texts(main).contains("加载失败"));
        server.useAsProxy();
        view(main, R.id.networkloadinglayout).performClick();
        waitFor(() -> rows(list) == 20);
        // The answered question appears on the first page with its answer count.
        assertTrue(texts(main).contains("问题22 | 1个方案"));
        scrollToEnd(list);
        assertEquals(22, rows(list));
        // Once every question is loaded the footer is removed.
        assertEquals(0, list.getFooterViewsCount());

        // A 23rd question exists only on the server until the list refreshes.
        ask("问题23");
        scrollTo(list, 0);
        ((BGARefreshLayout) view(main, R.id.fragment_homepage_question_view_refresh_layout)).beginRefreshing();
        // A full second of looper time lets the refresh layout run its delayed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> texts(main).contains("问题23"));
        // Refreshing starts over at page one: 20 rows, with the footer back because three more
        // remain.
        assertEquals(20, rows(list));
        assertEquals(1, list.getFooterViewsCount());

        view(main, R.id.content_view_main_top_layout_sort_imageview).performClick();
        inDialog("方案最多");
        // Sorting by answers puts 问题22 first, the only question with an answer.
        waitFor(() -> "问题22".equals(((QuestionInfo) list.getItemAtPosition(list.getHeaderViewsCount())).getTitle()));
        scrollToEnd(list);
        // Paging still works after the sort and reaches all 23.
        assertEquals(23, rows(list));
    }

    /** B2: the ad carousel above the list; tapping an ad opens its article, whose HTML body is shown whole. */
    @Test
    public void B2_adCarouselOpensAdArticle() {
        uid = loginAs("13800000202", "张三");
        ask("问题1");
        MainActivity main = open(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.header_view_ad_viewpager) != null); // added once the ads arrive
        ViewPager ads = view(main, R.id.header_view_ad_viewpager);
        // Ads arrive after a request, so both the adapter and a first page have to exist before
        // the tap.
        waitFor(() -> ads.getAdapter() != null && ads.getChildCount() > 0);
        ads.getChildAt(0).performClick();
        ReadAdArticleActivity article = follow();
        waitFor(() -> texts(article).contains("欢迎来到问答社区"));
        // ShadowWebView records what was passed to loadDataWithBaseURL, so the HTML can be checked
        // without rendering it.
        ShadowWebView web = shadowOf(find(article.getWindow().getDecorView(), WebView.class));
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("同行会给出解决方案") && html.contains("</body>"));
        ((ImageBrowserJSInterface) web.getJavascriptInterface("imagelistener")).openImage(0);
        assertEquals("[http://cdn.example/ad-banner-1.png]", nextStarted().getStringArrayListExtra("uris").toString());
    }

    /** B3: a question's detail: title, description, topics, asker, counts, related questions, its answers and more on scroll. */
    @Test
    public void B3_questionDetailShowsQuestionAndAnswers() {
        uid = loginAs("13800000203", "张三");
        // One picture and the topic 装修; the related question shares that topic.
        long qid = ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", uid, "title", "怎么装修",
                "desc", "两室一厅"), list("http://cdn.example/ad-banner-1.png"), list("装修"), cb))).getId();
        long related = ask("怎么选瓷砖", "装修");
        // The answers come from a second user, so the header still shows the asker's name.
        uid = loginAs("13800000204", "李四");
        for (int i = 1; i <= 21; i++) {
            answer(qid, "方案" + i);
        }
        ReadQuestionDetailActivity page = open(detail(qid));
        ListView list = view(page, R.id.info_read_question_detail_view_paginglistview);
        // 21 answers fill one page of 20 with one left over.
        waitFor(() -> rows(list) == 20);
        String shown = header(list);
        // Each of these must appear in the header: title, topic, description, asker, follow count,
        // answer count and the related question with its count.
        for (String s : new String[] {"怎么装修", "#装修#", "两室一厅", "张三", "0人关注", "21个方案", "相关需求 | 怎么选瓷砖 | 0个方案"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // The newest answer is on the first page; the oldest, 方案1, arrives only with the next
        // page.
        assertTrue(texts(page).contains("李四 | 方案21"));
        scrollToEnd(list);
        assertEquals(21, rows(list));
        assertTrue(texts(page).contains("方案1 |"));

        // Position 1 is the first answer, since the header sits at 0.
        list.performItemClick(null, 1, 0);
        Intent next = nextStarted();
        assertEquals(ReadAnswerInfoActivity.class.getName(), next.getComponent().getClassName());
        // The answer id passed on must equal that of the row tapped.
        assertEquals(((AnswerInfo) list.getItemAtPosition(1)).getId(), next.getLongExtra("answer_id", 0));

        // The related row is looked up in a newly built header; its clickable parent carries the
        // listener.
        View relatedRow = find(list.getAdapter().getView(0, null, list), v -> v instanceof TextView
                && "怎么选瓷砖".equals(((TextView) v).getText().toString()));
        ((View) relatedRow.getParent()).performClick();
        assertEquals(related, nextStarted().getLongExtra("question_id", 0));
    }

    /** B4: follow and unfollow a question from its detail; the count, the button and the broadcasts follow. */
    @Test
    public void B4_followAndUnfollowQuestion() {
        uid = loginAs("13800000205", "张三");
        long qid = ask("怎么装修");
        uid = loginAs("13800000206", "李四");
        ReadQuestionDetailActivity page = open(detail(qid));
        TextView follow = view(page, R.id.info_read_question_detail_view_follow_textview);
        // Waiting for the count makes sure the question has loaded before the follow button is
        // tapped.
        waitFor(() -> texts(page).contains("0人关注"));
        follow.performClick();
        waitFor(() -> texts(page).contains("1人关注"));
        assertEquals("取消关注", follow.getText().toString());
        // The follow broadcast carries the whole question, the unfollow one only its id.
        assertEquals(qid, ((QuestionInfo) lastBroadcast("ACTION_FOLLOW_QUESTION").getSerializableExtra("question_info")).getId());
        follow.performClick();
        waitFor(() -> texts(page).contains("0人关注"));
        assertEquals(qid, lastBroadcast("ACTION_UNFOLLOW_QUESTION").getLongExtra("question_id", 0));
        // The server agrees that nobody follows after the second tap.
        assertEquals(0, question(qid).getCount_follow());
    }

    /** A small file of the test's own, as a picture or an attachment chosen on the device. */
    private File localFile(String name) {
        // The content is "内容" followed by the name, so reading an upload back must return, for
        // example, "内容room.jpg".
        return write(new File(ctx.getFilesDir(), name), "内容" + name);
    }

    private static File write(File f, String content) {
        // IOException is rethrown unchecked so the helper can be used in expressions and lambdas.
        try {
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return f;
    }

    /** Plays ChooseImageActivity's part: the person picked this picture (not the original). */
    private void pickImage(Activity screen, int menuId, File image) {
        view(screen, menuId).performClick();
        // The reply sends one path under "choosed_images_filepath" with should_origin set to
        // false, the shape the screens read.
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("choosed_images_filepath", new ArrayList<>(Arrays.asList(image.getPath())))
                .putExtra("should_origin", false));
    }

    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private QuestionDetail question(long qid) {
        // Read back as the current uid; the response map's "question" entry is the detail.
        return (QuestionDetail) ((HashMap<String, Object>) call(cb -> QuestionService.getQuestionDetail(ctx,
                values("uid", uid, "id", qid), cb))).get("question");
    }

    private static void back(Activity a) {
        // Only a key-down is dispatched, and idling then lets any dialog it opens appear before
        // inDialog looks for it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** B5: ask a question with an uploaded picture and topics; leaving with input asks first. */
    @Test
    public void B5_askQuestion() {
        uid = loginAs("13800000207", "张三");
        CreateQuestionActivity create = open(CreateQuestionActivity.class);
        TextView publish = view(create, R.id.create_create_question_view_publish_textview);
        ((TextView) view(create, R.id.create_create_question_view_title_clearedittext)).setText("怎么装修");
        // A title alone does not enable publishing.
        assertFalse(publish.isEnabled());
        ((TextView) view(create, R.id.create_create_question_view_desc_edittext)).setText("两室一厅");
        pickImage(create, R.id.create_create_question_view_bottom_menu_image_image, localFile("room.jpg"));
        ListAdapter images = ((GridView) view(create, R.id.create_create_question_view_image_gridview)).getAdapter();
        // One picked picture makes two grid entries, so the grid holds one entry besides the
        // pictures.
        waitFor(() -> images.getCount() == 2);
        view(create, R.id.create_create_question_view_bottom_menu_topic_image).performClick();
        // The topic picker's answer lists topics under "choosed_topics".
        shadowOf(create).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("choosed_topics", new ArrayList<>(Arrays.asList("装修", "设计"))));
        publish.performClick();
        waitFor(create::isFinishing);

        // The publish broadcast is how the test learns the new question's id.
        QuestionInfo published = (QuestionInfo) lastBroadcast("ACTION_PUBLISH_QUESTION").getSerializableExtra("question_info");
        QuestionDetail q = question(published.getId());
        // The topics print as a list, hence the square brackets.
        assertEquals("怎么装修 两室一厅 [装修, 设计]", q.getTitle() + " " + q.getDesc() + " " + q.getTopics());
        // The stored picture URL serves the bytes of the local file that was picked.
        assertEquals("内容room.jpg", fetch(q.getImgs().get(0)));

        CreateQuestionActivity again = open(CreateQuestionActivity.class);
        ((TextView) view(again, R.id.create_create_question_view_title_clearedittext)).setText("未完成");
        back(again);
        // Leaving a form that holds input asks first; cancelling keeps the screen and a second
        // back with 退出 closes it.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("发布需求尚未完成,是否退出"));
        inDialog("取消");
        assertFalse(again.isFinishing());
        back(again);
        inDialog("退出");
        assertTrue(again.isFinishing());
    }

    /** B6: the asker edits the question from its detail: new title, picture removed; the detail shows it. */
    @Test
    public void B6_editOwnQuestion() {
        uid = loginAs("13800000208", "张三");
        long qid = ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", uid, "title", "怎么装修",
                "desc", "两室一厅"), list("http://cdn.example/ad-banner-1.png"), list("装修"), cb))).getId();
        ReadQuestionDetailActivity page = open(detail(qid));
        // The more button shows once the detail says the viewer is the asker.
        waitFor(() -> view(page, R.id.info_read_question_detail_view_more_imageview).getVisibility() == View.VISIBLE);
        view(page, R.id.info_read_question_detail_view_more_imageview).performClick();
        inDialog("编辑");
        Intent edit = nextStarted();
        UpdateQuestionActivity update = open(edit);
        ((TextView) view(update, R.id.update_update_question_view_title_clearedittext)).setText("怎么装修厨房");
        GridView images = view(update, R.id.update_update_question_view_image_gridview);
        // A tap on the only picture asks to remove it; after confirming one grid entry is left,
        // the extra one.
        images.performItemClick(null, 0, 0);
        inDialog("确定");
        assertEquals(1, images.getAdapter().getCount());
        view(update, R.id.update_update_question_view_publish_textview).performClick();
        waitFor(update::isFinishing);
        assertEquals("怎么装修厨房", ((QuestionDetail) lastBroadcast("ACTION_UPDATE_QUESTION")
                .getSerializableExtra("question_detail")).getTitle());

        // The detail is handed a cancelled result, so the new title it shows cannot come from the
        // result's data.
        shadowOf(page).receiveResult(edit, Activity.RESULT_CANCELED, null);
        waitFor(() -> ((TextView) view(page, R.id.header_view_question_detail_title_textview)).getText().toString().equals("怎么装修厨房"));
        // The server has dropped the removed picture.
        assertEquals(0, question(qid).getImgs().size());
    }

    /** B7: the asker deletes the question after confirming; one that has answers is refused. */
    @Test
    public void B7_deleteOwnQuestion() {
        uid = loginAs("13800000209", "张三");
        long answered = ask("有方案的问题");
        answer(answered, "一个方案");
        long qid = ask("怎么装修");
        for (long id : new long[] {answered, qid}) {
            // Resetting toasts means toast() reads "" until this round shows one.
            ShadowToast.reset();
            ReadQuestionDetailActivity page = open(detail(id));
            waitFor(() -> view(page, R.id.info_read_question_detail_view_more_imageview).getVisibility() == View.VISIBLE);
            view(page, R.id.info_read_question_detail_view_more_imageview).performClick();
            // The first 删除 is the menu row, the second the confirmation button.
            inDialog("删除");
            inDialog("删除");
            // The round ends on a toast (refused) or on the screen finishing (deleted).
            waitFor(() -> !toast().isEmpty() || page.isFinishing());
            if (id == answered) {
                assertTrue(toast().contains("已有人提供解决方案, 不能删除"));
                assertFalse(page.isFinishing());
            }
        }
        assertEquals(qid, lastBroadcast("ACTION_DELETE_QUESTION").getLongExtra("question_id", 0));
        // Only the answered question is left on the first page of the server's list.
        assertEquals("[有方案的问题]", titles(call(cb -> QuestionService.getQuestionList(ctx,
                values("uid", uid, "page", 1, "count", 20), cb))));
    }

    private static String titles(Object questions) {
        ArrayList<String> out = new ArrayList<>();
        // Each item is read as a question info; the titles print in list form, for example
        // "[有方案的问题]".
        for (Object q : (ArrayList<?>) questions) {
            out.add(((QuestionInfo) q).getTitle());
        }
        return out.toString();
    }

    /** B8: invite a user to answer: search users (with more), pick one; the invitee is told. */
    @Test
    public void B8_inviteUserToAnswer() {
        // Appending i from 10 to 30 gives 21 distinct accounts, one more than a page of search
        // results.
        for (int i = 10; i <= 30; i++) {
            loginAs("138000003" + i, "王" + i);
        }
        // Logging in again to an account that already exists is used here only to get its uid.
        long invitee = loginAs("13800000330", "王30");
        uid = loginAs("13800000210", "张三");
        long qid = ask("怎么装修");
        ReadQuestionDetailActivity page = open(detail(qid));
        waitFor(() -> texts(page).contains("怎么装修"));
        view(page, R.id.info_read_question_detail_view_invite_textview).performClick();
        Intent choose = nextStarted();
        ChooseUserActivity chooser = open(choose);
        ((TextView) view(chooser, R.id.selector_choose_user_view_input_editview)).setText("王");
        ListView users = view(chooser, R.id.selector_choose_user_view_user_listview);
        waitFor(() -> users.getVisibility() == View.VISIBLE);
        // Searching "王" matches all 21; the first page shows 20 and scrolling loads the last.
        assertEquals(20, rows(users));
        scrollToEnd(users);
        assertEquals(21, rows(users));
        // Row 20 is the 21st, the one only the second page brings, and choosing it closes the
        // chooser at once.
        users.performItemClick(null, 20, 20);
        assertTrue(chooser.isFinishing());

        shadowOf(page).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> toast().contains("邀请成功"));
        // The invited user gets a push whose type is "invite_question".
        assertEquals("invite_question", server.pushesFor(invitee).get(0).get("push_type"));
    }

    /** B9: the followers of a question, from the count in its detail. */
    @Test
    public void B9_questionFollowers() {
        uid = loginAs("13800000211", "张三");
        long qid = ask("怎么装修");
        for (String who : new String[] {"李四", "王五"}) {
            // Two accounts each follow once; undo 0 means follow, not unfollow.
            uid = loginAs(who.equals("李四") ? "13800000212" : "13800000213", who);
            call(cb -> QuestionService.followQuestion(ctx, values("uid", uid, "id", qid, "undo", 0), cb));
        }
        // The detail is opened as the last follower, since that login is still current.
        ReadQuestionDetailActivity page = open(detail(qid));
        waitFor(() -> texts(page).contains("2人关注"));
        view(page, R.id.header_view_question_detail_count_follow_textview).performClick();
        ReadQuestionFollowersActivity followers = follow();
        waitFor(() -> texts(followers).contains("李四"));
        assertTrue(texts(followers), texts(followers).contains("2个关注") && texts(followers).contains("王五"));
    }

    private static Intent createAnswer(long qid) {
        // The title is fixed; only the id matters to the server calls.
        return new Intent(RuntimeEnvironment.getApplication(), CreateAnswerActivity.class)
                .putExtra("question_id", qid).putExtra("question_title", "怎么装修");
    }

    /** B10: answer from the question's detail with a picture (enough to send), an attachment and text. */
    @Test
    public void B10_answerQuestion() {
        uid = loginAs("13800000214", "张三");
        long qid = ask("怎么装修");
        uid = loginAs("13800000215", "李四");
        ReadQuestionDetailActivity page = open(detail(qid));
        waitFor(() -> texts(page).contains("0个方案"));
        view(page, R.id.info_read_question_detail_view_answer_textview).performClick();
        Intent request = nextStarted();
        CreateAnswerActivity create = open(request);
        TextView submit = view(create, R.id.create_create_answer_view_submit_textview);
        // With nothing entered, sending is disabled.
        assertFalse(submit.isEnabled());
        pickImage(create, R.id.create_create_answer_view_bottom_menu_image_image, localFile("plan.jpg"));
        ListAdapter images = ((GridView) view(create, R.id.create_create_answer_view_images_gridview)).getAdapter();
        waitFor(() -> images.getCount() == 2);
        // A picture alone is enough to enable sending.
        assertTrue(submit.isEnabled());
        view(create, R.id.create_create_answer_view_bottom_menu_attachement_imageview).performClick();
        // The attachment picker answers with a single path under "file_path".
        shadowOf(create).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("file_path", localFile("说明书.pdf").getPath()));
        waitFor(() -> texts(create).contains("说明书.pdf"));
        // The delete control asks first; cancelling keeps the attachment, which the server check
        // below relies on.
        view(create, R.id.listview_item_delete_textview).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).startsWith("项目 | 确定删除吗？"));
        inDialog("取消");
        ((TextView) view(create, R.id.create_create_answer_view_input_edittext)).setText("先刷墙");
        submit.performClick();
        waitFor(create::isFinishing);

        // The detail gets the answer screen's result and shows the new answer.
        shadowOf(page).receiveResult(request, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        ListView answers = view(page, R.id.info_read_question_detail_view_paginglistview);
        waitFor(() -> texts(page).contains("李四 | 先刷墙"));
        assertTrue(header(answers).contains("1个方案"));
        // Position 1 is the new answer, the only row, below the header at 0.
        AnswerInfo sent = answerInfo(((AnswerInfo) answers.getItemAtPosition(1)).getId());
        assertEquals("内容plan.jpg", fetch(sent.getImgs().get(0)));
        // Attachments are stored as JSON and read back into file info beans.
        FileInfo file = JsonUtils.readBeanList(sent.getFiles(), FileInfo.class).get(0);
        assertEquals("说明书.pdf", file.getName());
        assertEquals("内容说明书.pdf", fetch(file.getUrl()));
    }

    /** B10: a photo comes back after the answer screen was recreated (as when the system reclaims it) and is added. */
    @Test
    public void B10_photoAfterRecreation() {
        uid = loginAs("13800000219", "李四");
        // The camera's output file lives in external storage, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<CreateAnswerActivity> screen = Robolectric.buildActivity(CreateAnswerActivity.class,
                new Intent(ctx, CreateAnswerActivity.class).putExtra(CreateAnswerActivity.EXTRA_QUESTION_ID, ask("怎么装修"))).setup();
        view(screen.get(), R.id.create_create_answer_view_bottom_menu_camera_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The photo is written where EXTRA_OUTPUT pointed, before the screen is recreated.
        write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "内容photo.jpg");
        screen.recreate();
        // The result goes to the new instance with the old request code, so the photo path has to
        // survive recreation for the picture to be added.
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        ListAdapter images = ((GridView) view(screen.get(), R.id.create_create_answer_view_images_gridview)).getAdapter();
        // One photo makes two grid entries, as with a picked picture.
        waitFor(() -> images.getCount() == 2);
    }

    @SuppressWarnings("unchecked")
    private AnswerInfo answerInfo(long aid) {
        // Read back as the current uid; the response map's "answer" entry is the answer.
        return (AnswerInfo) ((HashMap<String, Object>) call(cb -> QuestionService.getAnswerDetail(ctx,
                values("uid", uid, "id", aid), cb))).get("answer");
    }

    /** B11: an answer draft is kept on leaving (asked) and on pause, restored, listed in My drafts and deleted there. */
    @Test
    public void B11_answerDrafts() {
        uid = loginAs("13800000216", "张三");
        long qid = ask("怎么装修");
        ActivityController<CreateAnswerActivity> first = Robolectric.buildActivity(CreateAnswerActivity.class, createAnswer(qid)).setup();
        ((TextView) view(first.get(), R.id.create_create_answer_view_input_edittext)).setText("先刷墙");
        // Back with text asks whether to keep a draft; saving keeps it for the same question.
        back(first.get());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("是否保存为草稿？"));
        inDialog("保存");
        first.pause().stop().destroy();

        ActivityController<CreateAnswerActivity> second = Robolectric.buildActivity(CreateAnswerActivity.class, createAnswer(qid)).setup();
        TextView input = view(second.get(), R.id.create_create_answer_view_input_edittext);
        // A new answer screen for that question starts with the saved text.
        assertEquals("先刷墙", input.getText().toString());
        input.setText("先刷墙再铺地板");
        // Leaving through pause, stop and destroy saves the changed text without asking.
        second.pause().stop().destroy();

        ReadMyDraftActivity drafts = open(ReadMyDraftActivity.class);
        ListView list = view(drafts, R.id.fragment_draft_answer_view_listview);
        assertTrue(texts(drafts), texts(drafts).contains("怎么装修") && texts(drafts).contains("先刷墙再铺地板"));
        list.performItemClick(null, 0, 0);
        // Tapping a draft opens its question, passing the question id.
        assertEquals(qid, nextStarted().getLongExtra("question_id", 0));
        longPress(list, 0);
        inDialog("删除");
        assertFalse(texts(drafts).contains("先刷墙"));
        // After deletion there is no stored draft for the question.
        assertNull(AnswerDraftDao.getInstance(ctx).find2(qid));

        ActivityController<CreateAnswerActivity> third = Robolectric.buildActivity(CreateAnswerActivity.class, createAnswer(qid)).setup();
        input = view(third.get(), R.id.create_create_answer_view_input_edittext);
        input.setText("铺地板");
        // A pause alone is enough to save the draft, while the screen stays open.
        third.pause().resume();
        assertEquals("铺地板", AnswerDraftDao.getInstance(ctx).find2(qid).getContent());
    }

    /** An answer by 李四 to 张三's question, with a picture and an attachment; returns its id, logged in as 张三. */
    private long answeredByLisi(String asker, String answerer) {
        // The asker and answerer are two fixed accounts; the question is asked as the first.
        uid = loginAs(asker, "张三");
        long qid = ask("怎么装修");
        uid = loginAs(answerer, "李四");
        FileInfo file = new FileInfo();
        file.setName("说明书.pdf");
        file.setUrl("http://cdn.example/ad-banner-2.png");
        // The recorded size is the byte count of what the file's URL serves.
        file.setSize(fetch(file.getUrl()).getBytes(StandardCharsets.UTF_8).length);
        @SuppressWarnings("unchecked")
        long aid = ((AnswerInfo) ((HashMap<String, Object>) call(cb -> QuestionService.addAnswer(ctx,
                values("uid", uid, "id", qid, "content", "先刷墙"), list("http://cdn.example/ad-banner-1.png"),
                list(JsonUtils.writeBeanToJson(file)), cb))).get("answer")).getId();
        // Ends logged in as the asker, with uid set to match.
        uid = loginAs(asker, "张三");
        return aid;
    }

    private static Intent answerPage(long aid) {
        return new Intent(RuntimeEnvironment.getApplication(), ReadAnswerInfoActivity.class).putExtra("answer_id", aid);
    }

    /** B12: the asker reads an answer: question, author, text, picture and the attachment, downloaded then opened. */
    @Test
    public void B12_readAnswer() {
        long aid = answeredByLisi("13800000217", "13800000218");
        ReadAnswerInfoActivity page = open(answerPage(aid));
        waitFor(() -> texts(page).contains("先刷墙"));
        String shown = texts(page);
        // The page shows the question title, the author, the file count and the attachment's name.
        for (String s : new String[] {"怎么装修", "李四", "共1个文件", "说明书.pdf"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        ((ViewGroup) view(page, R.id.info_read_answerinfo_view_images_gridlayout)).getChildAt(0).performClick();
        assertEquals("[http://cdn.example/ad-banner-1.png]", nextStarted().getStringArrayListExtra("uris").toString());

        ListView files = view(page, R.id.info_read_answerinfo_view_file_listview);
        // Storage is mounted before the file tap, since the download goes to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files.performItemClick(null, 0, 0);
        DownloadManager downloads = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
        // The download is for the attachment's URL.
        assertEquals("http://cdn.example/ad-banner-2.png", request.getUri().toString());
        // The download is played by writing what the URL serves into the request's destination.
        File local = write(new File(request.getDestination().getPath()), fetch(request.getUri().toString()));
        files.performItemClick(null, 0, 0);
        Intent opened = nextStarted();
        // The second tap opens the local copy: the action is VIEW and the data's last segment is
        // the file's name.
        assertEquals(Intent.ACTION_VIEW + " " + local.getName(), opened.getAction() + " " + opened.getData().getLastPathSegment());

        view(page, R.id.content_view_userinfosimple_button).performClick();
        // The author's private-message button only shows a toast from this account.
        assertTrue(toast().contains("暂时不能给该用户发私信"));
    }

    /** A finger's tap at the middle of v, through the window as a person's would go. */
    private static void tap(View v) {
        int[] at = new int[2];
        // Coordinates are in window space, as touch events on the root view expect.
        v.getLocationInWindow(at);
        // The middle of the view: at 0,100 with size 200 by 50 the tap lands at 100,125.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching at the root lets whatever lies on top at that spot, such as an overlay, take
        // the touch, unlike performClick.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerMenu(ReadAnswerInfoActivity page, String item) {
        view(page, R.id.info_read_answerinfo_view_more_imageview).performClick();
        // The menu is a popup window, found through the application's latest popup, not through
        // the dialog shadow.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // A row matches only when its texts start with the item and " |", so "收藏" does not
            // pick the "取消收藏" row.
            if (visibleTexts(menu.getAdapter().getView(i, null, menu)).startsWith(item + " |")) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // No row matched, so the menu lacked the item.
        throw new AssertionError("no " + item);
    }

    /** B13: praise an answer once (a tap on 赞 before it has loaded meets the loading overlay); favorite it and take the favorite back. */
    @Test
    public void B13_praiseAndFavoriteAnswer() {
        long aid = answeredByLisi("13800000219", "13800000220");
        // The first load fails, leaving the loading overlay over the page.
        System.setProperty("http.proxyPort", "1");
        ReadAnswerInfoActivity page = open(answerPage(aid));
        waitFor(() -> texts(page).contains("加载失败"));
        server.useAsProxy();
        // The tap at the praise button's spot lands on the overlay and retries the load instead of
        // praising.
        tap(view(page, R.id.content_view_answerinfo_tabmenu_praise_layout_ll)); // the overlay takes it: a retry
        waitFor(() -> texts(page).contains("先刷墙"));
        TextView praises = view(page, R.id.content_view_answerinfo_tabmenu_count_praise_textview);
        // With no praise yet the counter shows the word, not a number.
        assertEquals("赞", praises.getText().toString());
        view(page, R.id.content_view_answerinfo_tabmenu_praise_layout_ll).performClick();
        waitFor(() -> praises.getText().toString().equals("1"));
        view(page, R.id.content_view_answerinfo_tabmenu_praise_layout_ll).performClick();
        // A second praise must not end in the "already praised" toast; waiting for any progress
        // dialog to close lets the toast check see the outcome.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(toast().contains("点过赞"));

        answerMenu(page, "收藏");
        // Favorite state is checked on the server, since the menu gives no visible count.
        waitFor(() -> answerInfo(aid).getMy_favorite());
        answerMenu(page, "取消收藏");
        waitFor(() -> !answerInfo(aid).getMy_favorite());
        // The praise count stays at 1 after favoriting and unfavoriting.
        assertEquals(1, answerInfo(aid).getCount_praise());
    }

    /** B14: the author deletes the answer; the question's detail drops it. */
    @Test
    public void B14_deleteOwnAnswer() {
        long aid = answeredByLisi("13800000221", "13800000222");
        long qid = answerInfo(aid).getQuestion_id();
        ReadQuestionDetailActivity question = open(detail(qid));
        ListView answers = view(question, R.id.info_read_question_detail_view_paginglistview);
        // The asker's detail is left open with its one answer, and is checked again after the
        // deletion.
        waitFor(() -> rows(answers) == 1);
        // Only the author may delete, so the account switches to the answerer.
        uid = loginAs("13800000222", "李四");
        ReadAnswerInfoActivity page = open(answerPage(aid));
        waitFor(() -> texts(page).contains("先刷墙"));
        answerMenu(page, "删除");
        waitFor(page::isFinishing);
        assertEquals(aid, lastBroadcast("ACTION_DELETE_ANSWER").getLongExtra("answer_id", 0));
        assertEquals(0, question(qid).getCount_answer());
        // The still-open detail has dropped the answer and updated the header count.
        assertEquals(0, rows(answers));
        assertTrue(header(answers).contains("0个方案"));
    }

    /** B15: an answer's comments: list and more, reply, comment, copy and delete own, report another's. */
    @Test
    public void B15_answerComments() {
        long aid = answeredByLisi("13800000223", "13800000224");
        uid = loginAs("13800000224", "李四");
        // The answerer writes 21 comments, one more than a page.
        for (int i = 1; i <= 21; i++) {
            String text = "评论" + i;
            call(cb -> QuestionService.addAnswerComment(ctx, values("uid", uid, "id", aid, "content", text), cb));
        }
        uid = loginAs("13800000223", "张三");
        ReadAnswerInfoActivity answer = open(answerPage(aid));
        // The comment count shows on the answer's tab menu once loaded.
        waitFor(() -> texts(answer).contains("21"));
        view(answer, R.id.content_view_answerinfo_tabmenu_comment_layout_ll).performClick();
        ReadAnswerCommentsActivity page = follow();
        ListView list = view(page, R.id.info_read_answercomment_view_comment_listview);
        waitFor(() -> rows(list) == 20);
        scrollToEnd(list);
        assertEquals(21, rows(list));

        scrollTo(list, 0);
        // Row 0 is a comment by the answerer; tapping it sets the input up as a reply.
        list.performItemClick(null, 0, 0);
        TextView input = view(page, R.id.content_layout_chat_input_edittext);
        assertEquals("回复:李四", input.getHint().toString());
        input.setText("谢谢");
        view(page, R.id.content_layout_chat_input_send_textview).performClick();
        // The reply adds a row, 21 becoming 22.
        waitFor(() -> rows(list) == 22);
        assertTrue(texts(page), texts(page).contains("张三 | 回复 | 李四"));

        // Row 0 is now the asker's own reply, so the menu offers copy and delete.
        list.performItemClick(null, 0, 0);
        inDialog("复制");
        assertEquals("谢谢", ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        list.performItemClick(null, 0, 0);
        inDialog("删除");
        // Deleting it brings the list back to 21, so row 0 is again the answerer's comment.
        waitFor(() -> rows(list) == 21);
        longPress(list, 0);
        inDialog("举报");
        // Reporting another's comment opens the report screen with report type 7.
        assertEquals(7, nextStarted().getIntExtra("report_type", 0));
    }

    /** An ad article without a body shows its title and no page. */
    @Test
    public void adArticleWithoutBodyShowsNoPage() {
        uid = loginAs("13800000225", "张三");
        // Article 3 is one the server has without a body.
        ReadAdArticleActivity article = open(new Intent(ctx, ReadAdArticleActivity.class).putExtra("id", 3L));
        waitFor(() -> texts(article).contains("敬请期待"));
        // With no body, no WebView is added at all.
        assertNull(find(article.getWindow().getDecorView(), WebView.class));
    }

    /** Editing an answer changes it in place (it does not add another). */
    @Test
    public void updateAnswerChangesTheAnswer() {
        uid = loginAs("13800000226", "张三");
        long qid = ask("怎么装修");
        long aid = answer(qid, "先刷墙");
        // The four empty lists mean nothing is added or removed among pictures and files.
        call(cb -> QuestionService.updateAnswer(ctx, values("uid", uid, "id", aid, "content", "先铺地板"),
                list(), list(), list(), list(), cb));
        assertEquals("先铺地板", answerInfo(aid).getContent());
        // The question still counts one answer.
        assertEquals(1, question(qid).getCount_answer());
    }

    private static void longPress(ListView list, int position) {
        // The listener is called directly, not through a touch; the row passed is the child at the
        // same index, which matches the position only while the first child is row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    /** The text of the toast shown last ("" if none). */
    private static String toast() {
        // Returning "" when no toast was shown lets callers use contains and isEmpty without a
        // null check.
        return ShadowToast.getLatestToast() == null ? "" : visibleTexts(ShadowToast.getLatestToast().getView());
    }

    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Actions are the app's package name plus the short name; the last matching broadcast
            // wins.
            if (("com.melderio.yingxia." + action).equals(i.getAction())) {
                last = i;
            }
        }
        // Fails with the action's name when no such broadcast was sent.
        assertNotNull(action, last);
        return last;
    }
}
