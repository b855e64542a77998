/*
 * Robolectric tests for the message jobs. They cover the about-me and private lists on the Message
 * tab, chat history paging, and text, emotion, picture and card messages. They also cover
 * blocking, and push delivery with its notice. Each test first builds server state through service
 * calls run by call, switching users with loginAs, and then opens the screen as the reading user.
 * It waits for asynchronous loads with waitFor or by idling the main looper, and drives the screen
 * through clicks and through dialog and popup entries found by text or by position. Outcomes are
 * checked on screen and again against the server with a fresh service call.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.browser.ImagePagerBrowserActivity;
import com.melderio.yingxia.activity.info.ReadProjectInfoActivity;
import com.melderio.yingxia.activity.info.ReadQuestionDetailActivity;
import com.melderio.yingxia.activity.message.ChatActivity;
import com.melderio.yingxia.activity.others.BlockListActivity;
import com.melderio.yingxia.activity.others.SettingsActivity;
import com.melderio.yingxia.activity.selector.ChooseImageActivity;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.PushManager;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.util.EmotionUtils;
import com.melderio.yingxia.util.HttpRequests;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.ShareContentFactory;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs E1–E8: messages, chat and push. */
public class MessagesTest extends AppTest {

    /**
     * The Robolectric application, used as the context for every service call and every system
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** E1: Message > About me lists an invitation, opens its question, and deletes it on a long press. */
    @Test
    public void E1_aboutMeListsOpensAndDeletes() {
        // Both users are registered first; loginAs returns each uid, and the test logs in again as
        // the invited user before opening the screen.
        long b = loginAs("13800000102", "小白");
        long a = loginAs("13800000101", "阿甲");
        QuestionDetail q = ask(a, "电机怎么选");
        ArrayList<Object> invited = new ArrayList<>();
        invited.add(b);
        // Invites the second user to answer, which creates the invitation that the about-me list
        // shows.
        call(cb -> QuestionService.inviteUsers(app, values("uid", a, "id", q.getId()), invited, cb));
        loginAs("13800000102", "小白");

        MainActivity main = open(MainActivity.class);
        view(main, R.id.content_view_main_bottom_layout_message_rl).performClick();
        // Lets the tab switch and the fragment's layout run before its list is looked up.
        settle();
        ListView list = view(main, R.id.fragment_message_aboutme_view_paginglistview);
        // The row's visible texts, joined with " | ", show who invited and the question title.
        waitFor(() -> visibleTexts(list).contains("阿甲 邀请你回答 | 电机怎么选"));

        // A tap opens the question, passing its id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = nextStarted();
        assertEquals(ReadQuestionDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(q.getId(), next.getLongExtra("question_id", 0));

        // The long-click listener is called directly; entry 0 of the dialog it shows deletes the
        // item.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        chooseInDialog(0); // 删除
        // The list counts as empty once only footer views remain in the adapter.
        waitFor(() -> list.getAdapter().getCount() == list.getFooterViewsCount());
        // The server agrees that no messages are left for the user.
        assertEquals(0, ((List<?>) call(cb -> ChatService.loadMyMessages(app, values("uid", b), cb))).size());
    }

    /** E2: Message > Private lists a conversation with its unread count, opens the chat, deletes it on a long press. */
    @Test
    public void E2_privateConversationsOpenAndDelete() {
        long b = loginAs("13800000202", "小白");
        long a = loginAs("13800000201", "阿甲");
        send(a, b, "在吗");
        loginAs("13800000202", "小白");

        MainActivity main = open(MainActivity.class);
        view(main, R.id.content_view_main_bottom_layout_message_rl).performClick();
        settle();
        ViewPager pager = view(main, R.id.fragment_message_view_viewpager);
        // Page 1 of the message pager is the private conversation list.
        pager.setCurrentItem(1);
        ListView list = view(main, R.id.fragment_message_private_view_paginglistview);
        waitFor(() -> visibleTexts(list).contains(" | 在吗 | 1 | ")); // unread count 1
        waitForNetwork(); // no list answer older than the delete arrives after it
        // The sender's name heads the row.
        assertTrue(visibleTexts(list).startsWith("阿甲 | "));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = nextStarted();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The chat intent carries the peer as a serialized UserInfoSimple.
        assertEquals(a, ((UserInfoSimple) next.getSerializableExtra("user_info_simple")).getUid());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        chooseInDialog(0); // 删除
        waitFor(() -> list.getAdapter().getCount() == list.getFooterViewsCount());
        // The server's chat list, under its feeds entry, is empty after the delete.
        HashMap<?, ?> feeds = (HashMap<?, ?>) call(cb -> ChatService.loadChatList(app, values("uid", b), cb));
        assertEquals(0, ((List<?>) feeds.get("feeds")).size());
    }

    /** E3: a chat opens with the latest 20 messages; pulling down at the top loads the older ones. */
    @Test
    public void E3_chatOpensWithLatestAndLoadsOlder() {
        long b = loginAs("13800000302", "小白");
        long a = loginAs("13800000301", "阿甲");
        // One message from the peer, then 20 replies, 21 in all, so the oldest one falls outside a
        // first page of 20.
        send(a, b, "第一条");
        loginAs("13800000302", "小白");
        for (int i = 1; i <= 20; i++) {
            send(b, a, "回复" + i);
        }
        ChatActivity chat = chatWith(a, "阿甲");
        ListView list = view(chat, R.id.message_chat_view_message_listview);
        assertEquals("阿甲", ((TextView) view(chat, R.id.message_chat_view_title_textview)).getText().toString());
        // The chat opens with the latest 20, the last reply at the bottom.
        assertEquals(20, count(list));
        assertEquals("回复20", message(list, 19).getContent());

        // The list is scrolled to the top first, so the drag counts as a pull for older messages.
        list.setSelection(0);
        pullDown(list);
        // Loading older messages adds the one left out, at the top.
        waitFor(() -> count(list) == 21);
        assertEquals("第一条", message(list, 0).getContent());
    }

    /** E4: text with an emotion from the panel is sent and shown; a long press copies it. */
    @Test
    public void E4_chatSendsTextWithEmotionAndCopies() {
        long a = loginAs("13800000401", "阿甲");
        long b = loginAs("13800000402", "小白");
        ChatActivity chat = chatWith(a, "阿甲");
        EditText input = view(chat, R.id.content_layout_chat_input_edittext);
        input.setText("你好");
        // The cursor sits after the two characters, which is where the emotion goes in.
        input.setSelection(2);
        view(chat, R.id.content_layout_chat_input_emotion_imageview).performClick();
        settle();
        // The emotion panel's pages hold grids; item 0 of the first grid found is the first
        // emotion.
        GridView emotions = find(view(chat, R.id.content_layout_emotion_panel_viewpager), GridView.class);
        emotions.performItemClick(null, 0, 0);
        // The emotion enters the text as its name, inserted at the cursor.
        String text = "你好" + EmotionUtils.getEmotionName(0);
        assertEquals(text, input.getText().toString());
        view(chat, R.id.content_layout_chat_input_send_textview).performClick();

        ListView list = view(chat, R.id.message_chat_view_message_listview);
        waitFor(() -> count(list) == 1);
        assertEquals(text, message(list, 0).getContent());
        // Sending clears the input.
        assertEquals("", input.getText().toString());

        // Long press on the bubble; entry 0 of the dialog copies the text.
        row(list, 0).performLongClick();
        chooseInDialog(0); // 复制
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The peer, now logged in, loads the same text from the server, so it was stored and not
        // just shown.
        loginAs("13800000401", "阿甲");
        List<?> atPeer = (List<?>) call(cb -> ChatService.loadMessages(app, values("uid", a, "to_uid", b, "count", 20), cb));
        assertEquals(text, ((ChatMessage) atPeer.get(0)).getContent());
    }

    /** E5: a picture from the album and one from the camera are uploaded and sent; tapping one opens the viewer. */
    @Test
    public void E5_chatSendsPicturesAndOpensThem() throws Exception {
        long a = loginAs("13800000501", "阿甲");
        long b = loginAs("13800000502", "小白");
        send(b, a, "你好");
        loginAs("13800000501", "阿甲");
        send(a, b, "你好呀"); // both have written: friends may send pictures
        ChatActivity chat = chatWith(b, "小白");
        ListView list = view(chat, R.id.message_chat_view_message_listview);

        // Four bytes in the app cache, the size the test later reads back under the uploaded key.
        File album = new File(app.getCacheDir(), "album.jpg");
        Files.write(album.toPath(), new byte[] {1, 2, 3, 4});
        // The more panel's first entry starts the image chooser for a result.
        inputMore(chat, 0); // 图片
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChooseImageActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(album.getPath());
        // Returns the chosen path as the chooser would, without original size.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("choosed_images_filepath", paths).putExtra("should_origin", false));
        // Two text messages plus the picture.
        waitFor(() -> count(list) == 3);
        // A picture message has content_type 1 and its content is the storage key; the file
        // fetched under that key holds the four uploaded bytes.
        String key = message(list, 2).getContent();
        assertEquals(1, message(list, 2).getContent_type());
        try (InputStream in = new URL("http://cdn.example/" + key).openStream()) {
            assertEquals(4, in.readAllBytes().length);
        }

        // The camera entry is used with storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        inputMore(chat, 1); // 拍照
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // The camera is asked to write its photo to EXTRA_OUTPUT; the test writes three bytes at
        // that path and returns OK with no data intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[] {5, 6, 7});
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> count(list) == 4);
        assertEquals(1, message(list, 3).getContent_type());

        // Tapping the second picture opens the viewer with every picture in the chat, in order,
        // starting at index 1.
        row(list, 3).performClick();
        Intent viewer = nextStarted();
        assertEquals(ImagePagerBrowserActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList("http://cdn.example/" + key, "http://cdn.example/" + message(list, 3).getContent()),
                viewer.getStringArrayListExtra("uris"));
        assertEquals(1, viewer.getIntExtra("index", -1));
    }

