/*
 * First step of password recovery. The user types a phone number, which is checked with
 * StringUtils.isPhoneNumber and sent on its own to UserApi.forgetPassword. On success,
 * ForgetPasswordStepTwoActivity opens with the number as an extra. The next button is enabled
 * whenever the field is non-empty, and validation or server messages go to the prompt text. This
 * screen does not finish when step two opens, so it stays on the back stack beneath it.
 */
package com.melderio.yingxia.activity.account;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.view.LoadingDialog;

/**
 *  忘记密码第一步：输入手机号码
 */
public class ForgetPasswordStepOneActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * 返回上一步
     */
    private ImageView backImageView;
    /**
     * 手机号码输入框
     */
    private EditText phoneEditText;
    /**
     * 提示语
     */
    private TextView promptTextView;
    /**
     * 下一步
     */
    private TextView nextTextView;

    /**
     * 手机号文本 改变事件
     */
    private TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is not trimmed, so spaces alone enable the button and the isPhoneNumber
            // check on submit has the final say.
            String phoneNumber = phoneEditText.getText().toString();
            nextTextView.setEnabled(!TextUtils.isEmpty(phoneNumber));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_forget_password_step_one_view);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.account_forget_password_step_one_view_back_imageview);
        backImageView.setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.account_forget_password_step_one_view_phonenumber_edittext);
        phoneEditText.addTextChangedListener(phoneWatcher);
        promptTextView = (TextView) findViewById(R.id.account_forget_password_step_one_view_prompt_textview);
        nextTextView = (TextView) findViewById(R.id.account_forget_password_step_one_view_next_textview);
        nextTextView.setOnClickListener(this);
        // Starts disabled because the field is empty and the watcher fires only on changes.
        nextTextView.setEnabled(false);
    }

    /**
     * 提交手机号，校验手机号合理性，并且发送验证码
     */
    private void submitPhone() {
        // The untrimmed text is both validated and sent, so any surrounding spaces reach
        // StringUtils.isPhoneNumber exactly as typed.
        String phone = phoneEditText.getText().toString();
        if (!StringUtils.isPhoneNumber(phone)) {
            showPrompt(getString(R.string.mobilephone_number_illegal));
        } else {
            // Unlike the binding flow, the keyboard is not hidden before the request.
            requestVerifyCode(phone);
        }
    }

    /**
     * 请求获取验证码
     *
     * @param phone 手机号
     */
    private void requestVerifyCode(final String phone) {
        // Each of the three callback paths dismisses this loading dialog before doing anything
        // else.
        LoadingDialog.show(this, R.string.in_processing, true, true);

        ContentValues params = new ContentValues();
        params.put("phone", phone);

        UserApi.forgetPassword(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                LoadingDialog.dismiss();

                // phone is final so this callback can pass it on to step two.
                openStepTwo(phone);
            }

            @Override
            public void onFailure(String msg) {
                LoadingDialog.dismiss();
                showPrompt(msg);
            }

            @Override
            public void onError(int errorCode, String msg) {
                LoadingDialog.dismiss();
                // Failure and error both just show the message; the error code is unused.
                showPrompt(msg);
            }
        });
    }

    /**
     * 打开第二步重设新密码页面
     *
     * @param phone 手机号
     */
    private void openStepTwo(String phone) {
        // There is no finish here, so closing step two returns to this screen, with the typed
        // number still in place while this instance is alive.
        Intent intent = new Intent(this, ForgetPasswordStepTwoActivity.class);
        intent.putExtra(ForgetPasswordStepTwoActivity.EXTRA_PHONE_NUMBER, phone);
        startActivity(intent);
    }

    private void showPrompt(String prompt) {
        promptTextView.setText(prompt);
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through the switch unhandled.
        switch (v.getId()) {
            case R.id.account_forget_password_step_one_view_back_imageview:
                finish();
                break;
            case R.id.account_forget_password_step_one_view_next_textview:
                submitPhone();
                break;
        }

    }
}
