/*
 * Shows one community's articles in a paging list, under a header with the community's logo, name,
 * note and a join/quit button. The first request returns the community, the member flag, the
 * pinned articles and the first page. Scrolling then asks for older pages by the id of the last
 * row. The pin, favorite, delete and praise actions send their request and then an app broadcast.
 * The registered receiver passes broadcasts through MessageHandler to handleBroadcast, and only
 * that method reorders, replaces or removes rows. Sharing goes to WeChat through the Umeng SDK, or
 * to a chosen in-app user as a chat message.
 */
package com.melderio.yingxia.activity.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.activity.create.CreateArticleActivity;
import com.melderio.yingxia.bean.Article;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.listener.GridItemClickListener;
import com.melderio.yingxia.receiver.YXBroadcastReceiver;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.AppBroadcasts;
import com.melderio.yingxia.service.api.ChatService;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.ImageLoaderUtils;
import com.melderio.yingxia.util.ImagePicker;
import com.melderio.yingxia.util.JsonUtils;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ScreenUtil;
import com.melderio.yingxia.util.ShareContentFactory;
import com.melderio.yingxia.util.StringUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ConfirmDialog;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.NineGridLayout;
import com.melderio.yingxia.viewadapter.AlbumAdapter;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 圈子文章列表页面
 * 
 */
