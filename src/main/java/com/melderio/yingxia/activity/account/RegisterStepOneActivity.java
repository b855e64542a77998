/*
 * Collects a phone number for registration, validates it and asks the server through
 * UserApi.registerUser to send a verification code. On success it replaces itself with
 * RegisterStepTwoActivity, passing the number in an extra. The next label is enabled only while
 * the trimmed field is non-empty. Validation and server messages go to an on-screen prompt line
 * rather than toasts.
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
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.view.LoadingDialog;

/**
 * 注册第一步
 * 
 */
public class RegisterStepOneActivity extends MyBaseActivity implements
		View.OnClickListener {
	private ImageView backImageView;
	private EditText phoneEdit;
	private TextView promptTextView;
	private TextView nextTextView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_register_step_one_view);
		this.initViews();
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
		backImageView = (ImageView) this
				.findViewById(R.id.account_register_step_one_view_back_imageview);
		backImageView.setOnClickListener(this);

		phoneEdit = (EditText) this
				.findViewById(R.id.account_register_step_one_view_phonenumber_edittext);
		phoneEdit.addTextChangedListener(inputWatcher);
		promptTextView = (TextView) this
				.findViewById(R.id.account_register_step_one_view_prompt_textview);
		nextTextView = (TextView) this
				.findViewById(R.id.account_register_step_one_view_next_textview);
		nextTextView.setOnClickListener(this);
		// Disabled until inputWatcher sees a non-blank number.
		nextTextView.setEnabled(false);
	}

	// 提交手机号
	private void submitPhoneNumber() {
		// Trimmed before validation, so surrounding spaces neither fail StringUtils.isPhoneNumber
		// nor reach the server.
		String phoneNumber = phoneEdit.getText().toString().trim();
		if (!StringUtils.isPhoneNumber(phoneNumber)) {
			showPrompt(getString(R.string.mobilephone_number_illegal));
		} else {
			// The keyboard is hidden only after the number passes validation, leaving it open to
			// correct an invalid entry.
			KeyboardUtil.hideKeyboard(getSelf());
			requestVerifyCode(phoneNumber);
		}
	}

	private void requestVerifyCode(final String phone) {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		// On success the trimmed number goes to step two under its extra key, and this screen
		// finishes so it is not left in the back stack.
		UserApi.registerUser(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				Intent intent = new Intent(getSelf(),
						RegisterStepTwoActivity.class);
				intent.putExtra(RegisterStepTwoActivity.PHONE_NUMBER_EXTRA,
						phone);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				showPrompt(message);
			}

			@Override
			public void onError(int errorCode, String message) {
				LoadingDialog.dismiss();
				showPrompt(message);
			}
		});
	}

	/**
	 * All feedback shares this one text view; each call overwrites the previous message.
	 */
	private void showPrompt(String prompt) {
		promptTextView.setText(prompt);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_register_step_one_view_back_imageview:
			this.finish();
			break;
		case R.id.account_register_step_one_view_next_textview:
			this.submitPhoneNumber();
			break;
		default:
			break;
		}
	}

	private TextWatcher inputWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String phoneNumber = phoneEdit.getText().toString().trim();
			// Enables next for any non-blank input; full phone-number validation happens only on
			// click in submitPhoneNumber.
			nextTextView.setEnabled(!TextUtils.isEmpty(phoneNumber));
		}
	};
}
