/*
 * Shows a question search screen. Each edit of the input box hides the result and not-found views;
 * if the trimmed keyword is not empty, it sends a search of type "question" with the stored user
 * id. A reply is used only while its keyword still matches the box. A non-empty list gets a fresh
 * adapter that highlights the keyword in each title, an empty one shows a highlighted not-found
 * message, and failures show a toast. A keyword passed in the launching intent is typed into the
 * box, which starts the first search through the same text watcher.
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
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.SearchResultBean;
import com.melderio.yingxia.listener.HideKeyboardTouchListener;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.HtmlUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.melderio.yingxia.service.api.InfoApi;
import com.melderio.yingxia.callback.ApiCallback;
import com.paging.listview.PagingListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 搜索方案页面
 */
public class SearchQuestionActivity extends MyBaseActivity implements View.OnClickListener {

	/** 用户ID */
	private String uid;
	/**关键词 */
	public static final String KEYWORD_EXTRA = "keyword";
	/** 后退 */
	private ImageView backImageView;
	/** 输入框 */
	private ClearEditText inputEditText;
	/** 相关方案文章 */
	private PagingListView questionListView;
	/** 未找到 */
	private TextView notFoundTextView;
	/** 搜索结果->方案文章 */
	private LinearLayout resultLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_search_question_view);
		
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

	/**
	 * 初始化页面
	 */
	private void initViews(){
		backImageView=(ImageView)findViewById(R.id.search_search_question_view_back_imageview);
		backImageView.setOnClickListener(this);
		inputEditText=(ClearEditText)findViewById(R.id.search_search_question_view_input_editview);
		// The watcher is attached here, before initData runs, so that setting the intent's keyword
		// into the box already fires a search.
		inputEditText.addTextChangedListener(textWatcher);
		notFoundTextView=(TextView)findViewById(R.id.search_search_question_view_not_found_prompt_textview);
		// Both result views start hidden and are hidden again on every edit; only a search reply
		// makes one of them visible.
		notFoundTextView.setVisibility(View.GONE);
		resultLayout=(LinearLayout)findViewById(R.id.search_search_question_view_result_layout_ll);
		resultLayout.setVisibility(View.GONE);
		questionListView=(PagingListView)findViewById(R.id.search_search_question_view_question_listview);
		// Paging stays off: all results come from a single request, and no more-items loader is
		// set.
		questionListView.setHasMoreItems(false);
		questionListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		// Row taps open the detail screen for the tapped item's id.
		questionListView.setOnItemClickListener(itemClickListener);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		// The uid is read once here and sent with every search request from this screen.
		uid=AuthStorage.getUid(this);
		
		Intent intent=getIntent();
		if(intent!=null){
			String keyword=intent.getStringExtra(KEYWORD_EXTRA);
			// A missing or empty keyword only brings up the keyboard; no search is sent until the
			// user types.
			if(TextUtils.isEmpty(keyword)){
				KeyboardUtil.showKeyboard(inputEditText);
			}else{
				// setText triggers textWatcher, which calls searchFromInput, so the passed keyword
				// is searched at once. setSelection puts the cursor at the end, e.g. keyword "abc"
				// gives position 3.
				inputEditText.setText(keyword);
				inputEditText.setSelection(keyword.length());
				inputEditText.requestFocus();
			}
		}
	}
	
	/**
	 * 搜索关键词
	 */
	private void searchFromInput(){
		// Hiding both views first means a cleared box shows neither old results nor an old
		// not-found message.
		notFoundTextView.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
		// The text is trimmed, so input of only spaces counts as empty and sends nothing.
		String keyword=inputEditText.getText().toString().trim();
		if(!TextUtils.isEmpty(keyword)){
			// The old adapter is dropped before the request so stale rows are not shown while
			// waiting. For an empty keyword the old adapter stays, but its layout is hidden.
			questionListView.setAdapter(null);
			searchQuestions(keyword);
		}
	}
	
	/**
	 * 搜索方案
	 * @param keyword  关键词
	 */
	private void searchQuestions(final String keyword){
		// The request carries three fields: the user id, the keyword and a fixed search_type of
		// "question".
		ContentValues params=new ContentValues();
		params.put("uid", uid);
		params.put("keyword", keyword);
		params.put("search_type", "question");
		
		InfoApi.search(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				// A reply for a keyword that is no longer in the input box is dropped.
				if(!keyword.equals(inputEditText.getText().toString().trim())){
					return;
				}
				HashMap<String, Object> resultMap=(HashMap<String,Object>)response;
				// The reply map's "questions" entry holds the list. A size above zero takes the
				// result branch; anything else takes the not-found branch.
				ArrayList<SearchResultBean> questions=(ArrayList<SearchResultBean>)resultMap.get("questions");
				if(CollectionUtils.size(questions)>0){
					// Each reply gets a new adapter holding that reply's list and keyword, and the
					// keyword is used for highlighting in every row.
					questionListView.setAdapter(new SearchQuestionAdapter(getSelf(), questions, keyword));
					resultLayout.setVisibility(View.VISIBLE);
				}else{
					// For keyword "abc" the message reads 没有找到“abc”相关结果, with "abc" coloured by
					// text_match_color_string.
					Spanned errorSpanned = HtmlUtils.highlightKeyword(getSelf(),"没有找到“"+keyword+"”相关结果", keyword, R.string.text_match_color_string);
					notFoundTextView.setText(errorSpanned);
					notFoundTextView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(String errorMessage) {
				// Failure and error only show a toast; both result views stay hidden, as
				// searchFromInput left them.
				ToastUtils.show2(getSelf(), errorMessage);
			}
			
			@Override
			public void onError(int errorNo, String errorMessage) {
				ToastUtils.show2(getSelf(), errorMessage);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**后退 */
		case R.id.search_search_question_view_back_imageview:
			finish();
			break;

		default:
			break;
		}
	}
	
	private TextWatcher textWatcher=new SimpleTextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every text change sends a request. Replies that arrive for an outdated keyword are
			// dropped by the check in onSuccess.
			searchFromInput();
		}
		
	};
	
	/**
	 * 列表item的点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Adapter adapter = parent.getAdapter();
			// Items are read back as QuestionInfo, the same type getView binds, and only the id is
			// passed on.
			QuestionInfo questionInfo = (QuestionInfo) adapter.getItem(position);
		
			ActivityNavigator.openQuestionDetail(getSelf(), questionInfo.getId());
		}
	};
	
	
	/**
	 * 搜索结果->逛问答适配器
	 */
	private class SearchQuestionAdapter extends BaseAdapter{
		/** 问答 */
		private ArrayList<SearchResultBean> questions;
		/** 上下文 */
		private Context context;
		/** 关键字 */
		private String keyword;
		
		/**
		 * The adapter keeps the list it is given and does not copy it; getCount reports its size
		 * through CollectionUtils.size.
		 */
		public SearchQuestionAdapter(Context context,ArrayList<SearchResultBean> questions,String keyword){
			this.questions = questions;
			this.context=context;
			this.keyword = keyword;
		}
		
		@Override
		public int getCount() {
			return CollectionUtils.size(questions);
		}

		@Override
		public Object getItem(int arg0) {
			// The position indexes the list directly, so it must lie below getCount.
			return questions.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as the item id.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			QuestionInfo item = (QuestionInfo) getItem(position);
			View view = bindView(convertView, item, position, arg2);
			return view;
		}
		
		private View bindView(View contentView, QuestionInfo item,
				int position, ViewGroup parentViewGroup) {
			// ViewHolder.get is given the recycled view, so scrolled-off rows can be reused rather
			// than inflated again.
			ViewHolder viewHolder = ViewHolder.get(context, contentView,
					parentViewGroup, R.layout.listview_item_search_result_question, position);
			//高亮显示关键字
			viewHolder.setText(R.id.listview_item_title_textview,
					HtmlUtils.highlightKeyword(context, item.getTitle(),keyword,R.string.text_match_color_string));
		
			// The answer count fills the subtitle, e.g. a count of 3 gives "3个方案".
			viewHolder.setText(R.id.listview_item_subtitle_textview,
					String.format("%d个方案", item.getCount_answer()));
			return viewHolder.getConvertView();
		}
		
	}
}
