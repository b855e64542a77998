/*
 * Shows one question with its author, topics, images, counts, related questions and a paged list
 * of answers, and offers follow, invite, answer, share, edit, report and delete. loadQuestion
 * fetches the detail, the first page of answers and the related questions in one call, then
 * rebinds everything. Later pages come from loadMoreAnswers, keyed by the id of the last answer
 * held. The question field is null until that first load succeeds, and most actions read it.
 * Changes made elsewhere come back in two ways: results from the screens this one starts, and app
 * broadcasts for updated or deleted answers, routed through a weakly held handler.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.create.CreateAnswerActivity;
import com.melderio.yingxia.activity.selector.ChooseUserActivity;
import com.melderio.yingxia.activity.update.UpdateQuestionActivity;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.listener.GridItemClickListener;
import com.melderio.yingxia.listener.OnTagClickListener;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ShareContentFactory;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.ThreeGridLayout;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查看需求(问题)的详细内容及其方案(回答)
 */
public class ReadQuestionDetailActivity extends MyBaseActivity implements
		View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {

	/**
	 * 问题ID
	 */
	public static final String QUESTION_ID_EXTRA = "question_id";

	/**
	 * Request codes are told apart in onActivityResult, where the update request is handled
	 * whatever its result code.
	 */
	private static final int REQUEST_ADD_ANSWER = 0;
	private static final int REQUEST_INVITE_USER = 1;
	private static final int REQUEST_SHARE_USER = 2;
	private static final int REQUEST_UPDATE_QUESTION = 3;

	/**
	 * 更多菜单的位置：前三项按share_menu_string_array的顺序，其后为编辑/举报、删除
	 */
	private static final int MENU_SHARE_WEIXIN = 0;
	private static final int MENU_SHARE_WEIXIN_CIRCLE = 1;
	private static final int MENU_SHARE_YINGXIA = 2;
	/**
	 * Position 3 is edit for the author and report for anyone else, matching the item showMoreMenu
	 * appends there; position 4 is only offered to the author.
	 */
	private static final int MENU_UPDATE_OR_REPORT = 3;
	private static final int MENU_DELETE = 4;

	/**
	 * 举报类型：问题
	 */
	private static final int REPORT_TYPE_QUESTION = 5;

	/**
	 * Stored as a string and parsed back to a number in isMyQuestion.
	 */
	private String currentUid;
	/**
	 * Defaults to 0 when the extra is missing; sent as id in every request.
	 */
	private long questionId;

	/**
	 * Null until loadQuestion succeeds and replaced on every reload; the counts, click handlers
	 * and onActivityResult all read it.
	 */
	private QuestionDetail question;

	/**
	 * 友盟分享服务
	 */
	private final UMSocialService umengService = UMServiceFactory.getUMSocialService("com.umeng.share");

	private ImageView moreImageView;

	private TextView titleView;
	private TextView topicsView;
	private TextView descView;
	private ThreeGridLayout imagesLayout;
	private ImageView userLogoView;
	private TextView userNameView;
	private TextView userNoteView;
	private TextView timeView;
	private TextView followCountView;
	private TextView answerCountView;
	private LinearLayout relateLayout;

	private PagingListView listView;
	private AnswerAdapter adapter;
	/**
	 * handleBroadcast looks up answer positions in this list and then changes the adapter at the
	 * position found.
	 */
	private ArrayList<AnswerInfo> answers = new ArrayList<AnswerInfo>();

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private YXBroadcastReceiver receiver;

	private TextView followView;

	private NetworkLoadingLayout loadingLayout;

	/**
	 * With a header added, parent.getAdapter() is the list's wrapping adapter, which accounts for
	 * the header row, so getItem(position) yields the clicked answer without an offset.
	 */
	private AdapterView.OnItemClickListener answerClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AnswerInfo answer = (AnswerInfo) parent.getAdapter().getItem(position);
			AnalyticsEvents.onEvent(getSelf(), "questiondetail_answeritem_cli");
			ActivityNavigator.openAnswerInfo(getSelf(), answer.getId());
		}
	};

	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions 0 to 2 are the share entries, all logged under one share event.
			if (position < MENU_UPDATE_OR_REPORT) {
				AnalyticsEvents.onEvent(getSelf(), "questiondetail_share_cli");
			}
			switch (position) {
			case MENU_SHARE_WEIXIN:
				shareToWeixin(false);
				break;
			case MENU_SHARE_WEIXIN_CIRCLE:
				shareToWeixin(true);
				break;
			case MENU_SHARE_YINGXIA:
				// Sharing inside the app first picks a user; the choice returns to
				// onActivityResult as REQUEST_SHARE_USER and goes to shareToUser.
				ImagePicker.chooseUser(getSelf(), REQUEST_SHARE_USER);
				break;
			case MENU_UPDATE_OR_REPORT:
				if (isMyQuestion()) {
					AnalyticsEvents.onEvent(getSelf(), "questiondetail_update_cli");
					Intent intent = new Intent(getSelf(), UpdateQuestionActivity.class);
					// The whole detail is passed so the edit screen starts from the current
					// values.
					intent.putExtra("question_detail", question);
					startActivityForResult(intent, REQUEST_UPDATE_QUESTION);
				} else {
					AnalyticsEvents.onEvent(getSelf(), "questiondetail_report_cli");
					ActivityNavigator.openReport(getSelf(), REPORT_TYPE_QUESTION, questionId);
				}
				break;
			case MENU_DELETE:
				AnalyticsEvents.onEvent(getSelf(), "questiondetail_del_cli");
				confirmDelete();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_question_detail_view);

		// initViews must run first, because the receiver and loadQuestion's callbacks write into
		// the views and adapter it creates.
		initViews();
		initData();
		registerAnswerReceiver();
		// The layout stays in the loading state until loadQuestion's callback switches it to
		// content or error.
		loadingLayout.showLoading();
		loadQuestion();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImagePicker.unregisterReceiver(this, receiver);
	}

	private void initViews() {
		findViewById(R.id.info_read_question_detail_view_back_imageview).setOnClickListener(this);
		moreImageView = (ImageView) findViewById(R.id.info_read_question_detail_view_more_imageview);
		moreImageView.setOnClickListener(this);

		// The question itself sits in a header view above the answers, so it scrolls together with
		// them.
		View headerView = View.inflate(this, R.layout.header_view_question_detail, null);
		titleView = (TextView) headerView.findViewById(R.id.header_view_question_detail_title_textview);
		topicsView = (TextView) headerView.findViewById(R.id.header_view_question_detail_topics_textview);
		descView = (TextView) headerView.findViewById(R.id.header_view_question_detail_desc_textview);
		imagesLayout = (ThreeGridLayout) headerView.findViewById(R.id.header_view_question_detail_images_gridlayout);
		imagesLayout.setOnChildrenClickListener(new GridItemClickListener());
		timeView = (TextView) headerView.findViewById(R.id.header_view_question_detail_time_textview);
		followCountView = (TextView) headerView.findViewById(R.id.header_view_question_detail_count_follow_textview);
		followCountView.setOnClickListener(this);
		answerCountView = (TextView) headerView.findViewById(R.id.header_view_question_detail_count_answer_textview);
		headerView.findViewById(R.id.content_view_userinfosimple_layout_ll).setOnClickListener(this);
		userLogoView = (ImageView) headerView.findViewById(R.id.content_view_userinfosimple_logo_imageview);
		userNameView = (TextView) headerView.findViewById(R.id.content_view_userinfosimple_name_textview);
		userNoteView = (TextView) headerView.findViewById(R.id.content_view_userinfosimple_note_textview);
		relateLayout = (LinearLayout) headerView.findViewById(R.id.header_view_question_detail_relate_layout_ll);

		listView = (PagingListView) findViewById(R.id.info_read_question_detail_view_paginglistview);
		// Added before setAdapter and marked not selectable, so taps on it do not reach
		// answerClickListener.
		listView.addHeaderView(headerView, null, false);
		adapter = new AnswerAdapter(this, answers);
		listView.setAdapter(adapter);
		// Paging stays off until the first load reports whether more answers exist.
		listView.setHasMoreItems(false);
		listView.setOnItemClickListener(answerClickListener);
		listView.setPagingableListener(new PagingListView.Pagingable() {

			@Override
			public void onLoadMoreItems() {
				loadMoreAnswers();
			}
		});

		followView = (TextView) findViewById(R.id.info_read_question_detail_view_follow_textview);
		followView.setOnClickListener(this);
		findViewById(R.id.info_read_question_detail_view_invite_textview).setOnClickListener(this);
		findViewById(R.id.info_read_question_detail_view_answer_textview).setOnClickListener(this);

		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}

	private void initData() {
		currentUid = AuthStorage.getUid(this);
		questionId = getIntent().getLongExtra(QUESTION_ID_EXTRA, 0);
	}

	private boolean isMyQuestion() {
		// Decides whether the viewer wrote the question, which chooses edit and delete over report
		// in the menu; it needs question to be loaded.
		return question.getUid() == Long.valueOf(currentUid);
	}

	private void bindQuestionData() {
		// The more button appears only once there is a question to act on.
		moreImageView.setVisibility(View.VISIBLE);
		titleView.setText(question.getTitle());
		// Topics and images are hidden when absent, so a plain question shows only its title,
		// description and author.
		topicsView.setVisibility(CollectionUtils.size(question.getTopics()) > 0 ? View.VISIBLE
				: View.GONE);
		topicsView.setText(StringUtils.highlightTags(this, topicsView,
				StringUtils.toTagString(question.getTopics()), getResources().getColor(R.color.theme),
				getResources().getColor(R.color.item_clicked_bg), new OnTagClickListener() {

					@Override
					public void onTagClick(String tag) {
						AnalyticsEvents.onEvent(getSelf(), "questiondetail_topic_cli");
						ActivityNavigator.openTopic(getSelf(), tag);
					}
				}));
		descView.setText(question.getDesc());
		imagesLayout.setVisibility(CollectionUtils.size(question.getImgs()) > 0 ? View.VISIBLE
				: View.GONE);
		imagesLayout.setImagesData(question.getImgs());
		ImageLoaderUtils.displayAvatar(userLogoView, question.getUser().getHead_img());
		userNameView.setText(question.getUser().getName());
		userNoteView.setText(question.getUser().getNote());
		timeView.setText(DateUtils2.formatRelativeSeconds(question.getT_create()));
		bindCounts();
	}

	private void bindCounts() {
		followCountView.setText(question.getCount_follow() + "人关注");
		answerCountView.setText(question.getCount_answer() + "个方案");
		// The button reads as unfollow while the viewer follows, so its text tracks my_follow
		// after every change.
		followView.setText(question.getMy_follow() ? "取消关注" : getString(R.string.follow));
	}

	// 相关需求(服务器按共同话题给出)，每条打开其详情；重新加载时先去掉旧的
	private void bindRelateQuestions(ArrayList<QuestionInfo> relateQuestions) {
		// Removes every child after the first, so the first child stays and only the rows from an
		// earlier load are dropped.
		relateLayout.removeViews(1, relateLayout.getChildCount() - 1);
		relateLayout.setVisibility(CollectionUtils.size(relateQuestions) > 0 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < CollectionUtils.size(relateQuestions); i++) {
			final QuestionInfo relate = relateQuestions.get(i);
			// Each row is inflated fresh, with no recycled view, and added straight to the layout.
			ViewHolder holder = ViewHolder.get(this, null, null, R.layout.listview_item_question, i);
			holder.setText(R.id.listview_item_title_textview, relate.getTitle());
			holder.setText(R.id.listview_item_subtitle_textview,
					String.format("%d个方案", relate.getCount_answer()));
			holder.setText(R.id.listview_item_create_time_textview,
					DateUtils2.formatRelativeSeconds(relate.getT_create()));
			// relate is final per iteration, so each row's click opens its own question.
			holder.getConvertView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsEvents.onEvent(getSelf(), "questiondetail_recommenditem_cli");
					ActivityNavigator.openQuestionDetail(getSelf(), relate.getId());
				}
			});
			relateLayout.addView(holder.getConvertView());
		}
	}

	// 回答页面点赞、收藏或删除回答后，同步列表中的回答
	private void registerAnswerReceiver() {
		// The handler holds the activity only weakly, so a broadcast arriving after the activity
		// is gone is ignored.
		receiver = new YXBroadcastReceiver(new ActivityHandler(this));
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.yingxia.ACTION_UPDATE_ANSWER");
		filter.addAction("com.melderio.yingxia.ACTION_DELETE_ANSWER");
		// Only the two answer actions are delivered here.
		AppBroadcasts.registerReceiver(this, receiver, filter);
	}

	private void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ANSWER")) {
			AnswerInfo answer = (AnswerInfo) intent.getSerializableExtra("answer_info");
			// A missing answer extra, or one not in the current list, leaves the list untouched; a
			// match is replaced in place with the newer copy.
			int index = answer == null ? -1 : BeanHelper.getAnswerInfoIndexById(answers, answer.getId());
			if (index != -1) {
				adapter.replaceItem(index, answer);
			}
		} else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ANSWER")) {
			// A missing answer_id defaults to -1; when a listed answer is removed, the answer
			// count drops by one and is redrawn, for example from 5 to 4.
			int index = BeanHelper.getAnswerInfoIndexById(answers, intent.getLongExtra("answer_id", -1));
			if (index != -1) {
				adapter.removeItem(index);
				question.setCount_answer(question.getCount_answer() - 1);
				bindCounts();
			}
		}
	}

	private void loadQuestion() {
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", questionId);
		QuestionService.getQuestionDetail(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				loadingLayout.showContent();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap = (HashMap<String, Object>) result;
				// The map carries the question, the first page of answers and the related
				// questions; question must be set before the binds below read it.
				question = (QuestionDetail) dataMap.get("question");
				@SuppressWarnings("unchecked")
				ArrayList<AnswerInfo> answers = (ArrayList<AnswerInfo>) dataMap.get("answers");
				@SuppressWarnings("unchecked")
				ArrayList<QuestionInfo> relateQuestions = (ArrayList<QuestionInfo>) dataMap.get("relate_questions");
				bindQuestionData();
				bindRelateQuestions(relateQuestions);
				// Clearing first makes a reload, such as the one after editing, replace the
				// answers instead of appending to them.
				adapter.removeAllItems();
				// 详情只带第一页回答，回答总数多于已有的才继续翻页
				listView.onFinishLoading(question.getCount_answer() > CollectionUtils.size(answers), answers);
			}

			@Override
			public void onFailure(String errorMsg) {
				loadingLayout.showError();
			}

			@Override
			public void onError(int code, String errorMsg) {
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), errorMsg);
				// With error code 10803 the screen closes after showing the message; other codes
				// leave the error state with retry.
				if (code == 10803) {
					finish();
				}
			}

		});
	}

	private void loadMoreAnswers() {
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", questionId);
		// Pages hold 20 answers, counted back from the id of the last answer shown; with an empty
		// list, before_id is 0.
		options.put("count", 20);
		options.put("before_id", adapter.getCount() > 0 ? ((AnswerInfo) adapter
				.getItem(adapter.getCount() - 1)).getId() : 0);
		QuestionService.getAnswerList(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap = (HashMap<String, Object>) result;
				// The server's has_more decides whether paging stays on, and the new answers are
				// appended by onFinishLoading.
				listView.onFinishLoading((Boolean) dataMap.get("has_more"),
						(ArrayList<?>) dataMap.get("answers"));
			}

			@Override
			public void onFailure(String errorMsg) {
				// A failure appends nothing but leaves has-more true, so scrolling can request the
				// same page again.
				listView.onFinishLoading(true, null);
			}

			@Override
			public void onError(int code, String errorMsg) {
				ToastUtils.show2(getSelf(), errorMsg);
				listView.onFinishLoading(true, null);
			}

		});
	}

	private void followQuestion() {
		// The action is the opposite of the current state; my_follow is flipped only once the
		// server confirms.
		final boolean follow = !question.getMy_follow();
		AnalyticsEvents.onEvent(getSelf(), follow ? "questiondetail_dofollow_cli"
				: "questiondetail_undofollow_cli");
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", questionId);
		// undo 0 follows and undo 1 unfollows.
		options.put("undo", follow ? 0 : 1);
		QuestionService.followQuestion(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				question.setMy_follow(follow);
				// The server returns the new follower count as a Long, which replaces the local
				// count.
				question.setCount_follow((Long) result);
				bindCounts();
				if (follow) {
					// Other screens learn of the change by broadcast: the full question info when
					// following, only the id when unfollowing.
					AppBroadcasts.sendFollowQuestion(getSelf(), question.getQuestionInfo());
				} else {
					AppBroadcasts.sendUnfollowQuestion(getSelf(), questionId);
				}
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	private void confirmDelete() {
		ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_delete,
				R.string.cancel, null, R.string.delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Runs only after the user confirms; the dialog is dismissed first.
						deleteQuestion();
					}
				});
	}

	private void deleteQuestion() {
		LoadingDialog.show(this, R.string.in_deleting);
		ContentValues options = new ContentValues();
		options.put("uid", currentUid);
		options.put("id", questionId);
		QuestionService.deleteQuestion(this, options, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				// Broadcast before finishing so lists elsewhere can drop the deleted question.
				AppBroadcasts.sendDeleteQuestion(getSelf(), questionId);
				finish();
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	private void inviteUser(UserInfoSimple user) {
		LoadingDialog.show(this, R.string.in_processing);
		ContentValues form = new ContentValues();
		form.put("uid", currentUid);
		form.put("id", questionId);
		ArrayList<Object> userIds = new ArrayList<Object>();
		// The invite call takes a list of user ids; this screen always sends exactly one.
		userIds.add(user.getUid());
		QuestionService.inviteUsers(this, form, userIds, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), "邀请成功");
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	/**
	 * Registers the Weixin handler for either chat or moments each time, sets content built by
	 * ShareContentFactory for that target, and posts it; the result code is only logged.
	 */
	private void shareToWeixin(boolean toCircle) {
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.setToCircle(toCircle);
		wxHandler.addToSocialSDK();

		umengService.setShareMedia(toCircle ? ShareContentFactory.createCircleShareContent(this, question)
				: ShareContentFactory.createWeiXinShareContent(this, question));
		umengService.postShare(this, toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN,
				new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						Logger.debug(getSelf(), "eCode:" + eCode);
					}
				});
	}

	// 以分享卡片(content_type 5)的形式发给应用内用户
	private void shareToUser(UserInfoSimple user) {
		LoadingDialog.show(this, R.string.in_sharing);
		ContentValues params = new ContentValues();
		params.put("uid", currentUid);
		params.put("to_uid", user.getUid());
		params.put("content_type", 5);
		// The card content is the question's share info serialized to JSON.
		params.put("content", JsonUtils.writeBeanToJson(ShareContentFactory.createExtraInfo(this, question)));
		ChatService.sendFriendMessage(this, params, new ApiCallback() {

			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), "分享成功!");
			}

			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

			@Override
			public void onError(int code, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}

		});
	}

	private void showMoreMenu() {
		// Items are built in the order menuItemClickListener expects: the share entries, then edit
		// and delete for the author or report for anyone else.
		ArrayList<String> items = CollectionUtils.toList(getResources().getStringArray(
				R.array.share_menu_string_array));
		if (isMyQuestion()) {
			items.add("编辑");
			items.add(getString(R.string.delete));
		} else {
			items.add(getString(R.string.report));
		}
		ListDialog.show(this, R.string.choose_operation, items.toArray(new String[items.size()]),
				menuItemClickListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.info_read_question_detail_view_back_imageview: // 返回按钮
			finish();
			break;
		case R.id.info_read_question_detail_view_more_imageview: // 更多操作
			showMoreMenu();
			break;
		case R.id.content_view_userinfosimple_layout_ll: // 打开提问者信息
			AnalyticsEvents.onEvent(getSelf(), "questiondetail_creatorlogo_cli");
			// Opens the question author's profile from the header.
			ActivityNavigator.openUserInfo(getSelf(), question.getUid());
			break;
		case R.id.header_view_question_detail_count_follow_textview: // 关注者列表
			AnalyticsEvents.onEvent(getSelf(), "questiondetail_followers_cli");
			Intent followersIntent = new Intent(this, ReadQuestionFollowersActivity.class);
			followersIntent.putExtra("question_id", questionId);
			// The current follower count goes along with the question id.
			followersIntent.putExtra("count_follow", question.getCount_follow());
			startActivity(followersIntent);
			break;
		case R.id.info_read_question_detail_view_follow_textview: // 关注/取消关注
			followQuestion();
			break;
		case R.id.info_read_question_detail_view_invite_textview: // 邀请回答
			AnalyticsEvents.onEvent(getSelf(), "questiondetail_inviteexpert_cli");
			startActivityForResult(new Intent(this, ChooseUserActivity.class), REQUEST_INVITE_USER);
			break;
		case R.id.info_read_question_detail_view_answer_textview: // 提供方案
			AnalyticsEvents.onEvent(getSelf(), "questiondetail_addanswer_cli");
			Intent answerIntent = new Intent(this, CreateAnswerActivity.class);
			answerIntent.putExtra("question_id", questionId);
			// The title goes to the answer screen, whose result comes back under
			// REQUEST_ADD_ANSWER.
			answerIntent.putExtra("question_title", question.getTitle());
			startActivityForResult(answerIntent, REQUEST_ADD_ANSWER);
			break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		loadQuestion();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_UPDATE_QUESTION) {
			// 编辑页面不返回结果，回来后重新加载
			loadQuestion();
		} else if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_ADD_ANSWER:
				// The new answer goes to the top, and the count is taken from the result, falling
				// back to the current count when count_answer is absent.
				adapter.insertItem(0, (AnswerInfo) data.getSerializableExtra("new_answer_info"));
				question.setCount_answer(data.getLongExtra("count_answer", question.getCount_answer()));
				bindCounts();
				break;
			case REQUEST_INVITE_USER:
				// Invite and share both read the chosen user from the same extra; only the request
				// code tells them apart.
				inviteUser((UserInfoSimple) data.getSerializableExtra("choosed_user"));
				break;
			case REQUEST_SHARE_USER:
				shareToUser((UserInfoSimple) data.getSerializableExtra("choosed_user"));
				break;
			}
		}
		// The base class still receives every result after this screen's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds each answer's author name, content, praise count and author avatar into a recycled row
	 * through ViewHolder.
	 */
	private static class AnswerAdapter extends PagingBaseAdapter<AnswerInfo> {

		private Context context;

		AnswerAdapter(Context context, ArrayList<AnswerInfo> items) {
			super(items);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AnswerInfo answer = items.get(position);
			ViewHolder vh = ViewHolder.get(context, convertView, parent,
					R.layout.listview_item_favorite_answer, position);
			vh.setText(R.id.listview_item_text_textview, answer.getUser().getName());
			vh.setText(R.id.listview_item_detail_textview, answer.getContent());
			vh.setText(R.id.listview_item_praise_textview, String.valueOf(answer.getCount_praise()));
			ImageLoaderUtils.displayAvatar((ImageView) vh.getView(R.id.listview_item_logo_imageview),
					answer.getUser().getHead_img());
			return vh.getConvertView();
		}
	}

	private static class ActivityHandler extends Handler {

		WeakReference<ReadQuestionDetailActivity> activityRef;

		ActivityHandler(ReadQuestionDetailActivity activity) {
			activityRef = new WeakReference<ReadQuestionDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only messages carrying an Intent are handled, and only while the activity is still
			// referenced.
			if (msg.obj != null && msg.obj instanceof Intent) {
				ReadQuestionDetailActivity activity = activityRef.get();
				if (activity != null) {
					activity.handleBroadcast((Intent) msg.obj);
				}
			}
		}

	}
}
