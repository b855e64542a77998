/*
 * Robolectric tests that drive the app's topic and search screens. Each test logs in and seeds
 * data through the app's own service calls: questions, communities, posts, follows, friend
 * messages and a project. It then opens an activity, waits for its lists to fill, clicks rows and
 * checks which activity each click starts by its component class name. The seeding helpers all act
 * as the user held in the shared uid field, so uid must be set from loginAs before any of them
 * run. Lists load asynchronously, so every list is read only after a waitFor on its adapter or
 * count.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.create.CreateQuestionActivity;
import com.melderio.yingxia.activity.info.ReadArticleActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.activity.info.ReadTopicActivity;
import com.melderio.yingxia.activity.search.SearchAllActivity;
import com.melderio.yingxia.activity.search.SearchArticleActivity;
import com.melderio.yingxia.activity.search.SearchCommunityActivity;
import com.melderio.yingxia.activity.search.SearchProjectActivity;
import com.melderio.yingxia.activity.search.SearchQuestionActivity;
import com.melderio.yingxia.activity.selector.ChooseTopicActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.view.TagGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs C1–C4 (topics) and H1–H2 (search). */
public class TopicsAndSearchTest extends AppTest {

    /**
     * Application context handed to every service call made by the seeding helpers.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Id of the user the seeding helpers act as; a bare loginAs call that does not assign it
     * leaves it pointing at the earlier user.
     */
    private long uid;

    /**
     * Asks a question with an empty description and an empty list argument, tagged with the given
     * topic names; with no names the topic list is empty. The cast makes Arrays.asList build a
     * list of Object from the array's elements.
     */
    private void ask(String title, String... topics) {
        call(cb -> QuestionService.addQuestion(ctx, values("uid", uid, "title", title, "desc", ""), new ArrayList<>(),
                new ArrayList<>(Arrays.asList((Object[]) topics)), cb));
    }

    /**
     * Creates a community whose note is the name plus "简介" and returns its id, read from the
     * CommunityInfo that call yields.
     */
    private long community(String name) {
        return ((CommunityInfo) call(cb -> CommunityService.createCommunity(ctx,
                values("uid", uid, "name", name, "note", name + "简介", "head_img", ""), new ArrayList<>(), cb))).getCid();
    }

    private void post(long cid, String content, String... topics) {
        call(cb -> CommunityService.addArticle(ctx, values("uid", uid, "cid", cid, "content", content), new ArrayList<>(),
                new ArrayList<>(Arrays.asList((Object[]) topics)), cb));
    }

