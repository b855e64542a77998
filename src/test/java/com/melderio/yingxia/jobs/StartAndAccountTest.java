/*
 * Robolectric tests that drive the app's start and account screens end to end: launch routing,
 * phone and WeChat login, registration, password reset, phone binding, the main tabs and forced
 * logout. Each test logs users in and seeds data through the API calls and AppTest helpers, opens
 * an activity, then acts on its views by resource id. After each action it runs the main looper,
 * so queued UI work and started intents can be checked. State shared between steps lives in
 * AuthStorage, UserInfoDao, the Volley queue and the server the tests call.
 */
package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.LaunchActivity;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.account.LoginActivity;
import com.melderio.yingxia.activity.me.ReadMyUserInfoActivity;
import com.melderio.yingxia.activity.search.SearchAllActivity;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.PushManager;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.util.DigestUtils;
import com.melderio.yingxia.util.HttpRequests;
import com.melderio.yingxia.util.MessageState;
import com.melderio.yingxia.util.ThreadUtils;
import com.melderio.yingxia.util.VolleyManager;
import com.umeng.message.PushAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1–A8: start and account. */
public class StartAndAccountTest extends AppTest {

    /**
     * The application context, shared by every test, for storage, DAO, Volley and package-manager
     * calls.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A1: splash, then Login with nobody logged in, Main after checkin with a stored user. */
    @Test
    public void A1_launchGoesToLoginOrMain() {
        // No user is stored yet, so the launch must route to Login.
        open(LaunchActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second LaunchActivity is paused and resumed inside its delay, and it must still start
        // Login.
        Robolectric.buildActivity(LaunchActivity.class).setup().pause().resume(); // away and back within the delay
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Sleeping 300 ms and then idling the main looper runs any delayed start that was still
        // queued, so a duplicate start would show up as a non-null intent.
        ThreadUtils.sleep(300L);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // started once

        // With a stored user the same launch must reach Main instead.
        loginAs("13800000001", "张三");
        open(LaunchActivity.class);
        Activity next = follow();
        assertEquals(MainActivity.class, next.getClass());
    }

    /** A2: phone and password open Main; empty fields keep Login off; a wrong password shows the server's error. */
    @Test
    public void A2_loginWithPhoneAndPassword() {
        long uid = loginAs("13800000002", "李四");
        // Clears the local session that loginAs created, so Login opens logged out while the
        // account still exists for the password checks.
        LogoutCleaner.performLogoutCleanup(ctx);
        LoginActivity login = open(LoginActivity.class);
        View button = view(login, R.id.account_login_view_login_button);
        type(login, R.id.account_login_view_cellphone_number_edittext, "13800000002");
        // With the password field still empty the button stays disabled.
        assertFalse(button.isEnabled());
        type(login, R.id.account_login_view_password_edittext, "wrong1");
        button.performClick();
        // The wrong password is rejected by the server, and the toast carries its message.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("密码错误", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Collects every request that finishes on the shared Volley queue from here on, so only
        // the successful login's traffic is inspected.
        List<Request<?>> sent = new ArrayList<>();
        VolleyManager.getInstance(ctx).getRequestQueue().addRequestFinishedListener(sent::add);
        type(login, R.id.account_login_view_password_edittext, PASSWORD);
        button.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A successful login stores the uid that loginAs returned.
        assertEquals(String.valueOf(uid), AuthStorage.getUid(ctx));
        // the password's digest goes in the body, not in the URL
        assertTrue(sent.stream().anyMatch(r -> r.getMethod() == Request.Method.POST && r.getUrl().equals("http://api.example/user/login")));
    }

    /** A3: WeChat sign-in through the social stand-in; cancelled it does nothing, signed in it opens Main. */
    @Test
    public void A3_wechatLoginOpensMain() {
        // Registering a package named com.tencent.mm makes WeChat appear installed to the shadow
        // package manager.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(ctx.getPackageManager()).installPackage(wechat);
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.account_login_view_wechat_imageview);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the wx.account property the click starts nothing and leaves no dialog showing,
        // which is the cancelled case.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // System properties are JVM-wide, so the property is set only around this click and
        // cleared in finally for later tests.
        System.setProperty("wx.account", "wx-open-3,wx-union-3,微信用户甲,http://wx.example/head/0,1");
        try {
            click(login, R.id.account_login_view_wechat_imageview);
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            System.clearProperty("wx.account");
        }
        // Reads back the local user row for the uid that the WeChat login stored.
        UserInfo me = UserInfoDao.getInstance(ctx).findByUid(Long.parseLong(AuthStorage.getUid(ctx)));
        assertEquals("微信用户甲", me.getName());
        // The head image given as a URL ending in 0 is expected to be stored ending in 132.
        assertEquals("http://wx.example/head/132", me.getHead_img());
    }

