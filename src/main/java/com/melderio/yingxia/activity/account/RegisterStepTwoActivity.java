/*
 * Takes the verification code sent in step one plus a name and password, creates the account
 * through UserApi.createUser, then logs in with UserApi.loginUser and opens MainActivity. A
 * 60-second countdown keeps the resend button disabled: a Timer ticks every second, and its ticks
 * are posted to a main-thread Handler that updates the button. startCountdown, stopCountdown and
 * the handler share the timer, task and seconds fields, and onDestroy stops any running timer.
 * Back, by hardware key or the back image, asks for confirmation before leaving.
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
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.util.DigestUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册第二步，输入验证码，输入账号基本信息
 * 
 */
public class RegisterStepTwoActivity extends MyBaseActivity implements
		View.OnClickListener {
	public static final String PHONE_NUMBER_EXTRA = "phone_number";
	private ImageView backImageView;
	private EditText verifyCodeEdit;
	private Button getVerifyCodeButton;
	private EditText nameEdit;
	private EditText passwordEdit;
	private TextView promptTextView;
	private TextView registerTextView;
	private String phoneNumber;
	private Timer countdownTimer;
	private TimerTask countdownTask;
	/**
	 * Seconds left before resend is allowed; decremented once per tick and reset to 60 by
	 * stopCountdown.
	 */
	private int countdownSeconds = 60;
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A message counts only when its obj is the current task, so a tick queued by a timer
			// that was already cancelled (task now null or replaced) is ignored.
			if (msg.what == 1 && msg.obj == countdownTask) {
				countdownSeconds--;
				// Starting from 60, ticks 1 to 59 show 59 down to 1. The 60th tick reaches 0: the
				// timer is stopped, resend is re-enabled with its default label and the prompt is
				// cleared.
				if (countdownSeconds == 0) {
					stopCountdown();
					getVerifyCodeButton.setEnabled(true);
					getVerifyCodeButton.setText(R.string.get_verify_code);
					showPrompt(null);
				} else {
					getVerifyCodeButton.setText("重新获取(" + countdownSeconds + ")");
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_register_step_two_view);
		this.readPhoneNumber();
		this.initViews();
		// The code was just sent from step one, so the countdown starts at once while the resend
		// button stays disabled from initViews.
		this.startCountdown();
		this.showPrompt("验证码已发送到手机:" + phoneNumber + "  请注意查收");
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
		// Cancels the Timer so its thread stops posting to the handler after the activity is gone.
		stopCountdown();
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Only the key-down of back is consumed, and it shows the quit confirmation instead of
		// finishing directly.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.confirmQuit();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private void readPhoneNumber() {
		Intent intent = this.getIntent();
		// The intent extra is read without a default, so phoneNumber is null when started without
		// it.
		phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);
	}

	private void initViews() {
		backImageView = (ImageView) this
				.findViewById(R.id.account_register_step_two_view_back_imageview);
		backImageView.setOnClickListener(this);
		verifyCodeEdit = (EditText) this
				.findViewById(R.id.account_register_step_two_view_verifycode_edittext);
		verifyCodeEdit.addTextChangedListener(inputWatcher);
		getVerifyCodeButton = (Button) this
				.findViewById(R.id.account_register_step_two_view_get_verifycode_button);
		getVerifyCodeButton.setOnClickListener(this);
		// Disabled from the start; the countdown or register re-enables it.
		getVerifyCodeButton.setEnabled(false);
		nameEdit = (EditText) this
				.findViewById(R.id.account_register_step_two_view_name_edittext);
		nameEdit.addTextChangedListener(inputWatcher);
		passwordEdit = (EditText) this
				.findViewById(R.id.account_register_step_two_view_password_edittext);
		passwordEdit.addTextChangedListener(inputWatcher);

		promptTextView = (TextView) this
				.findViewById(R.id.account_register_step_two_view_prompt_textview);
		registerTextView = (TextView) this
				.findViewById(R.id.account_register_step_two_view_register_textview);
		registerTextView.setOnClickListener(this);
		registerTextView.setEnabled(false);
	}

	// 获取验证码
	private void sendVerifyCode() {
		LoadingDialog.show(this, R.string.getting, true, true);
		ContentValues values = new ContentValues();
		values.put("phone", phoneNumber);
		UserApi.registerUser(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				RegisterStepTwoActivity.this.showPrompt("验证码已发送到手机:"
						+ phoneNumber + "  请注意查收");
				// countdownSeconds is 60 here because the button is only ever re-enabled after
				// stopCountdown resets it, so the label shows the full count until the first tick
				// a second later.
				getVerifyCodeButton.setEnabled(false);
				getVerifyCodeButton.setText("重新获取(" + countdownSeconds + ")");
				startCountdown();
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

	private void register(final String phone, final String name,
			final String password, String verifyCode) {
		// Stops the countdown and restores the resend button before submitting, so resend stays
		// available if creation fails.
		this.stopCountdown();
		getVerifyCodeButton.setEnabled(true);
		getVerifyCodeButton.setText(R.string.get_verify_code);
		showPrompt(null);
		
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		values.put("name", name);
		// Same secret derivation as login, SHA-1 of password followed by phone, so the follow-up
		// login with the same inputs yields the same digest.
		values.put("secret", DigestUtils.sha1(password + phone));
		values.put("verify_code", verifyCode);
		UserApi.createUser(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				// Account created: logs straight in with the same password instead of sending the
				// user to the login screen.
				loginAfterRegister(phone, password);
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

	// 注册之后自动登录
	private void loginAfterRegister(String phone, String password) {
		LoadingDialog.show(this, R.string.in_logining);
		ContentValues values = new ContentValues();
		// Built from the phoneNumber field, which is the same value onClick passed to register as
		// phone.
		values.put("phone", phoneNumber);
		values.put("secret", DigestUtils.sha1(password + phoneNumber));
		UserApi.loginUser(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				sendBroadcast(new Intent("com.melderio.yingxia.ACTION_LOGIN_SUCCESS"));
				goToMain();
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

	private void goToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity in the task, so the
		// registration screens are not left above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		finish();
	}

	private void showPrompt(String prompt) {
		this.promptTextView.setText(prompt);
	}

	// 开始倒计时，时间到了之后允许再次获取验证码
	private void startCountdown() {
		// Each call creates a fresh Timer and task; the task posts what=1 with itself as obj,
		// which the handler matches against countdownTask.
		countdownTimer = new Timer();
		countdownTask = new TimerTask() {
			@Override
			public void run() {
				Message message = countdownHandler.obtainMessage(1,
						this);
				countdownHandler.sendMessage(message);
			}
		};
		// First tick after 1000 ms, then every 1000 ms; the timer thread only posts messages, and
		// all view changes happen in the handler.
		countdownTimer.schedule(countdownTask, 1000, 1000);
	}

	// 停止倒计时
	private void stopCountdown() {
		// Returns without change when no timer exists, for example after the countdown has already
		// finished.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
			countdownTask = null;
			countdownSeconds = 60;
		}
	}

	private void confirmQuit() {
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_quit_without_register,
				R.string.wait, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishing discards the entered code, name and password; onDestroy then
						// stops the countdown.
						RegisterStepTwoActivity.this.finish();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_register_step_two_view_back_imageview:
			KeyboardUtil.hideKeyboard(this.getSelf());
			this.confirmQuit();
			break;
		case R.id.account_register_step_two_view_get_verifycode_button:
			sendVerifyCode();
			break;
		case R.id.account_register_step_two_view_register_textview:
			String verifyCode = verifyCodeEdit.getText().toString();
			String name = nameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			// Length is checked on the untrimmed password, inclusive 6 to 20: 5 characters shows
			// the type error, while 6 and 20 proceed.
			if (password.length() < 6 || password.length() > 20) {
				this.showPrompt(this.getString(R.string.password_type_error));
			} else {
				register(phoneNumber, name, password, verifyCode);
			}
		default:
			break;
		}
	}

	private TextWatcher inputWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String verifyCode = verifyCodeEdit.getText().toString().trim();
			String name = nameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			// Enabled only when all three trimmed fields are non-empty, though onClick sends the
			// untrimmed values.
			registerTextView.setEnabled(!TextUtils.isEmpty(verifyCode)
					&& !TextUtils.isEmpty(name) && !TextUtils.isEmpty(password));
		}
	};
}