    /**
     * Opens the topic page by the "topic_name" extra, not by an id.
     */
    private static Intent topicPage(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), ReadTopicActivity.class).putExtra("topic_name", name);
    }

    /** Waits until a list shows rows and clicks the given one. */
    private static void clickRow(ListView list, int position) {
        // The count must exceed position so that getItemId is asked for a row that exists;
        // position 3 needs at least 4 rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // A null view is passed because only the position and id matter to the list's item click
        // listener.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** C1: the topic page, retried after a failed load, shows its questions (with more) and its articles. */
    @Test
    public void C1_topicPageShowsQuestionsAndArticles() {
        // 21 questions is one more than the 20 rows first awaited, so the later wait for exactly
        // 21 rows proves a further page was fetched after scrolling.
        uid = loginAs("13800000101", "张三");
        for (int i = 1; i <= 21; i++) {
            ask("问题" + i, "健身");
        }
        // One article in the same topic so that the article tab has a row to click.
        post(community("跑步圈"), "今天跑了十公里", "健身");
        // Set before the page opens so that its first load fails and the retry path is exercised.
        System.setProperty("http.proxyPort", "1"); // the network is down
        ReadTopicActivity page = open(topicPage("健身"));
        waitFor(() -> visibleTexts(page.getWindow().getDecorView()).contains("加载失败"));
        // The network is restored before the retry tap, otherwise the reload would fail again.
        server.useAsProxy();
        view(page, R.id.networkloadinglayout).performClick();
        // The question list view does not exist until a load succeeds, so findViewById is polled
        // before view is called.
        waitFor(() -> page.findViewById(R.id.fragment_topic_question_view_paginglistview) != null);
        ListView questions = view(page, R.id.fragment_topic_question_view_paginglistview);
        waitFor(() -> questions.getAdapter() != null && questions.getCount() >= 20);
        // The last question asked appears among the first rows loaded.
        assertTrue(visibleTexts(page.getWindow().getDecorView()).contains("问题21"));
        // Selecting row 19, the last of the first 20, scrolls the paging list to its end, which
        // should fetch the 21st row.
        questions.setSelection(19);
        waitFor(() -> questions.getAdapter().getCount() == 21);
        clickRow(questions, 0);
        Intent next = nextStarted();
        assertEquals(ReadQuestionDetailActivity.class.getName(), next.getComponent().getClassName());

        ViewPager pager = view(page, R.id.info_read_topic_view_viewpager);
        // Tab 1 holds the articles; clickRow waits for that list's adapter, since switching tabs
        // may load it later.
        pager.setCurrentItem(1);
        ListView articles = view(page, R.id.fragment_topic_article_view_paginglistview);
        clickRow(articles, 0);
        next = nextStarted();
        assertEquals(ReadArticleActivity.class.getName(), next.getComponent().getClassName());
    }

    /** C2: follow, then unfollow one of the server's topics from its page. */
    @Test
    public void C2_followAndUnfollowTopic() {
        uid = loginAs("13800000102", "李四");
        // 摄影 is not created here, so this test relies on the server already having that topic.
        ReadTopicActivity page = open(topicPage("摄影"));
        TextView follow = view(page, R.id.info_read_topic_view_follow_textview);
        // The button text comes from the loaded follow state, so clicking before it reads "+关注"
        // could click a stale state.
        waitFor(() -> follow.getText().toString().equals("+关注"));
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("√已关注"));
        // Checked on the server through followedTopics, not only by the button text.
        assertEquals("[摄影]", followedTopics().toString());
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals("+关注"));
        assertEquals("[]", followedTopics().toString());
    }

    @SuppressWarnings("unchecked")
    private List<String> followedTopics() {
        HashMap<String, Object> map = (HashMap<String, Object>) call(cb -> TopicService.getMyFollowTopics(ctx,
                values("uid", uid, "count", 20, "page", 1), cb));
        List<String> names = new ArrayList<>();
        for (TopicInfo t : (List<TopicInfo>) map.get("topics")) {
            names.add(t.getName());
        }
        return names;
    }

    private void followTopic(String name) {
        // The follow call needs the topic id, so the topic is first looked up by name; "undo" 0
        // means follow.
        TopicInfo t = (TopicInfo) ((HashMap<?, ?>) call(cb -> TopicService.getTopicInfo(ctx, values("uid", uid, "name", name), cb)))
                .get("topic");
        call(cb -> TopicService.followTopic(ctx, values("uid", uid, "topic_id", t.getId(), "undo", 0), cb));
    }

    /** C3: Follow > Topics lists the followed topics with their new counts; opening one clears them; unfollowed drops out. */
    @Test
    public void C3_followedTopicsListOpensTopic() {
        uid = loginAs("13800000103", "王五");
        ask("旅行去哪", "旅行");
        followTopic("旅行");
        // A second user asks in the followed topic, which gives the first user exactly one new
        // question there, asserted as 1 below.
        uid = loginAs("13800000104", "赵六");
        ask("旅行带什么", "旅行");
        uid = loginAs("13800000103", "王五");

        MainActivity main = open(MainActivity.class);
        view(main, R.id.content_view_main_bottom_layout_follow_rl).performClick();
        waitFor(() -> main.findViewById(R.id.fragment_follow_view_viewpager) != null);
        ((ViewPager) view(main, R.id.fragment_follow_view_viewpager)).setCurrentItem(2);
        waitFor(() -> main.findViewById(R.id.fragment_follow_topic_view_listview) != null);
        ListView list = view(main, R.id.fragment_follow_topic_view_listview);
        waitFor(() -> list.getCount() > 0);
        TopicInfo topic = (TopicInfo) list.getItemAtPosition(0);
        assertEquals("旅行", topic.getName());
        assertEquals(1, topic.getCount_new_question());
        clickRow(list, 0);
        // The row's TopicInfo is the same object the adapter holds, so the click resetting its
        // count shows up here without reloading.
        assertEquals(0, topic.getCount_new_question());
        ReadTopicActivity page = follow();
        assertEquals("#旅行#", ((TextView) view(page, R.id.info_read_topic_view_title_textview)).getText().toString());

        // unfollowing there takes it off the list
        TextView follow = view(page, R.id.info_read_topic_view_follow_textview);
        waitFor(() -> follow.getText().toString().equals("√已关注"));
        follow.performClick();
        // The list belongs to MainActivity, so its emptying shows that unfollowing on the topic
        // page reached the Follow list.
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /**
     * Types the name into the search box, waits for the results list to appear and takes its first
     * row as the match.
     */
    private static void pickTopic(ChooseTopicActivity chooser, String name) {
        ((EditText) view(chooser, R.id.selector_choose_topic_view_input_clearedittext)).setText(name);
        ListView list = view(chooser, R.id.selector_choose_topic_view_listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        clickRow(list, 0);
    }

    /** C4: from Ask, choose the server's topics by search: no duplicates, up to the limit, remove one, return them. */
    @Test
    public void C4_chooseTopicsForAQuestion() {
        uid = loginAs("13800000105", "孙七");
        CreateQuestionActivity create = open(CreateQuestionActivity.class);
        view(create, R.id.create_create_question_view_bottom_menu_topic_image).performClick();
        Intent request = nextStarted();
        ChooseTopicActivity chooser = open(request);
        TagGroup tags = view(chooser, R.id.selector_choose_topic_view_taggroup);
        pickTopic(chooser, "产品设计");
        // Picking the same topic again must not add a second tag.
        pickTopic(chooser, "产品设计");
        assertEquals("[产品设计]", Arrays.toString(tags.getTags()));
        // After 产品设计 the first four of these bring the tags to 5; the sixth pick, 编程, is refused
        // with a toast containing "上限".
        for (String name : new String[] {"用户调研", "健身", "摄影", "旅行", "编程"}) {
            pickTopic(chooser, name);
        }
        assertEquals(5, tags.getTags().length);
        assertTrue(visibleTexts(ShadowToast.getLatestToast().getView()).contains("上限"));
        // Clicking the first tag removes 产品设计, leaving the four topics asserted at the end.
        tags.getChildAt(0).performClick();
        view(chooser, R.id.selector_choose_topic_view_done_textview).performClick();
        assertTrue(chooser.isFinishing());

        // The chooser's result is handed to the question screen by hand through the Robolectric
        // shadows.
        shadowOf(create).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TagGroup chosen = view(create, R.id.create_create_question_view_topic_taggroup);
        assertEquals("[用户调研, 健身, 摄影, 旅行]", Arrays.toString(chosen.getTags()));
    }

    /** Data for the searches: three questions, a community with a post, and a project proposed to a friend. */
    private void searchables() {
        // The friend logs in first only to obtain his id; uid is then the other user, who owns all
        // seeded data.
        long friend = loginAs("13800000107", "周九");
        uid = loginAs("13800000106", "吴八");
        for (int i = 1; i <= 3; i++) {
            // Questions with no topics; "摄影" in the title is what the searches match.
            ask("摄影问题" + i);
        }
        post(community("摄影圈"), "摄影作品分享");
        // A message is sent each way, each while its sender is logged in, before the project is
        // proposed to the friend.
        call(cb -> ChatService.sendFriendMessage(ctx, values("uid", uid, "to_uid", friend, "content", "你好", "content_type", 0), cb));
        loginAs("13800000107", "周九");
        // uid still holds the other user's id here, so the friend is named as sender through
        // friend and the reply goes to uid.
        call(cb -> ChatService.sendFriendMessage(ctx, values("uid", friend, "to_uid", uid, "content", "你好", "content_type", 0), cb));
        loginAs("13800000106", "吴八");
        call(cb -> ProjectApi.proposeProject(ctx, values("uid", uid, "to_uid", friend, "name", "摄影项目", "desc", "拍照",
                "deadline", "2030-01-01", "party", "a"), cb));
    }

    /** The screen a click on a list's row starts. */
    private static String opens(ListView list, int position) {
        clickRow(list, position);
        // The short class name is relative to the app package, e.g.
        // ".activity.info.ReadArticleActivity".
        return nextStarted().getComponent().getShortClassName();
    }

    /** H1: search all as you type; each kind of hit opens its screen, "more" opens the per-type search. */
    @Test
    public void H1_searchAllOpensHitsAndMore() {
        searchables();
        SearchAllActivity search = open(SearchAllActivity.class);
        ((EditText) view(search, R.id.search_search_all_view_input_editview)).setText("摄影");
        ListView questions = view(search, R.id.search_search_all_view_question_listview);
        waitFor(() -> questions.getAdapter() != null);
        String seen = visibleTexts(search.getWindow().getDecorView());
        // The whole visible text is the failure message, so a failed search shows what was on
        // screen.
        assertTrue(seen, seen.contains("摄影问题3") && seen.contains("摄影圈") && seen.contains("摄影项目"));
        assertEquals(".activity.info.ReadQuestionDetailActivity", opens(questions, 0));
        assertEquals(".activity.info.ReadCommunityArticlesActivity", opens(view(search, R.id.search_search_all_view_community_listview), 0));
        assertEquals(".activity.info.ReadArticleActivity", opens(view(search, R.id.search_search_all_view_article_listview), 0));
        assertEquals(".activity.info.ReadProjectInfoActivity", opens(view(search, R.id.search_search_all_view_project_listview), 0));
        // Rows 0 to 2 are the three questions, so row 3 is the "more" row; it opens the question
        // search carrying the keyword.
        clickRow(questions, 3);
        Intent more = nextStarted();
        assertEquals(SearchQuestionActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("摄影", more.getStringExtra("keyword"));
    }

    /** Types the keyword into a per-type search screen and returns what its first hit opens. */
    private static String searchAndOpen(Class<? extends Activity> type, int input, int list) {
        // Shared by the four per-type screens, which differ only in the ids of their input box and
        // result list.
        Activity search = open(type);
        ((EditText) view(search, input)).setText("摄影");
        ListView hits = view(search, list);
        waitFor(() -> hits.getAdapter() != null);
        // Reads only the result list's text, so the keyword must show in the hits themselves.
        assertTrue(visibleTexts(hits).contains("摄影"));
        return opens(hits, 0);
    }

    /** H2: the question, post, community and project searches each find and open a hit. */
    @Test
    public void H2_perTypeSearchesOpenHits() {
        // Seeds the same data as H1, so each per-type search has at least one hit.
        searchables();
        assertEquals(".activity.info.ReadQuestionDetailActivity", searchAndOpen(SearchQuestionActivity.class,
                R.id.search_search_question_view_input_editview, R.id.search_search_question_view_question_listview));
        assertEquals(".activity.info.ReadArticleActivity", searchAndOpen(SearchArticleActivity.class,
                R.id.search_search_article_view_input_editview, R.id.search_search_article_view_article_listview));
        assertEquals(".activity.info.ReadCommunityArticlesActivity", searchAndOpen(SearchCommunityActivity.class,
                R.id.search_search_community_view_input_editview, R.id.search_search_community_view_community_listview));
        assertEquals(".activity.info.ReadProjectInfoActivity", searchAndOpen(SearchProjectActivity.class,
                R.id.search_search_project_view_input_editview, R.id.search_search_project_view_project_listview));
    }
}
