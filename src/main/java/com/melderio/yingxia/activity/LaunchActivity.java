/*
 * Shows the launch screen, configures push and analytics, and then decides after a delay whether
 * to open the login screen or the main screen. onCreate calls checkAccountState. That method
 * either starts a check-in request, setting loading until the request's callback clears it, or
 * runs logout cleanup. Each onResume starts a thread that sleeps 1500 ms, spins until loading is
 * false, and then sends message 0 only if launchGeneration has not changed since. LaunchHandler
 * receives that message on the main thread and calls navigateToNext, which picks the next screen
 * from the stored uid and finishes this activity.
 */
package com.melderio.yingxia.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.account.LoginActivity;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.YXPushIntentService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ThreadUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;

public class LaunchActivity extends MyBaseActivity {

    // 跳转处理器
    private LaunchHandler handler = new LaunchHandler(this);

    // 用户信息是否正在加载
    private volatile boolean loading;

    // 当前启动计时的序号
    private volatile int launchGeneration;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.launch_view);

        // 启动推送
        PushAgent agent = PushAgent.getInstance(getSelf());
        agent.setPushIntentServiceClass(YXPushIntentService.class);
        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.setDebugMode(false);

        // 显示启动操作
        checkAccountState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 延迟1500毫秒后启动主界面
        final int generation = ++launchGeneration;
        new Thread() {
            public void run() {
                ThreadUtils.sleep(1500L);

                // 等待api调用结束
                while (loading);

                // 跳转到主页或登录页
                if (generation == launchGeneration) {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Invalidates the running timer thread, and removeMessages drops a message it already
        // sent, so a paused launch screen does not navigate away.
        launchGeneration++;
        handler.removeMessages(0);
    }

    /**
     * 检查帐户状态。
     * 如果有登录用户，加载用户信息
     * 如果没登录，清除登录状态
     */
    private void checkAccountState()
    {
        // Reset first so that, in the no-account branch, the timer thread can navigate as soon as
        // its sleep ends.
        loading = false;

        // 开启用户验证
        String uid = AuthStorage.getUid(this);
        UserInfoDao userInfoDao = UserInfoDao.getInstance(this);

        // A uid counts only if the local user table also has a row for it; Long.valueOf requires
        // the stored uid to be numeric.
        if (uid != null
                && userInfoDao.findByUid(Long.valueOf(uid)) != null)
        {
            loading = true;
            loadUserInfo(uid);
        }
        else
        {
            LogoutCleaner.performLogoutCleanup(this);
        }
    }

    /**
     * 跳转
     */
    private void navigateToNext()
    {
        // 跳转到主页或登录页
        String uid = AuthStorage.getUid(this);
        Intent intent = new Intent();
        // A null or empty uid opens LoginActivity; any other value opens MainActivity.
        intent.setClass(this, TextUtils.isEmpty(uid) ? LoginActivity.class : MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 获取用户信息
     */
    private void loadUserInfo(String uid)
    {
        ContentValues param = new ContentValues();
        param.put("uid", uid);
        // Every one of the three outcomes clears loading, so navigation goes ahead whether
        // check-in succeeds, fails or errors; the returned data is not used here.
        UserApi.checkin(this, param, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                loading = false;
            }

            @Override
            public void onFailure(String message) {
                loading = false;
            }

            @Override
            public void onError(int code, String message) {
                loading = false;
            }
        });

    }

    static class LaunchHandler extends Handler
    {
        /**
         * Held weakly so that a pending message does not keep a finished activity from being
         * garbage collected.
         */
        WeakReference<LaunchActivity> activity;

        LaunchHandler(LaunchActivity launchActivity)
        {
            activity = new WeakReference<LaunchActivity>(launchActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            activity.get().navigateToNext();
            super.handleMessage(msg);
        }
    }
}
