package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.info.ReadAdArticleActivity;
import com.melderio.yingxia.activity.info.ReadAnswerInfoActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.service.api.QuestionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import com.paging.listview.PagingListView;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs B1–B15: questions and answers. */
public class QuestionsTest extends AppTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private long uid;

    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private long ask(String title, Object... topics) {
        return ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", uid, "title", title,
                "desc", title + "的描述"), list(), list(topics), cb))).getId();
    }

    @SuppressWarnings("unchecked")
    private long answer(long qid, String content) {
        return ((AnswerInfo) ((HashMap<String, Object>) call(cb -> QuestionService.addAnswer(ctx,
                values("uid", uid, "id", qid, "content", content), list(), list(), cb))).get("answer")).getId();
    }

    private static Intent detail(long qid) {
        return new Intent(RuntimeEnvironment.getApplication(), ReadQuestionDetailActivity.class).putExtra("question_id", qid);
    }

    /** Brings a row into view as a person scrolling would; at the last row the list asks for its next page. */
    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        waitFor(() -> !((PagingListView) list).isLoading());
    }

    private static void scrollToEnd(ListView list) {
        scrollTo(list, list.getCount() - 1 - list.getFooterViewsCount());
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button or the list row with this text in the dialog shown last. */
    private static void inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = withText(d.getWindow().getDecorView(), text);
        if (v != null && !(v.getParent() instanceof ListView)) {
            v.performClick();
        } else {
            ListView items = find(d.getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < items.getCount(); i++) {
                if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                    items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                    return;
                }
            }
            throw new AssertionError("no " + text + " in " + visibleTexts(d.getWindow().getDecorView()));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(Activity a) {
        return visibleTexts(a.getWindow().getDecorView());
    }

    /** B1: the home list loads (after a retry), pages, refreshes and follows the sort, paging again after both. */
    @Test
    public void B1_homeQuestionList() {
        uid = loginAs("13800000201", "张三");
        for (int i = 1; i <= 21; i++) {
            ask("问题" + i);
        }
        answer(ask("问题22"), "一个方案");
        System.setProperty("http.proxyPort", "1");
        MainActivity main = open(MainActivity.class);
        ListView list = view(main, R.id.fragment_homepage_question_view_paginglistview);
        waitFor(() -> texts(main).contains("加载失败"));
        server.useAsProxy();
        view(main, R.id.networkloadinglayout).performClick();
        waitFor(() -> rows(list) == 20);
        assertTrue(texts(main).contains("问题22 | 1个方案"));
        scrollToEnd(list);
        assertEquals(22, rows(list));
        assertEquals(0, list.getFooterViewsCount());

        ask("问题23");
        scrollTo(list, 0);
        ((BGARefreshLayout) view(main, R.id.fragment_homepage_question_view_refresh_layout)).beginRefreshing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> texts(main).contains("问题23"));
        assertEquals(20, rows(list));
        assertEquals(1, list.getFooterViewsCount());

        view(main, R.id.content_view_main_top_layout_sort_imageview).performClick();
        inDialog("方案最多");
        waitFor(() -> "问题22".equals(((QuestionInfo) list.getItemAtPosition(list.getHeaderViewsCount())).getTitle()));
        scrollToEnd(list);
        assertEquals(23, rows(list));
    }

    /** B2: the ad carousel above the list; tapping an ad opens its article, whose HTML body is shown whole. */
    @Test
    public void B2_adCarouselOpensAdArticle() {
        uid = loginAs("13800000202", "张三");
        ask("问题1");
        MainActivity main = open(MainActivity.class);
        ViewPager ads = view(main, R.id.header_view_ad_viewpager);
        waitFor(() -> ads.getAdapter() != null && ads.getChildCount() > 0);
        ads.getChildAt(0).performClick();
        ReadAdArticleActivity article = follow();
        waitFor(() -> texts(article).contains("欢迎来到Yingxia"));
        String html = shadowOf(find(article.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("同行会给出解决方案") && html.contains("</body>"));
    }

    /** B3: a question's detail: title, description, topics, asker, counts, its answers and more on scroll. */
    @Test
    public void B3_questionDetailShowsQuestionAndAnswers() {
        uid = loginAs("13800000203", "张三");
        long qid = ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", uid, "title", "怎么装修",
                "desc", "两室一厅"), list("http://cdn.example/ad-banner-1.png"), list("装修"), cb))).getId();
        uid = loginAs("13800000204", "李四");
        for (int i = 1; i <= 21; i++) {
            answer(qid, "方案" + i);
        }
        ReadQuestionDetailActivity page = open(detail(qid));
        ListView list = view(page, R.id.info_read_question_detail_view_paginglistview);
        waitFor(() -> rows(list) == 20);
        String shown = visibleTexts(list.getAdapter().getView(0, null, list));
        for (String s : new String[] {"怎么装修", "#装修#", "两室一厅", "张三", "0人关注", "21个方案"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        assertTrue(texts(page).contains("李四 | 方案21"));
        scrollToEnd(list);
        assertEquals(21, rows(list));
        assertTrue(texts(page).contains("方案1 |"));

        list.performItemClick(null, 1, 0);
        Intent next = nextStarted();
        assertEquals(ReadAnswerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((AnswerInfo) list.getItemAtPosition(1)).getId(), next.getLongExtra("answer_id", 0));
    }

    /** B4: follow and unfollow a question from its detail; the count, the button and the broadcasts follow. */
    @Test
    public void B4_followAndUnfollowQuestion() {
        uid = loginAs("13800000205", "张三");
        long qid = ask("怎么装修");
        uid = loginAs("13800000206", "李四");
        ReadQuestionDetailActivity page = open(detail(qid));
        TextView follow = view(page, R.id.info_read_question_detail_view_follow_textview);
        waitFor(() -> texts(page).contains("0人关注"));
        follow.performClick();
        waitFor(() -> texts(page).contains("1人关注"));
        assertEquals("取消关注", follow.getText().toString());
        assertEquals(qid, ((QuestionInfo) lastBroadcast("ACTION_FOLLOW_QUESTION").getSerializableExtra("question_info")).getId());
        follow.performClick();
        waitFor(() -> texts(page).contains("0人关注"));
        assertEquals(qid, lastBroadcast("ACTION_UNFOLLOW_QUESTION").getLongExtra("question_id", 0));
        assertEquals(0, ((QuestionDetail) ((HashMap<?, ?>) call(cb -> QuestionService.getQuestionDetail(ctx,
                values("uid", uid, "id", qid), cb))).get("question")).getCount_follow());
    }

    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (("com.melderio.yingxia." + action).equals(i.getAction())) {
                last = i;
            }
        }
        assertNotNull(action, last);
        return last;
    }
}
