/*
 * A topic picker: typing searches TopicService for matching topics, and tapping a suggestion adds
 * it as a tag in the TagGroup. Tags are capped at maxTopics, and exact duplicates are ignored.
 * Every text change hides the old suggestions and sends a new request. A response is used only if
 * the input still holds the same trimmed keyword, so late answers to older keywords are dropped.
 * Done returns the tag names as a string ArrayList under EXTRA_CHOOSED_TOPICS. The Done button is
 * enabled after a tag is added and disabled again when the last tag is removed.
 */
package com.melderio.yingxia.activity.selector;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.HideKeyboardTouchListener;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.TopicService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.HtmlUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.TagGroup;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;

public class ChooseTopicActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Upper limit on tags; when the caller sends nothing, it is 5.
	 */
	public static final String EXTRA_MAX_NUM = "max_num";
	public static final String EXTRA_CHOOSED_TOPICS = "choosed_topics";

	private ImageView backImageView;
	private TextView doneTextView;

	private TagGroup tagGroup;

	private ClearEditText inputEditText;
	private ListView suggestionListView;

	private TextView promptTextView;
	private int maxTopics;
	private String uid;

	/**
	 * Each keystroke, and each programmatic setText, runs a new search.
	 */
	private TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			searchKeyword();
		}
	};

	/**
	 * Clearing the input fires the text watcher with an empty keyword, which hides the prompt and
	 * sends no request. The keyboard is then shown again so the user can type the next topic.
	 */
	private AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TopicInfo topic = (TopicInfo) ((Adapter) parent.getAdapter()).getItem(position);
			addTag(topic.getName());
			inputEditText.setText("");
			KeyboardUtil.showKeyboard(inputEditText);
		}
	};

	private TagGroup.OnTagChangeListener tagChangeListener = new TagGroup.OnTagChangeListener() {
		@Override
		public void onTagAdded(TagGroup tagGroup, String tag) {
		}

		@Override
		public void onTagRemoved(TagGroup tagGroup, String tag) {
			// Done stays enabled while at least one tag remains.
			doneTextView.setEnabled(tagGroup.getTags().length > 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selector_choose_topic_view);

		// The uid and the limit are read before the views are wired, since searches and addTag use
		// them.
		initConfig();
		initViews();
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

	/**
	 * 初始化配置。
	 */
	private void initConfig() {
		uid = AuthStorage.getUid(this);
		maxTopics = getIntent().getIntExtra(EXTRA_MAX_NUM, 5);
	}

	/**
	 * 初始化界面。
	 */
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.selector_choose_topic_view_back_imageview);
		backImageView.setOnClickListener(this);

		doneTextView = (TextView) findViewById(R.id.selector_choose_topic_view_done_textview);
		doneTextView.setOnClickListener(this);
		doneTextView.setEnabled(false);

		tagGroup = (TagGroup) findViewById(R.id.selector_choose_topic_view_taggroup);
		tagGroup.setOnTagChangeListener(tagChangeListener);

		inputEditText = (ClearEditText) findViewById(R.id.selector_choose_topic_view_input_clearedittext);
		inputEditText.addTextChangedListener(textWatcher);

		promptTextView = (TextView) findViewById(R.id.selector_choose_topic_view_prompt_textview);
		promptTextView.setVisibility(View.GONE);
		promptTextView.setText(null);

		suggestionListView = (ListView) findViewById(R.id.selector_choose_topic_view_listview);
		suggestionListView.setVisibility(View.GONE);
		// Touching the suggestion list hides the keyboard.
		suggestionListView.setOnTouchListener(new HideKeyboardTouchListener(this));
		suggestionListView.setOnItemClickListener(suggestionClickListener);
	}

	/**
	 * 只有话题总数没到上限，则添加新话题到tag group。
	 * 
	 * @param topic
	 *            新话题。
	 */
	private void addTag(String topic) {
		// Rebuilds the full tag list from the group's current tags plus the new one, then replaces
		// the group's tags.
		boolean isDuplicated = false;
		String[] existingTopics = tagGroup.getTags();
		// At the limit, for example 5 tags with maxTopics 5, a toast is shown, and neither a new
		// nor a duplicate topic is added.
		if (existingTopics.length == maxTopics) {
			ToastUtils.showResource(this, R.string.add_topic_reached_upper_limit);
		} else {
			ArrayList<String> topics = new ArrayList<String>();
			for (String existingTopic : existingTopics) {
				topics.add(existingTopic);
				// The duplicate check is an exact, case-sensitive string match; a duplicate leaves
				// the tags and the Done button as they were.
				if (existingTopic.equals(topic)) {
					isDuplicated = true;
				}
			}
			if (!isDuplicated) {
				topics.add(topic);
				tagGroup.setTags(topics);
				doneTextView.setEnabled(true);
			}
		}
	}

	/**
	 * 搜索关键词。
	 */
	private void searchKeyword() {
		// Old suggestions are hidden and detached before each search, so no stale results show
		// while a request is running. A blank or whitespace-only keyword hides the prompt and
		// sends no request.
		suggestionListView.setVisibility(View.GONE);
		String keyword = inputEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			promptTextView.setVisibility(View.VISIBLE);
			promptTextView.setText(getString(R.string.in_searching));
			suggestionListView.setAdapter(null);
			requestTopics(keyword);
		} else {
			promptTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 请求获得话题列表。
	 * 
	 * @param keyword
	 *            关键词。
	 */
	private void requestTopics(final String keyword) {
		ContentValues params = new ContentValues();
		params.put("uid", uid);
		params.put("keyword", keyword);
		TopicService.searchTopics(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object responseObject) {
				// Compares against the input's current trimmed text; a response for an older
				// keyword is ignored.
				if (!keyword.equals(inputEditText.getText().toString().trim())) {
					return;
				}
				ArrayList<TopicInfo> topics = (ArrayList<TopicInfo>) responseObject;
				if (CollectionUtils.size(topics) > 0) {
					promptTextView.setVisibility(View.GONE);
					suggestionListView.setAdapter(new TopicAdapter(getSelf(), topics, keyword));
					suggestionListView.setVisibility(View.VISIBLE);
				} else {
					// With no matches, the prompt stays visible and shows this message with the
					// keyword highlighted, while the list stays hidden.
					String prompt = "没有找到“" + keyword + "”相关结果";
					Spanned s = HtmlUtils.highlightKeyword(getSelf(), prompt, keyword, R.string.text_match_color_string);
					promptTextView.setText(s);
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				ToastUtils.show2(getSelf(), errorMessage);
				// On failure the message is shown as a toast and the "searching" prompt is hidden.
				promptTextView.setVisibility(View.GONE);
				promptTextView.setText(null);
			}

			@Override
			public void onError(int errorNo, String strRes) {
				ToastUtils.show2(getSelf(), strRes);
				promptTextView.setVisibility(View.GONE);
				promptTextView.setText(null);
			}
		});
	}

	/**
	 * 话题选择完毕，退出界面。
	 */
	private void finishWithTopics() {
		ArrayList<String> topics = new ArrayList<String>();
		String[] topicArray = tagGroup.getTags();
		for (String topic : topicArray) {
			topics.add(topic);
		}
		Intent intent = new Intent();
		// The tags are stored as an ArrayList of strings, in the order the group returns them.
		intent.putExtra(EXTRA_CHOOSED_TOPICS, topics);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.selector_choose_topic_view_back_imageview:
			finish();
			break;
		case R.id.selector_choose_topic_view_done_textview:
			finishWithTopics();
			break;
		default:
			break;
		}
	}

	/** 搜索关键词的adapter */
	private class TopicAdapter extends BaseListAdapter<TopicInfo> {
		private String keyword;

		/**
		 * Keeps the keyword of its own search, so each topic name is highlighted with the text
		 * that produced it.
		 */
		public TopicAdapter(Context context, ArrayList<TopicInfo> dataSet, String keyword) {
			super(context, R.layout.listview_item_search_result_topic, dataSet);
			this.keyword = keyword;
		}

		@Override
		public void bindView(ViewHolder holder, TopicInfo item, int position) {
			holder.setText(R.id.listview_item_textview, HtmlUtils.highlightKeyword(context, item.getName(), keyword, R.string.text_match_color_string));
		}
	}
}
