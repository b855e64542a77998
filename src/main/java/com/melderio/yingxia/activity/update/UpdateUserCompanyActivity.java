/*
 * Lets the signed-in user edit a single company field and send it to the server. The starting
 * value arrives in the EXTRA_VALUE intent extra. A text watcher keeps a live counter of the
 * trimmed length against a 20-character limit and disables the save button past it. Pressing save
 * sends the trimmed text with the stored uid through UserApi.updateUser, and the screen closes
 * only when that call succeeds.
 */
package com.melderio.yingxia.activity.update;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.LoadingDialog;

public class UpdateUserCompanyActivity extends MyBaseActivity implements
	View.OnClickListener {
    
    /**
     * Intent extra key under which the caller passes the current company text to prefill the
     * editor.
     */
    public static final String EXTRA_VALUE = "value";
    
    private ImageView backImageView;    
    private TextView  saveTextView;
    
    private ClearEditText editText;
    private TextView countTextView;
    
    private String userId;
    private String inputText;
    private int maxLength;
    
    /**
     * Recomputes the counter and save state on every edit from the trimmed length, so padding
     * spaces are not counted. For example, 23 characters give a red "23" followed by "/20" and a
     * disabled save button, while 0 up to 20 keep save enabled.
     */
    private TextWatcher textWatcher = new SimpleTextWatcher() {

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    int length = editText.getText().toString().trim().length();
	    if (length > maxLength) {
		saveTextView.setEnabled(false);
		Spanned span = Html.fromHtml("<font color=#FF0000>" + length
			+ "</font>" + "/" + maxLength);
		countTextView.setText(span);
	    } else {
		saveTextView.setEnabled(true);
		countTextView.setText(length + "/" + maxLength);
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.update_update_user_company_view);
	
	// initData must run first because initViews calls setText, which fires the watcher, and the
	// watcher reads maxLength.
	initData();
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

    private void initData() {
	userId = AuthStorage.getUid(this);
	inputText = getIntent().getStringExtra(EXTRA_VALUE);
	maxLength = 20;
    }
    
    private void initViews() {
	backImageView = (ImageView) findViewById(R.id.update_update_user_company_view_back_imageview);
	backImageView.setOnClickListener(this);
	saveTextView = (TextView) findViewById(R.id.update_update_user_company_view_save_textview);
	saveTextView.setOnClickListener(this);
	
	editText = (ClearEditText) findViewById(R.id.update_update_user_company_view_clearedittext);
	countTextView = (TextView) findViewById(R.id.update_update_user_company_view_characters_number_textview);
	
	// The listener is attached before setText so the prefilled value already updates the counter
	// and save button.
	editText.addTextChangedListener(textWatcher);
	editText.setText(inputText);
	editText.requestFocus();
    }
    
    private void saveCompany() {
	inputText = editText.getText().toString().trim();
	
	LoadingDialog.show(this, R.string.in_saving);
	ContentValues cv = new ContentValues();
	cv.put("uid", userId);
	cv.put("company", inputText);
	
	// No image lists are involved here, so both the upload and delete arguments are null. Success
	// closes the screen, while failure or error leaves it open and shows the message.
	UserApi.updateUser(this, cv, null, null, new ApiCallback() {

	    @Override
	    public void onSuccess(Object result) {
		LoadingDialog.dismiss();
		finish();
	    }

	    @Override
	    public void onFailure(String msg) {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), msg);
	    }

	    @Override
	    public void onError(int errorCode, String message) {
		LoadingDialog.dismiss();
		ToastUtils.show2(getSelf(), message);
	    }
	});
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.update_update_user_company_view_back_imageview:
	    KeyboardUtil.hideKeyboard(getSelf());
	    finish();
	    break;
	case R.id.update_update_user_company_view_save_textview:
	    KeyboardUtil.hideKeyboard(getSelf());
	    saveCompany();
	    break;

	default:
	    break;
	}
    }
}
