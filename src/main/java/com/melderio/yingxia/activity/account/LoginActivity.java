/*
 * Shows the sign-in screen, which takes a phone number and password or hands off to WeChat
 * authorization. On either kind of success it broadcasts a login-success intent, opens
 * MainActivity and finishes itself. A phone number passed in the starting intent prefills the
 * phone field. Password login hashes the password with the phone and calls UserApi.loginUser.
 * WeChat login runs in three asynchronous hops (OAuth verification, a profile fetch, then
 * UserApi.wxLogin with the profile fields), and the shared LoadingDialog is shown before network
 * steps and dismissed in their result callbacks.
 */
package com.melderio.yingxia.activity.account;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.MainActivity;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.util.ClipboardUtil;
import com.melderio.yingxia.util.DigestUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;

/**
 * 登录主界面
 * 
 */
public class LoginActivity extends MyBaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra key read by readIntentData; its value prefills the phone field.
	 */
	public static final String PHONE_NUMBER_EXTRA = "phone_number";
	private EditText phoneNumberEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private TextView registerTextView;
	private TextView forgetPasswordTextView;
	private ImageView wechatImageView;
	private String phoneNumber;
	/**
	 * Single Umeng social service instance; both the WeChat OAuth call and the later profile fetch
	 * go through it.
	 */
	private UMSocialService socialService = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_login_view);
		// Must run before initViews, which copies the phoneNumber field into the edit text.
		this.readIntentData();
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

	private void readIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			// When the activity is started without this extra, phoneNumber stays null and the
			// phone field starts empty.
			phoneNumber = intent.getStringExtra(PHONE_NUMBER_EXTRA);
		}
		// Turns off the social SDK's built-in toasts; the authorization and profile callbacks
		// below show their own messages.
		this.socialService.getConfig().closeToast();
	}

	private void initViews() {
		phoneNumberEdit = (EditText) this
				.findViewById(R.id.account_login_view_cellphone_number_edittext);
		phoneNumberEdit.setText(phoneNumber);
		passwordEdit = (EditText) this
				.findViewById(R.id.account_login_view_password_edittext);

		// One watcher is shared by both fields, so any edit in either one re-evaluates whether the
		// login button is enabled.
		phoneNumberEdit.addTextChangedListener(inputWatcher);
		passwordEdit.addTextChangedListener(inputWatcher);

		loginButton = (Button) this
				.findViewById(R.id.account_login_view_login_button);
		loginButton.setOnClickListener(this);
		// Starts disabled. The prefilled phone text is set before the watcher is attached, so it
		// does not enable the button by itself; the button turns on only once both fields are
		// edited into non-empty text.
		loginButton.setEnabled(false);

		registerTextView = (TextView) this
				.findViewById(R.id.account_login_view_register_textview);
		registerTextView.setOnClickListener(this);

		forgetPasswordTextView = (TextView) this
				.findViewById(R.id.account_login_view_forgetpassword_textview);
		// Wraps the string resource in underline and italic tags and renders it through
		// Html.fromHtml to style the label.
		forgetPasswordTextView.setText(Html.fromHtml("<u><i>"
				+ this.getString(R.string.forget_password) + "</i></u>"));
		forgetPasswordTextView.setOnClickListener(this);

		wechatImageView = (ImageView) this
				.findViewById(R.id.account_login_view_wechat_imageview);
		wechatImageView.setOnClickListener(this);
	}

	/**
	 * Finishing here keeps back from returning to the sign-in form once MainActivity is open.
	 */
	private void goToMain() {
		Intent intent = new Intent(this.getSelf(), MainActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	// 打开忘记密码
	private void openForgetPassword() {
		Intent intent = new Intent(this, ForgetPasswordStepOneActivity.class);
		startActivity(intent);
	}

	// 打开注册
	private void openRegister() {
		Intent intent = new Intent(this, RegisterStepOneActivity.class);
		startActivity(intent);
	}

	private void login(final String phone, String password) {
		LoadingDialog.show(this, R.string.in_logining);
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		// The server gets a SHA-1 digest of the password followed by the phone, not the raw
		// password; for phone p and password w the digest input is the string w then p.
		values.put("secret", DigestUtils.sha1(password + phone));
		UserApi.loginUser(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				// Broadcast before navigating, so receivers registered for this action see the
				// login before MainActivity starts.
				sendBroadcast(new Intent("com.melderio.yingxia.ACTION_LOGIN_SUCCESS"));
				goToMain();
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				// Failure and error are handled the same way: close the loading dialog and toast
				// the message supplied by UserApi.
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errorCode, String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}
		});
	}

	// 微信登录
	private void loginWithWechat() {
		// 先判断是否安装了微信
		if (ClipboardUtil.isAppInstalled(this,
				this.getString(R.string.weixin_package_name))) {
			// Authorization starts only when the WeChat package is installed; otherwise a dialog
			// offers to download it.
			authWithWechat();
		} else {
			showInstallPrompt(this.getString(R.string.weixin_app_name),
					this.getString(R.string.weixin_package_name));
		}
		
	}

	// 授权
	private void authWithWechat() {
		// The WeChat handler is built and added to the social SDK on every tap, before OAuth is
		// requested; token refresh is turned off.
		UMWXHandler weixinController = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		weixinController.setRefreshTokenAvailable(false);
		weixinController.addToSocialSDK();
		// Only onComplete continues the flow, to the profile fetch; error and cancel end it after
		// dismissing any open loading dialog.
		this.socialService.doOauthVerify(this, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMAuthListener() {
					
					@Override
					public void onStart(SHARE_MEDIA platform) {
						Logger.debug(getSelf(), "授权开始");
					}
					
					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						Logger.debug(getSelf(), "授权错误:" + e.toString());
						LoadingDialog.dismiss();
						// The exception text is shown to the user as well as logged.
						ToastUtils.show2(getSelf(), "授权出错:" + e.toString());
					}
					
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						Logger.debug(getSelf(), "授权完成");
						// 获取用户信息
						fetchWechatUserInfo();
					}
					
					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Logger.debug(getSelf(), "授权取消");
						LoadingDialog.dismiss();
					}
				});
	}

	// 获取微信用户的信息
	private void fetchWechatUserInfo() {
		// This dialog is dismissed here only on the error branch; on success wechatLogin shows its
		// logging-in dialog next.
		LoadingDialog.show(this.getSelf(), R.string.in_processing, false, true);
		this.socialService.getPlatformInfo(this.getSelf(), SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
						Logger.debug(getSelf(), "获取平台数据开始...");
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						Logger.debug(getSelf(), "获取平台数据结束");
						// Only status 200 with a non-null map proceeds; any other status is logged
						// and shown in a toast.
						if (status == 200 && info != null) {
							Logger.debug(getSelf(), "info:" + info.toString());
							String openId = info.get("openid").toString();
							String unionId = info.get("unionid").toString();
							String name = info.get("nickname").toString();
							String wxImg = info.get("headimgurl").toString();
							// The sex value is cast directly to Integer, so the map must hold it
							// as an Integer.
							int sex = (Integer) info.get("sex");

							// Avatar rewrite: a URL ending in 0 has that last character replaced
							// by 132, so .../abc/0 becomes .../abc/132. An empty URL, or one
							// ending in any other character, leaves newWxImg empty, and head_img
							// is then sent as an empty string.
							String newWxImg = "";
							if (!TextUtils.isEmpty(wxImg) && wxImg.endsWith("0")) {
								newWxImg = wxImg.substring(0, wxImg.length() - 1) + "132";
							}
							wechatLogin(openId, unionId, name, newWxImg, sex);
						} else {
							Logger.debug(getSelf(), "发生错误：" + status);
							LoadingDialog.dismiss();
							ToastUtils.show2(getSelf(), "发生错误:" + status);
						}
					}

				});

	}

	// 微信登录
	private void wechatLogin(String openId, String unionId, String name,
			String wxImg, int sex) {
		// Sends the WeChat identity and profile to the server; the result callbacks mirror
		// password login, including the broadcast and goToMain on success.
		LoadingDialog.show(this, R.string.in_logining);
		ContentValues values = new ContentValues();
		values.put("openid", openId);
		values.put("unionid", unionId);
		values.put("name", name);
		values.put("head_img", wxImg);
		values.put("sex", sex);
		UserApi.wxLogin(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				sendBroadcast(new Intent("com.melderio.yingxia.ACTION_LOGIN_SUCCESS"));
				goToMain();
			}

			@Override
			public void onFailure(String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}

			@Override
			public void onError(int errorCode, String message) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), message);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_login_view_register_textview:
			openRegister();
			break;
		case R.id.account_login_view_login_button:
			// Both values are read untrimmed; the button is only clickable when both fields hold
			// text.
			String phone = phoneNumberEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			login(phone, password);
			break;
		case R.id.account_login_view_forgetpassword_textview:
			openForgetPassword();
			break;
		case R.id.account_login_view_wechat_imageview:
			loginWithWechat();
			break;
		default:
			break;
		}
	}

	/**
	 * Two-button dialog: cancel only closes it, while download closes it and passes the package
	 * name to ClipboardUtil.downloadApp.
	 */
	private void showInstallPrompt(String appName, final String packageName) {
		ConfirmDialog
				.show(this, "提示", "\"" + appName + "\"应用没安装或者版本过低，立即下载？",
						R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}, R.string.down_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ClipboardUtil.downloadApp(getSelf(),
										packageName);
							}
						});
	}

	/**
	 * Runs after each change in either field. Whitespace counts as text, since TextUtils.isEmpty
	 * is applied to the untrimmed values.
	 */
	private TextWatcher inputWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String phoneNumber = phoneNumberEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			if (!TextUtils.isEmpty(phoneNumber) &&
					!TextUtils.isEmpty(password)) {
				loginButton.setEnabled(true);
			} else {
 				loginButton.setEnabled(false);
			}
		}
	};
}
