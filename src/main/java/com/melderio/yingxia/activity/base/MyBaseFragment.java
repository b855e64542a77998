/*
 * Base fragment that gives subclasses itself through getSelf and the application singleton through
 * getApp; it adds no lifecycle behaviour.
 */
package com.melderio.yingxia.activity.base;

import android.support.v4.app.Fragment;

import com.melderio.yingxia.activity.MyApplication;

/**
 * 基础fragment，所有的fragment应该继承自此类
 */
public class MyBaseFragment extends Fragment {
    protected Fragment getSelf() {
        return this;
    }
    
    /**
     * 返回拥有全局数据的Application
     */
    protected MyApplication getApp() {
        return MyApplication.getInstance();
    }
}
