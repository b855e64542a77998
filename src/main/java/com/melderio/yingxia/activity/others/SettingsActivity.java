/*
 * Builds the settings screen from two string arrays: a list of notification toggles stored through
 * SettingsPrefs, and a list of plain entries that open the block list, a feedback email or the
 * about screen. initViews must run before initData, which attaches adapters and click listeners to
 * the list views it found. Each toggle click flips the flag in the shared messageItems maps,
 * writes it under the preference key chosen by row position, and redraws the list from those same
 * maps.
 */
package com.melderio.yingxia.activity.others;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.ListViewMeasure;
import com.melderio.yingxia.util.SettingsPrefs;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsActivity extends MyBaseActivity implements View.OnClickListener {
	
	/**
	 * Row positions in the notification list; each one pairs with its own preference key below.
	 */
	private static final int MESSAGE_ABOUTME_INDEX = 0;
	private static final int MESSAGE_PRIVATE_INDEX = 1;

	/**
	 * Row positions in the other list, which must follow the order of settings_other_array.
	 */
	private static final int OTHER_BLOCKLIST_INDEX = 0;
	private static final int OTHER_FEEDBACK_INDEX = 1;
	private static final int OTHER_ABOUT_INDEX = 2;
	
	private ImageView backImageView;
	
	private ListView messageListView;
	private ListView otherListView;
	
	private ArrayList<HashMap<String, Object>> messageItems;
	private ArrayList<HashMap<String, Object>> otherItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_settings_view);
		
		initViews();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void initViews(){
		backImageView = (ImageView)findViewById(R.id.others_settings_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		messageListView = (ListView)findViewById(R.id.others_settings_view_message_listview);
		otherListView = (ListView)findViewById(R.id.others_settings_view_other_listview);
	}
	
	private void initData() {
		String[] settings_message_array = getResources().getStringArray(R.array.settings_message_array);
		// Sized for two toggles, so settings_message_array must hold no more than two titles; a
		// third would index past this array. Both flags default to true when nothing has been
		// stored.
		boolean[] message_settings = new boolean[2];
		message_settings[MESSAGE_ABOUTME_INDEX] = SettingsPrefs.getBoolean2(this, "message_aboutme_notice", true);
		message_settings[MESSAGE_PRIVATE_INDEX] = SettingsPrefs.getBoolean2(this, "message_private_notice", true);
		messageItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < settings_message_array.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(CheckboxAdapter.KEY_TITLE, settings_message_array[i]);
			// Flags pair with titles by index, so the first title gets the about-me setting and
			// the second the private-message setting.
			map.put(CheckboxAdapter.KEY_FLAG, message_settings[i]);
			messageItems.add(map);
		}
		messageListView.setAdapter(new CheckboxAdapter(SettingsActivity.this, messageItems));
		ListViewMeasure.measureListViewHeight(messageListView);
		messageListView.setOnItemClickListener(messageItemClickListener);
		
		String[] settings_other_array = getResources().getStringArray(R.array.settings_other_array);
		otherItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < settings_other_array.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Only a title is stored because TextAdapter reads nothing else.
			map.put(CheckboxAdapter.KEY_TITLE, settings_other_array[i]);
			otherItems.add(map);
		}
		otherListView.setAdapter(new TextAdapter(this, otherItems));
		ListViewMeasure.measureListViewHeight(otherListView);
		otherListView.setOnItemClickListener(otherItemClickListener);
	}
	
	private AdapterView.OnItemClickListener messageItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Flips the cached flag and persists it under the key for this row. Example: with the
			// about-me notice on, a tap stores false under "message_aboutme_notice" and the
			// checkbox redraws unchecked.
			HashMap<String, Object> map = messageItems.get(position);
			boolean flag = (Boolean) map.get(CheckboxAdapter.KEY_FLAG);
			flag = !flag;
			map.put(CheckboxAdapter.KEY_FLAG, flag);
			messageItems.set(position, map);
			switch (position) {
			case MESSAGE_ABOUTME_INDEX:
				SettingsPrefs.putBoolean2(getSelf(), "message_aboutme_notice", flag);
				break;
			case MESSAGE_PRIVATE_INDEX:
				SettingsPrefs.putBoolean2(getSelf(), "message_private_notice", flag);
				break;
			default:
				break;
			}
			CheckboxAdapter adapter = (CheckboxAdapter) parent.getAdapter();
			// The adapter is refreshed from the updated list so the checkbox reflects the new
			// flag.
			adapter.replaceAll(messageItems);
		}
	};
	
	private AdapterView.OnItemClickListener otherItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case OTHER_BLOCKLIST_INDEX:
				startActivity(new Intent(getSelf(), BlockListActivity.class));
				break;
			case OTHER_FEEDBACK_INDEX:
				// The address comes from a string resource and the body is passed empty.
				ImagePicker.sendEmail(getSelf(), getString(R.string.feedback_email_address), "意见反馈", "");
				break;
			case OTHER_ABOUT_INDEX:
				startActivity(new Intent(getSelf(), AboutActivity.class));
				break;
			default:
				break;
			}
		}
	};
	
	private class CheckboxAdapter extends BaseListAdapter<HashMap<String, Object>> {

		/**
		 * Reuses TextAdapter's key, so maps for both lists share one title key and either constant
		 * finds it.
		 */
		public static final String KEY_TITLE = TextAdapter.KEY_TITLE;
		public static final String KEY_FLAG = "flag";

		public CheckboxAdapter(Context context,
				ArrayList<HashMap<String, Object>> dataList) {
			super(context, R.layout.listview_item_checkbox, dataList);
		}

		@Override
		public void bindView(ViewHolder holder,
				HashMap<String, Object> item, int position) {
			holder.setText(R.id.listview_item_checkbox_textview,
					item.get(KEY_TITLE).toString());
			holder.setChecked(R.id.listview_item_checkbox_checkbox,
					(Boolean) item.get(KEY_FLAG));
		}
	}
	
	private class TextAdapter extends BaseListAdapter<HashMap<String, Object>> {

		public static final String KEY_TITLE = "title";

		public TextAdapter(Context context,
				ArrayList<HashMap<String, Object>> dataList) {
			super(context, R.layout.listview_item_default, dataList);
		}

		@Override
		public void bindView(ViewHolder holder,
				HashMap<String, Object> item, int position) {
			holder.setText(R.id.listview_item_textview, item.get(KEY_TITLE).toString());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.others_settings_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}
}