    /** A4: phone, code (resent after the countdown), name and a 6–20 password create the user and log it in. */
    @Test
    public void A4_registerThenLoggedInOnMain() throws Exception {
        String phone = "13800000004";
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.account_login_view_register_textview);
        Activity one = follow();
        // A seven-digit number is rejected locally with the prompt text, and no step two opens.
        type(one, R.id.account_register_step_one_view_phonenumber_edittext, "1380000");
        click(one, R.id.account_register_step_one_view_next_textview);
        assertEquals("手机号码不正确", text(one, R.id.account_register_step_one_view_prompt_textview));
        type(one, R.id.account_register_step_one_view_phonenumber_edittext, phone);
        click(one, R.id.account_register_step_one_view_next_textview);
        Activity two = follow();
        // Remembers the first code so the test can detect that a resend replaced it.
        String firstCode = server.smsCode(phone);

        // Back on step two asks for confirmation, and choosing 再等等 keeps the activity alive.
        two.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(visibleTexts(dialogView()).contains("注册尚未完成，确定退出吗？"));
        clickDialog("再等等");
        assertFalse(two.isFinishing());

        // the 60 s countdown, shortened to its last second
        Field seconds = two.getClass().getDeclaredField("countdownSeconds");
        // Reflection sets the private countdownSeconds field to 1, so the resend button enables
        // after one tick; renaming that field breaks this test with NoSuchFieldException.
        seconds.setAccessible(true);
        seconds.setInt(two, 1);
        View resend = view(two, R.id.account_register_step_two_view_get_verifycode_button);
        waitFor(resend::isEnabled);
        resend.performClick();
        // Waits until the server holds a different code for the phone, which proves the resend
        // reached it.
        waitFor(() -> !firstCode.equals(server.smsCode(phone)));

