/*
 * Edits a note field for the signed-in user, starting from the text in the EXTRA_VALUE extra. A
 * watcher compares the trimmed length with a 20-character limit, painting the count red and
 * disabling save when the limit is exceeded; an empty note keeps save enabled. The save click
 * trims the text, stores it in noteText and hands it to saveNote. saveNote posts it with the uid
 * through UserApi.updateUser and closes the screen on success.
 */
package com.melderio.yingxia.activity.update;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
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

/**
 * 用户备注
 */
public class UpdateUserNoteActivity extends MyBaseActivity implements View.OnClickListener {

    public static final String EXTRA_VALUE = "value";

    private ImageView backImageView;
    private TextView saveTextView;

    private ClearEditText editText;
    private TextView countTextView;

    private String userId;
    private String noteText;
    private int maxLength;

    private TextWatcher textWatcher = new SimpleTextWatcher() {

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    // The trimmed length drives both outputs, so "  hi  " counts as 2 and shows "2/20". A
	    // count of 21 or more shows the number in red and blocks saving.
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
	setContentView(R.layout.update_update_user_note_view);

	// initData runs first so maxLength is set before setText in initViews triggers the watcher.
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
	noteText = getIntent().getStringExtra(EXTRA_VALUE);
	maxLength = 20;
    }

    private void initViews() {
	backImageView = (ImageView) findViewById(R.id.update_update_user_note_view_back_imageview);
	backImageView.setOnClickListener(this);
	saveTextView = (TextView) findViewById(R.id.update_update_user_note_view_save_textview);
	saveTextView.setOnClickListener(this);
	// The initial state comes from whether the raw extra is empty. The setText just below runs the
	// watcher, which recomputes the state from the trimmed length.
	saveTextView.setEnabled(!TextUtils.isEmpty(noteText));
	
	editText = (ClearEditText) findViewById(R.id.update_update_user_note_view_clearedittext);
	countTextView = (TextView) findViewById(R.id.update_update_user_note_view_characters_number_textview);

	// The watcher is added before setText so the prefilled note sets the counter.
	editText.addTextChangedListener(textWatcher);
	editText.setText(noteText);
	editText.requestFocus();
    }

    private void saveNote(String note) {
	LoadingDialog.show(this, R.string.in_saving);
	ContentValues cv = new ContentValues();
	cv.put("uid", userId);
	cv.put("note", note);

	// Only text changes here, so the upload and delete lists are null. On failure or error the
	// dialog is dismissed and the message is shown while the screen stays open.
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
	case R.id.update_update_user_note_view_back_imageview:
	    KeyboardUtil.hideKeyboard(getSelf());
	    finish();
	    break;
	case R.id.update_update_user_note_view_save_textview:
	    KeyboardUtil.hideKeyboard(getSelf());
	    noteText = editText.getText().toString().trim();
	    saveNote(noteText);	    
	    break;

	default:
	    break;
	}
    }
}