public class ReadCommunityArticlesActivity extends MyBaseActivity implements View.OnClickListener,
        NetworkLoadingLayout.OnRetryClickListener {
    /**
     * Intent extra key for the community id. initData reads it with a default of -1.
     */
    public static final String CID_EXTRA = "cid";

    /**
     * The share popup's click listener switches on the row position, so these values must follow
     * the order of the rows in R.array.share_menu_string_array.
     */
    private static final int SHARE_WEIXIN = 0;
    private static final int SHARE_WEIXIN_CIRCLE = 1;
    private static final int SHARE_YINGXIA = 2;

    /**
     * Row indexes of the items array built in showArticleMenu. That method matches its third row,
     * delete or report, with the literal 2.
     */
    private static final int ACTION_SET_TOP = 0;
    private static final int ACTION_FAVORITE = 1;

    /**
     * Row index in the "more" popup, whose rows come from
     * R.array.communityinfo_more_menu_string_array.
     */
    private static final int MENU_REPORT = 0;
    private static final int MENU_DELETE = 1;
    private static final int MENU_SHARE_OPTION = 2;

    private static final int ACTION_DEFAULT = 0;

    private static final int ACTION_COMMENT = 0;
    private static final int ACTION_PRAISE = 1;

    /**
     * Current user's id as stored by AuthStorage. Every owner check parses it with Long.valueOf,
     * so it must hold a decimal number by the time the header or the article menus are built.
     */
    private String userId;
    /**
     * Sent as cid with every community request, and used to ignore join and quit broadcasts meant
     * for other communities. It is -1 when the starting intent lacks the extra.
     */
    private long communityId;
    /**
     * Stays null until the first page loads. updateHeader, sharing, the create page and the owner
     * checks read it.
     */
    private CommunityInfo community;
    /**
     * Set from the first load's is_member value. It then flips on join and quit, either from this
     * page's own requests or from broadcasts. It decides the join button's look and whether the
     * create button opens the editor or the join dialog.
     */
    private boolean isMember;

    /**
     * Created in registerArticleReceiver and unregistered in onDestroy, so it lives exactly as
     * long as this activity.
     */
    private YXBroadcastReceiver receiver;

    private ImageView backImageView;
    private TextView titleTextView;
    private ImageView shareImageView;
    private ImageView moreImageView;

    private View navigationLayout;
    private PopupWindow sharePopupWindow;
    private ViewGroup sharePopupContent;
    private ListView shareListView;
    private PopupWindow morePopupWindow;
    private ViewGroup morePopupContent;
    private ListView moreListView;
    /**
     * Width in pixels shared by both popups. onClick also subtracts it to place them against the
     * right edge.
     */
    private int popupWidth;

    private View headerView;
    private LinearLayout headerLayout;
    private ImageView headerLogoImageView;
    private TextView headerNameTextView;
    private TextView headerNoteTextView;
    private Button joinButton;

    private PagingListView listView;
    private ImageView createArticleImageView;

    private NetworkLoadingLayout loadingLayout;

    private ArticleAdapter adapter;
    /**
     * Backing list passed to the adapter in initData. loadMoreListener and the BeanHelper index
     * lookups read this same reference.
     */
    private ArrayList<Article> articles = new ArrayList<Article>();

    /**
     * Shared Umeng share controller. Each share sets its content on it before posting.
     */
    private final UMSocialService socialService = UMServiceFactory
            .getUMSocialService("com.umeng.share");

    private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {
        @Override
        public void onLoadMoreItems() {
            // The next page is keyed on the oldest row shown. If the last row has id 1050, the
            // request asks for articles before 1050. This needs a non-empty list, which holds
            // because paging is only switched on after the first page arrives.
            long beforeId = articles.get(articles.size() - 1).getId();
            loadMoreArticles(beforeId);
        }
    };

    private AdapterView.OnItemClickListener sharePopupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the popup before acting, so the menu is gone when a share screen or a picker
            // opens.
            sharePopupWindow.dismiss();
            switch (position) {
                case SHARE_WEIXIN:
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_share_weixin_cli");
                    shareToWeixin();
                    break;
                case SHARE_WEIXIN_CIRCLE:
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_share_weixincirlce_cli");
                    shareToWeixinCircle();
                    break;
                case SHARE_YINGXIA:
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_share_yingxia_cli");
                    // Request code 1 is the branch in onActivityResult that takes the chosen user
                    // and sends the community to them.
                    ImagePicker.chooseUser(getSelf(), 1);
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener morePopupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismissed before handling, as in the share popup.
            morePopupWindow.dismiss();
            switch (position) {
                case MENU_REPORT:
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_report_cli");
                    // Opens the report page with kind 1 and the community id. The article menus
                    // use kind 2 with an article id.
                    ActivityNavigator.openReport(getSelf(), 1, communityId);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before initData, which attaches adapters and listeners to them. The
        // receiver is registered before the first request, so broadcasts sent while it runs are
        // not missed.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_read_community_articles_view);

        initViews();
        initData();

        registerArticleReceiver();

        // The loading overlay stays until the first request succeeds or fails.
        loadingLayout.showLoading();

        loadCommunityArticles();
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
        // Removes the receiver registered in onCreate, so broadcasts no longer reach a destroyed
        // activity.
        ImagePicker.unregisterReceiver(this, receiver);
    }

    /**
     * Looks up the views, inflates the header and popup contents, and wires click listeners.
     * Data-dependent views start hidden.
     */
    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.info_read_community_articles_view_back_imageview);
        backImageView.setOnClickListener(this);

        titleTextView = (TextView) findViewById(R.id.info_read_community_articles_view_title_textview);

        shareImageView = (ImageView) findViewById(R.id.info_read_community_articles_view_share_imageview);
        // Share and more stay hidden until updateHeader has a community to share or report.
        shareImageView.setVisibility(View.GONE);

        moreImageView = (ImageView) findViewById(R.id.info_read_community_articles_view_more_imageview);
        // Shown only in updateHeader, and only when the current user does not own the community.
        moreImageView.setVisibility(View.GONE);

        navigationLayout = findViewById(R.id.info_read_community_articles_view_navigation_layout_rl);

        // The same popup layout is inflated twice, so each popup owns a separate ListView with its
        // own adapter and listener.
        sharePopupContent = (ViewGroup) View.inflate(this, R.layout.popup_window_view, null);
        shareListView = (ListView) sharePopupContent.findViewById(R.id.popup_window_view_listview);
        morePopupContent = (ViewGroup) View.inflate(this, R.layout.popup_window_view, null);
        moreListView = (ListView) morePopupContent.findViewById(R.id.popup_window_view_listview);

        headerView = View.inflate(this, R.layout.header_view_community_info, null);
        headerLayout = (LinearLayout) headerView
                .findViewById(R.id.header_view_community_info_layout_ll);
        headerLayout.setOnClickListener(this);
        headerLogoImageView = (ImageView) headerView
                .findViewById(R.id.header_view_community_info_logo_imageview);
        headerNameTextView = (TextView) headerView
                .findViewById(R.id.header_view_community_info_name_textview);
        headerNoteTextView = (TextView) headerView
                .findViewById(R.id.header_view_community_info_note_textview);
        joinButton = (Button) headerView.findViewById(R.id.header_view_community_info_join_button);
        // Hidden until updateHeader knows whether the viewer owns the community.
        joinButton.setVisibility(View.GONE);
        joinButton.setOnClickListener(this);

        listView = (PagingListView) findViewById(R.id.info_read_community_articles_view_paginglistview);
        // 添加HeaderView
        listView.addHeaderView(headerView, null, false);
        // Keeps the list from taking focus away from the header's clickable views.
        listView.setFocusable(false);

        createArticleImageView = (ImageView) findViewById(R.id.info_read_community_articles_view_create_article_imageview);
        createArticleImageView.setOnClickListener(this);

        loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
        loadingLayout.setOnRetryClickListner(this);
    }

    /**
     * Reads the user and community ids, binds the article adapter, and builds both popups from
     * resource arrays. It must run after initViews.
     */
    private void initData() {
        userId = AuthStorage.getUid(this);
        communityId = getIntent().getLongExtra(CID_EXTRA, -1);

        // Turns off the SDK's own toasts. Share results are only logged in the share listeners.
        socialService.getConfig().closeToast();
        adapter = new ArticleAdapter(this, articles);
        listView.setAdapter(adapter);
        // Paging stays off until the first page reports has_more, so loadMoreListener never runs
        // on an empty list.
        listView.setHasMoreItems(false);
        listView.setPagingableListener(loadMoreListener);

        popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_window_share_menu_width);

        // Each share row is a map with "text" and "image_id" keys for AlbumAdapter. The names and
        // icons are paired by index, so both arrays must have the same order.
        String[] shareItems = getResources().getStringArray(R.array.share_menu_string_array);
        TypedArray shareIcons = getResources().obtainTypedArray(R.array.share_menu_image_id);
        ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
        for (int position = 0; position < shareItems.length; position++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("text", shareItems[position]);
            // Falls back to -1 when the icon array has no resource at that index.
            map.put("image_id", shareIcons.getResourceId(position, -1));
            shareList.add(map);
        }
        // A TypedArray must be recycled once read. The ids were already copied into the maps.
        shareIcons.recycle();
        shareListView.setAdapter(new AlbumAdapter(this, shareList));
        shareListView.setOnItemClickListener(sharePopupItemClickListener);
        // Passing true for focusable lets the popup take touches and the back key.
        sharePopupWindow = new PopupWindow(sharePopupContent, popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable, even a transparent one, is set so touches outside the popup
        // dismiss it.
        sharePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        sharePopupWindow.setOutsideTouchable(true);

        String[] moreItems = getResources().getStringArray(
                R.array.communityinfo_more_menu_string_array);
        ArrayList<HashMap<String, Object>> moreList = new ArrayList<HashMap<String, Object>>();
        // The more rows carry only text, with no icon entry.
        for (int position = 0; position < moreItems.length; position++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("text", moreItems[position]);
            moreList.add(map);
        }
        moreListView.setAdapter(new AlbumAdapter(this, moreList));
        moreListView.setOnItemClickListener(morePopupItemClickListener);
        morePopupWindow = new PopupWindow(morePopupContent, popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        morePopupWindow.setOutsideTouchable(true);
    }

    /**
     * Fills the title and header from community and picks the visible buttons. It does nothing
     * while community is null, and it is called again after join and quit to refresh the button.
     */
    private void updateHeader() {
        if (community != null) {
            titleTextView.setText(String.format("%s的圈子", community.getName()));

            shareImageView.setVisibility(View.VISIBLE);
            shareImageView.setOnClickListener(this);
            // The more (report) button appears only for a community that has an owner uid other
            // than 0 and other than the viewer. Owners do not report their own community.
            if (community.getUid() != Long.valueOf(userId).longValue()
                    && community.getUid() != 0) {
                moreImageView.setVisibility(View.VISIBLE);
                moreImageView.setOnClickListener(this);
            }

            ImageLoaderUtils.displayAvatar(headerLogoImageView, community.getHead_img());
            headerNameTextView.setText(community.getName());
            headerNoteTextView.setText(community.getNote());

            // An owner gets no join button. Anyone else sees it in the state given by isMember.
            if (community.getUid() == Long.valueOf(userId).longValue()) {
                joinButton.setVisibility(View.GONE);
            } else {
                joinButton.setVisibility(View.VISIBLE);
                updateJoinButton();
            }
        }
    }

    /**
     * Selected state and label both follow isMember, so the drawable selector and the text stay in
     * sync.
     */
    private void updateJoinButton() {
        joinButton.setSelected(isMember);
        joinButton.setText(getResources().getString(
                isMember ? R.string.have_been_join : R.string.join));
    }

    /**
     * Listens for the four app-wide actions that change articles or membership. The receiver hands
     * each intent to MessageHandler, which calls handleBroadcast on the UI thread.
     */
    private void registerArticleReceiver() {
        receiver = new YXBroadcastReceiver(new MessageHandler(this));
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melderio.yingxia.ACTION_UPDATE_ARTICLE");
        filter.addAction("com.melderio.yingxia.ACTION_DELETE_ARTICLE");
        filter.addAction("com.melderio.yingxia.ACTION_JOIN_COMMUNITY");
        filter.addAction("com.melderio.yingxia.ACTION_QUIT_COMMUNITY");

        AppBroadcasts.registerReceiver(this, receiver, filter);
    }

    /**
     * Applies app-wide changes to this page. An article update replaces a row or moves it to the
     * top. A delete removes a row. Join and quit update the membership state when the cid matches
     * this community.
     */
    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.melderio.yingxia.ACTION_UPDATE_ARTICLE")) {
            Article article = (Article) intent.getSerializableExtra("article");
            if (article != null) {
                // Only an explicit top extra of 1 moves the row to the top. An unpin (top 0) or a
                // plain update replaces the row where it is, so an unpinned article stays in place
                // until the next reload.
                if (intent.hasExtra("top")
                        && intent.getIntExtra("top", 0) == 1) {
                    updateArticle(article, true);
                } else {
                    updateArticle(article, false);
                }
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_DELETE_ARTICLE")) {
            // -1 is the default for a missing extra and means nothing is removed.
            long articleId = intent.getLongExtra("article_id", -1);
            if (articleId != -1) {
                removeArticle(articleId);
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_JOIN_COMMUNITY")) {
            CommunityInfo community = (CommunityInfo) intent
                    .getSerializableExtra("community_info");
            // Ignored before the first load, when community is null, and for broadcasts about
            // other communities.
            if (this.community != null && community != null && community.getCid() == communityId) {
                isMember = true;
                updateJoinButton();
                // The member count is copied into the loaded community. The header does not show
                // it here.
                this.community.setCount_member(community.getCount_member());
            }
        } else if (action.equals("com.melderio.yingxia.ACTION_QUIT_COMMUNITY")) {
            CommunityInfo community = (CommunityInfo) intent
                    .getSerializableExtra("community_info");
            if (this.community != null && community != null && community.getCid() == communityId) {
                isMember = false;
                updateJoinButton();
                this.community.setCount_member(community.getCount_member());
            }
        }
    }

    /**
     * Merges an updated article into the row with the same id and ignores ids not in the list.
     * syncArticle copies into the existing object, so the row keeps its instance. With toTop set,
     * the row at position 5 is removed and inserted at 0.
     */
    private void updateArticle(Article article, boolean toTop) {
        int position = BeanHelper.getArticleIndexById(articles, article.getId());
        if (position != -1) {
            Article oldArticle = articles.get(position);
            BeanHelper.syncArticle(oldArticle, article);
            if (toTop) {
                adapter.removeItem(position);
                adapter.insertItem(0, oldArticle);
                // The scroll runs 100 ms later so the list can lay out the new order first, then
                // animates to the top over 180 ms.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(0, 0, 180);
                    }
                }, 100);
            } else {
                adapter.replaceItem(position, oldArticle);
            }
        }
    }

    /**
     * Removes the row with the given id. Ids not in the list change nothing.
     */
    private void removeArticle(long articleId) {
        int position = BeanHelper.getArticleIndexById(articles, articleId);
        if (position != -1) {
            adapter.removeItem(position);
        }
    }

    /**
     * 获取圈子文章
     */
    private void loadCommunityArticles() {
        // The first page has no before_id. The page size of 20 matches loadMoreArticles.
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("cid", communityId);
        values.put("count", 20);
        CommunityService.loadArticleList(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                // The overlay is cleared before parsing the result.
                loadingLayout.showContent();

                HashMap<String, Object> resultMap = (HashMap<String, Object>) object;
                community = (CommunityInfo) resultMap.get("community");
                // The result map must carry is_member and has_more, since unboxing a missing value
                // throws.
                isMember = (Boolean) resultMap.get("is_member");
                ArrayList<Article> topArticles = (ArrayList<Article>) resultMap.get("top_articles");
                ArrayList<Article> articles = (ArrayList<Article>) resultMap.get("articles");
                boolean hasMore = (Boolean) resultMap.get("has_more");

                updateHeader();

                // Pinned articles are appended before the regular page, so they come first in the
                // list.
                if (CollectionUtils.size(topArticles) > 0) {
                    adapter.addMoreItems(topArticles);
                }
                if (CollectionUtils.size(articles) > 0) {
                    adapter.addMoreItems(articles);
                }
                // Paging is switched on only here, once the first page says more exist.
                listView.setHasMoreItems(hasMore);
            }

            @Override
            public void onFailure(String exception) {
                // Shows the retry state. A retry goes to onRetryClick, which reloads.
                loadingLayout.showError();
            }

            @Override
            public void onError(int code, String message) {
                loadingLayout.showError();
                ToastUtils.show2(getSelf(), message);
                // With error code 10202 the page closes right after showing the server message.
                if (code == 10202) {
                    finish();
                }
            }
        });
    }

    /**
     * 获取更多圈子文章
     * 
     * @param beforeId
     */
    private void loadMoreArticles(long beforeId) {
        // Asks for up to 20 articles older than beforeId from the same endpoint as the first load.
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("cid", communityId);
        values.put("before_id", beforeId);
        values.put("count", 20);
        CommunityService.loadArticleList(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                HashMap<String, Object> resultMap = (HashMap<String, Object>) object;
                ArrayList<Article> articles = (ArrayList<Article>) resultMap.get("articles");
                boolean hasMore = (Boolean) resultMap.get("has_more");
                // Hands the page and the has_more flag to the list view, which ends its loading
                // state.
                listView.onFinishLoading(hasMore, articles);
            }

            @Override
            public void onFailure(String exception) {
                // On failure paging stays enabled with no new rows, so scrolling to the end tries
                // again.
                listView.onFinishLoading(true, null);
            }

            @Override
            public void onError(int code, String message) {
                listView.onFinishLoading(true, null);
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * 显示退出圈子的确认对话框
     */
    private void showQuitDialog() {
        // Asks before quitting. Only the quit button calls quitCommunity.
        ConfirmDialog.show(this, R.string.prompt, R.string.is_sure_quit_this_community,
                R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                quitCommunity();
            }
        });
    }

    /**
     * 显示加入圈子的确认对话框
     */
    private void showJoinDialog() {
        // Shown when a non-member taps create. Joining from here passes true, so the editor opens
        // once the join succeeds.
        ConfirmDialog.show(this, R.string.prompt, R.string.you_can_publish_article_after_join_in,
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.join_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsEvents.onEvent(getSelf(),
                                "communityarticle_join_in_permission_dialog_cli");
                        dialog.dismiss();
                        joinCommunity(true);
                    }
                });
    }

    /**
     * 显示文章动作菜单
     * 
     * @param position
     * @param article
     */
    private void showArticleMenu(final int position, final Article article) {
        // Menu for the community owner, with three rows: pin or unpin, favorite or unfavorite, and
        // delete for the viewer's own articles or report for others. The labels are fixed when the
        // menu is built, from the article's state at the time of the long press.
        final boolean top = article.getTop() == 1 ? true : false;
        final boolean isFavorite = article.getMy_favorite();
        final boolean isMine = article.getUid() == Long.valueOf(userId).longValue() ? true : false;
        String[] items = new String[] {
                getString(top ? R.string.cancel_top : R.string.set_top),
                getString(isFavorite ? R.string.cancel_favorite : R.string.favorite),
                getString(isMine ? R.string.delete : R.string.report),
        };
        ListDialog.show(this, R.string.choose_operation, items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                switch (which) {
                    case ACTION_SET_TOP:
                        AnalyticsEvents.onEvent(getSelf(),
                                top ? "communityarticle_item_undotop_cli"
                                        : "communityarticle_item_dotop_cli");
                        // Passes the new pin value, so a pinned article sends 0 and an unpinned
                        // one sends 1.
                        setArticleTop(position, article, top ? 0 : 1);
                        break;
                    case ACTION_FAVORITE:
                        AnalyticsEvents.onEvent(getSelf(),
                                isFavorite ? "communityarticle_item_undofav_cli"
                                        : "communityarticle_item_dofav_cli");
                        // Passes the current favorite state. setArticleFavorite requests the
                        // opposite.
                        setArticleFavorite(position, article, isFavorite);
                        break;
                    // Third row, matched by its literal index.
                    case 2:
                        if (isMine) {
                            AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_del_cli");
                            deleteArticle(article, position);
                        } else {
                            AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_report_cli");
                            ActivityNavigator.openReport(getSelf(), 2,
                                    article.getId());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 显示文章收藏/举报菜单
     * 
     * @param position
     * @param article
     */
    private void showFavoriteMenu(final int position, final Article article) {
        // Menu for viewers who do not own the community. It has no pin row, so favorite is row 0
        // and delete or report is row 1.
        final boolean isFavorite = article.getMy_favorite();
        final boolean isMine = article.getUid() == Long.valueOf(userId).longValue() ? true : false;
        String[] items = new String[] {
                getString(isFavorite ? R.string.cancel_favorite : R.string.favorite),
                getString(isMine ? R.string.delete : R.string.report),
        };
        ListDialog.show(this, R.string.choose_operation, items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                switch (which) {
                    case 0:
                        AnalyticsEvents.onEvent(getSelf(),
                                isFavorite ? "communityarticle_item_undofav_cli"
                                        : "communityarticle_item_dofav_cli");
                        setArticleFavorite(position, article, isFavorite);
                        break;
                    case 1:
                        if (isMine) {
                            AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_del_cli");
                            deleteArticle(article, position);
                        } else {
                            AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_report_cli");
                            ActivityNavigator.openReport(getSelf(), 2,
                                    article.getId());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 加入圈子
     */
    private void joinCommunity(final boolean openCreateArticle) {
        // Joins the community and refreshes the header. On success it tells other pages through a
        // broadcast, and when openCreateArticle is true it then opens the editor.
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("cid", communityId);
        CommunityService.joinCommunity(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();

                HashMap<String, Object> m = (HashMap<String, Object>) object;
                CommunityInfo community = (CommunityInfo) m.get("community");
                if (community != null) {
                    // Only the member count is copied from the response. The loaded community is
                    // set by then, since the join button and the join dialog are reached through
                    // the loaded page.
                    ReadCommunityArticlesActivity.this.community.setCount_member(community
                            .getCount_member());
                }
                isMember = true;
                updateHeader();
                // This page's receiver also gets the broadcast. Its cid check then sets isMember
                // to true again.
                AppBroadcasts.sendJoinCommunity(getSelf(), community);

                if (openCreateArticle) {
                    openCreateArticle();
                }
            }

            @Override
            public void onFailure(String exception) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), exception);
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * 退出圈子
     */
    private void quitCommunity() {
        // Leaves the community, the mirror of joinCommunity. It sets isMember to false, refreshes
        // the header and broadcasts the change.
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("cid", communityId);
        CommunityService.quitCommunity(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();

                HashMap<String, Object> m = (HashMap<String, Object>) object;
                CommunityInfo community = (CommunityInfo) m.get("community");
                if (community != null) {
                    ReadCommunityArticlesActivity.this.community.setCount_member(community
                            .getCount_member());
                }
                isMember = false;
                updateHeader();
                AppBroadcasts.sendQuitCommunity(getSelf(), community);
            }

            @Override
            public void onFailure(String exception) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), exception);
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * 置顶/取消置顶文章
     * 
     * @param position
     * @param article
     */
    private void setArticleTop(final int position, final Article article, final int top) {
        // Asks the server to set the article's pin flag to top (1 pins, 0 unpins). The local list
        // does not change here.
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("id", article.getId());
        values.put("top", top);
        CommunityService.setArticleTop(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();

                // The toast text depends on the requested value: 0 means unpinned, anything else
                // means pinned.
                ToastUtils.show2(getSelf(), top == 0 ? "已取消置顶" : "置顶成功!");

                article.setTop(top);
                // The row moves only when this broadcast comes back through handleBroadcast, and
                // only if top is 1.
                AppBroadcasts.sendUpdateArticleTop(getSelf(), article, top);
            }

            @Override
            public void onFailure(String exception) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), exception);
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * 收藏/取消收藏文章
     * 
     * @param position
     * @param article
     */
    private void setArticleFavorite(final int position, final Article article,
            final boolean isFavorite) {
        // Toggles the favorite. isFavorite is the state before the tap.
        LoadingDialog.show(this, R.string.in_processing);

        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("id", article.getId());
        values.put("favorite_type", "favorite:article");
        // The opposite of the current state is sent: an article already in favorites sends 0,
        // otherwise 1.
        values.put("favorite", isFavorite ? 0 : 1);
        UserApi.addFavorite(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();

                ToastUtils.showResource(
                        getSelf(),
                        isFavorite ? R.string.have_been_cancel_favorite
                                : R.string.favorite_success);
                // The article is flipped locally, then broadcast, so handleBroadcast replaces its
                // row in place.
                article.setMy_favorite(!isFavorite);
                AppBroadcasts.sendUpdateArticle(getSelf(), article);
            }

            @Override
            public void onFailure(String exception) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), exception);
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * 删除文章
     * 
     * @param article
     * @param position
     */
    private void deleteArticle(final Article article, final int position) {
        // Deletes the article on the server. The row disappears only when the delete broadcast is
        // handled.
        LoadingDialog.show(this, R.string.in_deleting);

        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("id", article.getId());
        CommunityService.deleteArticle(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();
                AppBroadcasts.sendDeleteArticle(getSelf(), article.getId());
            }

            @Override
            public void onFailure(String exception) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), exception);
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * 赞 文章
     * 
     * @param position
     * @param article
     */
    private void praiseArticle(final int position, final Article article) {
        // Records a praise. Success sets my_praise and the count returned by the server, then
        // broadcasts the update, which redraws the row.
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("id", article.getId());
        CommunityService.praiseArticle(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                // The response object is the new praise count as a Long.
                long count = (Long) object;
                article.setMy_praise(true);
                article.setCount_praise(count);
                AppBroadcasts.sendUpdateArticle(getSelf(), article);
            }

            // Failures and errors are ignored, so the row keeps the unpraised icon and its click
            // listener, and the user can tap again.
            @Override
            public void onFailure(String exception) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * 分享到微信好友
     */
    private void shareToWeixin() {
        // Registers the WeChat handler with the SDK on every share, then posts content built from
        // the loaded community. The result is only logged.
        new UMWXHandler(ReadCommunityArticlesActivity.this,
                "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET").addToSocialSDK();
        // Uses community, which is set because the share button is shown only after updateHeader
        // has it.
        WeiXinShareContent weixinContent = ShareContentFactory.createWeiXinShareContent(this,
                community);
        socialService.setShareMedia(weixinContent);
        socialService.postShare(ReadCommunityArticlesActivity.this,
                SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                        Logger.debug(getSelf(), "开始分享到微信好友");
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,
                            SocializeEntity entity) {
                        Logger.debug(getSelf(), "eCode:" + eCode);
                    }
                });
    }

    /**
     * 分享到微信好友朋友圈
     */
    private void shareToWeixinCircle() {
        // Same as shareToWeixin, but the handler is set to the moments feed and the content type
        // is the circle variant.
        UMWXHandler weChatCircle = new UMWXHandler(
                ReadCommunityArticlesActivity.this, "YOUR_WEIXIN_APP_ID",
                "YOUR_WEIXIN_APP_SECRET");
        weChatCircle.setToCircle(true);// 支持微信朋友圈
        weChatCircle.addToSocialSDK();
        CircleShareContent circleMedia = ShareContentFactory.createCircleShareContent(this,
                community);
        socialService.setShareMedia(circleMedia);
        socialService.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE,
                new SocializeListeners.SnsPostListener() {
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
     * 分享给好友
     * 
     * @param toUserId
     *            接收消息的用户ID
     * @param text
     *            分享的内容
     */
    private void shareToYingxia(final long toUserId, final String text, final int contentType) {
        // Sends the content as a chat message to toUserId. Any failure opens a dialog that can
        // resend the same arguments.
        LoadingDialog.show(this, R.string.in_sharing);

        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("to_uid", toUserId);
        values.put("content_type", contentType);
        values.put("content", text);
        ChatService.sendFriendMessage(this, values, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();

                ToastUtils.show2(getSelf(), "分享成功!");
            }

            @Override
            public void onFailure(String exception) {
                LoadingDialog.dismiss();

                // Network failures and server errors both lead to the same retry dialog, with the
                // text prefixed to the message.
                showShareRetryDialog(exception, toUserId, text, contentType);
            }

            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();

                showShareRetryDialog(message, toUserId, text, contentType);
            }
        });
    }

    /**
     * 显示分享失败重试对话框
     * 
     * @param message
     */
    private void showShareRetryDialog(final String message, final long toUid,
            final String content, final int contentType) {
        // Cancel only closes the dialog. Retry calls shareToYingxia again with the same user, text
        // and type, so the user can retry any number of times.
        ConfirmDialog.show(this, R.string.prompt, "未成功分享 " + message, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        shareToYingxia(toUid, content, contentType);
                    }
                });
    }

    /**
     * 打开发表文章页面
     */
    private void openCreateArticle() {
        // Opens the editor for this community with request code 0. onActivityResult inserts the
        // article that comes back. Needs community to be loaded for the name extra.
        Intent intent = new Intent(this, CreateArticleActivity.class);
        intent.putExtra("cid", communityId);
        intent.putExtra("cname", community.getName());
        startActivityForResult(intent, 0);
    }

    /**
     * Handles the header, the join button, the navigation bar buttons and the create button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_view_community_info_layout_ll:
                AnalyticsEvents.onEvent(getSelf(), "communityarticle_detail_cli");
                // Owners go to their own community info page. Everyone else goes to the public
                // one.
                if (community.getUid() == Long.valueOf(userId).longValue()) {
                    Intent intent = new Intent(getSelf(), ReadMyCommunityInfoActivity.class);
                    intent.putExtra("cid", communityId);
                    startActivity(intent);
                } else {
                    ActivityNavigator.openCommunityInfo(getSelf(), communityId);
                }
                break;
            case R.id.header_view_community_info_join_button:
                // A member tapping the button is asked before quitting. A non-member joins at
                // once, without opening the editor.
                if (isMember) {
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_quit_cli");
                    showQuitDialog();
                } else {
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_join_cli");
                    joinCommunity(false);
                }
                break;
            case R.id.info_read_community_articles_view_back_imageview:
                finish();
                break;
            case R.id.info_read_community_articles_view_share_imageview:
                AnalyticsEvents.onEvent(getSelf(), "communityarticle_share_cli");
                // Drops the popup below the navigation bar with its right edge 10 px from the
                // screen edge. With a 1080 px screen and a 400 px popup, the x offset is 1080 -
                // 400 - 10 = 670 from an anchor that starts at the left edge.
                sharePopupWindow.showAsDropDown(navigationLayout,
                        ScreenUtil.getScreenWidth(getSelf()) - popupWidth - 10, 0);
                break;
            case R.id.info_read_community_articles_view_more_imageview:
                morePopupWindow.showAsDropDown(navigationLayout,
                        ScreenUtil.getScreenWidth(getSelf()) - popupWidth - 10, 0);
                break;
            case R.id.info_read_community_articles_view_create_article_imageview:
                if (isMember) {
                    // 打开发表文章页面
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_create_cli");
                    openCreateArticle();
                } else {
                    // 提示加入圈子
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_create_nopremission_prompt");
                    showJoinDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRetryClick(View v) {
        // Runs the first-page request again after an error.
        loadCommunityArticles();
    }

    /**
     * Paging adapter over the articles list. When the list is empty it shows one placeholder row.
     * Each article row binds a header, an image grid and the comment and praise actions.
     */
    private class ArticleAdapter extends PagingBaseAdapter<Article> {
        private Context context;

        public ArticleAdapter(Context context, ArrayList<Article> data) {
            super(data);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports 1 for an empty list, so the list shows the empty prompt row instead of
            // nothing.
            int count = CollectionUtils.size(items);
            return count > 0 ? count : 1;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            // The placeholder is inflated fresh each time and does not go through ViewHolder. Only
            // position 0 of an empty list takes this branch.
            if (CollectionUtils.size(items) == 0 && position == 0) {
                itemView = View.inflate(context, R.layout.listview_item_empty_prompt, null);
            } else {
                final Article article = (Article) getItem(position);
                final int myPosition = position;

                // ViewHolder.get reuses convertView when it can. Every bind method below must
                // therefore set or clear each view state, or a recycled row keeps the values of an
                // older article.
                ViewHolder vh = ViewHolder.get(context,
                        convertView,
                        null,
                        R.layout.listview_item_community_article, position);
                bindHeader(vh, article, myPosition);
                bindImages(vh, article, myPosition);
                bindActions(vh, article, myPosition);
                itemView = vh.getConvertView();
            }
            return itemView;
        }

        /**
         * Binds the author, time, pin badge and text. The author's avatar and name open the
         * author's profile, a tap on the body opens the article, and a long press opens the action
         * menu.
         */
        private void bindHeader(ViewHolder vh, final Article article, final int position) {
            LinearLayout contentLayout = (LinearLayout) vh.getView(R.id.listview_item_content_layout_ll);
            ImageView logoImageView = (ImageView) vh.getView(R.id.listview_item_logo_imageview);
            TextView nameTextView = (TextView) vh.getView(R.id.listview_item_name_textview);
            TextView createTimeTextView = (TextView) vh.getView(R.id.listview_item_create_time_textview);
            TextView textTextView = (TextView) vh.getView(R.id.listview_item_text_textview);
            TextView topTextView = (TextView) vh.getView(R.id.listview_item_top_textview);

            final UserInfoSimple user = article.getUser();
            ImageLoaderUtils.displayAvatar(logoImageView, user.getHead_img());
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_logo_cli");
                    ActivityNavigator.openUserInfo(context, user.getUid());
                }
            });
            nameTextView.setText(user.getName());
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openUserInfo(context, user.getUid());
                }
            });
            // The creation time is shown as a relative time from the article's t_create seconds.
            createTimeTextView.setText(DateUtils2.formatRelativeSeconds(article.getT_create()));

            // The pin badge shows only when top is exactly 1.
            topTextView.setVisibility(article.getTop() == 1 ? View.VISIBLE : View.GONE);

            // Topic tags are placed before the body. The text view hides when the combined string
            // is empty.
            String text = new StringBuilder().append(StringUtils.toTagString(article.getTopics()))
                    .append(article.getContent()).toString();
            textTextView.setText(text);
            textTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_cli");
                    ActivityNavigator.openArticle(context, article);
                }
            });
            contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_lcli");
                    // The community owner gets the menu with the pin row. Everyone else gets the
                    // favorite/report menu.
                    if (community.getUid() == Long.valueOf(userId).longValue()) {
                        showArticleMenu(position, article);
                    } else {
                        showFavoriteMenu(position, article);
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        /**
         * Shows the image grid only for articles with images. The visibility is set in both
         * branches because rows are reused.
         */
        private void bindImages(ViewHolder vh, Article article, int position) {
            NineGridLayout imagesGridLayout = (NineGridLayout) vh.getView(R.id.listview_item_images_gridlayout);
            ArrayList<String> images = article.getImgs();
            if (CollectionUtils.isEmpty(images)) {
                imagesGridLayout.setVisibility(View.GONE);
            } else {
                imagesGridLayout.setImagesData(images);
                imagesGridLayout
                        .setOnChildrenClickListener(new GridItemClickListener());
                imagesGridLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the comment and praise counts, or their labels when the count is 0. Tapping comment
         * opens the article. Praise is clickable only while the viewer has not praised.
         */
        private void bindActions(ViewHolder vh, final Article article, final int position) {
            final long commentCount = article.getCount_comment();
            final long praiseCount = article.getCount_praise();

            LinearLayout commentLayout = (LinearLayout) vh.getView(R.id.listview_item_comment_menu_layout_ll);
            LinearLayout praiseLayout = (LinearLayout) vh.getView(R.id.listview_item_praise_menu_layout_ll);

            // A count of 0 shows the label "评论" in place of the number.
            vh.setText(
                    R.id.listview_item_comment_textview,
                    commentCount > 0 ? String.valueOf(commentCount) : "评论");
            vh.setText(R.id.listview_item_praise_textview,
                    praiseCount > 0 ? String.valueOf(praiseCount) : "赞");
            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_comment_cli");
                    ActivityNavigator.openArticle(context, article);
                }
            });
            // Clearing the listener with null also removes one left on a reused row. A praised
            // article cannot be praised again from the list.
            if (article.getMy_praise()) {
                vh.setImageResource(R.id.listview_item_praise_imageview, R.drawable.icon_like);
                praiseLayout.setOnClickListener(null);
            } else {
                vh.setImageResource(R.id.listview_item_praise_imageview, R.drawable.icon_unlike);
                praiseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.onEvent(getSelf(), "communityarticle_item_praise_cli");
                        praiseArticle(position, article);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. super is called in every case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Request code 0 returns from the editor. The new article is linked to this
                    // community and placed first.
                    Article newArticle = (Article) data
                            .getSerializableExtra("new_article");
                    if (newArticle != null) {
                        newArticle.setFrom_community(community);
                        adapter.insertItem(0, newArticle);
                    }
                    break;
                case 1:
                    // Request code 1 returns from the user picker started in the share popup.
                    UserInfoSimple userInfo = (UserInfoSimple) data
                            .getSerializableExtra("choosed_user");
                    // The community is serialized to JSON as the message content. A null
                    // serialization sends nothing.
                    String content = JsonUtils.writeBeanToJson(ShareContentFactory.createExtraInfo(
                            getSelf(), community));
                    if (content != null) {
                        // The message is sent with content type 5.
                        shareToYingxia(userInfo.getUid(), content, 5);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 消息处理器
     */
    private static class MessageHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a finished activity in memory.
         */
        WeakReference<ReadCommunityArticlesActivity> activityRef;

        public MessageHandler(ReadCommunityArticlesActivity activity) {
            activityRef = new WeakReference<ReadCommunityArticlesActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages carrying an Intent are handled, and only while the activity still
            // exists.
            if (msg.obj != null && msg.obj instanceof Intent) {
                Intent intent = (Intent) msg.obj;
                ReadCommunityArticlesActivity activity = activityRef.get();
                if (activity != null) {
                    activity.handleBroadcast(intent);
                }
            }
        }
    }

}
