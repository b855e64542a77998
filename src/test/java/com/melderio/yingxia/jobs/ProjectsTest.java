/*
 * Drives the project screens end to end under Robolectric: each test seeds accounts, friendships,
 * projects and channel messages through the app's own API calls, then opens activities and acts on
 * their views the way a person would. The helpers switch between two fixed accounts, and several
 * of them (friends, accept) end logged in as the first account, which the steps after them rely
 * on. Intents started for a result are answered with receiveResult, and a queued download is
 * completed by copying the request's bytes into its destination before the file is tapped again.
 * Views are found by id, by shown text, by tag, or by a depth-first walk over visible views.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.create.CreateProjectActivity;
import com.melderio.yingxia.activity.info.ReadProjectDetailActivity;
import com.melderio.yingxia.activity.info.ReadProjectInfoActivity;
import com.melderio.yingxia.activity.info.ReadProjectScheduleActivity;
import com.melderio.yingxia.activity.me.ReadMyProjectActivity;
import com.melderio.yingxia.activity.message.ChatActivity;
import com.melderio.yingxia.activity.search.SearchProjectActivity;
import com.melderio.yingxia.activity.selector.ChooseFileActivity;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.callback.UploadCallback2;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.util.QiniuUploader;
import com.melderio.yingxia.view.MsgListView;

/** Jobs F1–F5: projects. */
public class ProjectsTest extends AppTest {

    /**
     * The two accounts the tests switch between. Each login pairs the first with the party label 甲
     * and the second with 乙, and the asserted screen texts carry those labels.
     */
    private static final String PHONE_A = "13900000001", PHONE_B = "13900000002";

