/*
 * Shows one community article with its author, tagged text, images, praise avatars and a paged
 * comment list. The viewer can praise, favorite, delete or report it, comment or reply, and share
 * it to WeChat or to an in-app user. onCreate wires the views and fills the header from an article
 * passed in the intent, if there is one; loadArticle then fetches the full detail, the praise
 * users and the first comment page, and pagingListener pulls older pages through loadComments.
 * Server calls go through CommunityService, UserApi or ChatService, and their callbacks update the
 * shared article, praiseUsers and comment adapter, refresh the counts and broadcast changes.
 * Update and delete broadcasts come back through ActivityHandler into handleBroadcast, which
 * rebuilds the menus or closes the screen.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.OnTagClickListener;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.ArticleComment;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.listener.GridItemClickListener;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.service.database.UserInfoDao;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.AnimFactory;
import com.melderio.yingxia.util.ClipboardUtil;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.EmotionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ScreenUtil;
import com.melderio.yingxia.util.ShareContentFactory;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.ThreadUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.util.ViewUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.GridViewForScrollView;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.NineGridLayout;
import com.melderio.yingxia.viewadapter.AlbumAdapter;
import com.melderio.yingxia.viewadapter.EmotionPageAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the single click listener for the toolbar, header and input views, switching on view
 * id in onClick, and as the retry listener for both loading layouts in the header.
 */