        type(two, R.id.account_register_step_two_view_verifycode_edittext, server.smsCode(phone));
        type(two, R.id.account_register_step_two_view_name_edittext, "周八");
        // Five characters, one below the 6–20 range, so registering shows the length prompt.
        type(two, R.id.account_register_step_two_view_password_edittext, "12345");
        click(two, R.id.account_register_step_two_view_register_textview);
        assertEquals("密码长度应为6-20位", text(two, R.id.account_register_step_two_view_prompt_textview));
        type(two, R.id.account_register_step_two_view_password_edittext, PASSWORD);
        click(two, R.id.account_register_step_two_view_register_textview);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("周八", UserInfoDao.getInstance(ctx).findByUid(Long.parseLong(AuthStorage.getUid(ctx))).getName());
    }

    /** A5: phone, code and a new password, then Login with the phone filled in, where the new password works. */
    @Test
    public void A5_forgotPasswordResetsAndReturnsToLogin() {
        String phone = "13800000005";
        loginAs(phone, "王五");
        // The account exists on the server but is logged out locally, as a user who forgot the
        // password would be.
        LogoutCleaner.performLogoutCleanup(ctx);
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.account_login_view_forgetpassword_textview);
        Activity one = follow();
        type(one, R.id.account_forget_password_step_one_view_phonenumber_edittext, phone);
        click(one, R.id.account_forget_password_step_one_view_next_textview);
        Activity two = follow();
        type(two, R.id.account_forget_password_step_two_view_verifycode_edittext, server.smsCode(phone));
        type(two, R.id.account_forget_password_step_two_view_new_password_edittext, "newsecret1");
        click(two, R.id.account_forget_password_step_two_view_reset_textview);
        // The reset returns to Login with the phone already filled in.
        LoginActivity again = follow();
        assertEquals("密码修改成功", toast());
        assertEquals(phone, text(again, R.id.account_login_view_cellphone_number_edittext));
        type(again, R.id.account_login_view_password_edittext, "newsecret1");
        click(again, R.id.account_login_view_login_button);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A6: a WeChat user binds a phone from its profile (code, then code and password) and can log in with it. */
    @Test
    public void A6_wechatUserBindsPhone() {
        String phone = "13800000006";
        // Creates and logs in a WeChat-only user through the API with an empty head image, without
        // going through the UI.
        call(cb -> UserApi.wxLogin(ctx, values("openid", "wx-open-6", "unionid", "wx-union-6", "name", "微信用户乙",
                "head_img", "", "sex", 0), cb));
        Activity profile = open(ReadMyUserInfoActivity.class);
        click(profile, R.id.me_read_my_userinfo_view_phone_layout_rl);
        Activity one = follow();
        type(one, R.id.account_bind_phone_step_one_view_phonenumber_edittext, phone);
        click(one, R.id.account_bind_phone_step_one_view_next_textview);
        Activity two = follow();
        type(two, R.id.account_bind_phone_step_two_view_verifycode_edittext, server.smsCode(phone));
        type(two, R.id.account_bind_phone_step_two_view_password_edittext, PASSWORD);
        click(two, R.id.account_bind_phone_step_two_view_bind_textview);
        // The bind step finishes its activity once the server accepts the bind.
        waitFor(two::isFinishing);
        assertEquals("成功绑定", toast());
        // The bound phone must now log in: the secret is the SHA-1 of PASSWORD followed by the
        // phone, e.g. PASSWORD + "13800000006".
        call(cb -> UserApi.loginUser(ctx, values("phone", phone, "secret", DigestUtils.sha1(PASSWORD + phone)), cb));
    }

    /** A7: the four tabs, sort of the home list, search, unread dots on Follow and Message, Back goes home. */
    @Test
    public void A7_mainTabsSortSearchDotsAndBack() {
        // loginAs switches the session, so each server call below is made as the user it names.
        long other = loginAs("13800000017", "赵六");
        long[] ids = new long[2];
        // Creates 旧问题 first and 新问题 second, so creation order decides the default list order.
        for (int i = 0; i < 2; i++) {
            String title = i == 0 ? "旧问题" : "新问题";
            ids[i] = ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", other, "title", title,
                    "desc", ""), new ArrayList<>(), new ArrayList<>(), cb))).getId();
        }
        long me = loginAs("13800000007", "孙七");
        // 孙七 follows the older question; 赵六's answer to it is expected to light the Follow dot,
        // and the friend message the Message dot.
        call(cb -> QuestionService.followQuestion(ctx, values("uid", me, "id", ids[0]), cb));
        loginAs("13800000017", "赵六");
        call(cb -> QuestionService.addAnswer(ctx, values("uid", other, "id", ids[0], "content", "回答"), new ArrayList<>(),
                new ArrayList<>(), cb));
        call(cb -> ChatService.sendFriendMessage(ctx, values("uid", other, "to_uid", me, "content", "你好",
                "content_type", 0), cb));
        loginAs("13800000007", "孙七");

        MainActivity main = open(MainActivity.class);
        View messageDot = view(main, R.id.content_view_main_bottom_layout_message_notice_imageview);
        waitFor(() -> messageDot.getVisibility() == View.VISIBLE);
        ListView list = view(main, R.id.fragment_homepage_question_view_paginglistview);
        waitFor(() -> titles(list).size() == 2);
        // The default sort lists the newer question first.
        assertEquals("[新问题, 旧问题]", titles(list).toString());
        click(main, R.id.content_view_main_top_layout_sort_imageview);
        ListView sorts = (ListView) find(dialogView(), ListView.class);
        // Picks the second entry of the sort dialog's list, after which the older question comes
        // first.
        sorts.performItemClick(null, 1, 1);
        waitFor(() -> titles(list).get(0).equals("旧问题"));

        click(main, R.id.content_view_main_top_layout_search_imageview);
        assertEquals(SearchAllActivity.class.getName(), nextStarted().getComponent().getClassName());

        TextView title = view(main, R.id.content_view_main_top_layout_title_textview);
        // tabs, tags and names are parallel arrays matched by index; the question tab comes last,
        // so the loop ends back on the home tab.
        int[] tabs = {R.id.content_view_main_bottom_layout_follow_rl, R.id.content_view_main_bottom_layout_message_rl,
                R.id.content_view_main_bottom_layout_me_ll, R.id.content_view_main_bottom_layout_question_ll};
        String[] tags = {"follow", "message", "me", "question"};
        String[] names = {"关注", "消息", "我", main.getString(R.string.app_name)};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(names[i], title.getText().toString());
            // Each tab's fragment is looked up by its tag and must be the visible one.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
        }
        View followDot = view(main, R.id.content_view_main_bottom_layout_follow_notice_imageview);
        waitFor(() -> followDot.getVisibility() == View.VISIBLE);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on Main starts a home-category intent instead of finishing the activity.
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    /**
     * A8: a login on another device ends this one: the prompt on Main; re-login cleans the stored user, token, push
     * alias and the about-me dot.
     */
    @Test
    public void A8_expiredTokenPromptsReloginAndCleansUp() throws Exception {
        long other = loginAs("13800000028", "冯十一");
        // Keeps 冯十一's token so the invite below can be sent as him after the session moves to 吴九.
        String otherToken = AuthStorage.getAccessToken(ctx, "");
        long qid = ((QuestionDetail) call(cb -> QuestionService.addQuestion(ctx, values("uid", other, "title", "怎么选型",
                "desc", ""), null, null, cb))).getId();
        long uid = loginAs("13800000008", "吴九");
        MainActivity main = open(MainActivity.class);
        // Waits until the push alias registered for this device equals 吴九's uid, which the cleanup
        // later must remove.
        waitFor(() -> PushAgent.getInstance(ctx).getAliases(PushManager.ALIAS_TYPE).contains(String.valueOf(uid)));
        // 冯十一 invites 吴九 from his phone: the push lights the about-me dot
        HttpRequests.sendGet("http://api.example/question/invite", values("uid", other, "id", qid, "user_id", uid,
                "access_token", otherToken, "appkey", 10001));
        waitFor(() -> MessageState.hasNewAboutMeMessage(ctx));
        // The login from another device invalidates this device's token, so the next request from
        // Main gets the forced-logout reply.
        loginElsewhere("13800000008");
        click(main, R.id.content_view_main_bottom_layout_follow_rl);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(visibleTexts(dialogView()).contains("你的账号已在其他设备登录，你已被迫下线"));
        // RequestHelper starts Main to bring its prompt forward: the one Main there is, not a second one
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, ctx.getPackageManager()
                .getActivityInfo(new ComponentName(ctx, MainActivity.class), 0).launchMode);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);

        clickDialog("重新登录");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Re-login must clear the stored uid and token, the push alias and the about-me flag.
        assertNull(AuthStorage.getUid(ctx));
        assertNull(AuthStorage.getAccessToken(ctx, null));
        waitFor(() -> PushAgent.getInstance(ctx).getAliases(PushManager.ALIAS_TYPE).isEmpty());
        assertFalse(MessageState.hasNewAboutMeMessage(ctx));
    }

    /** The user logs in on another device, as the app there does. */
    private static void loginElsewhere(String phone) {
        // Sends the same SHA-1 secret as the app's login, PASSWORD followed by the phone, with
        // appkey 10001.
        HttpRequests.sendGet("http://api.example/user/login", values("phone", phone, "secret",
                DigestUtils.sha1(PASSWORD + phone), "appkey", 10001));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // Idles the main looper so the click's queued work and any activity start happen before
        // the caller checks them.
        view(a, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static String toast() {
        // Strips every " | " from the text visibleTexts gives for the latest toast's view; it
        // throws NullPointerException when no toast has been shown.
        return visibleTexts(ShadowToast.getLatestToast().getView()).replace(" | ", "");
    }

    private static View dialogView() {
        // The latest dialog's decor view is the root for searching its texts and buttons.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included, or null when none matches.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the first view in the latest dialog whose text contains the label; with no match,
     * hits.get(0) throws IndexOutOfBoundsException.
     */
    private static void clickDialog(String label) {
        View root = dialogView();
        ArrayList<View> hits = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case, so a longer
        // text that contains it would also match.
        root.findViewsWithText(hits, label, View.FIND_VIEWS_WITH_TEXT);
        hits.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects titles in list order and skips any item that is not a QuestionInfo, so other rows
     * in the adapter do not change the count.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof QuestionInfo) {
                out.add(((QuestionInfo) item).getTitle());
            }
        }
        return out;
    }
}
