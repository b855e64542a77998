package com.melderio.yingxia.activity.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melderio.yingxia.activity.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MyBaseFragmentActivity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every subclass's onCreate runs this, so the push agent starts whichever screen opens
        // first.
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
    protected FragmentActivity getSelf() {
        return this;
    }
    
    /**
     * 返回拥有全局数据的Application
     */
    protected MyApplication getApp() {
        return MyApplication.getInstance();
    }
}
