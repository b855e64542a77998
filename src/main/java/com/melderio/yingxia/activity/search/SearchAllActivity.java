/*
 * Runs a live search over four result kinds (questions, communities, articles and projects) as the
 * user types. Each text change trims the input, stores it in the keyword field, clears the
 * previous sections and sends one InfoApi.search request. Its callback drops any reply whose
 * keyword no longer matches that field, fills each non-empty section, or shows a highlighted "not
 * found" message when all four are empty. Each section lists at most three results plus a "more"
 * row at position 3. That row opens the matching single-type search screen with the keyword, and
 * the other rows open detail screens through ActivityNavigator.
 */
package com.melderio.yingxia.activity.search;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.QuestionInfo;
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
import com.melderio.yingxia.util.ProjectStrings;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.ListViewForScrollView;
import com.melderio.yingxia.view.NineGridLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchAllActivity extends MyBaseActivity implements View.OnClickListener {
	
	/**
	 * The latest trimmed input. The search callback compares its reply against it to discard stale
	 * replies, and the "more" rows pass it on to the next screen.
	 */
	private String keyword;
	private String userId;
	
	private ImageView backImageView;
	private ClearEditText inputEditText;
	private TextView notFoundPromptTextView;
	private LinearLayout searchTypePromptLayout;
	private ScrollView resultScrollView;
	private LinearLayout questionLayout;
	private LinearLayout communityLayout;
	private LinearLayout articleLayout;
	private LinearLayout projectLayout;
	private ListViewForScrollView questionListView;
	private ListViewForScrollView communityListView;
	private ListViewForScrollView articleListView;
	private ListViewForScrollView projectListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_search_all_view);
		initView();
		// initData runs after initView. It only reads the user id, which the first search needs
		// before any text can be typed.
		initData();
		KeyboardUtil.showKeyboard(inputEditText);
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
		backImageView = (ImageView) findViewById(R.id.search_search_all_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		inputEditText = (ClearEditText) findViewById(R.id.search_search_all_view_input_editview);
		inputEditText.addTextChangedListener(textWatcher);
		
		notFoundPromptTextView = (TextView) findViewById(R.id.search_search_all_view_not_found_prompt_textview);
		// Start state: the type prompt is visible, while the results and the not-found text are
		// hidden until a non-empty keyword is entered.
		notFoundPromptTextView.setVisibility(View.GONE);
		
		searchTypePromptLayout = (LinearLayout) findViewById(R.id.search_search_all_view_search_type_prompt_layout_ll);
		searchTypePromptLayout.setVisibility(View.VISIBLE);
		
		resultScrollView = (ScrollView) findViewById(R.id.search_search_all_view_result_scrollview);
		resultScrollView.setOnTouchListener(new HideKeyboardTouchListener(this));
		resultScrollView.setVisibility(View.GONE);
		
		questionLayout = (LinearLayout) findViewById(R.id.search_search_all_view_question_layout_ll);
		communityLayout = (LinearLayout) findViewById(R.id.search_search_all_view_community_layout_ll);
		articleLayout = (LinearLayout) findViewById(R.id.search_search_all_view_article_layout_ll);
		projectLayout = (LinearLayout) findViewById(R.id.search_search_all_view_project_layout_ll);
		
		questionListView = (ListViewForScrollView) findViewById(R.id.search_search_all_view_question_listview);
		communityListView = (ListViewForScrollView) findViewById(R.id.search_search_all_view_community_listview);
		articleListView = (ListViewForScrollView) findViewById(R.id.search_search_all_view_article_listview);
		projectListView = (ListViewForScrollView) findViewById(R.id.search_search_all_view_project_listview);
		
		questionListView.setOnItemClickListener(questionItemClickListener);
		communityListView.setOnItemClickListener(communityItemClickListener);
		articleListView.setOnItemClickListener(articleItemClickListener);
		projectListView.setOnItemClickListener(projectItemClickListener);
	}
	
	private void initData() {
		userId = AuthStorage.getUid(this);
	}
	
	private void clearAdapters() {
		// Dropping the adapters removes the old rows. Hiding the sections means that only sections
		// the next reply fills will reappear.
		questionListView.setAdapter(null);
		communityListView.setAdapter(null);
		articleListView.setAdapter(null);
		projectListView.setAdapter(null);
		
		questionLayout.setVisibility(View.GONE);
		communityLayout.setVisibility(View.GONE);
		articleLayout.setVisibility(View.GONE);
		projectLayout.setVisibility(View.GONE);
	}
	
	private void onSearchTextChanged() {
		// A new keyword always clears the previous not-found message before the next reply
		// arrives.
		notFoundPromptTextView.setVisibility(View.GONE);
		
		keyword = inputEditText.getText().toString().trim();
		// Whitespace-only input counts as empty: "  " trims to "" and brings back the type prompt
		// without sending a request. The old adapters are left in place but stay out of view
		// behind the hidden scroll view.
		if (TextUtils.isEmpty(keyword)) {
			searchTypePromptLayout.setVisibility(View.VISIBLE);
			resultScrollView.setVisibility(View.GONE);
		} else {
			searchTypePromptLayout.setVisibility(View.GONE);
			
			// Clearing before the request keeps rows from an earlier keyword from being shown
			// under the new one.
			clearAdapters();
			
			resultScrollView.setVisibility(View.VISIBLE);
			search(keyword);
		}
		
	}
	
	/**
	 * The parameter shadows the field. The callback captures this final copy, so it knows which
	 * keyword its reply belongs to.
	 */
	private void search(final String keyword) {
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("keyword", keyword);
		
		InfoApi.search(this, values, new ApiCallback() {
			@Override
			@SuppressWarnings({ "unchecked" })
			public void onSuccess(Object t) {
				// Example: the user types "ab" and then "abc", and the reply for "ab" arrives
				// last. "ab" no longer equals the field value "abc", so that reply is ignored and
				// cannot overwrite the newer results.
				if (!keyword.equals(SearchAllActivity.this.keyword)) {
					return;
				}
				// This stays true unless at least one of the four lists has an item, and it
				// decides whether the not-found message appears.
				boolean isAllResultEmpty = true;
				@SuppressWarnings("rawtypes")
				HashMap hashMap = (HashMap)t;
				
				ArrayList<SearchResultBean> questions = (ArrayList<SearchResultBean>) hashMap.get("questions");
				if (CollectionUtils.size(questions) > 0) {
					isAllResultEmpty = false;
					// Each section gets its own adapter with the keyword, so matches can be
					// highlighted in its rows.
					questionListView.setAdapter(new SearchResultAdapter(getSelf(), questions, keyword));
					questionLayout.setVisibility(View.VISIBLE);
				}
				
				ArrayList<SearchResultBean> communities = (ArrayList<SearchResultBean>) hashMap.get("communities");
				if (CollectionUtils.size(communities) > 0) {
					isAllResultEmpty = false;
					communityListView.setAdapter(new SearchResultAdapter(getSelf(), communities, keyword));
					communityLayout.setVisibility(View.VISIBLE);
				}
				
				ArrayList<SearchResultBean> articles = (ArrayList<SearchResultBean>) hashMap.get("articles");
				if (CollectionUtils.size(articles) > 0) {
					isAllResultEmpty = false;
					articleListView.setAdapter(new SearchResultAdapter(getSelf(), articles, keyword));
					articleLayout.setVisibility(View.VISIBLE);
				}
				
				ArrayList<SearchResultBean> projects = (ArrayList<SearchResultBean>) hashMap.get("projects");
				if (CollectionUtils.size(projects) > 0) {
					isAllResultEmpty = false;
					projectListView.setAdapter(new SearchResultAdapter(getSelf(), projects, keyword));
					projectLayout.setVisibility(View.VISIBLE);
				}
				
				if (isAllResultEmpty) {
					// Only when all four sections are empty is the whole scroll view hidden. The
					// keyword inside the message is highlighted in the text_match color.
					resultScrollView.setVisibility(View.GONE);
					Spanned text = HtmlUtils.highlightKeyword(getSelf(), "没有找到“" + keyword + "”相关结果", keyword,
							R.string.text_match_color_string);
					notFoundPromptTextView.setText(text);
					notFoundPromptTextView.setVisibility(View.VISIBLE);
				}
			};
			@Override
			public void onFailure(String message) {
				// Failures and errors only show a toast. The results area stays visible with every
				// section hidden.
				ToastUtils.show2(getSelf(), message);
			};
			@Override
			public void onError(int code, String message) {
				ToastUtils.show2(getSelf(), message);
			};
		});
	}
	
	/**
	 * Builds rows for one section. The row layout is chosen by the runtime type of each item, so
	 * one adapter class serves all four sections.
	 */
	private class SearchResultAdapter extends BaseAdapter {
		private ArrayList<SearchResultBean> items;
		private Context context;
		private String keyword;
		
		public SearchResultAdapter(Context context, ArrayList<SearchResultBean> items, String keyword) {
			super();
			this.items = items;
			this.context = context;
			this.keyword = keyword;
		}

		// at most three results, plus a "more" footer when there are three or more
		@Override
		public int getCount() {
			int count = CollectionUtils.size(items);
			// Example: 5 results give 4 rows (3 results plus the footer), exactly 3 results also
			// give 4 rows, and 2 results give 2 rows with no footer.
			return count >= 3 ? 4 : count;
		}

		@Override
		public Object getItem(int position) {
			// Position 3 is the footer, so it returns an empty string instead of a result bean.
			return position <= 2 ? items.get(position) : "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = null;
			// The footer row is inflated fresh each time rather than built from convertView.
			if (position == 3) {
				resultView = LayoutInflater.from(context).inflate(R.layout.listview_item_footer_search_more, null);
			} else {
				SearchResultBean item = (SearchResultBean) getItem(position);
				// If an item is none of the four types, resultView stays null.
				if (item instanceof QuestionInfo) {
					resultView = buildQuestionView(convertView, (QuestionInfo) item, position, parent);
				} else if (item instanceof CommunityInfo) {
					resultView = buildCommunityView(convertView, (CommunityInfo) item, position, parent);
				} else if (item instanceof Article) {
					resultView = buildArticleView(convertView, (Article) item, position, parent);
				} else if (item instanceof ProjectInfo) {
					resultView = buildProjectView(convertView, (ProjectInfo) item, position, parent);
				}
			}
			
			return resultView;
		}
		
		private View buildQuestionView(View convertView, QuestionInfo question, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_question, position);
			holder.setText(R.id.listview_item_title_textview,
					HtmlUtils.highlightKeyword(context, question.getTitle(), keyword, R.string.text_match_color_string));
			// Example: a question with 5 answers gets the subtitle "5个方案".
			String subTitleText = String.format("%d个方案", question.getCount_answer());
			holder.setText(R.id.listview_item_subtitle_textview, subTitleText);
			return holder.getConvertView();
		}
		
		private View buildCommunityView(View convertView, CommunityInfo community, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_community, position);
			
			ImageView imageView = (ImageView) holder.getView(R.id.listview_item_imageview);
			TextView titleTextView = (TextView) holder.getView(R.id.listview_item_title_textview);
			TextView subtitleTextView = (TextView) holder.getView(R.id.listview_item_subtitle_textview);
			
			ImageLoaderUtils.displayAvatar(imageView, community.getHead_img());
			titleTextView.setText(
					HtmlUtils.highlightKeyword(context, community.getName(), keyword,
							R.string.text_match_color_string));
			subtitleTextView.setText(
					HtmlUtils.highlightKeyword(context, community.getNote().trim(), keyword,
							R.string.text_match_color_string));
			return holder.getConvertView();
		}
		
		private View buildArticleView(View convertView, Article article, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_article, position);
			
			ImageView logoImageView = (ImageView) holder.getView(R.id.listview_item_logo_imageview);
			TextView nameTextView = (TextView) holder.getView(R.id.listview_item_name_textview);
			TextView textTextView = (TextView) holder.getView(R.id.listview_item_text_textview);
			NineGridLayout imagesGridLayout = (NineGridLayout) holder.getView(R.id.listview_item_images_gridlayout);
			
			ImageLoaderUtils.displayAvatar(logoImageView, article.getUser().getHead_img());
			nameTextView.setText(article.getUser().getName());
			// HTML is stripped from the content first. The plain text is then passed with the
			// keyword and 10 to truncateBefore, and the keyword is highlighted in what comes back.
			String truncatedText = StringUtils.truncateBefore(StringUtils.stripHtml(article.getContent()),keyword, 10);
			textTextView.setText(
					HtmlUtils.highlightKeyword(context, truncatedText, keyword,
							R.string.text_match_color_string));
			ArrayList<String> imgs = article.getImgs();
			// The image grid appears only when the article has images. Its children are made
			// non-clickable, so touches are left to the list row.
			if (CollectionUtils.isEmpty(imgs)) {
				imagesGridLayout.setVisibility(View.GONE);
			} else {
				imagesGridLayout.setVisibility(View.VISIBLE);
				imagesGridLayout.setChildrenViewClickable(false);
				imagesGridLayout.setImagesData(imgs);
			}
			
			return holder.getConvertView();
		}
		
		private View buildProjectView(View convertView, ProjectInfo project, int position, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, parent, R.layout.listview_item_search_result_project, position);
			Spanned nameText = HtmlUtils.highlightKeyword(context, project.getName(), keyword,
					R.string.text_match_color_string);
			// The project id is shown as "P" followed by eight zero-padded digits, for example id
			// 1234 becomes "P00001234". It is highlighted as well, so a keyword that matches the
			// number stands out.
			Spanned numberText = HtmlUtils.highlightKeyword(context, String.format("P%08d", project.getId()), keyword,
					R.string.text_match_color_string);
			
			holder.setText(R.id.listview_item_name_textview, nameText);
			holder.setText(R.id.listview_item_number_textview, numberText);
			holder.setText(R.id.listview_item_opposite_role_textview, ProjectStrings.getPartyName(project));
			holder.setText(R.id.listview_item_status_textview, ProjectStrings.getStatusText(project));
			
			return holder.getConvertView();
		}
	}
	
	private AdapterView.OnItemClickListener questionItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The footer check must come first, because getItem(3) returns a string and the cast
			// below would fail on it.
			if (position == 3) {
				Intent intent = new Intent(getSelf(), SearchQuestionActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);
				return;
			}
			// For rows 0 to 2, the item comes back from the section's own adapter and is cast to
			// that section's type.
			Adapter adapter = parent.getAdapter();
			QuestionInfo question = (QuestionInfo) adapter.getItem(position);
			ActivityNavigator.openQuestionDetail(getSelf(), question.getId());
		}
	};
	
	private AdapterView.OnItemClickListener communityItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == 3) {
				Intent intent = new Intent(getSelf(), SearchCommunityActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);
				return;
			}
			Adapter adapter = parent.getAdapter();
			CommunityInfo community = (CommunityInfo) adapter.getItem(position);
			ActivityNavigator.openCommunityArticles(getSelf(), community.getCid());
		}
	};
	
	private AdapterView.OnItemClickListener articleItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == 3) {
				Intent intent = new Intent(getSelf(), SearchArticleActivity.class);
				// The article screen reads its keyword under EXTRA_KEYWORD, while the other three
				// screens receive the literal "keyword" key.
				intent.putExtra(SearchArticleActivity.EXTRA_KEYWORD, keyword);
				startActivity(intent);
				return;
			}
			Adapter adapter = parent.getAdapter();
			Article article = (Article) adapter.getItem(position);
			ActivityNavigator.openArticle(getSelf(), article);
		}
	};
	
	private AdapterView.OnItemClickListener projectItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == 3) {
				Intent intent = new Intent(getSelf(), SearchProjectActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);
				return;
			}
			Adapter adapter = parent.getAdapter();
			ProjectInfo project = (ProjectInfo) adapter.getItem(position);
			ActivityNavigator.openProject(getSelf(), project);
		}
	};
	
	private TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every change, including one made by the clear control of ClearEditText, starts a new
			// search. Only the reply that matches the latest keyword is applied.
			onSearchTextChanged();
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_search_all_view_back_imageview:
			this.finish();
			break;
		default:
			break;
		}
	}
}
