/*
 * Runs a live community search. Every edit of the input box calls performSearch, which hides both
 * the result list and the no-results prompt. If the trimmed keyword is not empty, it clears the
 * list and sends one InfoApi.search request of type "community" for the signed-in uid. The reply
 * fills a CommunityResultAdapter from the "communities" list, or shows the prompt when that list
 * is empty, but only if the box still holds the same keyword. A keyword passed in the launching
 * Intent is typed into the box so the search starts at once, and tapping a row opens that
 * community's articles.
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
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.SearchResultBean;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.HideKeyboardTouchListener;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.InfoApi;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.HtmlUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchCommunityActivity extends  MyBaseActivity implements android.view.View.OnClickListener{
	
	/**
	 * Intent extra holding an optional starting keyword; when it is empty or absent the keyboard
	 * is shown instead of searching.
	 */
	public static final String EXTRA_KEYWORD = "keyword";
	
	private ImageView backImageView;
	private ClearEditText inputEditView;
	private TextView notFoundPromptView;
	private LinearLayout resultLayout;
	private PagingListView communityListView;
	
	/**
	 * Sent as the "uid" parameter of every search request.
	 */
	private String uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_search_community_view);
		// initViews must run first because it attaches the text watcher; the setText in initData
		// only starts a search because the watcher is already in place.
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
	
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.search_search_community_view_back_imageview);
		backImageView.setOnClickListener(this);
		inputEditView = (ClearEditText) findViewById(R.id.search_search_community_view_input_editview);
		inputEditView.addTextChangedListener(textWatcher);
		notFoundPromptView = (TextView) findViewById(R.id.search_search_community_view_not_found_prompt_textview);
		notFoundPromptView.setVisibility(View.GONE);
		resultLayout = (LinearLayout) findViewById(R.id.search_search_community_view_result_layout_ll);
		resultLayout.setVisibility(View.GONE);
		communityListView = (PagingListView) findViewById(R.id.search_search_community_view_community_listview);
		// Each result set comes from a single request, so the paging list is told there is nothing
		// more to load.
		communityListView.setHasMoreItems(false);
		communityListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		communityListView.setOnItemClickListener(itemClickListener);
	}
	
	private void initData() {
		// Read before the keyword goes into the box, because setText fires the watcher and the
		// first request is built from this field right away.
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
				// Puts the cursor after the keyword, e.g. at index 3 for "abc", so further typing
				// narrows the search.
				inputEditView.setSelection(keyword.length());
				inputEditView.requestFocus();
			}
		}
	}
	
	private void performSearch() {
		// Both result areas are hidden on every edit, including one that empties the box, so an
		// empty box shows neither old rows nor an old prompt.
		notFoundPromptView.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
		String keyword = inputEditView.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			// Search
			communityListView.setAdapter(null);
			searchCommunities(keyword);
		}
	}
	
	private void searchCommunities(final String keyword) {
		ContentValues params = new ContentValues();
		params.put("uid", uid);
		params.put("keyword", keyword);
		params.put("search_type", "community");
		InfoApi.search(this, params, new ApiCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {
				// Replies arrive asynchronously. A reply for "ab" that lands after the box reads
				// "abc", or after the box is cleared, no longer matches the current text and is
				// dropped.
				if (!keyword.equals(inputEditView.getText().toString().trim())) return;
				HashMap<String, Object> merger = (HashMap<String,Object>) object;
				ArrayList<SearchResultBean> communities = (ArrayList<SearchResultBean>) merger.get("communities");
				if (CollectionUtils.size(communities) > 0) {
					CommunityResultAdapter adapter = new CommunityResultAdapter(getSelf(), communities, keyword);
					communityListView.setAdapter(adapter);
					// Show result
					resultLayout.setVisibility(View.VISIBLE);
				}else {
					// The no-results prompt quotes the keyword, and highlightKeyword colours that
					// occurrence with text_match_color_string.
					String prompt = "没有找到“" + keyword + "”相关结果";
					Spanned spanned = HtmlUtils.highlightKeyword(getSelf(), 
							prompt, keyword, R.string.text_match_color_string);
					notFoundPromptView.setText(spanned);
					notFoundPromptView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(String errorMessage) {
				// Failures and errors only show a toast. The result areas stay hidden from
				// performSearch, and unlike onSuccess these paths do not check whether the keyword
				// is still current.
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
		case R.id.search_search_community_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Fires on each change, so one request goes out per edit with no delay; the keyword check in
	 * onSuccess keeps an older keyword's results off the screen.
	 */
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
			// The adapter holds the list that was shown, so the position maps straight to the
			// tapped result, which is read as a CommunityInfo for its cid.
			CommunityInfo info = (CommunityInfo) adapter.getItem(position);
			// Show community
			ActivityNavigator.openCommunityArticles(getSelf(), info.getCid());
		}
		
	};
	
	/**
	 * Adapter over one response. The keyword is fixed at construction, so highlights match the
	 * query that produced these rows even if the box changes later.
	 */
	private class CommunityResultAdapter extends BaseAdapter {

		private ArrayList<SearchResultBean> items;
		private Context context;
		private String keyword;
		
		public CommunityResultAdapter(Context context, ArrayList<SearchResultBean> items, String keyword) {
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
			// Positions serve as ids; each search replaces the adapter rather than changing its
			// list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommunityInfo info = (CommunityInfo) getItem(position);
			return bindView(convertView, info, position, parent);
		}
		
		private View bindView(View convertView, CommunityInfo info, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_community, position);
			ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_imageview);
			TextView titleTextView = (TextView) holder.getView(R.id.listview_item_title_textview);
			TextView subtitleTextView = (TextView) holder.getView(R.id.listview_item_subtitle_textview);
			
			// Logo
			ImageLoaderUtils.displayAvatar(logoImageView, info.getHead_img());
			// Name
			titleTextView.setText(HtmlUtils.highlightKeyword(context, info.getName(), keyword,  R.string.text_match_color_string));
			// Note
			subtitleTextView.setText(HtmlUtils.highlightKeyword(context, info.getNote().trim(), keyword, R.string.text_match_color_string));
			
			return holder.getConvertView();
		}
		
	}
	
}
