/*
 * Shows a paged list of questions sorted by orderBy, with pull-to-refresh, a create button, and an
 * auto-scrolling ad header that is added once the first ads arrive. onCreateView inflates the
 * layout once and starts the first load. loadQuestions fetches 20 items per page and reports the
 * result either on the full-screen loading layout (loading true) or through the refresh and paging
 * controls (loading false). A non-empty first page triggers loadAds, which builds or updates the
 * header and ends any pull refresh. Ad auto-scroll stops on pause and during a refresh, and
 * restarts on resume and when the ad request finishes.
 */
package com.melderio.yingxia.activity.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseFragment;
import com.melderio.yingxia.activity.create.CreateQuestionActivity;
import com.melderio.yingxia.activity.info.ReadAdArticleActivity;
import com.melderio.yingxia.bean.AdInfo;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.AdService;
import com.melderio.yingxia.service.api.QuestionService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.ActivityNavigator;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.Logger;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;
import com.melderio.yingxia.view.autoscrollviewpager.AutoScrollViewPager;
import com.melderio.yingxia.view.autoscrollviewpager.InfiniteCirclePageIndicator;
import com.melderio.yingxia.viewadapter.DisplayPicturePagerAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;
import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;

import java.util.ArrayList;

public class QuestionFragment extends MyBaseFragment implements View.OnClickListener,
		BGARefreshLayout.BGARefreshLayoutDelegate, NetworkLoadingLayout.OnRetryClickListener {
	private String userId;
	/**
	 * Page to request on the next scroll to the end; it is set to page + 1 only after a successful
	 * response, so a failed load-more asks for the same page again.
	 */
	private int nextPage;
	/**
	 * Sent as order_by; starts as "t_create" and changes only through setOrderBy.
	 */
	private String orderBy;

	private BGARefreshLayout refreshLayout;
	private PagingListView listView;
	private ImageView createButton;
	private NetworkLoadingLayout loadingLayout;

	// Ad
	private ArrayList<AdInfo> adList = new ArrayList<AdInfo>();
	/**
	 * These header views stay null until the first non-empty ad response, which is why code
	 * touching adViewPager checks it for null.
	 */
	private View adHeaderView;
	private AutoScrollViewPager adViewPager;
	private InfiniteCirclePageIndicator adIndicator;
	private DisplayPicturePagerAdapter adPagerAdapter;

	private QuestionAdapter questionAdapter;
	private ArrayList<QuestionInfo> questionList = new ArrayList<QuestionInfo>();

	/**
	 * Cleared the first time onCreateView runs; until then reloadIfReady does nothing, because
	 * onCreateView performs the initial load itself.
	 */
	private boolean firstLoad = true;
	/**
	 * Kept across view re-creation so the list, header and loaded rows survive; bindViews runs
	 * only while this is null.
	 */
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(getSelf(), "onCreate");
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(getSelf(), "onCreateView");
		if (rootView != null) {
			// A view can have only one parent, so the cached root is detached from its old
			// container before it is returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_homepage_question_view, container, false);
			bindViews(rootView);
		}
		if (firstLoad) {
			firstLoad = false;
			// The initial load goes through the full-screen loading state, matching loading=true
			// in loadQuestions.
			loadingLayout.showLoading();
			loadQuestions(1, true);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(getSelf(), "onPause");
		if (adViewPager != null) {
			adViewPager.stopAutoScroll();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(getSelf(), "onResume");
		if (adViewPager != null) {
			adViewPager.startAutoScroll();
		}
	}

	private void initData() {
		userId = AuthStorage.getUid(getActivity());
		orderBy = "t_create";
		adList.clear();
		questionList.clear();
	}

	private void bindViews(View rootView) {
		refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.fragment_homepage_question_view_refresh_layout);
		listView = (PagingListView) rootView.findViewById(R.id.fragment_homepage_question_view_paginglistview);
		listView.setFocusable(false);
		createButton = (ImageView) rootView.findViewById(R.id.fragment_homepage_question_view_create_imageview);
		createButton.setOnClickListener(this);
		loadingLayout = (NetworkLoadingLayout) rootView.findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);

		refreshLayout.setDelegate(this);
		cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder refreshViewHolder = new cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder(getActivity(), false);
		refreshViewHolder.setOriginalImage(R.drawable.logo_loading);
		refreshViewHolder.setUltimateColor(R.color.theme);
		refreshLayout.setRefreshViewHolder(refreshViewHolder);

		setupAdHeader();
		questionAdapter = new QuestionAdapter(getActivity(), questionList);
		listView.setAdapter(questionAdapter);
		// True only when a full page of 20 is already present; on the first bind the list is
		// empty, so paging starts off until a response enables it.
		listView.setHasMoreItems(questionList.size() >= 20);
		listView.setPagingableListener(loadMoreListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	private void setupAdHeader() {
		// Runs only when ads are present; adList is empty at the first bind, so the header is
		// normally created later from loadAds.
		if (adList.size() > 0) {
			adHeaderView = View.inflate(getActivity(), R.layout.header_view_ad, null);
			adViewPager = (AutoScrollViewPager) adHeaderView.findViewById(R.id.header_view_ad_viewpager);
			adIndicator = (InfiniteCirclePageIndicator) adHeaderView.findViewById(R.id.header_view_ad_pagerindicator);
			ArrayList<String> adPictureUrls = extractAdImages(adList);
			adPagerAdapter = new DisplayPicturePagerAdapter(getActivity(), adPictureUrls);
			adPagerAdapter.setInfinite(true);
			adPagerAdapter.setListener(adClickListener);
			adViewPager.setAdapter(adPagerAdapter);
			adViewPager.setAutoScrollDurationFactor(3.0);
			// start in the middle of the infinite range, aligned to the first ad
			adViewPager.setCurrentItem(1073741823 - 1073741823 % CollectionUtils.size(adList));
			adIndicator.setViewPager(adViewPager, adViewPager.getCurrentItem());

			// The adapter and paging listener are detached before the header is added; loadAds
			// attaches a new QuestionAdapter afterwards when it finds none.
			if (listView.getAdapter() != null) {
				listView.setPagingableListener(null);
				listView.setHasMoreItems(false);
				listView.setAdapter(null);
			}
			listView.addHeaderView(adHeaderView, null, false);
		}
	}

	/**
	 * Ends the pull-to-refresh animation 350 ms later instead of at once.
	 */
	private void stopRefreshLater() {
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.endRefreshing();
			}
		}, 350L);
	}

	/**
	 * Reloads only when the value actually changes; the argument must not be null, since equals is
	 * called on it.
	 */
	public void setOrderBy(String orderBy) {
		if (!orderBy.equals(this.orderBy)) {
			this.orderBy = orderBy;
			reloadIfReady();
		}
	}

	public void reloadIfReady() {
		if (!firstLoad) {
			// With an empty list the reload goes through the full-screen loading layout (loading
			// true); otherwise it replaces the rows the way a pull refresh does.
			loadQuestions(1, questionList.isEmpty());
		}
	}

	private void openCreateQuestion() {
		Intent intent = new Intent(getActivity(), CreateQuestionActivity.class);
		startActivity(intent);
	}

	private DisplayPicturePagerAdapter.PageClickListener adClickListener = new DisplayPicturePagerAdapter.PageClickListener() {
		@Override
		public void onPageClick(int viewPageID, int position) {
			AnalyticsEvents.onEvent(getActivity(), "homepage_ad_cli");
			AdInfo adInfo = adList.get(position);
			switch (adInfo.getAd_type()) {
				case 1:
					Intent openInfoIntent = new Intent(getActivity(), ReadAdArticleActivity.class);
					openInfoIntent.putExtra("id", adInfo.getAd_id());
					getActivity().startActivity(openInfoIntent);
					break;
				case 2:
					ActivityNavigator.openCommunityArticles(getActivity(), adInfo.getAd_id());
					break;
				case 3:
					ActivityNavigator.openArticleById(getActivity(), adInfo.getAd_id());
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Keeps list order, so picture index i matches adList index i, which adClickListener relies
	 * on.
	 */
	private ArrayList<String> extractAdImages(ArrayList<AdInfo> adList) {
		ArrayList<String> adPictureUrls = new ArrayList<String>();
		if (CollectionUtils.size(adList) > 0) {
			for (int i = 0; i < adList.size(); i++) {
				adPictureUrls.add(adList.get(i).getImg_head());
			}
		}
		return adPictureUrls;
	}

	/**
	 * page is 1-based. loading is true for the first load and for retry, where
	 * NetworkLoadingLayout shows progress and errors. It is false for pull-to-refresh and
	 * load-more, where those controls report the state instead.
	 */
	private void loadQuestions(final int page, final boolean loading) {
		ContentValues params = new ContentValues();
		params.put("uid", userId);
		params.put("order_by", orderBy);
		params.put("page", page);
		params.put("count", 20);
		QuestionService.getQuestionList(getActivity(), params, new ApiCallback() {
			@Override
			public void onSuccess(Object obj) {
				nextPage = page + 1;
				ArrayList<QuestionInfo> list = (ArrayList<QuestionInfo>) obj;
				int size = CollectionUtils.size(list);
				// A page shorter than the requested 20 ends paging: page 1 with 20 items gives
				// hasMore true and nextPage 2, and a page 2 with 7 items gives hasMore false.
				boolean hasMore = size >= 20;
				// Pages after the first are handed straight to the list view to append.
				if (page > 1) {
					listView.onFinishLoading(hasMore, list);
				} else {
					if (size > 0) {
						if (loading) {
							loadingLayout.showContent();
							questionAdapter.removeAllItems();
							listView.onFinishLoading(hasMore, list);
						} else {
							loadingLayout.showContent();
							// On refresh the old rows are replaced directly; the spinner is not
							// stopped here but in loadAds.
							questionAdapter.removeAllItems();
							questionAdapter.addMoreItems(list);
							listView.setHasMoreItems(hasMore);
						}
						// Ads are fetched only after a non-empty first page, and that call also
						// ends a pending pull refresh.
						loadAds(loading);
					} else {
						loadingLayout.showEmpty();
						// An empty refresh clears the old rows and ends the spinner here, since
						// loadAds is not called on this path.
						if (!loading) {
							questionAdapter.removeAllItems();
							stopRefreshLater();
						}
					}
				}
			}

			@Override
			public void onFailure(String desc) {
				if (page > 1) {
					// Passing true keeps paging enabled, so scrolling to the end retries the same
					// page.
					listView.onFinishLoading(true, null);
				} else {
					if (loading) {
						loadingLayout.showError();
					} else {
						// A failed refresh keeps the current rows and only ends the spinner.
						stopRefreshLater();
					}
				}
			}

			@Override
			public void onError(int code, String desc) {
				// Differs from onFailure only by showing the server's message as a toast.
				ToastUtils.show2(getActivity(), desc);
				if (page > 1) {
					listView.onFinishLoading(true, null);
				} else {
					if (loading) {
						loadingLayout.showError();
					} else {
						stopRefreshLater();
					}
				}
			}
		});
	}

	private void loadAds(final boolean loading) {
		ContentValues params = new ContentValues();
		params.put("uid", userId);
		AdService.loadAds(getActivity(), params, new ApiCallback() {
			@Override
			public void onSuccess(Object obj) {
				ArrayList<AdInfo> list = (ArrayList<AdInfo>) obj;
				int size = CollectionUtils.size(list);
				if (size > 0) {
					adList.clear();
					// Keeps at most the first 5 ads.
					adList.addAll(list.subList(0, Math.min(size, 5)));
					// The header is built on the first non-empty ad response only; later responses
					// just swap the pictures in the existing pager adapter.
					if (adPagerAdapter == null) {
						setupAdHeader();
						// setupAdHeader may have removed the adapter to add the header, so a new
						// QuestionAdapter over questionList is attached and paging is restored.
						if (listView.getAdapter() == null) {
							questionAdapter = new QuestionAdapter(getActivity(), questionList);
							listView.setAdapter(questionAdapter);
							listView.setHasMoreItems(questionList.size() >= 20);
							listView.setPagingableListener(loadMoreListener);
						}
					}
					ArrayList<String> adPictureUrls = extractAdImages(adList);
					adPagerAdapter.setPictures(adPictureUrls);
				}
				// For a refresh, this is where the spinner finally ends; the failure and error
				// callbacks do the same.
				if (!loading) {
					stopRefreshLater();
				}
				// Auto-scroll restarts after every ad response, undoing the stop made when a
				// refresh began.
				if (adViewPager != null) {
					adViewPager.startAutoScroll();
				}
			}

			@Override
			public void onFailure(String desc) {
				if (adViewPager != null) {
					adViewPager.startAutoScroll();
				}
				if (!loading) {
					stopRefreshLater();
				}
			}

			@Override
			public void onError(int code, String desc) {
				if (adViewPager != null) {
					adViewPager.startAutoScroll();
				}
				if (!loading) {
					stopRefreshLater();
				}
			}
		});
	}

	private PagingListView.Pagingable loadMoreListener = new PagingListView.Pagingable() {
		@Override
		public void onLoadMoreItems() {
			// Load-more is refused while a pull refresh runs; finishing with true leaves paging on
			// so it can be tried again.
			if (refreshLayout.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.REFRESHING) {
				listView.onFinishLoading(true, null);
			} else {
				// With no rows there is nothing to page after, so paging is switched off.
				if (questionList.size() > 0) {
					loadQuestions(nextPage, false);
				} else {
					listView.onFinishLoading(false, null);
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AnalyticsEvents.onEvent(getActivity(), "homepage_questionitem_cli");
			// Reading through the parent's adapter rather than questionAdapter makes position
			// count the ad header row when one is present.
			QuestionInfo question = (QuestionInfo) parent.getAdapter().getItem(position);
			ActivityNavigator.openQuestionDetail(getActivity(), question.getId());
		}
	};

	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
		// A refresh that starts during a load-more is cancelled at once, so the two do not run
		// together.
		if (listView.isLoading()) {
			this.refreshLayout.endRefreshing();
		} else {
			if (adViewPager != null) {
				adViewPager.stopAutoScroll();
			}
			loadQuestions(1, false);
		}
	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
		// Returning false declines the refresh layout's own load-more; paging comes from
		// PagingListView instead.
		return false;
	}

	@Override
	public void onRetryClick(View view) {
		// Retry comes from the error screen, so it reloads page 1 through the loading-layout path.
		loadQuestions(1, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_homepage_question_view_create_imageview:
				AnalyticsEvents.onEvent(getActivity(), "homepage_createquestion_cli");
				openCreateQuestion();
				break;
			default:
				break;
		}
	}

	/**
	 * Each row shows the title, the answer count and the relative creation time of one
	 * QuestionInfo from the items held by PagingBaseAdapter.
	 */
	private class QuestionAdapter extends PagingBaseAdapter<QuestionInfo> {
		private Context context;

		private QuestionAdapter(Context context, ArrayList<QuestionInfo> list) {
			super(list);
			this.context = context;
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
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QuestionInfo question = (QuestionInfo) getItem(position);
			ViewHolder holder = ViewHolder.get(context, convertView, null, R.layout.listview_item_question, position);
			holder.setText(R.id.listview_item_title_textview, question.getTitle());
			holder.setText(R.id.listview_item_subtitle_textview,
					String.format("%d个方案", question.getCount_answer()));
			holder.setText(R.id.listview_item_create_time_textview,
					DateUtils2.formatRelativeSeconds(question.getT_create()));
			return holder.getConvertView();
		}
	}
}
