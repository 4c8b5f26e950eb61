/*
 * Shows a year's worth of posts in a WebView page loaded from the app assets, with header labels
 * to step to the previous or next year. onCreate loads the local page, and its first
 * onPageFinished triggers loadData. loadData fetches the posts for mCurrentYear and turns them
 * into a JSON array that runJavascript hands to the page's render function. The response also
 * gives the neighbouring years, which renderHeader shows as the left and right labels;
 * loadPreviousYear and loadNextYear switch mCurrentYear to one of them and call loadData again.
 */
package com.belriren.app;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OurMoodActivity extends BaseActivity {

    private TextView mHeaderLeft = null;
    private TextView mHeaderCenter = null;
    private TextView mHeaderRight = null;
    private WebView mWebViewStream = null;
    private WebSettings mWebSettings = null;
    private ProgressBar mLoaderIndicator = null;
    /**
     * Set on the first onPageFinished so that loadData runs once, even if the WebView reports
     * further finished loads later.
     */
    private boolean mPageLoaded = false;
    /**
     * Year being shown, kept as a string because it is used both as the last request path segment
     * and as the header centre text; it starts as the device's current calendar year.
     */
    private String mCurrentYear = null;
    /**
     * Neighbouring years from the last successful response; null or empty means there is no such
     * year, and renderHeader then hides that label.
     */
    private String mPreviousYear = null;
    private String mNextYear = null;
    /**
     * Short, locale-dependent format used for every post date sent to the page.
     */
    private java.text.DateFormat mDateFormat = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_our_mood);

        // Level 0 when opened from a notification, 1 otherwise; onResume clears the shared flag
        // only after this line has read it.
        mNavigationLevel = (GlobalData.isLaunchedFromNotification) ? 0 : 1;
        mShowProfile = true;
        mShowMenu = true;

        // get current year
        if (null == mCurrentYear) {
            mCurrentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        }

        mDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);

        // Get references to UI
        mHeaderLeft = findViewById(R.id.headerLeft);
        mHeaderCenter = findViewById(R.id.headerCenter);
        mHeaderRight = findViewById(R.id.headerRight);
        mLoaderIndicator = findViewById(R.id.loaderIndicator);
        mWebViewStream = findViewById(R.id.WebViewStream);
        mWebSettings = mWebViewStream.getSettings();

        // setup webview
        mWebSettings.setJavaScriptEnabled(true);
        mWebViewStream.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!mPageLoaded) {
                    mPageLoaded = true;
                    loadData();
                }
            }
        });
        mWebViewStream.clearCache(false);
        mWebViewStream.loadUrl("file:///android_asset/ourmood.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        setBottombar(0);
        GlobalData.isLaunchedFromNotification = false;
    }

    /**
     * Clears the page, locks both labels and shows the spinner before the GET for mCurrentYear;
     * each of the three outcomes (success, error status, network failure) hides the spinner and
     * calls renderHeader.
     */
    private void loadData() {
        // clear content
        runJavascript("clearContent();");

        // update header; left/right text will be updated after the new data are loaded
        mHeaderCenter.setText(String.valueOf(mCurrentYear));
        // Invisible arrows take no clicks, so the year cannot change while this request is in
        // flight. renderHeader shows them again from the response, or as they were when the
        // request fails.
        mHeaderLeft.setVisibility(View.INVISIBLE);
        mHeaderRight.setVisibility(View.INVISIBLE);

        // show loader indicator
        mLoaderIndicator.setVisibility(View.VISIBLE);

        // perform request
        this.startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "posts_year/our_mood/" + mCurrentYear,
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {

                        JSONArray itemArray = response.optJSONArray("items");
                        JSONArray outputArray = new JSONArray();

                        JSONObject jsonItem = null;
                        // A year without an items array renders as an empty one.
                        final int size = itemArray == null ? 0 : itemArray.length();
                        for (int i = 0; i < size; i++) {
                            // Any JSONException from a required field (date_post, title, author,
                            // or the thumbs object when an image is set) drops the whole item,
                            // because outputObj is added only after all of them succeed.
                            try {
                                jsonItem = itemArray.getJSONObject(i);
                                JSONObject outputObj = new JSONObject();
                                if (null != jsonItem) {
                                    String datePost = jsonItem.getString("date_post");
                                    // The string returned by extractDateString is parsed by
                                    // java.sql.Date.valueOf, which accepts only the yyyy-[m]m-[d]d
                                    // form, and is then printed in the short locale format.
                                    outputObj.put("date",mDateFormat.format(
                                            java.sql.Date.valueOf(extractDateString(datePost))));
                                    outputObj.put("quote", jsonItem.getString("title"));
                                    outputObj.put("author", jsonItem.getString("author"));
                                    // Image is not mandatory
                                    String imagePreview = jsonItem.optString("image_preview");
                                    // The image key is added only when image_preview is set and
                                    // the tablet_detail URL is non-empty; otherwise the page gets
                                    // the item without an image.
                                    if (!isNullOrEmptyString(imagePreview)) {
                                        // Send to the JS the tablet detail thumbnail
                                        JSONObject imageThumbs = jsonItem.getJSONObject("image_preview_thumbs");
                                        String tabletDetailUrl = imageThumbs.getString("tablet_detail");
                                        if (!isNullOrEmptyString(tabletDetailUrl)) {
                                            outputObj.put("image", tabletDetailUrl);
                                        }
                                    }
                                }
                                outputArray.put(outputObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // set previous and next years
                        mPreviousYear = response.optString("previous_year");
                        mNextYear = response.optString("next_year");
                        renderHeader();

                        // The array is embedded as a JavaScript literal, e.g.
                        // render([{"date":…,"quote":…,"author":…}]);
                        final String js = "render(" + outputArray.toString() + ");";
                        runJavascript(js);

                        // hide loading indicator
                        mLoaderIndicator.setVisibility(View.INVISIBLE);

                    } else {
                        mLoaderIndicator.setVisibility(View.INVISIBLE);
                        renderHeader();
                        showAlertDialog(getString(R.string.error),
                                response.optString("error", getString(R.string.error)),
                                getString(R.string.ok),
                                null,
                                null,
                                null
                        );
                    }

                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mLoaderIndicator.setVisibility(View.INVISIBLE);
                    renderHeader();
                    showAlertDialog(getString(R.string.error),
                            getString(R.string.generic_network_error),
                            "OK",
                            null,
                            null,
                            null
                    );
                }
            }
        );

    }

    /**
     * Shows each label with its year when that year is known, otherwise hides it and blanks its
     * text; INVISIBLE keeps the label's layout space.
     */
    private void renderHeader() {
        if (isNullOrEmptyString(mPreviousYear)) {
            mHeaderLeft.setVisibility(View.INVISIBLE);
            mHeaderLeft.setText("");
        } else {
            mHeaderLeft.setText(mPreviousYear);
            mHeaderLeft.setVisibility(View.VISIBLE);
        }

        if (isNullOrEmptyString(mNextYear)) {
            mHeaderRight.setVisibility(View.INVISIBLE);
            mHeaderRight.setText("");
        } else {
            mHeaderRight.setText(mNextYear);
            mHeaderRight.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Moves to mPreviousYear and reloads; loadData hides both labels again until the request ends.
     */
    public void loadPreviousYear(View sender) {
        mCurrentYear = this.mPreviousYear;
        loadData();
    }

    public void loadNextYear(View sender) {
        mCurrentYear = this.mNextYear;
        loadData();
    }

    /**
     * evaluateJavascript exists from KitKat (API 19); older versions run the script by loading it
     * as a javascript: URL.
     */
    private void runJavascript(String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebViewStream.evaluateJavascript(js, null);
        } else {
            mWebViewStream.loadUrl("javascript:"+js);
        }
    }

}
