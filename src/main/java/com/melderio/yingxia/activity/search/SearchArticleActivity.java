/*
 * Searches articles only, opened either empty or with a keyword extra such as the one passed from
 * SearchAllActivity's "more" row. A keyword extra is written into the input, and that edit fires
 * the text watcher, which starts the search. With no keyword, the keyboard is shown instead. Each
 * change clears the list and sends InfoApi.search with search_type "article". The callback ignores
 * replies whose keyword no longer equals the current trimmed input, then either lists every
 * returned article or shows a highlighted "not found" message.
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

public class SearchArticleActivity extends MyBaseActivity implements View.OnClickListener {
	
	/**
	 * This is the intent extra key for the starting keyword. SearchAllActivity uses it when it
	 * opens this screen.
	 */
	public static final String EXTRA_KEYWORD = "keyword";
	
	private String userId;
	
	private ImageView backImageView;
	private ClearEditText inputEditText;
	private TextView notFoundPromptTextView;
	private LinearLayout articleLayout;
	private PagingListView articleListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_search_article_view);
		// initView must run first: the setText in initData fires the text watcher that initView
		// registers, and that watcher searches through the views that initView looks up.
		initView();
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
	
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.search_search_article_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		inputEditText = (ClearEditText) findViewById(R.id.search_search_article_view_input_editview);
		inputEditText.addTextChangedListener(textWatcher);
		
		notFoundPromptTextView = (TextView) findViewById(R.id.search_search_article_view_not_found_prompt_textview);
		notFoundPromptTextView.setVisibility(View.GONE);
		
		articleLayout = (LinearLayout) findViewById(R.id.search_search_article_view_article_layout_ll);
		articleLayout.setVisibility(View.GONE);
		
		articleListView = (PagingListView) findViewById(R.id.search_search_article_view_article_listview);
		// The list never asks for another page, because all results come from a single reply.
		articleListView.setHasMoreItems(false);
		articleListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		articleListView.setOnItemClickListener(itemClickListener);
	}
	
	private void initData() {
		// userId is set before the keyword is written into the input, so the search fired by that
		// setText already carries the uid.
		userId = AuthStorage.getUid(this);
		Intent intent = getIntent();
		if (intent != null) {
			String keyword = intent.getStringExtra(EXTRA_KEYWORD);
			if (TextUtils.isEmpty(keyword)) {
				KeyboardUtil.showKeyboard(inputEditText);
			} else {
				inputEditText.setText(keyword);
				// Placing the cursor at the end lets the user keep typing after the prefilled
				// keyword.
				inputEditText.setSelection(keyword.length());
				inputEditText.requestFocus();
			}
		}
	}
	
	private void onSearchTextChanged() {
		notFoundPromptTextView.setVisibility(View.GONE);
		// Both the result area and the message are hidden on every change. Empty input therefore
		// leaves the screen blank and sends no request, and the old adapter stays behind the
		// hidden layout.
		articleLayout.setVisibility(View.GONE);
		String keyword = inputEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			articleListView.setAdapter(null);
			search(keyword);
		}
	}
	
	private void search(final String keyword) {
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("keyword", keyword);
		// The request is limited to articles, and the reply is still read under the "articles"
		// key.
		values.put("search_type", "article");
		
		InfoApi.search(this, values, new ApiCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object t) {
				// The check compares against the live input text, not a stored field. Example: if
				// the reply for "ab" arrives after the input has become "abc", it is dropped, but
				// an input of "ab " still matches, because both sides are trimmed.
				if (!keyword.equals(inputEditText.getText().toString().trim())) {
					return;
				}
				@SuppressWarnings("rawtypes")
				HashMap hashMap = (HashMap)t;
				ArrayList<SearchResultBean> articles = (ArrayList<SearchResultBean>) hashMap.get("articles");
				if (CollectionUtils.size(articles) > 0) {
					articleListView.setAdapter(new ArticleResultAdapter(getSelf(), articles, keyword));
					articleLayout.setVisibility(View.VISIBLE);
				} else {
					// An empty or missing list shows the message with the keyword highlighted. The
					// article layout stays hidden from the earlier reset.
					Spanned text = HtmlUtils.highlightKeyword(getSelf(), "没有找到“" + keyword + "”相关结果", keyword,
							R.string.text_match_color_string);
					notFoundPromptTextView.setText(text);
					notFoundPromptTextView.setVisibility(View.VISIBLE);
				}
			};
			@Override
			public void onFailure(String message) {
				ToastUtils.show2(getSelf(), message);
			};
			@Override
			public void onError(int code, String message) {
				ToastUtils.show2(getSelf(), message);
			};
		});
	}
	
	private class ArticleResultAdapter extends BaseAdapter {
		private ArrayList<SearchResultBean> items;
		private Context context;
		private String keyword;
		
		public ArticleResultAdapter(Context context, ArrayList<SearchResultBean> items, String keyword) {
			super();
			this.items = items;
			this.context = context;
			this.keyword = keyword;
		}

		@Override
		public int getCount() {
			// Every result is listed, with no three-row cap and no footer, unlike the sections of
			// SearchAllActivity.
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
			// Each item is treated as an Article, and every row is built through buildArticleView.
			Article article = (Article) getItem(position);
			return buildArticleView(convertView, article, position, parent);
		}
		
		private View buildArticleView(View convertView, Article article, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_article, position);
			
			ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_logo_imageview);
			TextView nameTextView = (TextView) holder.getView(R.id.listview_item_name_textview);
			TextView textTextView = (TextView) holder.getView(R.id.listview_item_text_textview);
			NineGridLayout imagesGridLayout = (NineGridLayout) holder.getView(R.id.listview_item_images_gridlayout);
			
			ImageLoaderUtils.displayAvatar(logoImageView, article.getUser().getHead_img());
			nameTextView.setText(article.getUser().getName());
			// Tags are stripped before the text is cut with the keyword and 10, so highlighting
			// works on plain text.
			String truncatedText = StringUtils.truncateBefore(StringUtils.stripHtml(article.getContent()),keyword, 10);
			textTextView.setText(
					HtmlUtils.highlightKeyword(context, truncatedText, keyword,
							R.string.text_match_color_string));
			ArrayList<String> imgs = article.getImgs();
			// The image grid is shown only when there are images, and its children are
			// non-clickable so that touches are left to the row.
			if (CollectionUtils.isEmpty(imgs)) {
				imagesGridLayout.setVisibility(View.GONE);
			} else {
				imagesGridLayout.setVisibility(View.VISIBLE);
				imagesGridLayout.setChildrenViewClickable(false);
				imagesGridLayout.setImagesData(imgs);
			}
			
			return holder.getConvertView();
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// There is no footer row here, so every position maps to an Article that is passed
			// whole to ActivityNavigator.
			Adapter adapter = parent.getAdapter();
			Article article = (Article) adapter.getItem(position);
			ActivityNavigator.openArticle(getSelf(), article);
		}
	};
	
	private TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each edit, including the programmatic setText in initData, sends a new search. The
			// stale-reply check keeps only the one that matches the latest input.
			onSearchTextChanged();
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_search_article_view_back_imageview:
			this.finish();
			break;
		default:
			break;
		}
	}
}
