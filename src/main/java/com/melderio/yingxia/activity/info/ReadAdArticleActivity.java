/*
 * Loads one ad article by id from AdService and shows its title, creation time and HTML body.
 * onCreate binds the views, reads the uid and the article id, and then calls loadArticle. A
 * non-null result fills the header and, when the content is not empty, showContent builds a
 * WebView at runtime. The body is cleaned with Jsoup's relaxed whitelist and its image src values
 * are collected. It is then rewritten so that links become plain text and each image gets a click
 * handler that calls the JavaScript interface with its index. onDestroy detaches and destroys the
 * WebView.
 */
package com.melderio.yingxia.activity.info;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.bean.AdArticle;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.jsinterface.ImageBrowserJSInterface;
import com.melderio.yingxia.service.api.AdService;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.DateUtils2;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * 查看广告文章
 * 
 */
public class ReadAdArticleActivity extends MyBaseActivity implements
		View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
	
	/**
	 * A missing extra falls back to -1 in readIntent, and that -1 is sent to the server unchanged.
	 */
	public static final String EXTRA_ID = "id";	// Long类型

	// 返回按钮
	private ImageView backButton;

	// 页面标题
	private TextView titleView;
	
	// 创建时间
	private TextView createTimeView;

	// 网络异常界面
	private NetworkLoadingLayout loadingLayout;

	// 容器
	private LinearLayout webContainer;

	/**
	 * Created in showContent from the application context rather than inflated from the layout. It
	 * stays null when the article has no content.
	 */
	private WebView webView;

	// 当前登录用户ID
	private String userId;

	// 文章ID
	private long articleId;

	// 文章信息
	private AdArticle article;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_read_adarticle_view);
		// 初始化所有组件，设置监听器
		initViews();
		// 读取Intent参数
		readIntent();
		// 显示加载状态
		loadingLayout.showLoading();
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
		// The null check covers articles with empty content, for which no WebView was ever
		// created.
		if (webView != null) {
			webContainer.removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	// 初始化所有组件
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.info_read_adarticle_view_back_imageview);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.info_read_adarticle_view_title_textview);
		createTimeView = (TextView) findViewById(R.id.info_read_adarticle_view_create_time_textview);
		webContainer = (LinearLayout) findViewById(R.id.info_read_adarticle_view_webview_layout_ll);
		// 网络异常，显示加载界面
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
	}

	private void readIntent() {
		userId = AuthStorage.getUid(this);
		articleId = getIntent().getLongExtra(EXTRA_ID, -1);
	}

	// 显示文章信息
	private void bindArticle() {
		if (article != null) {
			titleView.setText(article.getTitle());
			// Prefixes the formatted t_create value with "创建于".
			createTimeView.setText(String.format("创建于  %s", DateUtils2.formatRelativeSeconds(article.getT_create())));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showContent() {
		// Each call adds a new WebView to the container. It is called only from a successful load
		// with non-empty content.
		webView = new WebView(getApplicationContext());
		webContainer.addView(webView);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		// JavaScript must be on for the onclick handlers added in wrapHtml to reach the Java
		// interface.
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		// Cleaning runs before wrapHtml, so any onclick handler the article's own HTML might carry
		// is removed, and the only handlers left are the ones wrapHtml adds.
		String body = Jsoup.clean(article.getContent(), Whitelist.relaxed());
		// The URL list holds only img elements that have a src. The onclick index in wrapHtml
		// counts the same img elements.
		ArrayList<String> urls = extractImageUrls(body);
		String content = wrapHtml(body);
		// The name "imagelistener" must match window.imagelistener in the onclick handlers set by
		// wrapHtml. It is added before loading, as the page sees only interfaces added by then.
		webView.addJavascriptInterface(new ImageBrowserJSInterface(getSelf(),
				urls), "imagelistener");
		// With a null base URL, relative image paths in the article have nothing to resolve
		// against.
		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	private ArrayList<String> extractImageUrls(String html) {
		ArrayList<String> urls = new ArrayList<String>();
		Document document = Jsoup.parse(html);
		Elements eles = document.select("img");
		// A body with no images yields an empty list, and wrapHtml then adds no handlers.
		if (eles != null && eles.size() > 0) {
			for (Element ele : eles) {
				if (ele.hasAttr("src")) {
					urls.add(ele.attr("src"));
				}
			}
		}
		return urls;
	}

	private String wrapHtml(String html) {
		// parseBodyFragment builds a full document with a head, and the style element is appended
		// to that head.
		Document document = Jsoup.parseBodyFragment(html);
		Element styleNode = new Element(Tag.valueOf("style"), "");
		styleNode.attr("type", "text/css");
		styleNode
				.text("body {font-family: sans-serif;line-height:24px;}p{color:#262626;}");
		document.head().appendChild(styleNode);
		Elements links = document.select("a");
		// unwrap replaces each link with its children, so the link text stays but can no longer
		// navigate.
		links.unwrap();
		Elements images = document.select("img");
		if (images != null) {
			int count = images.size();
			int index = 0;
			for (int i = 0; i < count; i++) {
				Element img = images.get(i);
				// The index is the image's position among images with a src, and it is passed to
				// openImage.
				if (img.hasAttr("src")) {
					// For example, images [src, no src, src] get indices 0 and 1, matching the two
					// entries that extractImageUrls collected. The middle image gets no handler.
					img.attr("onclick", "window.imagelistener.openImage(" + index++ + ")");
				}
				// Every image, with or without src, is stretched to full width, and any style
				// attribute it had is replaced.
				img.attr("style", "width:100%; height:auto;");
			}
		}
		return document.html();
	}

	private void loadArticle() {
		ContentValues params = new ContentValues();
		params.put("uid", userId);
		params.put("id", articleId);
		AdService.loadAdDetail(this, params, new ApiCallback() {
			@Override
			public void onSuccess(Object object) {
				// A successful call with a null result shows the empty state instead of content.
				article = (AdArticle) object;
				if (article != null) {
					loadingLayout.showContent();
					
					bindArticle();
					
					// With empty content, only the title and time are shown and no WebView is
					// created.
					if (!TextUtils.isEmpty(article.getContent())) {
						showContent();
					}
				} else {
					loadingLayout.showEmpty();
				}
			}

			@Override
			public void onFailure(String errorCode) {
				loadingLayout.showError();
			}

			@Override
			public void onError(int code, String msg) {
				// onError also shows the server's message, while onFailure only switches to the
				// error state.
				loadingLayout.showError();
				ToastUtils.show2(getSelf(), msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_read_adarticle_view_back_imageview:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRetryClick(View view) {
		// Retry repeats the same request with the uid and articleId read in onCreate.
		loadArticle();
	}
}
