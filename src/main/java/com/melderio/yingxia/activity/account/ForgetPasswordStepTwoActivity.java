/*
 * Second step of password recovery. It takes the phone number from the intent extra, lets the user
 * enter a verification code and a new password, and sends phone, code and a SHA-1 digest of
 * password plus phone to UserApi.resetPassword. On success it shows a toast, opens LoginActivity
 * with CLEAR_TOP and the phone number, and finishes. Because step one has just requested a code, a
 * 60-second resend countdown starts in onCreate: a java.util.Timer decrements the shared countdown
 * field on its own thread and posts each value to countdownHandler, which updates the resend
 * button on the main thread and re-enables it at zero. The back key and the back image both ask
 * for confirmation, and onDestroy stops the timer and removes queued ticks.
 */
package com.melderio.yingxia.activity.account;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.DigestUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码 第二步：输入验证码以及新密码
 */
public class ForgetPasswordStepTwoActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * 手机号
     */
    public static final String EXTRA_PHONE_NUMBER = "phone_number";

    /**
     * 返回上一步
     */
    private ImageView backImageView;
    /**
     * 验证码输入框
     */
    private EditText verifyCodeEditText;
    /**
     * 获取验证码
     */
    private Button getVerifyCodeButton;
    /**
     * 新密码
     */
    private EditText newPasswordEditText;
    /**
     * 提示文案
     */
    private TextView promptTextView;

    /**
     * 重设
     */
    private TextView resetTextView;

    /**
     * 手机号
     */
    private String phoneNumber;

    /*************************倒数控件**************************/
    /**
     * 倒数秒数
     */
    private int countdown = 60;
    /**
     * 倒数器
     */
    private Timer timer;
    /**
     * 倒数任务
     */
    private TimerTask countdownTask;
    /**
     * 倒计时数值更新
     */
    private Handler countdownHandler = new Handler() {
        // obj carries the count after the timer's decrement. At zero or below, the timer is
        // cancelled, countdown goes back to 60, and the button is re-enabled with its normal
        // label. Otherwise the label shows the remaining seconds, from 59 on the first tick down
        // to 1 on the fifty-ninth.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int value = (Integer) msg.obj;
                    if (value <= 0) {
                        stopCountdown();

                        getVerifyCodeButton.setEnabled(true);
                        getVerifyCodeButton.setText(R.string.get_verify_code);
                        showPrompt(null);
                    } else {
                        getVerifyCodeButton.setText("重新获取(" + value + ")");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 监听文本框输入情况，控制按钮是否可点击
     */
    private TextWatcher inputWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both fields share this watcher; reset is enabled only when the trimmed code and the
            // trimmed new password are both non-empty.
            String code = verifyCodeEditText.getText().toString().trim();
            String password = newPasswordEditText.getText().toString().trim();
            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
                resetTextView.setEnabled(false);
            } else {
                resetTextView.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The calls below must keep their order: phoneNumber has to be read before the prompt uses
        // it, and the views have to exist before any countdown tick updates the button.
        setContentView(R.layout.account_forget_password_step_two_view);
        //获取手机号码与其他
        initData();
        //控件初始化
        initViews();
        //开始计时
        startCountdown();
        //提示语
        showPrompt("验证码已发送到手机:" + phoneNumber + "  请注意查收");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing queued messages as well as cancelling the timer stops a tick that was already
        // posted from touching views after destroy.
        stopCountdown();
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 返回事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Intercepting only the key-down means one back press shows one confirmation dialog; every
        // other event passes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            showQuitDialog();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initData() {
        phoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.account_forget_password_step_two_view_back_imageview);
        backImageView.setOnClickListener(this);
        verifyCodeEditText = (EditText) findViewById(R.id.account_forget_password_step_two_view_verifycode_edittext);
        verifyCodeEditText.addTextChangedListener(inputWatcher);
        getVerifyCodeButton = (Button) findViewById(R.id.account_forget_password_step_two_view_get_verifycode_button);
        getVerifyCodeButton.setOnClickListener(this);
        // The countdown begins in onCreate, so resending is blocked until the handler reaches zero
        // or resetPassword restores the button.
        getVerifyCodeButton.setEnabled(false);
        newPasswordEditText = (EditText) findViewById(R.id.account_forget_password_step_two_view_new_password_edittext);
        newPasswordEditText.addTextChangedListener(inputWatcher);
        promptTextView = (TextView) findViewById(R.id.account_forget_password_step_two_view_prompt_textview);
        resetTextView = (TextView) findViewById(R.id.account_forget_password_step_two_view_reset_textview);
        resetTextView.setOnClickListener(this);

        // Stays off until inputWatcher sees both fields filled.
        resetTextView.setEnabled(false);
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        LoadingDialog.show(this, R.string.getting, true, true);

        ContentValues params = new ContentValues();
        params.put("phone", phoneNumber);

        // Uses the same endpoint as step one to request a fresh code for the stored number.
        UserApi.forgetPassword(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                LoadingDialog.dismiss();
                showPrompt("验证码已发送到手机:" + phoneNumber + "  请注意查收");

                getVerifyCodeButton.setEnabled(false);
                // The button can only be enabled after stopCountdown has reset countdown to 60, so
                // the label shows 60 right away and the first tick a second later shows 59.
                getVerifyCodeButton.setText("重新获取(" + countdown + ")");
                startCountdown();// 开始倒计时
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss();
                showPrompt(msg);
            }

            @Override
            public void onError(int errorCode, String msg) {
                LoadingDialog.dismiss();
                showPrompt(msg);
            }
        });
    }

    /**
     * 重设密码
     */
    private void resetPassword(final String phone, String password, String verifyCode) {
        // The countdown is stopped and the resend button restored before the request, so after a
        // failed reset a new code can be requested at once.
        stopCountdown();// 停止计时
        getVerifyCodeButton.setEnabled(true);
        getVerifyCodeButton.setText(R.string.get_verify_code);
        showPrompt(null);
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues params = new ContentValues();
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        // The new password is sent only as this digest, under the key secret: the SHA-1 of the
        // password string followed directly by the phone number.
        String digestPassword = DigestUtils.sha1(password + phone);
        params.put("secret", digestPassword);

        UserApi.resetPassword(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                LoadingDialog.dismiss();

                ToastUtils.show2(getSelf(), getString(R.string.update_password_success));
                openLoginActivity(phone);
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss();
                showPrompt(msg);
            }

            @Override
            public void onError(int errorCode, String msg) {
                LoadingDialog.dismiss();
                showPrompt(msg);
            }
        });
    }

    /**
     * 打开登陆界面
     */
    private void openLoginActivity(String phone) {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP means that if a LoginActivity is already in the task, every activity above it,
        // including step one, is cleared. The phone travels under this class's extra key.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra(EXTRA_PHONE_NUMBER, phone);
        startActivity(intent);

        // Finishes in every case, so this screen leaves the stack even when no LoginActivity was
        // below it.
        finish();
    }

    /*******************************计时器代码*******************************/

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // A new Timer is created on every start, with the first tick after 1000 ms and one every
        // 1000 ms after that. Ticks run on the timer thread, so they only post to the handler,
        // which was created on the main thread and applies the view changes there.
        timer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                // The pre-decrement sends the new value, so a count of 60 arrives as 59.
                Message msg = countdownHandler.obtainMessage(1, --countdown);
                countdownHandler.sendMessage(msg);
            }
        };
        timer.schedule(countdownTask, 1000, 1000);
    }

    /**
     * 停止倒计时
     */
    private void stopCountdown() {
        // timer is nulled, which makes a second call a no-op, and countdown resets to 60 only when
        // a timer was running.
        if (timer != null) {
            timer.cancel();
            timer = null;
            countdown = 60;
        }
    }

    private void showPrompt(String prompt) {
        promptTextView.setText(prompt);
    }

    /**
     * 点击返回按钮退出确认
     */
    private void showQuitDialog() {
        // Choosing wait keeps the user on this screen; choosing sure closes the dialog and
        // finishes, which returns to step one.
        ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_quit_without_reset_password, R.string.wait,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_forget_password_step_two_view_back_imageview:
                // The keyboard is hidden first so it does not cover the dialog.
                KeyboardUtil.hideKeyboard(getSelf());
                showQuitDialog();
                break;
            case R.id.account_forget_password_step_two_view_get_verifycode_button:
                sendVerifyCode();
                break;
            case R.id.account_forget_password_step_two_view_reset_textview:
                // Values are read untrimmed. Only the password length is checked, 6 to 20
                // characters inclusive, so "12345" is rejected and a 6-character password passes.
                String verifyCode = verifyCodeEditText.getText().toString();
                String password = newPasswordEditText.getText().toString();
                if (password.length() < 6 || password.length() > 20) {
                    showPrompt(getString(R.string.password_type_error));
                } else {
                    resetPassword(phoneNumber, password, verifyCode);
                }
                break;
        }
    }
}
