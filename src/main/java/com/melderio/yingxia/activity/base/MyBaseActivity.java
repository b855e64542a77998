package com.melderio.yingxia.activity.base;

import android.app.Activity;
import android.os.Bundle;

import com.melderio.yingxia.activity.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 基础activity，所有的activity应该扩展此类
 */
public class MyBaseActivity extends Activity {
    /**
     * Every subclass's onCreate runs this, so the push agent starts whichever screen opens first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 友盟推送
        PushAgent pushAgent = PushAgent.getInstance(getSelf());
        pushAgent.onAppStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses that override onResume or onPause must call super, or the pairing of
        // MobclickAgent.onResume here with onPause below is lost.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * 返回当前activity
     */
    protected Activity getSelf() {
        // Lets anonymous listeners in subclasses reach the activity, where this would mean the
        // listener.
        return this;
    }
    
    /**
     * 返回拥有全局数据的Application
     */
    protected MyApplication getApp() {
        return MyApplication.getInstance();
    }
}
