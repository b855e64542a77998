package com.melderio.yingxia.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.melderio.yingxia.AppTest;
import com.melderio.yingxia.activity.LaunchActivity;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.account.LoginActivity;

import org.junit.Test;

/** Jobs A1–A8: start and account. */
public class StartAndAccountTest extends AppTest {

    /** A1: splash, then Login with nobody logged in, Main after checkin with a stored user. */
    @Test
    public void A1_launchGoesToLoginOrMain() {
        open(LaunchActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        loginAs("13800000001", "张三");
        open(LaunchActivity.class);
        Activity next = follow();
        assertEquals(MainActivity.class, next.getClass());
    }
}
