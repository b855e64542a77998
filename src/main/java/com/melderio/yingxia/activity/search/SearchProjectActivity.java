/*
 * Runs a live project search with a sequence counter that drops stale replies. performSearch
 * raises searchSeq on every edit, searchProjects captures the current value for its request, and
 * onSuccess applies a reply only while that value is still current. Matching "projects" from
 * InfoApi.search fill a ProjectResultAdapter, whose rows highlight the keyword in both the project
 * name and a formatted project number. Tapping a row opens the project.
 */
package com.melderio.yingxia.activity.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.SearchResultBean;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.HideKeyboardTouchListener;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.InfoApi;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.HtmlUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ProjectStrings;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchProjectActivity extends  MyBaseActivity implements android.view.View.OnClickListener{
	
	/**
	 * Optional starting keyword; when it is empty or absent the keyboard is shown instead of
	 * searching.
	 */
	public static final String EXTRA_KEYWORD = "keyword";
	
	private ImageView backImageView;
	private ClearEditText inputEditView;
	private TextView notFoundPromptView;
	private LinearLayout resultLayout;
	private PagingListView projectListView;
	
	private String uid;
	/**
	 * Counts edits. It is raised before the empty check, so clearing the box also outdates any
	 * reply still in flight.
	 */
	private int searchSeq;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_search_project_view);
		initViews();
		// Runs after initViews so the watcher is attached when initData sets the starting keyword.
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
	
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.search_search_project_view_back_imageview);
		backImageView.setOnClickListener(this);
		inputEditView = (ClearEditText) findViewById(R.id.search_search_project_view_input_editview);
		inputEditView.addTextChangedListener(textWatcher);
		notFoundPromptView = (TextView) findViewById(R.id.search_search_project_view_not_found_prompt_textview);
		notFoundPromptView.setVisibility(View.GONE);
		resultLayout = (LinearLayout) findViewById(R.id.search_search_project_view_result_layout_ll);
		resultLayout.setVisibility(View.GONE);
		projectListView = (PagingListView) findViewById(R.id.search_search_project_view_project_listview);
		projectListView.setHasMoreItems(false);
		projectListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		projectListView.setOnItemClickListener(itemClickListener);
	}
	
	private void initData() {
		// Set before setText because the watcher sends the first request immediately.
		uid = AuthStorage.getUid(this);
		Intent intent = getIntent();
		if (intent != null) {
			String keyword = intent.getStringExtra(EXTRA_KEYWORD);
			if (TextUtils.isEmpty(keyword)) {
				// Show keyboard
				KeyboardUtil.showKeyboard(inputEditView);
			}else {
				// Do search
				inputEditView.setText(keyword);
				inputEditView.setSelection(keyword.length());
				inputEditView.requestFocus();
			}
		}
	}
	
	private void performSearch() {
		// Example: typing "ab" sends a request tagged 3, then typing "c" raises the counter to 4.
		// When the "ab" reply arrives, 3 != 4 and it is ignored. Deleting back to "ab" also takes
		// a new number, so the first "ab" reply is dropped in that case too.
		searchSeq++;
		notFoundPromptView.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
		String keyword = inputEditView.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			// Search
			projectListView.setAdapter(null);
			searchProjects(keyword);
		}
	}
	
	private void searchProjects(final String keyword) {
		ContentValues params = new ContentValues();
		params.put("uid", uid);
		params.put("keyword", keyword);
		params.put("search_type", "project");
		// Captured in a final local so the callback can compare it with the field when the reply
		// arrives.
		final int seq = searchSeq;
		InfoApi.search(this, params, new ApiCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {
				// Any reply older than the latest edit is ignored, whatever keyword it was for.
				if (seq != searchSeq) {
					return;
				}
				HashMap<String, Object> merger = (HashMap<String,Object>) object;
				ArrayList<SearchResultBean> projects = (ArrayList<SearchResultBean>) merger.get("projects");
				if (CollectionUtils.size(projects) > 0) {
					ProjectResultAdapter adapter = new ProjectResultAdapter(getSelf(), projects, keyword);
					projectListView.setAdapter(adapter);
					// Show result
					resultLayout.setVisibility(View.VISIBLE);
				}else {
					// The prompt quotes the keyword, and highlightKeyword colours it with
					// text_match_color_string.
					String prompt = "没有找到“" + keyword + "”相关结果";
					Spanned spanned = HtmlUtils.highlightKeyword(getSelf(), 
							prompt, keyword, R.string.text_match_color_string);
					notFoundPromptView.setText(spanned);
					notFoundPromptView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(String errorMessage) {
				// Errors only show a toast, with no sequence check, and leave the result areas
				// hidden by performSearch.
				ToastUtils.show2(getSelf(), errorMessage);
			}
			
			@Override
			public void onError(int errorCode, String message) {
				ToastUtils.show2(getSelf(), message);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_search_project_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}

	private TextWatcher textWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Search on every text change
			performSearch();
		}
		
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Adapter adapter = (Adapter) parent.getAdapter();
			// The tapped row is read as a ProjectInfo and passed whole to the project screen.
			ProjectInfo info = (ProjectInfo) adapter.getItem(position);
			// Show project
			ActivityNavigator.openProject(getSelf(), info);
		}
		
	};
	
	/**
	 * Adapter over one response. The keyword is fixed at construction so highlights match the
	 * query that fetched these rows.
	 */
	private class ProjectResultAdapter extends BaseAdapter {

		private ArrayList<SearchResultBean> items;
		private Context context;
		private String keyword;
		
		public ProjectResultAdapter(Context context, ArrayList<SearchResultBean> items, String keyword) {
			this.items = items;
			this.context = context;
			this.keyword = keyword;
		}
		
		@Override
		public int getCount() {
			return CollectionUtils.size(items);
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectInfo info = (ProjectInfo) getItem(position);
			return bindView(convertView, info, position, parent);
		}
		
		private View bindView(View convertView, ProjectInfo info, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_project, position);
			Spanned nameSpan = HtmlUtils.highlightKeyword(context, info.getName(), keyword, R.string.text_match_color_string);
			// The id is zero-padded to eight digits behind a "P", so 42 becomes "P00000042".
			// Highlighting runs on this formatted text, so a keyword such as "42" or "P000" is
			// coloured inside the number.
			String numberText = String.format("P%08d", Long.valueOf(info.getId()));
			Spanned numberSpan = HtmlUtils.highlightKeyword(context, numberText, keyword, R.string.text_match_color_string);
			holder.setText(R.id.listview_item_name_textview, nameSpan);
			holder.setText(R.id.listview_item_number_textview, numberSpan);
			// Both the party text and the status text are derived by ProjectStrings from the whole
			// ProjectInfo.
			holder.setText(R.id.listview_item_opposite_role_textview, ProjectStrings.getPartyName(info));
			holder.setText(R.id.listview_item_status_textview, ProjectStrings.getStatusText(info));
			return holder.getConvertView();
		}
		
	}
	
}