    /** E6: the chat's menu blocks the peer; Settings > block list shows and unblocks it. */
    @Test
    public void E6_blockFromChatAndUnblockInSettings() {
        long a = loginAs("13800000601", "阿甲");
        long b = loginAs("13800000602", "小白");
        ChatActivity chat = chatWith(a, "阿甲");
        view(chat, R.id.message_chat_view_more_imageview).performClick();
        // The chat's more button opens a popup, and its block entry is found by text.
        tapText(shadowOf(app).getLatestPopupWindow().getContentView(), "加入黑名单");
        // Blocking completes asynchronously, so the server's block list is polled until it holds
        // one entry.
        waitFor(() -> ((List<?>) call(cb -> ChatService.loadBlockList(app, values("uid", b), cb))).size() == 1);
        view(chat, R.id.message_chat_view_more_imageview).performClick();
        settle();
        // Reopening the menu shows the unblock entry instead.
        assertTrue(visibleTexts(shadowOf(app).getLatestPopupWindow().getContentView()).contains("移出黑名单"));

        SettingsActivity settings = open(SettingsActivity.class);
        ListView others = view(settings, R.id.others_settings_view_other_listview);
        // Entry 0 of the other-settings list opens the block list.
        others.performItemClick(others.getChildAt(0), 0, 0); // 黑名单
        BlockListActivity blocks = follow();
        waitFor(() -> visibleTexts(blocks.getWindow().getDecorView()).contains("阿甲"));
        ListView list = view(blocks, R.id.others_blocklist_view_paginglistview);
        // The row's button asks for confirmation in a dialog, and its remove button unblocks.
        list.getChildAt(0).findViewById(R.id.listview_item_button).performClick();
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), blocks.getString(R.string.remove));
        // The empty prompt appears once the list has no rows left.
        waitFor(() -> view(blocks, R.id.others_blocklist_view_empty_prompt_textview).getVisibility() == View.VISIBLE);
        assertEquals(0, ((List<?>) call(cb -> ChatService.loadBlockList(app, values("uid", b), cb))).size());
    }

    /**
     * E7: a message pushed to the logged-in user's alias reaches YXPushIntentService, which fetches it, raises the
     * notice (screen locked), lights the Message tab's dot and shows it live in the open chat; logging out removes
     * the alias, so the user gets no more pushes.
     */
    @Test
    public void E7_pushReachesServiceNoticeAndOpenChat() throws Exception {
        long a = loginAs("13800000701", "阿甲");
        // The sender's access token is kept before the next login replaces the session, so the
        // test can send later as that user.
        String tokenA = AuthStorage.getAccessToken(app, "");
        long b = loginAs("13800000702", "小白");
        // Main is built with a controller so it can be handed a new intent later.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        PushAgent agent = PushAgent.getInstance(app);
        // Setting up Main binds the push alias to the user's uid; waiting for that before sending
        // lets the push reach this device.
        waitFor(() -> agent.getAliases(PushManager.ALIAS_TYPE).contains(String.valueOf(b)));
        ChatActivity chat = chatWith(a, "阿甲");
        ListView list = view(chat, R.id.message_chat_view_message_listview);

        // 阿甲 writes from his own phone while 小白's screen is locked; the server pushes it to 小白's alias
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // Sent over plain HTTP as the other user rather than through the app's chat screen, so the
        // message can reach this user only by push.
        HttpRequests.sendGet("http://api.service.example/chat/user/send", values("uid", a, "to_uid", b,
                "content", "在吗", "content_type", 0, "access_token", tokenA, "appkey", 10001));
        // The open chat shows the pushed message as it arrives.
        waitFor(() -> count(list) == 1);
        assertEquals("在吗", message(list, 0).getContent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notice id 0 carries the message text as its ticker.
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification notice = shadowOf(nm).getNotification(0);
        assertEquals("在吗", notice.tickerText.toString());
        // The notice's pending intent opens Main with jump type 1.
        Intent target = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(1, target.getIntExtra("intent_jump_type", -1));
        // The dot on the Message tab is lit.
        assertEquals(View.VISIBLE, view(main, R.id.content_view_main_bottom_layout_message_notice_imageview).getVisibility());
        mainScreen.newIntent(target); // the notice tapped while Main is in front opens the Message tab
        // Idles long enough for the tab switch to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(view(main, R.id.content_view_main_bottom_layout_message_rl).isSelected());

        LogoutCleaner.performLogoutCleanup(main);
        // Cleanup removes the alias, so pushes to this uid no longer reach the device.
        waitFor(() -> !agent.getAliases(PushManager.ALIAS_TYPE).contains(String.valueOf(b)));
    }

    /** E8: a shared question card and a project card in a chat open their screens. */
    @Test
    public void E8_cardsInChatOpenTheirScreens() {
        long b = loginAs("13800000802", "小白");
        long a = loginAs("13800000801", "阿甲");
        QuestionDetail q = ask(a, "电机怎么选");
        // The question is turned into the share card's JSON and sent as a content_type 5 message.
        String card = JsonUtils.writeBeanToJson(ShareContentFactory.createExtraInfo(app, q));
        call(cb -> ChatService.sendFriendMessage(app, values("uid", a, "to_uid", b, "content", card, "content_type", 5), cb));
        loginAs("13800000802", "小白");
        // A plain message goes in between the card and the project.
        send(b, a, "好的");
        // Proposing a project adds a third message to the chat, shown as a project notice.
        HashMap<?, ?> proposed = (HashMap<?, ?>) call(cb -> ProjectApi.proposeProject(app, values("uid", b, "to_uid", a,
                "name", "样机", "desc", "做一台样机", "deadline", "2030-01-01", "party", "a"), cb));
        ChatActivity chat = chatWith(a, "阿甲");
        ListView list = view(chat, R.id.message_chat_view_message_listview);
        assertEquals(3, count(list));
        assertTrue(visibleTexts(list).contains("电机怎么选"));
        assertTrue(visibleTexts(list).contains("你发起了项目「样机」"));

        // Row 0 is the question card, which opens the question by id.
        row(list, 0).performClick();
        Intent question = nextStarted();
        assertEquals(ReadQuestionDetailActivity.class.getName(), question.getComponent().getClassName());
        assertEquals(q.getId(), question.getLongExtra("question_id", 0));

        // Row 2 is the project notice, which opens the project by the id from the proposal's
        // answer.
        row(list, 2).performClick();
        Intent project = nextStarted();
        assertEquals(ReadProjectInfoActivity.class.getName(), project.getComponent().getClassName());
        assertEquals(((ProjectInfo) proposed.get("project")).getId(), project.getLongExtra("project_id", 0));
    }

    // ---------------------------------------------------------------- helpers

    private void send(long from, long to, String content) {
        // A text message, content_type 0, from one uid to another, run to completion through call.
        call(cb -> ChatService.sendFriendMessage(app, values("uid", from, "to_uid", to, "content", content,
                "content_type", 0), cb));
    }

    private QuestionDetail ask(long uid, String title) {
        // Adds a question with an empty description and returns the service's answer as a
        // QuestionDetail.
        return (QuestionDetail) call(cb -> QuestionService.addQuestion(app, values("uid", uid, "title", title, "desc", ""),
                null, null, cb));
    }

    /** Taps an entry of the chat's "more" panel. */
    private static void inputMore(ChatActivity chat, int position) {
        // The more button must be visible, or the test fails before tapping it.
        View more = view(chat, R.id.content_layout_chat_input_more_imagebutton);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        settle();
        // Entries are grid items on the panel's pager; the tests use position 0 for pictures and 1
        // for the camera.
        find(view(chat, R.id.content_layout_input_more_viewpager), GridView.class).performItemClick(null, position, position);
    }

    /** Opens the chat with a user as ActivityNavigator.openChat does, and waits for its messages. */
    private ChatActivity chatWith(long uid, String name) {
        // Only the uid and name are set on the peer.
        UserInfoSimple peer = new UserInfoSimple();
        peer.setUid(uid);
        peer.setName(name);
        ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra("user_info_simple", peer));
        // The chat counts as ready once its loading layout is no longer visible.
        waitFor(() -> chat.findViewById(R.id.networkloadinglayout).getVisibility() != View.VISIBLE);
        return chat;
    }

    /** Lets the main looper run its layout passes and short delays. */
    private static void settle() {
        // Runs the tasks posted on the main looper within the next 200 ms of shadow time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static int count(ListView list) {
        // Counts rows only, subtracting header and footer views from the adapter count.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The bubble of a chat row, scrolled into view. */
    private static View row(ListView list, int index) {
        // Adapter positions include headers, so the row index is shifted by their count.
        int position = index + list.getHeaderViewsCount();
        list.setSelection(position);
        settle();
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted after scrolling.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.listview_item_chat_content_rl);
    }

    private static ChatMessage message(ListView list, int index) {
        // Adapter items are the chat messages, offset by the headers.
        return (ChatMessage) list.getAdapter().getItem(index + list.getHeaderViewsCount());
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(View v) {
        // Idles first so the list is laid out before the touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Down near the top, then ten moves down in 60 px steps to 600, then up there, all with
        // one timestamp.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** Taps an entry of the list dialog shown last. */
    private static void chooseInDialog(int position) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Uses the first ListView found in the dialog's window.
        ListView list = find(d.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Taps the view or list entry showing a text. */
    private static void tapText(View root, String text) {
        // Settles first so a freshly shown popup or dialog has laid out its views.
        settle();
        tap(root, text);
    }

    private static void tap(View root, String text) {
        // A text view whose whole text matches is clicked.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return;
        }
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                // An adapter row matches when its first visible text is the given text; the click
                // position adds the first visible position to the child index.
                if (visibleTexts(list.getChildAt(i)).startsWith(text + " | ")) {
                    list.performItemClick(list.getChildAt(i), i + list.getFirstVisiblePosition(), i);
                    return;
                }
            }
        } else if (root instanceof ViewGroup) {
            // Other groups are searched through all their children.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tap(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first over children in order; the first view of the type wins, and null comes back
        // when there is none.
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
