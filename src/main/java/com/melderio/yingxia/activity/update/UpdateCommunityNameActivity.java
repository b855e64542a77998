/*
 * Edits a community's name, which may be 1 to 20 characters after trimming. The caller passes the
 * community id and the current name. A text watcher keeps a live "length/limit" counter and
 * enables save only while the trimmed length is within range. Saving sends uid, cid and the
 * trimmed name, then returns the name the server reports under EXTRA_VALUE.
 */
package com.melderio.yingxia.activity.update;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.LoadingDialog;

public class UpdateCommunityNameActivity extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Community id passed in by the caller; it defaults to 0 when missing.
	 */
	public static final String EXTRA_CID = "cid";
	/**
	 * Holds the current name on entry and the saved name in the result.
	 */
	public static final String EXTRA_VALUE = "value";
	
	private ImageView backImageView;
	private TextView saveTextView;
	
	private String uid;
	private long cid;
	private String name;
	private ClearEditText nameEditText;
	private TextView countTextView;
	private int maxLength;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.update_update_community_name_view);
		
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

	private void initData(){
		uid = AuthStorage.getUid(this);
		cid = getIntent().getLongExtra(EXTRA_CID, 0L);
		name = getIntent().getStringExtra(EXTRA_VALUE);
		// Upper limit on the trimmed name length, checked by the watcher and shown in the counter.
		maxLength = 20;
	}
	
	private void initViews(){
		backImageView = (ImageView) findViewById(R.id.update_update_community_name_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		saveTextView = (TextView) findViewById(R.id.update_update_community_name_view_save_textview);
		saveTextView.setOnClickListener(this);
		// Sets the starting state of the save button from the name passed in; the watcher then
		// takes over.
		saveTextView.setEnabled(!TextUtils.isEmpty(name));
		
		nameEditText = (ClearEditText) findViewById(R.id.update_update_community_name_view_clearedittext);
		countTextView = (TextView) findViewById(R.id.update_update_community_name_view_characters_number_textview);
		
		// The watcher is added before setText, so filling in the name also fires it and sets the
		// counter and save state at once.
		nameEditText.addTextChangedListener(nameWatcher);
		nameEditText.setText(name);
		nameEditText.requestFocus();
	}
	
	private TextWatcher nameWatcher = new SimpleTextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The count uses trimmed text, so "  abc " counts as 3, which matches what saveName
			// sends.
			int length = nameEditText.getText().toString().trim().length();
			
			if (length == 0){
				saveTextView.setEnabled(false);
				
				StringBuilder builder = new StringBuilder();
				builder.append(length).append("/").append(maxLength);
				countTextView.setText(builder.toString());
			}else if (length > maxLength){
				saveTextView.setEnabled(false);
				
				// show the length in red once the limit is exceeded
				StringBuilder builder = new StringBuilder();
				builder.append("<font color=#FF0000>").append(length).append("</font>").append("/").append(maxLength);
				String finalString = builder.toString();
				
				Spanned spanned = Html.fromHtml(finalString);
				countTextView.setText(spanned);
			}else{
				saveTextView.setEnabled(true);
				
				StringBuilder builder = new StringBuilder();
				builder.append(length).append("/").append(maxLength);
				countTextView.setText(builder.toString());
			}
		}
	};

	private void saveName(final String name2){
		LoadingDialog.show(this, R.string.in_saving);
		
		ContentValues  values = new ContentValues();
		values.put("uid", uid);
		values.put("cid", cid);
		values.put("name", name2);
		
		// No image lists are passed, since only the name changes here.
		CommunityService.updateCommunity(this, values,null,null, new ApiCallback() {

			@Override
			public void onSuccess(Object object) {
				LoadingDialog.dismiss();
				CommunityInfo data = (CommunityInfo)object;
				
				Intent intent = new Intent();
				// The result carries the name as the server returned it.
				intent.putExtra(EXTRA_VALUE, data.getName());
				
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFailure(String trace) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), trace);
			}

			@Override
			public void onError(int status, String error) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), error);
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.update_update_community_name_view_back_imageview:{
			KeyboardUtil.hideKeyboard(getSelf());
			finish();
			break;
		}
		case R.id.update_update_community_name_view_save_textview:{
			KeyboardUtil.hideKeyboard(getSelf());
			
			// The trimmed text is stored back into name before the request, the same value the
			// watcher counted.
			name = nameEditText.getText().toString().trim();
			saveName(name);
			break;
		}
		default:
			break;
		}
	}
}
