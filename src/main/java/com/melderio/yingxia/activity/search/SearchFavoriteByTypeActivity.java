/*
 * Runs a live search within the user's favourites, either answers or articles, chosen by the
 * search_type extra. searchType sets the input hint and is sent as the request's "search_type". It
 * also picks the key the reply is read from: "favorite_answers" for "favorite_answer" and
 * "favorite_articles" for any other value. Each edit hides the result areas and, for a non-empty
 * trimmed keyword, sends one InfoApi.search; a reply counts only if the box still shows its
 * keyword. FavoriteResultAdapter builds each row by the runtime type of its item, and a tap opens
 * the answer or article by the same test.
 */
package com.melderio.yingxia.activity.search;

import android.content.ContentValues;
import android.content.Context;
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
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.Article;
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
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.NineGridLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFavoriteByTypeActivity extends  MyBaseActivity implements android.view.View.OnClickListener{
	
	/**
	 * initData reads this extra with no default and compares it to "favorite_answer"; it selects
	 * the hint, the request type and the response key.
	 */
	public static final String EXTRA_SEARCH_TYPE = "search_type"; 
	/**
	 * Optional starting keyword; when it is empty or absent the keyboard is shown instead of
	 * searching.
	 */
	public static final String EXTRA_KEYWORD = "keyword";
	
	private ImageView backImageView;
	private ClearEditText inputEditView;
	private TextView notFoundPromptView;
	private LinearLayout resultLayout;
	private PagingListView favoriteListView;
	
	private String uid;
	/**
	 * Set once from the Intent. Both the request and the key lookup in onSuccess read it, so it
	 * has to stay the same while requests are pending.
	 */
	private String searchType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_search_favorite_bytype_view);
		initViews();
		// initViews runs first because it attaches the watcher that turns the setText in initData
		// into the first search.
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
		backImageView = (ImageView) findViewById(R.id.search_search_favoritebytype_view_back_imageview);
		backImageView.setOnClickListener(this);
		inputEditView = (ClearEditText) findViewById(R.id.search_search_favoritebytype_view_input_editview);
		inputEditView.addTextChangedListener(textWatcher);
		notFoundPromptView = (TextView) findViewById(R.id.search_search_favoritebytype_view_not_found_prompt_textview);
		notFoundPromptView.setVisibility(View.GONE);
		resultLayout = (LinearLayout) findViewById(R.id.search_search_favoritebytype_view_result_layout_ll);
		resultLayout.setVisibility(View.GONE);
		favoriteListView = (PagingListView) findViewById(R.id.search_search_favoritebytype_view_favorite_listview);
		favoriteListView.setHasMoreItems(false);
		favoriteListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		favoriteListView.setOnItemClickListener(itemClickListener);
	}
	
	private void initData() {
		// uid and searchType are both set before setText, because that call fires the watcher and
		// searchFavorites reads both fields straight away.
		uid = AuthStorage.getUid(this);
		searchType = getIntent().getStringExtra(EXTRA_SEARCH_TYPE);
		// Example: "favorite_answer" gives the answer hint; "favorite_article", or any other
		// value, gives the article hint.
		inputEditView.setHint(searchType.equals("favorite_answer") ? R.string.search_favorite_answer : R.string.search_favorite_article);
		String keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
		if (TextUtils.isEmpty(keyword)) {
			// Show keyboard
			KeyboardUtil.showKeyboard(inputEditView);
		}else {
			// Do search
			inputEditView.setText(keyword);
			// Puts the cursor after the keyword so further typing narrows the search.
			inputEditView.setSelection(keyword.length());
			inputEditView.requestFocus();
		}
	}
	
	private void performSearch() {
		notFoundPromptView.setVisibility(View.GONE);
		// Hidden on every edit, including the one that empties the box, so results from an earlier
		// keyword never stay visible.
		resultLayout.setVisibility(View.GONE);
		String keyword = inputEditView.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			// Search
			favoriteListView.setAdapter(null);
			searchFavorites(keyword);
		}
	}
	
	private void searchFavorites(final String keyword) {
		
		ContentValues params = new ContentValues();
		params.put("uid", uid);
		params.put("keyword", keyword);
		params.put("search_type", searchType);
		InfoApi.search(this, params, new ApiCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {
				// Replies are asynchronous, so one for "ab" that arrives after the box reads "abc"
				// is discarded here instead of overwriting the newer search.
				if (!keyword.equals(inputEditView.getText().toString().trim())) {
					return;
				}
				HashMap<String, Object> merger = (HashMap<String,Object>) object;
				// The key follows the same test as the hint: searchType "favorite_answer" reads
				// "favorite_answers", and every other value reads "favorite_articles".
				ArrayList<SearchResultBean> favorites = (ArrayList<SearchResultBean>) merger.get(searchType.equals("favorite_answer") ? "favorite_answers" : "favorite_articles");
				if (CollectionUtils.size(favorites) > 0) {
					FavoriteResultAdapter adapter = new FavoriteResultAdapter(getSelf(), favorites, keyword);
					favoriteListView.setAdapter(adapter);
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
				// Errors only show a toast, with no keyword check, and leave the result areas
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
		case R.id.search_search_favoritebytype_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}

	private TextWatcher textWatcher = new SimpleTextWatcher() {

		// One request goes out per edit; overlapping replies are sorted out only by the keyword
		// check in onSuccess.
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
			SearchResultBean info = (SearchResultBean) adapter.getItem(position);
			// These are two separate instanceof tests. Answers open by id and articles by passing
			// the whole object; an item that is neither does nothing.
			if (info instanceof AnswerInfo) {
				AnswerInfo answer = (AnswerInfo) info;
				ActivityNavigator.openAnswerInfo(getSelf(), answer.getId());
			}
			if (info instanceof Article) {
				Article article = (Article) info;
				ActivityNavigator.openArticle(getSelf(), article);
			}
		}
		
	};
	
	/**
	 * Adapter over one response that may hold answers, articles or both. The keyword is fixed at
	 * construction so rows highlight the query that fetched them.
	 */
	private class FavoriteResultAdapter extends BaseAdapter {

		private ArrayList<SearchResultBean> items;
		private Context context;
		private String keyword;
		
		public FavoriteResultAdapter(Context context, ArrayList<SearchResultBean> items, String keyword) {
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
			// The row layout follows the item's runtime type: AnswerInfo binds the answer layout
			// and Article the article layout.
			SearchResultBean item = (SearchResultBean) getItem(position);
			if (item instanceof AnswerInfo) {
				AnswerInfo info = (AnswerInfo) item;
				return bindAnswerView(convertView, info, position, parent);
			}
			if (item instanceof Article) {
				Article article = (Article) item;
				return bindArticleView(convertView, article, position, parent);
			}
			return null;
		}
		
		private View bindAnswerView(View convertView, AnswerInfo info, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, null, R.layout.listview_item_search_result_answer, position);
			ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_logo_imageview);
			TextView praiseTextView = (TextView) holder.getView(R.id.listview_item_praise_textview);
			TextView titleTextView = (TextView) holder.getView(R.id.listview_item_text_textview);
			TextView textTextView = (TextView) holder.getView(R.id.listview_item_detail_textview);
			
			// Logo
			ImageLoaderUtils.displayAvatar(logoImageView, info.getUser().getHead_img());
			// Praise
			praiseTextView.setText(new StringBuilder().append(info.getCount_praise()).toString());
			// Title
			String question = "";
			if (info.getQuestion() != null) {
				question = info.getQuestion().getTitle();
			}
			// Text
			String content = StringUtils.truncateBefore(info.getContent(), keyword, 30);
			titleTextView.setText(HtmlUtils.highlightKeyword(context, question, keyword, R.string.text_match_color_string));
			textTextView.setText(HtmlUtils.highlightKeyword(context, content, keyword, R.string.text_match_color_string));
			
			return holder.getConvertView();
		}
		
		private View bindArticleView(View convertView, Article article, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_article, position);
			ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_logo_imageview);
			TextView nameTextView = (TextView) holder.getView(R.id.listview_item_name_textview);
			TextView textTextView = (TextView) holder.getView(R.id.listview_item_text_textview);
			NineGridLayout imagesLayout = (NineGridLayout) holder.getView(R.id.listview_item_images_gridlayout);
			// Logo
			ImageLoaderUtils.displayAvatar(logoImageView, article.getUser().getHead_img());
			// Name
			nameTextView.setText(article.getUser().getName());
			// Text
			String content = StringUtils.stripHtml(article.getContent());
			content = StringUtils.truncateBefore(content, keyword, 30);
			textTextView.setText(HtmlUtils.highlightKeyword(context, content, keyword, R.string.text_match_color_string));
			// Images
			ArrayList<String> imgs = article.getImgs();
			// Visibility is set in both branches because a reused row that showed images before
			// must hide the grid when this article has none.
			if (CollectionUtils.isEmpty(imgs)) {
				imagesLayout.setVisibility(View.GONE);
			}else {
				imagesLayout.setVisibility(View.VISIBLE);
				imagesLayout.setChildrenViewClickable(false);
				imagesLayout.setImagesData(imgs);
			}
			return holder.getConvertView();
		}
		
	}
	
}
