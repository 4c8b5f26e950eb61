/*
 * Intercepts link navigation in a WebView and routes it inside the app. Hashtag links open the
 * hashtag search, mailto and ordinary links go to an external viewer, and URLs ending in ?type=img
 * open the image zoom. Both shouldOverrideUrlLoading overloads funnel into checkRequestedUrl,
 * where returning true stops the WebView from loading the URL itself.
 */
package com.belriren.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HashtagWebViewClient extends WebViewClient {
	BaseActivity activity = null;
	
	public HashtagWebViewClient(BaseActivity a) {
		this.activity = a;
	}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The string overload has no gesture information, so every call is treated as a tap.
        return checkRequestedUrl(url, true);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		String url = request.getUrl().toString();
    		// Only user-initiated navigation is rerouted; loads without a gesture are left to the
    		// WebView.
    		boolean hasTap = request.hasGesture();
        	return checkRequestedUrl(url, hasTap);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Null URLs are swallowed by returning true, and untapped ones are left to the WebView by
     * returning false.
     */
    protected boolean checkRequestedUrl(String url, boolean hasTap) {
    	if(null != url) {
    		if(hasTap) {
    			// deal with hashtags
        		if(url.startsWith("hashtag:")) {
        			// For example, hashtag:news splits into hashtag and news, and news is passed
        			// as the extra.
        			String[] items = TextUtils.split(url, ":");
        			String hashtag = items[1];
        			activity.startActivity(new Intent(activity, SearchHashtagActivity.class)
        			.putExtra("com.belriren.app.hashtag", hashtag));
        			return true; // stop normal processing
        		// deal with mailto links
        		} else if(url.startsWith("mailto:")) {
        			MailTo mailto = MailTo.parse(url);
        			Intent emailIntent = new Intent(Intent.ACTION_SEND);
        			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailto.getTo() });
        			emailIntent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
        			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());
        			emailIntent.putExtra(Intent.EXTRA_CC, mailto.getCc());
        			emailIntent.setType("message/rfc822");
        			try {
        				// The mailto URL itself is sent as an ACTION_VIEW intent; if nothing
        				// handles it, the alert is shown.
        				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    				} catch(Exception e) {
        				 // generic error
    					activity.showCannotHandleUrlAlert();
    				}
        			return true; // stop normal processing
        		// deal with images
        		} else if(url.endsWith("?type=img")) {
        			activity.startImageZoomActivity(url);
        			return true;
        		} else {
        			try {
        				// Everything else opens in an external app, and the link is consumed even
        				// when starting that app fails.
        				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    				} catch(Exception e) {
        				 // generic error
    					activity.showCannotHandleUrlAlert();
    				}
        			return true;
        		}
    		} else {
    			return false;
    		}
    	} else {
          return true;
       }
    }
}
