/*
 * Shows the signed-in user's level page in a WebView, with a loading overlay on top until the page
 * finishes or fails. onCreate reads the user id, wires the views and web clients, shows the
 * overlay, and then loads the URL that GenderUtils builds from that id. Links are kept inside the
 * same WebView. The back key steps through the page history before it closes the screen, and the
 * retry control reloads the current page.
 */
package com.melderio.yingxia.activity.others;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.GenderUtils;
import com.melderio.yingxia.view.NetworkLoadingLayout;

public class UserLevelActivity extends MyBaseActivity implements View.OnClickListener, NetworkLoadingLayout.OnRetryClickListener {
	
	private String userId;
	
	private ImageView backImageView;
	private WebView webView;
	private NetworkLoadingLayout loadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_userlevel_view);
		// initData must run before loadUrl because the URL is built from userId. initView must
		// also run first because showLoading and loadUrl use the fields it assigns.
		initData();
		initView();
		loadingLayout.showLoading();
		webView.loadUrl(GenderUtils.getUserLevelUrl(userId));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initData() {
		userId = AuthStorage.getUid(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		backImageView = (ImageView) findViewById(R.id.others_userlevel_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		loadingLayout = (NetworkLoadingLayout) findViewById(R.id.networkloadinglayout);
		loadingLayout.setOnRetryClickListner(this);
		
		webView = (WebView) findViewById(R.id.others_userlevel_view_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

		// A wide viewport together with overview mode zooms the page out so that its full width
		// fits the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		//支持缩放
		webSettings.setSupportZoom(true);

        // Both clients are field initializers, so they already exist by the time onCreate calls
        // initView.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
	}
	
	/**
	 * webViewClient WebView代理类
	 */
	private WebViewClient webViewClient =  new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded into this same WebView, and returning true stops the
            // system from handing the link to another app.
            webView.loadUrl(url);
            return true;//返回true,使WebView不处理Uri,应用程序处理，相反.
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load hides the overlay too, so the error page is not covered. onRetryClick
			// reloads without showing the overlay again.
			loadingLayout.setVisibility(View.GONE);
        }
    };
    
    
	/**
	 * webChromeClient WebView代理类
	 */
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Intermediate progress values leave the overlay up. Only a full 100 hides it.
			if (newProgress == 100) {
				loadingLayout.setVisibility(View.GONE);
			}
		}
	};
    
	/**
	 * 覆盖keyDown事件
	 * WebView goBack() 后退网页
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops the WebView history. Only when there is no earlier page does the default
        // handling run and close the activity.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
            webView.goBack();//返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onRetryClick(View v) {
		webView.reload();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.others_userlevel_view_back_imageview:
			this.finish();
			break;
		default:
			break;
		}
	}

}
