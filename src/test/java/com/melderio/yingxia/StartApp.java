package com.melderio.yingxia;

import android.app.Activity;
import android.widget.EditText;

import com.melderio.yingxia.activity.LaunchActivity;

import org.junit.Test;

/**
 * The README's start command: LaunchActivity through the manifest against the replacement server, printing
 * each screen it reaches. With -Dstart.register=<phone> it registers through the Register screens and
 * reaches Main.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Activity screen = open(LaunchActivity.class);
        show(screen);
        screen = follow();
        show(screen);
        String phone = System.getProperty("start.register");
        if (phone == null) {
            return;
        }
        screen.findViewById(R.id.account_login_view_register_textview).performClick();
        screen = follow();
        show(screen);
        ((EditText) screen.findViewById(R.id.account_register_step_one_view_phonenumber_edittext)).setText(phone);
        screen.findViewById(R.id.account_register_step_one_view_next_textview).performClick();
        screen = follow();
        ((EditText) screen.findViewById(R.id.account_register_step_two_view_verifycode_edittext))
                .setText(server.smsCode(phone));
        ((EditText) screen.findViewById(R.id.account_register_step_two_view_name_edittext)).setText("新用户");
        ((EditText) screen.findViewById(R.id.account_register_step_two_view_password_edittext)).setText("secret123");
        show(screen);
        screen.findViewById(R.id.account_register_step_two_view_register_textview).performClick();
        screen = follow();
        show(screen);
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + visibleTexts(screen.getWindow().getDecorView()));
    }
}
