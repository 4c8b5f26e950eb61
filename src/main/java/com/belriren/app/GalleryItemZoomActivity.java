/*
 * Shows one image URL from the intent data in a WebView with pinch and on-screen zoom, at
 * navigation level 4, or 0 after a notification launch.
 */
package com.belriren.app;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GalleryItemZoomActivity extends BaseActivity {
	protected WebView mWebView;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_item_zoom);
		mNavigationLevel = 4;

		if(GlobalData.isLaunchedFromNotification) {
			mNavigationLevel = 0;
		}
		mShowBack = true;
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = mWebView.getSettings();
		
		// A wide viewport with overview mode starts the page zoomed out, so the whole image fits
		// the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(true);
		webSettings.setBuiltInZoomControls(true);
		
		// The URL arrives as the intent data, as set by GalleryItemPagerFragment.
		mWebView.loadUrl(getIntent().getDataString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTopbar();
		GlobalData.isLaunchedFromNotification = false;
	}
}