public class ReadArticleActivity extends MyBaseActivity implements OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
	
	/**
	 * 动态ID的额外Key值
	 */
	public static final String ARTICLE_ID_EXTRA = "article_id";
	/**
	 * Key for a serialized Article, used both in the starting intent and in update broadcasts;
	 * when the intent carries one, the header is filled at once instead of waiting for
	 * loadArticle.
	 */
	public static final String ARTICLE_EXTRA = "article";
	
	/**
	 * Request code passed to ImagePicker.chooseUser and matched in onActivityResult to share the
	 * article with the chosen user.
	 */
	private static final int REQUEST_CHOOSE_USER = 0;
	
	/**
	 * Share menu positions must follow the order of R.array.share_menu_string_array: position 0
	 * (WeChat friends) is handled as a literal case in shareMenuClickListener, 1 is the WeChat
	 * circle and 2 an in-app user.
	 */
	private static final int SHARE_MENU_WEIXIN_CIRCLE = 1; // 分享到微信朋友圈
	/**
	 * Positions in the more menu built by initShareMenu; position 1 reads delete when the viewer
	 * wrote the article and report otherwise, and moreMenuClickListener makes the same choice at
	 * click time.
	 */
	private static final int MENU_FAVORITE_OR_DELETE = 0; // 收藏/取消收藏
	private static final int MENU_REPORT = 1; // 删除/举报
	private static final int SHARE_MENU_YINGXIA = 2; // 分享给应用内用户
	
	/**
	 * Positions in the two-item dialog from showCommentMenu; they must match the order of its
	 * menuItems array.
	 */
	private static final int COPY_MENU_ITEM = 0; // 复制
	private static final int DELETE_MENU_ITEM = 1; // 删除/举报
	
	private static final int PAGE_INDEX_DEFAULT = 0;
	
	private PagingListView commentListView;
	private LinearLayout commentInputLayout;
	private EditText commentInputEditText;
	private TextView sendTextView;
	private ImageView emotionImageView; // 表情
	private View emotionPanel;
	private ViewPager emotionViewPager;
	
	private NetworkLoadingLayout articleLoadingLayout;
	private NetworkLoadingLayout commentLoadingLayout;
	
	/**
	 * Pixel width shared by both popups and used to right-align them in onClick.
	 */
	private int shareMenuWidth;
	private View navigationLayout;
	private PopupWindow shareMenuPopup;
	private ViewGroup shareMenuView;
	private ListView shareMenuListView;
	
	private PopupWindow moreMenuPopup;
	private ViewGroup moreMenuView;
	private ListView moreMenuListView;
	
	private InputMethodManager inputMethodManager;
	/**
	 * Window attributes read in dispatchKeyEvent to decide whether the back key should only close
	 * the input panels.
	 */
	private WindowManager.LayoutParams windowLayoutParams;
	
	/**
	 * 当前登陆用户信息
	 */
	private String currentUserId;
	/**
	 * Local record of the signed-in user; praiseArticle puts its simple form at the head of the
	 * praise grid after a successful praise.
	 */
	private UserInfo currentUser;
	
	/**
	 * 文章ID
	 */
	private long articleId;
	/**
	 * Null until it arrives in the intent or from loadArticle, which replaces it wholesale; the
	 * praise, favorite and comment callbacks mutate this same object before broadcasting it.
	 */
	private Article article;
	
	private PraiseAdapter praiseAdapter;
	private CommentAdapter commentAdapter;
	
	/** 订阅广播接收器 */
    private YXBroadcastReceiver broadcastReceiver;
	
	private ImageView backImageView;
	
	private ImageView shareImageView;
	private ImageView moreImageView;
	
	private View headerView;
	private LinearLayout sourceLayout; // 来源
	private TextView sourceTextView; // 来源
	private ImageView creatorLogoImageView;
	private TextView creatorNameTextView;
	private TextView createTimeTextView;
	private TextView topTextView; // 置顶标签
	private TextView contentTextView; // 图文内容
	private NineGridLayout imagesGridLayout; // 图片列表
	private View commentDivideView;
	private TextView countPromptTextView; // 赞、评论计数
	private LinearLayout emptyPraisePromptLayout; // 没有赞的提示
	private GridViewForScrollView praiseGridView;
	
	/**
	 * Mirrors whether emotionPanel is shown; hideEmotionPanel and the emotion button are the only
	 * places that change it.
	 */
	private boolean emotionPanelVisible = false;
	private int emotionPageIndex = PAGE_INDEX_DEFAULT;
	/**
	 * -1 means the next comment is a new top-level one; any other value is sent as reply_to by
	 * publishComment and reset after a successful send or a touch on the list.
	 */
	private long replyToCommentId = -1L;
	
	/**
	 * Read directly by PraiseAdapter, so every change must be followed by updatePraiseVisibility
	 * to notify the grid; a fresh praise is inserted at index 0.
	 */
	private ArrayList<UserInfoSimple> praiseUsers = new ArrayList<UserInfoSimple>();
	
	/**
	 * 评论
	 */
	private ArrayList<ArticleComment> comments = new ArrayList<ArticleComment>();
	
	/**
	 * 友盟分享服务
	 */
    private final UMSocialService umengService = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_article_view);
		
		// Order matters: initViews finds every view the later steps touch, and initData reads the
		// intent article that initShareMenu and fillArticle depend on and attaches the comment
		// adapter before any load starts.
		initViews();
		initEmotionPanel();
		initData();
		initShareMenu();
		fillArticle();
		registerBroadcastReceiver();
		
		// With an article from the intent, the header shows at once; the comment area always shows
		// loading until loadArticle returns.
		if (article == null) {
			articleLoadingLayout.showLoading();
		} else {
			articleLoadingLayout.showContent();
		}
		commentLoadingLayout.showLoading();
		
		loadArticle();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver set up in registerBroadcastReceiver, so no update or delete
		// broadcast is handled after the screen is gone.
		ImagePicker.unregisterReceiver(this, broadcastReceiver); // 取消订阅
	}
	
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.info_read_article_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		shareImageView = (ImageView) findViewById(R.id.info_read_article_view_share_imageview);
		shareImageView.setOnClickListener(this);
		
		moreImageView = (ImageView) findViewById(R.id.info_read_article_view_more_imageview);
		moreImageView.setOnClickListener(this);
		
		navigationLayout = findViewById(R.id.info_read_article_view_navigation_layout_rl);
		// Both popups inflate the same layout separately, so each owns its own list view and
		// adapter.
		shareMenuView = (ViewGroup) View.inflate(this, R.layout.popup_window_view, null);
		shareMenuListView = (ListView) shareMenuView.findViewById(R.id.popup_window_view_listview);
		
		moreMenuView = (ViewGroup) View.inflate(this, R.layout.popup_window_view, null);
		moreMenuListView = (ListView) moreMenuView.findViewById(R.id.popup_window_view_listview);
		
		// The header holds the whole article, both loading layouts and the praise grid, and
		// scrolls with the comments.
		headerView = View.inflate(this, R.layout.header_view_article, null);
		sourceLayout = (LinearLayout) headerView.findViewById(R.id.header_view_article_source_layout_ll);
		sourceTextView = (TextView) headerView.findViewById(R.id.header_view_article_source_textview);
		creatorLogoImageView = (ImageView) headerView.findViewById(R.id.header_view_article_creator_logo_imageview);
		creatorNameTextView = (TextView) headerView.findViewById(R.id.header_view_article_creator_name_textview);
		createTimeTextView = (TextView) headerView.findViewById(R.id.header_view_article_create_time_textview);
		topTextView = (TextView) headerView.findViewById(R.id.header_view_article_top_textview);
		topTextView.setVisibility(View.GONE);
		contentTextView = (TextView) headerView.findViewById(R.id.header_view_article_content_textview);
		
		imagesGridLayout = (NineGridLayout) headerView.findViewById(R.id.header_view_article_images_gridlayout);
		imagesGridLayout.setVisibility(View.GONE);
		
		commentDivideView = headerView.findViewById(R.id.header_view_article_comment_list_divide_view);
		countPromptTextView = (TextView) headerView.findViewById(R.id.header_view_article_count_prompt_textview);
		emptyPraisePromptLayout = (LinearLayout) headerView.findViewById(R.id.header_view_article_empty_praise_prompt_layout_ll);
		emptyPraisePromptLayout.setOnClickListener(this);
		emptyPraisePromptLayout.setVisibility(View.GONE);
		
		praiseGridView = (GridViewForScrollView) headerView.findViewById(R.id.header_view_article_praise_user_logo_gridview);
		praiseGridView.setVisibility(View.GONE);
		
		commentListView = (PagingListView) findViewById(R.id.info_read_article_view_comment_paginglistview);
		// Added as a non-selectable header, so list position 0 is the header and comment positions
		// in the list are one more than their adapter index.
		commentListView.addHeaderView(headerView, null, false);
		// Paging stays off until loadArticle sees a full first page.
		commentListView.setHasMoreItems(false);
		commentListView.setOnTouchListener(touchListener);
		commentListView.setOnItemClickListener(commentClickListener);
		commentListView.setOnItemLongClickListener(commentLongClickListener);
		
		commentInputLayout = (LinearLayout) findViewById(R.id.info_read_article_view_input_layout_ll);
		// Hidden until loadArticle succeeds, so no comment can be sent before the article id is
		// confirmed.
		commentInputLayout.setVisibility(View.GONE);
		
		commentInputEditText = (EditText) findViewById(R.id.content_layout_chat_input_edittext);
		commentInputEditText.setHint("我也来切磋一下");
		commentInputEditText.addTextChangedListener(commentTextWatcher);
		commentInputEditText.setOnTouchListener(touchListener);
		commentInputEditText.clearFocus();
		
		sendTextView = (TextView) findViewById(R.id.content_layout_chat_input_send_textview);
		sendTextView.setText(getString(R.string.send));
		sendTextView.setOnClickListener(this);
		// Kept disabled until commentTextWatcher sees non-blank text.
		sendTextView.setEnabled(false);
		
		emotionImageView = (ImageView) findViewById(R.id.content_layout_chat_input_emotion_imageview);
		emotionImageView.setOnClickListener(this);
		
		emotionPanel = findViewById(R.id.info_read_article_view_emotion_panel);
		emotionViewPager = (ViewPager) emotionPanel.findViewById(R.id.content_layout_emotion_panel_viewpager);
		
		// 文章描述
		articleLoadingLayout = (NetworkLoadingLayout) headerView.findViewById(R.id.article_networkloadinglayout);
		articleLoadingLayout.setOnRetryClickListner(this);
		
		// 评论列表
		commentLoadingLayout = (NetworkLoadingLayout) headerView.findViewById(R.id.comment_networkloadinglayout);
		commentLoadingLayout.setOnRetryClickListner(this);
	}
	
	private void initEmotionPanel() {
		// Kept for showing and hiding the soft keyboard in the touch, click and emotion handlers.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		windowLayoutParams = ReadArticleActivity.this.getWindow().getAttributes();
		
		List<View> views = new ArrayList<View>();
		// Builds five emotion grids, one per pager page; they share EmotionItemClickListener,
		// which combines the clicked position with emotionPageIndex.
		for (int i = 0; i < 5; i++) {
			GridView gridView = EmotionUtils.createEmotionGrid(this, i);
			gridView.setOnItemClickListener(new EmotionItemClickListener());
			views.add(gridView);
		}
		
		EmotionPageAdapter emotionPageAdapter = new EmotionPageAdapter(views);
		emotionViewPager.setAdapter(emotionPageAdapter);
		emotionViewPager.setCurrentItem(emotionPageIndex);
		
		CirclePageIndicator emotionPageIndicator = (CirclePageIndicator) findViewById(R.id.content_layout_emotion_panel_pageindicator);
		emotionPageIndicator.setViewPager(emotionViewPager);
		
		emotionPageAdapter.notifyDataSetChanged();
		emotionPanel.setVisibility(View.GONE);
		
		// The indicator registers itself on the pager in setViewPager, so page changes reach
		// pageChangeListener through the indicator rather than the pager.
		emotionPageIndicator.setOnPageChangeListener(pageChangeListener);
	}
	
	private void initData() {
		currentUserId = AuthStorage.getUid(this);
		// Long.valueOf throws NumberFormatException if the stored uid is not numeric; the same
		// conversion is repeated wherever ownership is checked.
		currentUser = UserInfoDao.getInstance(this).findByUid(Long.valueOf(currentUserId));
		
        umengService.getConfig().closeToast();
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing; this id, not the article's own, drives
		// loadArticle, comments and favorites.
		articleId = intent.getLongExtra(ARTICLE_ID_EXTRA, 0);
		article = (Article) intent.getSerializableExtra(ARTICLE_EXTRA);
		// Creates the praise adapter only when an article is already known; loadArticle calls
		// initPraiseGrid again once it has one.
		initPraiseGrid();
		
		commentAdapter = new CommentAdapter(this, comments);
		commentListView.setAdapter(commentAdapter);
		commentListView.setHasMoreItems(false);
		// PagingListView calls pagingListener when the user reaches the end while has-more is
		// true.
		commentListView.setPagingableListener(pagingListener);
	}
	
	private void initPraiseGrid() {
		// PraiseAdapter reads article.getMy_praise on every call, so it must not exist without an
		// article.
		if (article != null) {
			praiseAdapter = new PraiseAdapter(this);
			praiseGridView.setAdapter(praiseAdapter);
		}
	}
	
	/**
	 * Rebuilds both popups from scratch on each call; it runs from onCreate and from
	 * handleBroadcast on an update, which is how the favorite and delete labels follow the current
	 * article.
	 */
	private void initShareMenu() {
		if (article != null) {
			moreImageView.setVisibility(View.VISIBLE);
			shareImageView.setVisibility(View.VISIBLE);
			
			shareMenuWidth = getResources().getDimensionPixelSize(R.dimen.popup_window_share_menu_width);
			String[] menuItems = getResources().getStringArray(R.array.share_menu_string_array);
			TypedArray menuIconsTypedArray = getResources().obtainTypedArray(R.array.share_menu_image_id);
			ArrayList<HashMap<String, Object>> menuItemHashMaps = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < menuItems.length; i++) {
				HashMap<String, Object> viewHashMap = new HashMap<String, Object>();
				viewHashMap.put("text", menuItems[i]);
				// Missing icons read as -1; the array is recycled right after the loop, as
				// TypedArray requires.
				viewHashMap.put("image_id", menuIconsTypedArray.getResourceId(i, -1));
				menuItemHashMaps.add(viewHashMap);
			}
			menuIconsTypedArray.recycle();
			
			shareMenuListView.setAdapter(new AlbumAdapter(this, menuItemHashMaps));
			shareMenuListView.setOnItemClickListener(shareMenuClickListener);
			
			shareMenuPopup = new PopupWindow(shareMenuView, shareMenuWidth, LayoutParams.WRAP_CONTENT, true);
			shareMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			shareMenuPopup.setOutsideTouchable(true);
			
			// Ownership decides whether the second more-menu item reads delete or report.
			boolean isMyArticle = (article.getUid() == Long.valueOf(currentUserId));
			String[] moreMenuItems = new String[2];
			// The label shows the action the tap will take: cancel favorite when already
			// favorited, favorite otherwise.
			moreMenuItems[MENU_FAVORITE_OR_DELETE] = getString(article.getMy_favorite() ? R.string.cancel_favorite : R.string.favorite);
			moreMenuItems[MENU_REPORT] = getString(isMyArticle ? R.string.delete : R.string.report);
			ArrayList<HashMap<String, Object>> moreMenuHashMaps = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < moreMenuItems.length; i++) {
				HashMap<String, Object> viewHashMap = new HashMap<String, Object>();
				viewHashMap.put("text", moreMenuItems[i]);
				moreMenuHashMaps.add(viewHashMap);
			}
			moreMenuListView.setAdapter(new AlbumAdapter(this, moreMenuHashMaps));
			moreMenuListView.setOnItemClickListener(moreMenuClickListener);
			
			moreMenuPopup = new PopupWindow(moreMenuView, shareMenuWidth, LayoutParams.WRAP_CONTENT, true);
			moreMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			moreMenuPopup.setOutsideTouchable(true);
		} else {
			// Without an article there is nothing to share or act on, so both toolbar buttons are
			// hidden.
			shareImageView.setVisibility(View.GONE);
			moreImageView.setVisibility(View.GONE);
		}
	}
	
	private void fillArticle() {
		if (article != null) {
			// The source row only becomes clickable when a community is present, which is what
			// makes the source case in onClick reachable.
			if (article.getFrom_community() != null) {
				sourceLayout.setOnClickListener(this);
				sourceTextView.setText(article.getFrom_community().getName());
			}
			
			ImageLoaderUtils.displayAvatar(creatorLogoImageView, article.getUser().getHead_img());
			creatorLogoImageView.setOnClickListener(this);
			creatorNameTextView.setText(article.getUser().getName());
			creatorNameTextView.setOnClickListener(this);
			createTimeTextView.setText(DateUtils2.formatRelativeSeconds(article.getT_create()));
			
			// Topic tags are prefixed to the body and highlighted in the theme color; tapping a
			// tag logs an event and opens that topic.
			String topicString = StringUtils.toTagString(article.getTopics());
			CharSequence text = StringUtils.highlightTags(this, contentTextView, 
					topicString + article.getContent(), getResources().getColor(R.color.theme), 
					getResources().getColor(R.color.item_clicked_bg), new OnTagClickListener() {
				
				@Override
				public void onTagClick(String tag) {
					AnalyticsEvents.onEvent(getSelf(), "articleinfo_topic_cli");
					
					ActivityNavigator.openTopic(getSelf(), tag);
				}
			});
			contentTextView.setText(text);
			
			// Hides the text view when both the tags and the body are empty, for an image-only
			// article.
			contentTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			
			ArrayList<String> imgs = article.getImgs();
			// The nine-grid is shown only when there is at least one image; taps go to a fresh
			// GridItemClickListener.
			imagesGridLayout.setVisibility((CollectionUtils.size(imgs) > 0) ? View.VISIBLE : View.GONE);
			imagesGridLayout.setImagesData(imgs);
			imagesGridLayout.setOnChildrenClickListener(new GridItemClickListener());
			
			updateTopVisibility();
			
			// 计数显示
			updateCounts();
		}
	}
	
	private void updateTopVisibility() {
		if (article != null) {
			// A top value of 1 shows the pinned label; any other value hides it.
			topTextView.setVisibility(article.getTop() == 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reads both counts from article, so callers must have one; for 3 praises and 5 comments the
	 * prompt reads "3赞  5评论".
	 */
	private void updateCounts() {
		long countPraise = article.getCount_praise();
		long countComment = article.getCount_comment();
		// 赞、评论计数
		countPromptTextView.setText(String.format("%d赞  %d评论", countPraise, countComment));
	}
	
	/**
	 * An empty praise list shows the tappable empty prompt instead of the grid; otherwise the grid
	 * is shown and refreshed from praiseUsers.
	 */
	private void updatePraiseVisibility() {
		if (praiseUsers.size() == 0) {
			emptyPraisePromptLayout.setVisibility(View.VISIBLE);
			praiseGridView.setVisibility(View.GONE);
		} else {
			emptyPraisePromptLayout.setVisibility(View.GONE);
			praiseGridView.setVisibility(View.VISIBLE);
			// Relies on praiseAdapter existing here; loadArticle creates it just before its first
			// call.
			praiseAdapter.notifyDataSetChanged();
		}
	}
	
	private void hideEmotionPanel() {
		// A no-op when the panel is already hidden; otherwise it slides out over 180 ms and
		// deselects the emotion button.
		if (emotionPanelVisible) {
			ViewUtils.hideGoneWithAnimation(emotionPanel, AnimFactory.panelHideAnimation(180));
			emotionImageView.setSelected(false);
			emotionPanelVisible = false;
		}
	}
	
	/**
	 * Clears text, hint, focus, keyboard and emotion panel, but leaves replyToCommentId for the
	 * caller to reset.
	 */
	private void resetCommentInput() {
		commentInputEditText.setText("");
		commentInputEditText.setHint("我也来切磋一下");
		commentInputEditText.clearFocus();
		KeyboardUtil.hideKeyboard(this);
		hideEmotionPanel();
	}
	
	private void registerBroadcastReceiver() {
		// The handler holds the activity weakly, so a pending broadcast message does not keep a
		// destroyed screen reachable.
		broadcastReceiver = new YXBroadcastReceiver(new ActivityHandler(this));
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melderio.yingxia.ACTION_UPDATE_ARTICLE"); // 监听动态更新
		intentFilter.addAction("com.melderio.yingxia.ACTION_DELETE_ARTICLE"); // 监听动态删除
		AppBroadcasts.registerReceiver(this, broadcastReceiver, intentFilter);
	}
	
	private void handleBroadcast(Intent intent) {
		final String action = intent.getAction();
		// Only the two actions added to the filter in registerBroadcastReceiver reach here.
		if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ARTICLE")) {
			Article newArticle = (Article) intent.getSerializableExtra(ReadArticleActivity.ARTICLE_EXTRA);
			if (newArticle != null) {
				// Merges the broadcast copy into the existing article object and then rebuilds the
				// menus and the pinned label from it.
				BeanHelper.syncArticle(article, newArticle);
				
				initShareMenu();
				updateTopVisibility();
			}
		} else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ARTICLE")) {
			// -1 marks a missing id; the screen closes only when the deleted article is the one
			// shown here.
			long articleId = intent.getLongExtra("article_id", -1L);
			if (articleId != -1L && articleId == this.articleId) {
				finish();
			}
		}
	}
	
	private void loadArticle() {
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("id", articleId);
		
		// One request returns the article, its praise users and the first comment page together;
		// both retry buttons call this again.
		CommunityService.loadArticleDetail(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				articleLoadingLayout.showContent();
				commentLoadingLayout.showContent();
				commentInputLayout.setVisibility(View.VISIBLE);
				
				HashMap<String, Object> data = (HashMap<String, Object>) result;
				
				// Replaces any intent article with the server copy and refills the header from it.
				article = (Article) data.get("article");
				fillArticle();
				
				ArrayList<UserInfoSimple> praiseDatas = (ArrayList<UserInfoSimple>) data.get("praises");
				if (CollectionUtils.size(praiseDatas) > 0) {
					// New praise users are appended to praiseUsers.
					praiseUsers.addAll(praiseDatas);
				}
				// Now that article is set, the praise adapter can be created and the grid or empty
				// prompt shown.
				initPraiseGrid();
				updatePraiseVisibility();
				
				ArrayList<ArticleComment> commentDatas = (ArrayList<ArticleComment>) data.get("comments");
				int size = CollectionUtils.size(commentDatas);
				if (size > 0) {
					// Inserts the first page at the top; 20 matches the page size requested in
					// loadComments, so 20 items turn paging on while 7 leave it off, and an empty
					// page changes nothing.
					commentAdapter.addMoreItems(0, commentDatas);
					commentListView.setHasMoreItems(size >= 20);
				}
				
				// Broadcasts the refreshed article through AppBroadcasts.
				AppBroadcasts.sendUpdateArticle(getSelf(), article);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// A failure keeps an intent article on screen and shows the error only when there
				// is nothing else to display; the comment area always shows the error.
				if (article == null) {
					articleLoadingLayout.showError();
				}
				commentLoadingLayout.showError();
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				if (article == null) {
					articleLoadingLayout.showError();
				}
				commentLoadingLayout.showError();
				
				ToastUtils.show2(getSelf(), errorMsg);
				// After the toast, error number 10301 closes the screen instead of leaving the
				// retry state.
				if (errorNo == 10301) {
					finish();
				}
			}
		});
	}
	
	private void loadComments(long beforeId) {
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("id", articleId);
		// before_id is the id of the oldest comment shown, so each request asks for up to 20
		// comments older than it.
		params.put("before_id", beforeId);
		params.put("count", 20);
		
		CommunityService.loadCommentList(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				HashMap<String, Object> data = (HashMap<String, Object>) result;
				ArrayList<ArticleComment> comments = (ArrayList<ArticleComment>) data.get("comments");
				// has_more is unboxed from the result map and passed straight to the list, which
				// decides whether to ask for another page.
				boolean hasMore = (Boolean) data.get("has_more");
				commentListView.onFinishLoading(hasMore, comments);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// Reporting true with no items keeps paging enabled, so reaching the end again
				// retries the same page.
				commentListView.onFinishLoading(true, null);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				commentListView.onFinishLoading(true, null);
			}
		});
	}
	
	private void deleteArticle() {
		LoadingDialog.show(ReadArticleActivity.this, R.string.in_deleting);
		
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		// Uses the loaded article's id rather than articleId from the intent.
		params.put("id", article.getId());
		
		CommunityService.deleteArticle(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				// Sends a delete broadcast before finishing, so a receiver listening for
				// ACTION_DELETE_ARTICLE can react.
				AppBroadcasts.sendDeleteArticle(getSelf(), article.getId());
				
				finish();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
		});
	}
	
	private void praiseArticle() {
		LoadingDialog.show(ReadArticleActivity.this, R.string.in_processing);
		
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("id", article.getId());
		
		CommunityService.praiseArticle(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				// The server answers with the new praise count as a Long.
				long count = (Long) result;
				article.setMy_praise(true);
				article.setCount_praise(count);
				// The viewer's avatar goes to the front; with my_praise now true, PraiseAdapter
				// drops its add cell and shows the real users from index 0.
				praiseUsers.add(0, currentUser.getUserInfoSimple());
				
				// 更新计数
				updateCounts();
				updatePraiseVisibility();
				
				AppBroadcasts.sendUpdateArticle(getSelf(), article);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
		});
	}
	
	private void setFavorite(final boolean favorite) {
		LoadingDialog.show(ReadArticleActivity.this, R.string.in_processing);
		
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("id", articleId);
		params.put("favorite_type", "favorite:article");
		// The argument is the current state: an article already favorited sends 0 to cancel, one
		// that is not sends 1 to add, and success flips my_favorite to match.
		params.put("favorite", favorite ? 0 : 1);
		
		UserApi.addFavorite(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				ToastUtils.showResource(getSelf(), favorite ? R.string.have_been_cancel_favorite : R.string.favorite_success);
				article.setMy_favorite(!favorite);
				AppBroadcasts.sendUpdateArticle(getSelf(), article);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
		});
	}
	
	private void publishComment(final String text) {
		LoadingDialog.show(this, R.string.in_publishing);
		
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("id", articleId);
		params.put("content", text);
		// reply_to is included only when a comment was picked through commentClickListener.
		if (replyToCommentId != -1L) {
			params.put("reply_to", replyToCommentId);
		}
		
		CommunityService.addComment(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				commentLoadingLayout.showContent();
				resetCommentInput();
				// Clears the reply target after a successful send, so the next comment is
				// top-level again.
				replyToCommentId = -1L;
				
				HashMap<String, Object> data = (HashMap<String, Object>) result;
				ArticleComment comment = (ArticleComment) data.get("comment");
				// The server returns the new comment total, which replaces the article's count
				// before the prompt is redrawn.
				long countComment = (Long) data.get("count_comment");
				article.setCount_comment(countComment);
				updateCounts();
				
				// The new comment becomes adapter index 0, the top of the comment list.
				commentAdapter.insertItem(0, comment);
				commentListView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// After 100 ms, scrolls to the header at list position 0, offset upward by
						// the divider's bottom edge, so the area just below the divider, where the
						// new comment sits, lands at the top.
						commentListView.smoothScrollToPositionFromTop(0, -commentDivideView.getBottom(), 180);
					}
				}, 100);
				
				AppBroadcasts.sendUpdateArticle(getSelf(), article);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
		});
	}
	
	/**
	 * position is the adapter index, already shifted by one for the header, as removeItem expects.
	 */
	private void deleteComment(ArticleComment comment, final int position) {
		LoadingDialog.show(ReadArticleActivity.this, R.string.in_processing);
		
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("id", comment.getId());
		
		CommunityService.deleteComment(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				// The server answers with the comment total left after deletion.
				long count = (Long) result;
				article.setCount_comment(count);
				updateCounts();
				
				commentAdapter.removeItem(position);
				AppBroadcasts.sendUpdateArticle(getSelf(), article);
			}
			
			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMsg);
			}
		});
	}
	
	private OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching the list dismisses the keyboard and emotion panel and drops any reply
			// target; touching the input closes the panel and brings up the keyboard.
			switch (v.getId()) {
			case R.id.info_read_article_view_comment_paginglistview:
				inputMethodManager.hideSoftInputFromWindow(commentInputEditText.getWindowToken(), 0);
				hideEmotionPanel();
				commentInputEditText.setHint("我也来切磋一下");
				replyToCommentId = -1L;
				break;
			case R.id.content_layout_chat_input_edittext:
				hideEmotionPanel();
				inputMethodManager.showSoftInput(commentInputEditText, 0);
				break;
			default:
				break;
			}
			// Returning false lets the list still scroll and the edit text still place its cursor.
			return false;
		}
	};
	
	private PagingListView.Pagingable pagingListener = new PagingListView.Pagingable() {
		
		@Override
		public void onLoadMoreItems() {
			// Uses the oldest loaded comment as the cursor; this only runs after a full first page
			// has been added, so the list is not empty.
			long beforeId = comments.get(comments.size() - 1).getId();
			loadComments(beforeId);
		}
	};
	
	private class EmotionItemClickListener implements OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The clicked cell is global emotion number pageIndex × PAGE_SIZE + position, so
			// position 3 on page 2 maps to 2 × PAGE_SIZE + 3.
			int emotionIndex = emotionPageIndex * EmotionUtils.PAGE_SIZE + position;
			// The delete key is either the cell just past a full page or global index 91.
			final boolean delete = ((position == EmotionUtils.PAGE_SIZE) || (emotionIndex == 91));
			if (!delete) {
				String content = commentInputEditText.getText().toString();
				int currentCursor = commentInputEditText.getSelectionStart();
				StringBuilder emotionBuilder = new StringBuilder(content);
				emotionBuilder.insert(currentCursor, EmotionUtils.getEmotionName(emotionIndex));
				String newContent = emotionBuilder.toString();
				// Inserts the emotion's bracket name at the cursor, cuts the text to 300
				// characters, renders it as emotion text and places the cursor after the name,
				// also capped at 300.
				newContent = newContent.substring(0, Math.min(newContent.length(), 300));
				commentInputEditText.setText(EmotionUtils.toEmotionText(getSelf(), newContent));
				commentInputEditText.setSelection(Math.min(currentCursor + EmotionUtils.getEmotionName(emotionIndex).length(), 300));
			} else {
				int currentCursor = commentInputEditText.getSelectionStart();
				String content = commentInputEditText.getText().toString();
				if (currentCursor > 0) {
					// A ']' before the cursor removes the whole bracket name back to the nearest
					// '[': with "hi[smile]" and the cursor at 9, lastIndexOf finds 2 and "[smile]"
					// is deleted, leaving "hi".
					if ("]".equals(content.substring(currentCursor - 1, currentCursor))) {
						int startDeleteIndex = content.lastIndexOf("[", currentCursor - 1);
						if (startDeleteIndex < 0) {
							// 没有对应的"["，只删除一个字符
							startDeleteIndex = currentCursor - 1;
						}
						commentInputEditText.getText().delete(startDeleteIndex, currentCursor);
					} else {
						// Otherwise removes one character; nothing happens when the cursor is at
						// 0.
						commentInputEditText.getText().delete(currentCursor - 1, currentCursor);
					}
				}
			}
		}
	}
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Tracks the visible page so EmotionItemClickListener can turn grid positions into
			// global emotion indexes.
			emotionPageIndex = position;
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	private OnItemClickListener shareMenuClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Closes the popup before acting, so it is not left over the next screen or dialog.
			shareMenuPopup.dismiss();
			
			switch (position) {
			case SHARE_MENU_WEIXIN_CIRCLE:
				AnalyticsEvents.onEvent(getSelf(), "articleinfo_share_weixincircle_cli");
				
				shareToWeixinCircle();
				break;
			case SHARE_MENU_YINGXIA:
				AnalyticsEvents.onEvent(getSelf(), "articleinfo_share_yingxia_cli");
				
				ImagePicker.chooseUser(getSelf(), REQUEST_CHOOSE_USER);
				break;
			case 0: // 分享到微信好友
				AnalyticsEvents.onEvent(getSelf(), "articleinfo_share_weixin_cli");
				
				shareToWeixin();
				break;
			default:
				break;
			}
		}
	};
	
	private OnItemClickListener moreMenuClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			moreMenuPopup.dismiss();
			
			// Ownership and favorite state are read at click time from the current article, not
			// from when the menu was built.
			boolean isMyArticle = (article.getUid() == Long.valueOf(currentUserId));
			boolean isFavorite = article.getMy_favorite();
			switch (position) {
			case MENU_REPORT:
				if (isMyArticle) {
					AnalyticsEvents.onEvent(getSelf(), "articleinfo_del_cli");
					
					deleteArticle();
				} else {
					AnalyticsEvents.onEvent(getSelf(), "articleinfo_report_cli");
					
					ActivityNavigator.openReport(getSelf(), 2, articleId);
				}
				break;
			case MENU_FAVORITE_OR_DELETE:
				AnalyticsEvents.onEvent(getSelf(), isFavorite ? "articleinfo_undofav_cli" : "articleinfo_dofav_cli");
				
				// Passes the current state; setFavorite inverts it and reports the result.
				setFavorite(isFavorite);
				break;
			default:
				break;
			}
		}
	};
	
	private OnItemClickListener commentClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getAdapter().getCount() > 0) {
				// The parent is the header-wrapping adapter, so getItem takes the list position
				// directly, while showCommentMenu gets position - 1 for the inner adapter.
				ArticleComment comment = (ArticleComment) parent.getAdapter().getItem(position);
				boolean isMine = (comment.getUid() == Long.valueOf(currentUserId));
				if (isMine) {
					showCommentMenu(comment, position - 1/*取Adapter位置*/);
				} else {
					// Tapping someone else's comment switches the input to reply mode, showing up
					// to 10 characters of their name in the hint.
					commentInputEditText.setText("");
					commentInputEditText.setHint("回复:" + StringUtils.ellipsize(comment.getUser().getName(), 10));
					replyToCommentId = comment.getId();
					KeyboardUtil.showKeyboard(commentInputEditText);
				}
			}
		}
	};
	
	private OnItemLongClickListener commentLongClickListener = new OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the header and is skipped; long-press only opens the menu for other
			// users' comments, since one's own already open it on a tap.
			if ((parent.getAdapter().getCount() > 0) && (position != 0/*去除头部内容*/)) {
				ArticleComment comment = (ArticleComment) parent.getAdapter().getItem(position);
				boolean isMine = (comment.getUid() == Long.valueOf(currentUserId));
				if (!isMine) {
					showCommentMenu(comment, position - 1/*取Adapter位置*/);
				}
			}
			// Returning true consumes the long-press, so no tap follows it.
			return true;
		}
	};
	
	private TextWatcher commentTextWatcher = new SimpleTextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Blank input such as "   " trims to empty and keeps send disabled.
			sendTextView.setEnabled(commentInputEditText.getText().toString().trim().length() > 0);
		}
	};
	
	private class PraiseAdapter extends BaseAdapter {
		
		private Context context;
		
		
		public PraiseAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// Shows at most 10 cells: with 3 users and no praise yet, 4 cells (the add cell plus
			// 3), while with 12 users already praised, 10 cells.
			if (article.getMy_praise()) {
				return Math.min(praiseUsers.size(), 10);
			}
			return Math.min(praiseUsers.size() + 1, 10);
		}
		
		@Override
		public Object getItem(int position) {
			if (article.getMy_praise()) {
				return praiseUsers.get(position);
			}
			// Until the viewer has praised, position 0 is the add cell, represented by an empty
			// string, and users are shifted one place right.
			return (position == 0) ? "" : praiseUsers.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder viewHolder;
			if ((position == 0) && !article.getMy_praise()) {
				// The add cell is inflated fresh on every call rather than recycled through
				// ViewHolder, and tapping it praises the article.
				convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_add_praise, null);
				ImageView addImageView = (ImageView) convertView.findViewById(R.id.gridview_item_praise_imageview);
				addImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsEvents.onEvent(getSelf(), "articleinfo_praise_cli");
						
						praiseArticle();
					}
				});
			} else {
				UserInfoSimple comment = (UserInfoSimple) getItem(position);
				viewHolder = ViewHolder.get(context, convertView, parent, R.layout.gridview_item_user_logo, position);
				ImageView logoImageView = (ImageView) viewHolder.getView(R.id.gridview_item_logo_imageview);
				ImageLoaderUtils.displayAvatar(logoImageView, comment.getHead_img());
				convertView = viewHolder.getConvertView();
			}
			return convertView;
		}
	}
	
	private class CommentAdapter extends PagingBaseAdapter<ArticleComment> {
		
		private Context context;
		
		public CommentAdapter(Context context, ArrayList<ArticleComment> comments) {
			super(comments);
			
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// Backed by the items list that PagingBaseAdapter keeps; paging results from
			// onFinishLoading land there.
			return items.size();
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
		public View getView(int position, View convertView, final ViewGroup parent) {
			ViewHolder viewHolder = ViewHolder.get(context, convertView, null, 
					R.layout.listview_item_articlecomment, position);
			ImageView logoImageView = (ImageView) viewHolder.getView(R.id.listview_item_logo_imageview);
			TextView nameTextView = (TextView) viewHolder.getView(R.id.listview_item_user_name_textview);
			TextView replyPromptTextView = (TextView) viewHolder.getView(R.id.listview_item_reply_prompt_textview);
			TextView replyNameTextView = (TextView) viewHolder.getView(R.id.listview_item_replyuser_name_textview);
			TextView timeTextView = (TextView) viewHolder.getView(R.id.listview_item_create_time_textview);
			TextView textTextView = (TextView) viewHolder.getView(R.id.listview_item_text_textview);
			
			final ArticleComment comment = (ArticleComment) getItem(position);
			
			ImageLoaderUtils.displayAvatar(logoImageView, comment.getUser().getHead_img());
			logoImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.openUserInfo(context, comment.getUid());
				}
			});
			
			final UserInfoSimple user = comment.getUser();
			final UserInfoSimple replyToUser = comment.getReply_to_user();
			// Rows are recycled, so the reply views are hidden first and shown again only when
			// this comment has a reply target.
			replyPromptTextView.setVisibility(View.GONE);
			replyNameTextView.setVisibility(View.GONE);
			
			nameTextView.setText(user.getName());
			nameTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityNavigator.openUserInfo(context, user.getUid());
				}
			});
			if (replyToUser != null) {
				replyPromptTextView.setVisibility(View.VISIBLE);
				replyNameTextView.setVisibility(View.VISIBLE);
				replyNameTextView.setText(replyToUser.getName());
				replyNameTextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityNavigator.openUserInfo(context, replyToUser.getUid());
					}
				});
			}
			timeTextView.setText(DateUtils2.formatRelativeSeconds(comment.getT_create()));
			textTextView.setText(EmotionUtils.toEmotionText(context, comment.getContent()));
			return viewHolder.getConvertView();
		}
	}
	
	private void shareToWeixin() {
		// Registers a WeChat handler with the Umeng SDK on each share, then posts the article
		// built by ShareContentFactory.
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
		
		WeiXinShareContent weixinContent = ShareContentFactory.createWeiXinShareContent(this, article);
		umengService.setShareMedia(weixinContent);
		umengService.postShare(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
				Logger.debug(getSelf(), "开始分享到微信好友");
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				// The listener only logs; the result code is not shown to the user.
				Logger.debug(getSelf(), "eCode:" + eCode);
			}
		});
	}
	
	private void shareToWeixinCircle() {
		UMWXHandler circleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// Marks this handler for the WeChat circle before registering it.
		circleHandler.setToCircle(true);
		circleHandler.addToSocialSDK();
		
		CircleShareContent circleContent = ShareContentFactory.createCircleShareContent(this, article);
		umengService.setShareMedia(circleContent);

		umengService.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
				Logger.debug(getSelf(), "开始分享朋友圈");
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				Logger.debug(getSelf(), "eCode:" + eCode);
			}
		});
	}
	
	/**
	 * Sends the article to another user as a chat message of the given content type; any failure
	 * offers a retry with the same arguments.
	 */
	private void shareArticle(final long userId, final String content, final int contentType) {
		LoadingDialog.show(this, R.string.in_sharing);
		
		ContentValues params = new ContentValues();
		params.put("uid", currentUserId);
		params.put("to_uid", userId);
		params.put("content_type", contentType);
		params.put("content", content);
		
		ChatService.sendFriendMessage(this, params, new ApiCallback() {
			
			@Override
			public void onSuccess(Object result) {
				LoadingDialog.dismiss();
				
				ToastUtils.show2(getSelf(), "分享成功!");
			}
			
			@Override
			public void onFailure(String errorMsg) {
				LoadingDialog.dismiss();
				showShareRetryDialog(errorMsg, userId, content, contentType);
			}
			
			@Override
			public void onError(int errorNo, String errorMsg) {
				LoadingDialog.dismiss();
				showShareRetryDialog(errorMsg, userId, content, contentType);
			}
		});
	}
	
	private void showShareRetryDialog(String errorMsg, final long userId, final String content, final int contentType) {
		// Each failed retry shows this dialog again, so the user can keep retrying until success
		// or cancel.
		ConfirmDialog.show(this, R.string.prompt, "未成功分享 " + errorMsg, R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, R.string.retry, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				shareArticle(userId, content, contentType);
			}
		});
	}
	
	private void showCommentMenu(final ArticleComment comment, final int commentPosition) {
		boolean isMine = (comment.getUid() == Long.valueOf(currentUserId));
		// The second item reads delete for one's own comment and report otherwise.
		String[] menuItems = new String[] { getString(R.string.copy), getString(isMine ? R.string.delete : R.string.report) };
		final boolean owner = isMine;
		ListDialog.show(this, R.string.choose_operation, menuItems, new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case COPY_MENU_ITEM:
					ClipboardUtil.copyText(getSelf(), comment.getContent());
					ToastUtils.show2(getSelf(), getString(R.string.have_been_copy_to_clipboard));
					break;
				case DELETE_MENU_ITEM:
					if (owner) {
						deleteComment(comment, commentPosition);
					} else {
						// Others' comments open the report screen with type 3 and the comment id.
						ActivityNavigator.openReport(getSelf(), 3, comment.getId());
					}
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_read_article_view_back_imageview:
			finish();
			break;
		case R.id.info_read_article_view_more_imageview:
			// Right-aligns the popup under the toolbar with a 10 px margin: with a 1080 px screen
			// and a 400 px menu the x offset is 670.
			moreMenuPopup.showAsDropDown(navigationLayout, ScreenUtil.getScreenWidth(getSelf()) - shareMenuWidth - 10, 0);
			break;
		case R.id.info_read_article_view_share_imageview:
			AnalyticsEvents.onEvent(getSelf(), "articleinfo_share_click");
			
			shareMenuPopup.showAsDropDown(navigationLayout, ScreenUtil.getScreenWidth(getSelf()) - shareMenuWidth - 10, 0);
			break;
		case R.id.header_view_article_source_layout_ll:
			AnalyticsEvents.onEvent(getSelf(), "articleinfo_source_cli");
			
			// Reachable only when fillArticle found a source community and set this listener.
			ActivityNavigator.openCommunityArticles(getSelf(), article.getFrom_community().getCid());
			break;
		case R.id.header_view_article_creator_logo_imageview:
			ActivityNavigator.openUserInfo(getSelf(), article.getUid());
			break;
		case R.id.header_view_article_creator_name_textview:
			ActivityNavigator.openUserInfo(getSelf(), article.getUid());
			break;
		case R.id.header_view_article_empty_praise_prompt_layout_ll:
			AnalyticsEvents.onEvent(getSelf(), "articleinfo_praise_cli");
			
			praiseArticle();
			break;
		case R.id.content_layout_chat_input_send_textview:
			AnalyticsEvents.onEvent(getSelf(), "articleinfo_comment_cli");
			
			// Sent untrimmed; commentTextWatcher only enables the button when the trimmed text is
			// not empty.
			final String text = commentInputEditText.getText().toString();
			publishComment(text);
			break;
		case R.id.content_layout_chat_input_emotion_imageview:
			// Toggles between the emotion panel and the keyboard: closing the panel brings the
			// keyboard back, and opening it focuses the input, hides the keyboard and waits 80 ms
			// on this thread before animating the panel in.
			if (emotionPanelVisible) {
				hideEmotionPanel();
				inputMethodManager.showSoftInput(commentInputEditText, 0);
			} else {
				commentInputEditText.requestFocus();
				inputMethodManager.hideSoftInputFromWindow(commentInputEditText.getWindowToken(), 0);
				ThreadUtils.sleep(80);
				ViewUtils.showWithAnimation(emotionPanel, AnimFactory.panelShowAnimation(180));
				emotionImageView.setSelected(true);
				emotionPanelVisible = true;
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRetryClick(View v) {
		// Both retry buttons reload the whole detail, since the article and the first comment page
		// arrive together.
		switch (v.getId()) {
		case R.id.article_networkloadinglayout:
			loadArticle();
			break;
		case R.id.comment_networkloadinglayout:
			loadArticle();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && 
				(event.getAction() == KeyEvent.ACTION_DOWN)) {
			// A back press while the emotion panel is open, or while the window's soft input mode
			// reads visible, only closes the panel and is consumed instead of leaving the screen.
			if ((windowLayoutParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) || emotionPanelVisible) {
				hideEmotionPanel();
	            return true;
	        }
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_USER:
				UserInfoSimple user = (UserInfoSimple) data.getSerializableExtra("choosed_user");
				// Builds the share payload as JSON from the current article and sends it as a
				// content type 5 message; a null JSON result sends nothing.
				String content = JsonUtils.writeBeanToJson(ShareContentFactory.createExtraInfo(getSelf(), article));
				if (content != null) {
					shareArticle(user.getUid(), content, 5);
				}
				break;
			}
		}
	}
	
	private static class ActivityHandler extends Handler {
		
		WeakReference<ReadArticleActivity> activityRef;
		
		ActivityHandler(ReadArticleActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages without an Intent payload are ignored.
			if (msg.obj == null || !(msg.obj instanceof Intent)) {
				return;
			}
			ReadArticleActivity activity = activityRef.get();
			// The activity may already have been collected, in which case the broadcast is
			// dropped.
			if (activity != null) {
				activity.handleBroadcast((Intent) msg.obj);
			}
		}
	}
}