    /** F1: from the chat, propose a project (counters, deadline picker, side) and see its card in the chat. */
    @Test
    public void F1_proposeProjectFromChatShowsCardInChat() {
        // friends() leaves the first account logged in, so the chat below is opened from its side
        // toward the second account, whose uid is ab[1].
        long[] ab = friends();
        ChatActivity chat = openChat(ab[1], "乙");
        // Item 2 of the input's more panel starts the project form for a result; the started
        // intent is kept so the chat can be handed that result later.
        Intent started = more(chat, 2);
        CreateProjectActivity create = open(started);

        TextView publish = view(create, R.id.create_create_project_view_publish_textview);
        TextView name = view(create, R.id.create_create_project_view_name_clearedittext);
        name.setText("小程序开发");
        ((TextView) view(create, R.id.create_create_project_view_desc_edittext)).setText("做一个小程序");
        // The counters are length/limit: "小程序开发" is five characters against a limit of 30, and
        // "做一个小程序" is six against 200.
        assertEquals("5/30", ((TextView) view(create, R.id.create_create_project_view_name_length_prompt_textview)).getText().toString());
        assertEquals("6/200", ((TextView) view(create, R.id.create_create_project_view_desc_length_prompt_textview)).getText().toString());

        TextView deadline = view(create, R.id.create_create_project_view_deadline_textview);
        Calendar today = Calendar.getInstance();
        // Today's date is shown in red and keeps publishing disabled, so a deadline on the current
        // day is not accepted.
        pickDate(create, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertEquals(create.getResources().getColor(R.color.red), deadline.getCurrentTextColor());
        assertFalse(publish.isEnabled());
        pickDate(create, 2036, 5, 1);
        pickDate(create, today.get(Calendar.YEAR), 11, 31); // back to this year after a date in 2036
        // The text is year-month-day with zero-padded fields; the picker's months count from 0, so
        // month 11 is shown as 12.
        assertEquals(today.get(Calendar.YEAR) + "-12-31", deadline.getText().toString());
        pickDate(create, 2036, 5, 2);
        // Month 5 passed to the picker is June, which gives "2036-06-02".
        assertEquals("2036-06-02", deadline.getText().toString());
        // A deadline after today turns the text back to the light colour.
        assertEquals(create.getResources().getColor(R.color.light), deadline.getCurrentTextColor());

        view(create, R.id.create_create_project_view_my_party_layout_ll).performClick();
        // The side choice opens a dialog; its list is found in the latest dialog's window, and row
        // 1 is the second side.
        ListView sides = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        sides.performItemClick(null, 1, 1);
        assertEquals("乙方", ((TextView) view(create, R.id.create_create_project_view_my_party_textview)).getText().toString());

        // Only now are a name, a description, a later deadline and a side all set, and the button
        // is enabled.
        assertTrue(publish.isEnabled());
        publish.performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Robolectric does not pass the form's result back on its own, so the chat gets it through
        // the intent it started, which matches the request it made.
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        waitFor(() -> texts(chat).contains("你发起了项目「小程序开发」"));

        // The listing is read as the logged-in first account; "b" is what row 1 of the side dialog
        // stores, and the deadline getter keeps its spelling.
        ProjectInfo p = myProjects().get(0);
        assertEquals("b", p.getMy_party());
        assertEquals("2036-06-02", p.getDeadlline());
    }

    /** F2: the other side sees the proposal from the chat card and joins; the schedule opens. */
    @Test
    public void F2_joinProjectFromChatCard() {
        long[] ab = friends();
        // With the proposer on side "a", the invitee's screen shows 乙方 as its own side.
        long id = propose(ab[1], "a");
        // From here on, every call and screen acts as the invitee.
        loginAs(PHONE_B, "乙");
        ChatActivity chat = openChat(ab[0], "甲");
        // click() climbs from the text to the nearest ancestor with a click listener, so the whole
        // chat card receives the tap.
        click(chat, "甲 邀请你加入项目「官网改版」");
        ReadProjectInfoActivity info = follow();
        waitFor(() -> texts(info).contains("官网改版"));
        // The expected string lists the screen's visible texts in order with " | " between them;
        // the description and deadline are the fixed values propose() sends.
        assertTrue(texts(info).contains("项目描述 | 新版首页 | 截止日期 | 2036-01-01 | 我的身份 | 乙方 | 加入项目"));
        view(info, R.id.info_read_project_info_view_join_button).performClick();
        Intent next = nextStarted();
        assertEquals(ReadProjectScheduleActivity.class.getName(), next.getComponent().getClassName());
        // A project_id extra of 0 would mean the id was missing; it has to match the proposed
        // project.
        assertEquals(id, next.getLongExtra("project_id", 0));
        // Read as the invitee, who is still logged in, the project now counts as accepted.
        assertEquals(1, myProjects().get(0).getAccepted());
    }

    /** F3: a message notice arriving before the project has loaded is ignored, not a crash. */
    @Test
    public void F3_noticeBeforeProjectLoadsIsIgnored() {
        long[] ab = friends();
        // No call in this test creates a project with id 999, so the schedule never gets its
        // project to load.
        ReadProjectScheduleActivity s = open(new Intent(ctx(), ReadProjectScheduleActivity.class).putExtra("project_id", 999L));
        // The notice names message 1 from the second account; the test passes if the screen then
        // finishes without throwing.
        AppBroadcasts.sendNewPrivateMessage(ctx(), 1, ab[1], null, null);
        waitFor(s::isFinishing);
    }

    /** F3: the schedule: timeline and older messages, live messages, text, pictures, photo, file, copy, next stage, details. */
    @Test
    public void F3_projectSchedule() throws Exception {
        // The camera output and the file chooser below both work under external storage, which has
        // to be reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long[] ab = friends();
        long id = propose(ab[1], "a");
        // accept() ends logged in as the first account, so the schedule is opened from the
        // proposer's side.
        accept(id);
        for (int i = 1; i <= 20; i++) {
            say(id, "旧消息" + i);
        }
        ReadProjectScheduleActivity s = open(new Intent(ctx(), ReadProjectScheduleActivity.class).putExtra("project_id", id));
        // A message row reads as the sender's side, a full-width colon and the text.
        waitFor(() -> texts(s).contains("甲方：旧消息20"));
        MsgListView list = view(s, R.id.info_read_project_schedule_view_message_listview);
        // The adapter holds one entry more than the messages on the first page, so 20 here means
        // the 20 old messages.
        assertEquals(20, list.getAdapter().getCount() - 1);
        pullDown(list);
        // Pulling down loads the one older entry, the notice that the project started, so the
        // count goes from 20 to 21.
        waitFor(() -> list.getAdapter().getCount() - 1 == 21);
        assertTrue(texts(s).contains("项目开始，进入设计阶段"));

        ((TextView) view(s, R.id.content_layout_chat_input_edittext)).setText("你好");
        view(s, R.id.content_layout_chat_input_send_textview).performClick();
        // A sent message is shown with the sender's side prefix, like the loaded ones.
        waitFor(() -> texts(s).contains("甲方：你好"));

        // The second account writes on the server; after switching back, the broadcast tells the
        // open screen that this message id has arrived, and the screen fetches it.
        loginAs(PHONE_B, "乙");
        long said = say(id, "收到");
        loginAs(PHONE_A, "甲");
        AppBroadcasts.sendNewPrivateMessage(ctx(), said, ab[1], null, null);
        waitFor(() -> texts(s).contains("乙方：收到"));

        // Item 0 opens the picture picker; the reply lists two picture paths under the key the
        // screen reads.
        Intent pick = more(s, 0);
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("choosed_images_filepath",
                new ArrayList<>(Arrays.asList(png("p1.png").getPath(), png("p2.png").getPath()))));
        // The two picked pictures become two messages of content type 1.
        waitFor(() -> count(s, 1) == 2);
        // Item 1 starts the camera with EXTRA_OUTPUT; a picture is written at that path before
        // RESULT_OK comes back with no data, as a camera app would leave it.
        Intent camera = more(s, 1);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(out.getPath()));
        shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> count(s, 1) == 3);
        tagged(s, R.id.listview_item_schedule_picture_imageview).performClick();
        // A tap on one picture opens the viewer with every picture in the schedule, 3 here.
        assertEquals(3, nextStarted().getStringArrayListExtra("uris").size());

        // Item 2 opens the file chooser; the file is placed in the external storage root so that
        // the chooser lists it.
        Intent choose = more(s, 2);
        File doc = new File(Environment.getExternalStorageDirectory(), "方案.txt");
        Files.write(doc.toPath(), "项目方案".getBytes("UTF-8"));
        ChooseFileActivity chooser = open(choose);
        ListView files = view(chooser, R.id.selector_choose_file_view_listview);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Each row is a map with the shown name under "file_name"; every row with that name is
            // selected.
            if ("方案.txt".equals(((Map<?, ?>) files.getAdapter().getItem(i)).get("file_name"))) {
                files.performItemClick(null, i, i);
            }
        }
        view(chooser, R.id.selector_choose_file_view_done_textview).performClick();
        // The chooser's result code and data are passed back unchanged to the schedule.
        shadowOf(s).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> texts(s).contains("甲方：方案.txt"));
        View file = tagged(s, R.id.listview_item_schedule_file_icon_imageview);
        // openFile() taps twice: the first tap queues the download, the second opens the local
        // copy, whose text is compared.
        assertEquals("项目方案", openFile(file::performClick));

        // The long press is on the other side's row; item 0 of the menu copies the text without
        // the side prefix.
        find(s.getWindow().getDecorView(), x -> x instanceof TextView && ((TextView) x).getText().toString().equals("乙方：收到")).performLongClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        assertEquals("收到", ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        view(s, R.id.info_read_project_schedule_view_next_stage_imageview).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // Confirming the next stage adds a notice to the timeline and raises the stored stage from
        // 1 to 2.
        waitFor(() -> texts(s).contains("设计阶段验收通过，进入研发阶段"));
        assertEquals(2, myProjects().get(0).getStage());

        view(s, R.id.info_read_project_schedule_view_project_name_textview).performClick();
        assertEquals(ReadProjectDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** F4: the project's details and files; a file is downloaded, then opened. */
    @Test
    public void F4_projectDetailOpensFile() throws Exception {
        // The download destination lies in external storage, so storage is reported as mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long[] ab = friends();
        long id = propose(ab[1], "a");
        accept(id);
        // "需求说明" is four characters of three UTF-8 bytes each, so the file is 12 bytes, which the
        // detail shows as "12B".
        File doc = new File(ctx().getCacheDir(), "需求.txt");
        Files.write(doc.toPath(), "需求说明".getBytes("UTF-8"));
        String key = upload(doc);
        // The channel message carries the upload key as content along with the name, modification
        // time and size; the detail builds its file list from such messages.
        call(cb -> ChatService.sendChannelMessage(ctx(), values("uid", ab[0], "channel_id", "project:" + id, "content_type", 9,
                "content", key, "filename", doc.getName(), "t_file", doc.lastModified(), "size", doc.length()), cb));

        ReadProjectDetailActivity d = open(new Intent(ctx(), ReadProjectDetailActivity.class).putExtra("project_id", id));
        // P%08d pads the id to eight digits, so id 42 is shown as P00000042.
        waitFor(() -> texts(d).contains(String.format("官网改版\nP%08d | 新版首页", id)));
        assertTrue(texts(d).contains("需求.txt | 12B"));
        GridView files = view(d, R.id.info_read_project_detail_view_file_gridview);
        // The grid's only item is the uploaded file.
        assertEquals("需求说明", openFile(() -> files.performItemClick(null, 0, 0)));
    }

    /** F5: my projects after a failed first load (retry), filtered by stage, opened, and searched. */
    @Test
    public void F5_myProjectsFilterOpenSearch() {
        long[] ab = friends();
        long site = propose(ab[1], "a");
        accept(site);
        // Advancing the stage once turns the first project's status into 研发中.
        call(cb -> ProjectApi.advanceProjectStage(ctx(), values("uid", ab[0], "id", site), cb));
        // The second project is never joined, so it stays 等待同意.
        long app = propose(ab[1], "a", "小程序");

        System.setProperty("http.proxyPort", "1"); // the network is down
        ReadMyProjectActivity my = open(ReadMyProjectActivity.class);
        waitFor(() -> texts(my).contains("加载失败，点击重试"));
        // Requests go through the test server again before the retry tap.
        server.useAsProxy();
        // The loading layout that shows the failure is also the retry button.
        view(my, R.id.networkloadinglayout).performClick();
        waitFor(() -> texts(my).contains("小程序 | 等待同意"));
        assertTrue(texts(my).contains(String.format("官网改版 | 研发中 | P%08d | 乙方:乙", site)));

        view(my, R.id.me_read_my_project_view_filter_imageview).performClick();
        // Row 2 of the filter dialog keeps only projects in the 研发 stage, so the pending project
        // disappears.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 2, 2);
        assertTrue(texts(my).startsWith("我的项目(研发) | 官网改版"));
        assertFalse(texts(my).contains("小程序"));
        ((ListView) view(my, R.id.me_read_my_project_view_listview)).performItemClick(null, 0, 0);
        // Opening a row passes the project id on; row 0 is the only project left after filtering.
        assertEquals(site, nextStarted().getLongExtra("project_id", 0));

        view(my, R.id.me_read_my_project_view_search_imageview).performClick();
        SearchProjectActivity search = follow();
        ((TextView) view(search, R.id.search_search_project_view_input_editview)).setText("小程");
        waitFor(() -> texts(search).contains(String.format("小程序 | 等待同意 | P%08d", app)));
        ((ListView) view(search, R.id.search_search_project_view_project_listview)).performItemClick(null, 0, 0);
        // A project that has not been joined opens its info screen, not its schedule.
        Intent open = nextStarted();
        assertEquals(ReadProjectInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app, open.getLongExtra("project_id", 0));
    }

    // ---------------------------------------------------------------- helpers

    private static Context ctx() {
        // The application context, reached statically so the static helpers can use it.
        return RuntimeEnvironment.getApplication();
    }

    /** A and B become chat friends (each writes to the other); ends logged in as A. Returns {a, b}. */
    private long[] friends() {
        // The second account logs in first so that both uids exist before any messages are
        // exchanged.
        long b = loginAs(PHONE_B, "乙");
        long a = loginAs(PHONE_A, "甲");
        call(cb -> ChatService.sendFriendMessage(ctx(), values("uid", a, "to_uid", b, "content_type", 0, "content", "你好"), cb));
        loginAs(PHONE_B, "乙");
        call(cb -> ChatService.sendFriendMessage(ctx(), values("uid", b, "to_uid", a, "content_type", 0, "content", "你好呀"), cb));
        loginAs(PHONE_A, "甲");
        return new long[] {a, b};
    }

    /**
     * The chat counts as loaded once the second account's reply from friends() shows.
     */
    private ChatActivity openChat(long uid, String name) {
        UserInfoSimple peer = new UserInfoSimple();
        peer.setUid(uid);
        peer.setName(name);
        ChatActivity chat = open(new Intent(ctx(), ChatActivity.class).putExtra("user_info_simple", peer));
        waitFor(() -> texts(chat).contains("你好呀"));
        return chat;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ProjectInfo> myProjects() {
        Context c = ctx();
        // The list belongs to whoever is logged in when this runs, since the uid comes from the
        // auth storage.
        return (ArrayList<ProjectInfo>) call(cb -> ProjectApi.listProjects(c, values("uid", AuthStorage.getUid(c)), cb));
    }

    /** A proposes a project to B with A on the given side; returns its id. */
    private long propose(long to, String party) {
        // The name, description and deadline are fixed values that F2 and F5 assert on screen.
        return propose(to, party, "官网改版");
    }

    private long propose(long to, String party, String name) {
        Context c = ctx();
        HashMap<?, ?> r = (HashMap<?, ?>) call(cb -> ProjectApi.proposeProject(c, values("uid", AuthStorage.getUid(c), "to_uid", to,
                "name", name, "desc", "新版首页", "deadline", "2036-01-01", "party", party), cb));
        // The response is a map whose "project" entry is the created project.
        return ((ProjectInfo) r.get("project")).getId();
    }

    /** B joins the project; ends logged in as A. */
    private void accept(long id) {
        // Joining must be done by the invitee, so the helper switches to that account first and
        // back afterwards.
        loginAs(PHONE_B, "乙");
        call(cb -> ProjectApi.joinProject(ctx(), values("uid", AuthStorage.getUid(ctx()), "id", id), cb));
        loginAs(PHONE_A, "甲");
    }

    /** The logged-in user writes in the project's channel; returns the message id. */
    private long say(long id, String text) {
        Context c = ctx();
        // The project's channel id is "project:" followed by its id; content type 0 is what plain
        // text messages here send.
        HashMap<?, ?> r = (HashMap<?, ?>) call(cb -> ChatService.sendChannelMessage(c, values("uid", AuthStorage.getUid(c),
                "channel_id", "project:" + id, "content_type", 0, "content", text), cb));
        // The response map's "message" entry holds the stored message, whose id is returned.
        return ((ChatMessage) r.get("message")).getId();
    }

    /** Taps an item of the "more" panel under the input (chat, schedule); returns the intent started for a result. */
    private static Intent more(Activity a, int item) {
        view(a, R.id.content_layout_chat_input_more_imagebutton).performClick();
        // The grid only exists once the panel has opened, so pending main-looper work runs before
        // the item is clicked.
        idle();
        ((GridView) view(a, R.id.content_view_viewpager_input_more_gridview)).performItemClick(null, item, item);
        // nextStarted() gives the intent the item started, which the caller answers with
        // receiveResult.
        return nextStarted();
    }

    /** Pulls the message list down from its top and lets go. */
    private static void pullDown(ListView list) {
        // Selecting row 0 and idling puts the list at its top, where a downward drag counts as a
        // pull.
        list.setSelection(0);
        idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger moves down in ten steps of 60 pixels, from y 60 to 600, all with the same
        // event time.
        for (int y = 60; y <= 600; y += 60) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** Messages of a content type in the screen's list. */
    private static int count(ReadProjectScheduleActivity s, int contentType) {
        // Idling first lets pending adapter updates land before counting.
        idle();
        ListView list = view(s, R.id.info_read_project_schedule_view_message_listview);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object m = list.getAdapter().getItem(i);
            // Entries that are not ChatMessage, such as the extra entry counted in F3, are
            // skipped.
            n += m instanceof ChatMessage && ((ChatMessage) m).getContent_type() == contentType ? 1 : 0;
        }
        return n;
    }

    /**
     * Taps a file: the first tap queues its download (played here: the bytes fetched from the request's address
     * into its destination), the second opens the local copy. Returns the opened file's text.
     */
    private static String openFile(Runnable tap) throws Exception {
        // The first tap should queue a download; the newest request in the download manager is
        // taken as that one.
        tap.run();
        DownloadManager dm = (DownloadManager) ctx().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest req = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1));
        File dest = new File(req.getDestination().getPath());
        // Files.copy throws if the destination already exists, so the file must not have been
        // downloaded before.
        try (InputStream in = new URL(req.getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath());
        }
        // With the file now present, the second tap opens it instead of downloading.
        tap.run();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened intent's data path is read as UTF-8 text.
        return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8");
    }

    /** Uploads a file through the app's uploader; returns its key. */
    private static String upload(File f) {
        // A one-element array lets the anonymous callback hand the key back out.
        String[] key = new String[1];
        QiniuUploader.uploadFile(ctx(), AuthStorage.getUid(ctx()), f, "chat", new UploadCallback2() {
            @Override
            public void onSuccess(Object r) {
                // On success the result is a map whose "key" entry names the uploaded file.
                key[0] = (String) ((Map<?, ?>) r).get("key");
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFailure(String message) {
            }
        });
        // Only onSuccess sets the key; the three failure callbacks leave it null, so this wait
        // keeps polling.
        waitFor(() -> key[0] != null);
        return key[0];
    }

    private static File png(String name) throws Exception {
        // Pictures are written to the cache dir.
        return png(new File(ctx().getCacheDir(), name));
    }

    private static File png(File f) throws Exception {
        // The camera's output path may point into a directory that does not exist yet.
        f.getParentFile().mkdirs();
        // A 40 by 30 RGB image, black since no pixel is set, encoded as PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Clicks the view showing a text (or the nearest clickable one holding it). */
    private static void click(Activity a, String text) {
        // Idling first makes sure the views for freshly loaded data exist.
        idle();
        click(a.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        // The text has to match exactly; a row whose text only contains it is not found.
        View v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
        // The assertion message is the text that was looked for.
        assertNotNull(text, v);
        // The climb stops at the first view with a click listener, the tapped text view itself
        // included.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** The first view holding a tag under a key (the schedule's rows keep their message so). */
    private static View tagged(Activity a, int key) {
        idle();
        // The tag key is an id, so only views that set a tag under that id match.
        View v = find(a.getWindow().getDecorView(), x -> x.getTag(key) != null);
        assertNotNull(v);
        return v;
    }

    /** Opens the deadline picker, sets the date and confirms it. */
    private static void pickDate(Activity a, int year, int month, int day) {
        view(a, R.id.create_create_project_view_deadline_layout_ll).performClick();
        idle();
        // The date dialog is a DialogFragment looked up by the tag the screen adds it under.
        Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("")).getDialog();
        // updateDate takes the month from 0, so (2036, 5, 2) means the second of June.
        find(d.getWindow().getDecorView(), DatePicker.class).updateDate(year, month, day);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within the next 200 ms, including short
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String texts(Activity a) {
        idle();
        // Idling first brings the texts up to date with any pending posts.
        return visibleTexts(a.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Any view of the type, or of a subclass, matches.
        return (T) find(v, type::isInstance);
    }

    private static View find(View v, Predicate<View> test) {
        // Only a candidate's own visibility is checked: children of a hidden group are still
        // searched, so a visible child inside a gone container can match.
        if (v.getVisibility() == View.VISIBLE && test.test(v)) {
            return v;
        }
        // The search is depth first, parent before children, and returns the first match.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
