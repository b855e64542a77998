/*
 * A user picker: typing in the search field starts a paged server search for users, the matches
 * appear in a paging list with the keyword highlighted, and tapping a row returns that user to the
 * caller and closes the screen. onKeywordChanged, the load-more listener and the search callback
 * share the page field. A new keyword resets it to 1, and only a reply for the keyword still in
 * the field moves it forward. Replies for older keywords are dropped, so fast typing never mixes
 * results from two searches. Only page 1 builds the adapter; later pages are passed to the list's
 * onFinishLoading.
 */
package com.melderio.yingxia.activity.selector;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.SearchResultBean;
import com.melderio.yingxia.bean.UserInfoOther;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.HideKeyboardTouchListener;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.HtmlUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;
import com.paging.listview.PagingBaseAdapter;

import java.util.ArrayList;

public class ChooseUserActivity extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Key under which the chosen user's simple info is put into the result Intent.
	 */
	public static final String EXTRA_CHOOSED_USER  = "choosed_user";
	
	private ImageView backImageView;
	private ClearEditText inputEditView;
	private TextView notFoundPromptView;
	private PagingListView userListView;
	
	private String uid;
	/**
	 * Next page to request. It is reset to 1 for each new keyword and set to pageNo + 1 only by an
	 * accepted reply, so load-more asks for the page after the last one shown.
	 */
	private int page;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.selector_choose_user_view);
		
		initViews();
		loadUid();
		
		KeyboardUtil.showKeyboard(inputEditView);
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
		backImageView = (ImageView)findViewById(R.id.selector_choose_user_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		inputEditView = (ClearEditText)findViewById(R.id.selector_choose_user_view_input_editview);
		inputEditView.addTextChangedListener(inputWatcher);
		
		notFoundPromptView = (TextView)findViewById(R.id.selector_choose_user_view_not_found_prompt_textview);
		// Both result views start hidden; onKeywordChanged and the search reply decide which one
		// appears.
		notFoundPromptView.setVisibility(View.GONE);
		
		userListView = (PagingListView)findViewById(R.id.selector_choose_user_view_user_listview);
		// Load-more stays off until a first page comes back full.
		userListView.setHasMoreItems(false);
		userListView.setPagingableListener(loadMoreListener);
		userListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		userListView.setOnItemClickListener(itemClickListener);
		userListView.setVisibility(View.GONE);
	}
	private void loadUid(){
		uid = AuthStorage.getUid(this);
	}

	private TextWatcher inputWatcher = new SimpleTextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onKeywordChanged();
		}
	};

	/**
	 * Each text change first hides both result views. Only a non-empty trimmed keyword starts a
	 * new page-1 search, so clearing the field or typing only spaces leaves the screen blank and
	 * sends nothing.
	 */
	private void onKeywordChanged(){
		notFoundPromptView.setVisibility(View.GONE);
		userListView.setVisibility(View.GONE);
		String keyword = inputEditView.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)){
			page = 1;
			// Drops the rows of the previous keyword so they cannot show under the new one while
			// its first page loads.
			userListView.setAdapter(null);
			searchUsers(keyword, page);
		}
	}

	private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {

		@Override
		public void onLoadMoreItems() {
			// Reads the field again and uses the page stored by the last accepted reply; the field
			// still holds the keyword of the current list, because any edit resets the list.
			String keyword = inputEditView.getText().toString().trim();
			searchUsers(keyword, page);
		}
	};
	
	private void searchUsers(final String keyword, final int pageNo){
		
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("keyword", keyword);
		values.put("page", pageNo);
		// Page size of 20; the full-page test in the reply compares against the same 20.
		values.put("count", 20);
		
		UserApi.searchUsers(this, values, new ApiCallback() {

			@Override	
			public void onSuccess(Object object) {
				// Ignore answers for a keyword that is no longer in the field.
				if (!keyword.equals(inputEditView.getText().toString().trim())){
					return;
				}
				// Advancing only after the keyword check keeps a late reply for an old keyword
				// from moving the page of the current search.
				page = pageNo + 1;
				
				ArrayList<SearchResultBean> datas = (ArrayList<SearchResultBean>)object;
				int size = CollectionUtils.size(datas);
				// a full page means more results may follow
				boolean hasMoreItems = (size >= 20);
				if (size > 0){
					// Only page 1 builds a new adapter and makes the list visible. Later pages go
					// to userListView.onFinishLoading with the more-items flag.
					if (pageNo > 1){
						userListView.onFinishLoading(hasMoreItems, datas);
					}else{
						SearchResultAdapter searchResultAdapter = new SearchResultAdapter(getSelf(), datas, keyword);
						userListView.setAdapter(searchResultAdapter);
						userListView.setHasMoreItems(hasMoreItems);
						userListView.setVisibility(View.VISIBLE);
					}
				}else{
					if (pageNo > 1){
						// An empty later page passes false, because 0 is below 20, which ends
						// paging for this keyword.
						userListView.onFinishLoading(hasMoreItems, null);
					}else{
						// An empty first page shows the prompt with the keyword highlighted; the
						// list stays hidden from onKeywordChanged.
						String promptText = "没有找到“" + keyword + "”相关结果";
						
						CharSequence styledText = HtmlUtils.highlightKeyword(getSelf(), promptText, keyword, R.string.text_match_color_string);
						notFoundPromptView.setText(styledText);
						notFoundPromptView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onFailure(String trace) {
				// Errors only show a toast and leave page unchanged, so a later load-more asks for
				// the same page again.
				ToastUtils.show2(getSelf(), trace);
			}

			@Override
			public void onError(int status, String error) {
				ToastUtils.show2(getSelf(), error);
			}
		});
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = (Adapter)parent.getAdapter();
			// The item is taken from the list's own adapter at the tapped position.
			UserInfoOther othre = (UserInfoOther)adapter.getItem(position);
			
			Intent data = new Intent();
			data.putExtra(EXTRA_CHOOSED_USER,othre.getUserInfoSimple());
			// The caller gets RESULT_OK and the chosen user under EXTRA_CHOOSED_USER; the back
			// button finishes without setting a result.
			setResult(RESULT_OK, data);
			finish();
		}
	};
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.selector_choose_user_view_back_imageview:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Each adapter keeps the keyword of the search that built it. Any keyword change replaces the
	 * adapter, so that keyword stays correct for every row it shows, later pages included.
	 */
	private class SearchResultAdapter extends PagingBaseAdapter<SearchResultBean>{
		
		private Context context;
		private String keyword;
		
		public SearchResultAdapter(Context context, ArrayList<SearchResultBean> datas, String keyword) {
			super(datas);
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
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoOther data = (UserInfoOther)getItem(position);
			
			return bindView(convertView, data, position, parent);
		}
		
		private View bindView(View convertView, UserInfoOther data, int position, ViewGroup parent){
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_user, position);
			ImageView photoImageView = (ImageView)holder.getView(R.id.listview_item_imageview);
			TextView titleTextView = (TextView)holder.getView(R.id.listview_item_title_textview);
			TextView subtitleTextView = (TextView)holder.getView(R.id.listview_item_subtitle_textview);
			
			ImageLoaderUtils.displayAvatar(photoImageView, data.getHead_img());
			
			// The name and the trimmed note are both highlighted with the same keyword and colour
			// resource.
			CharSequence titleString = HtmlUtils.highlightKeyword(context,data.getName(), keyword, R.string.text_match_color_string);
			titleTextView.setText(titleString);
			
			CharSequence subtitleString = HtmlUtils.highlightKeyword(context,data.getNote().trim(), keyword, R.string.text_match_color_string);
			subtitleTextView.setText(subtitleString);
			
			return holder.getConvertView();
		}
	}
}
