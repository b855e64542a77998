package com.melderio.yingxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.melderio.yingxia.bean.AnswerDraft;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.ArticleDraft;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.database.AnswerDraftDao;
import com.melderio.yingxia.service.database.ArticleDraftDao;
import com.melderio.yingxia.service.database.UserFeedDao;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.Linkifier;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: local tables, JSON into beans, relative times, tags, links, thumbnail URLs. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void logout() {
        LogoutCleaner.performLogoutCleanup(context);
    }

    /** B11, D10, E2: drafts, conversations and users round trip through their DAOs, in the user's own file. */
    @Test
    public void draftsFeedsAndUsersRoundTripThroughTheirDaos() {
        AuthStorage.setUid(context, "7");
        AnswerDraft answer = new AnswerDraft();
        answer.setQuestion_id(3);
        answer.setContent("草稿");
        answer.setImgs(new ArrayList<>(Arrays.asList("/a.jpg")));
        AnswerDraftDao answers = AnswerDraftDao.getInstance(context);
        answers.insertOrUpdate2(answer);
        answer.setContent("改过的草稿");
        answers.insertOrUpdate2(answer);
        assertEquals(1, answers.findAll2().size());
        assertEquals("改过的草稿", answers.find2(3).getContent());
        assertEquals("/a.jpg", answers.find2(3).getImgs().get(0));
        answers.delete2(3);
        assertNull(answers.findAll2());

        ArticleDraft article = new ArticleDraft();
        article.setCid(5);
        article.setTopics(new ArrayList<>(Arrays.asList("设计")));
        ArticleDraftDao.getInstance(context).insertOrUpdate3(article);
        assertEquals("设计", ArticleDraftDao.getInstance(context).find3(5).getTopics().get(0));

        UserInfo friend = new UserInfo();
        friend.setUid(9);
        friend.setName("李四");
        friend.setLevel(3);
        UserInfoDao.getInstance(context).insertOrUpdate(friend);
        assertEquals(3, UserInfoDao.getInstance(context).findLevel(9));
        UserFeed feed = new UserFeed();
        feed.setUid(7);
        feed.setFeed_type("chat_friend");
        feed.setFeed_id(9);
        feed.setChannel_id("c1");
        feed.setCount_new(2);
        UserFeedDao feeds = UserFeedDao.getInstance(context);
        feeds.insertOrUpdate(feed);
        feed.setCount_new(5);
        feeds.insertOrUpdate(feed);
        assertEquals(5, feeds.findAllNewCount("chat_friend"));
        assertEquals("李四", feeds.find("chat_friend").get(0).getFriend().getName());
        feeds.delete("c1");
        assertNull(feeds.find("chat_friend"));
    }

    /** B12: an answer as the services read it, with its author, question and file list. */
    @Test
    public void answerJsonMapsIntoItsBeans() throws Exception {
        JSONObject json = new JSONObject("{\"answer\":{\"id\":4,\"content\":\"方案\",\"unknown\":1,"
                + "\"files\":[\"{\\\"url\\\":\\\"http://cdn.example/f.pdf\\\",\\\"name\\\":\\\"f.pdf\\\",\\\"size\\\":12}\"],"
                + "\"user\":{\"uid\":2,\"name\":\"王五\",\"level\":\"4\"},\"question\":{\"id\":1,\"uid\":3},"
                + "\"my_praise\":true}}");
        AnswerInfo answer = JsonUtils.readBean(json, "answer", AnswerInfo.class);
        assertEquals("方案", answer.getContent());
        assertEquals(4, answer.getUser().getLevel());
        assertEquals(3, answer.getQuestion().getUid());
        assertTrue(answer.getMy_praise());
        assertTrue(answer.getFiles().get(0).contains("f.pdf"));
        assertNull(JsonUtils.readBean(json, "missing", AnswerInfo.class));
    }

    /** Lists and chat: times in seconds shown relative to now. */
    @Test
    public void relativeTimesFromSeconds() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals("刚刚", DateUtils2.formatRelativeSeconds(now - 60));
        assertEquals("刚刚", DateUtils2.formatRelativeSeconds(now + 3600));
        assertEquals("25分钟前", DateUtils2.formatRelativeSeconds(now - 25 * 60));
        assertTrue(DateUtils2.formatRelativeSeconds(now - 3 * 365 * 86400L).matches("\\d{4}-\\d{2}"));
    }

    /** B5, D9, D11: topics are written as #a#, shown as clickable tags that hand back the bare name. */
    @Test
    public void topicsAreWrittenAndClickedAsTags() {
        assertEquals("#设计##产品#", StringUtils.toTagString(new ArrayList<>(Arrays.asList("设计", "", "产品"))));
        String[] clicked = new String[1];
        TextView view = new TextView(context);
        Spanned text = (Spanned) StringUtils.highlightTags(context, view, "#设计# 求方案", Color.BLUE, Color.RED,
                tag -> clicked[0] = tag);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
        assertEquals("设计", clicked[0]);
    }

    /** Post and answer bodies: web addresses become links, the rest is escaped. */
    @Test
    public void linksAreMadeAndTextEscaped() {
        String html = Linkifier.linkify("看 http://share.example/q <b>", Linkifier.FLAG_WEB_URL);
        assertTrue(html, html.contains("href=\"http://share.example/q\""));
        assertTrue(html, html.contains("&lt;b&gt;"));
    }

    /** I5: thumbnails ask the CDN for a size once, and never twice. */
    @Test
    public void thumbnailUrlsCarryTheSizeOnce() {
        String url = QiniuUploader.getThumbnailUrl("http://cdn.example/a.jpg", 100, 80);
        assertEquals("http://cdn.example/a.jpg?imageView2/2/w/100/h/80", url);
        assertEquals(url, QiniuUploader.getThumbnailUrl(url, 200, 200));
        assertEquals("http://cdn.example/a.jpg?imageView2/2/w/50",
                QiniuUploader.getThumbnailUrlWidth("http://cdn.example/a.jpg", 50));
    }
}
