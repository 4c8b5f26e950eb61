/*
 * Shows one news post fetched by the slug passed in the starting intent: title, subtitle,
 * formatted date, an HTML body in a WebView and either a cover video or a cover image, plus like,
 * unlike and share actions. onCreate sends one GET, and its listener fills the views and sets
 * mNewsId, mCustomerLikedThisNews and mNumOfLikes, which likeButtonClick and setLikeButton then
 * read and update. The mSending flag is shared by the initial load, like and share requests, so a
 * tap while one of them is in flight is ignored. A response counts as successful only when its
 * JSON statusCode field equals 200.
 */
package com.belriren.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity {

    /**
     * Intent extra key holding the post slug; without it onCreate sends no request and the views
     * keep their layout defaults.
     */
    public static final String INTENT_EXTRA_ITEM_SLUG = "com.belriren.app.item_slug";

    protected Context mContext = null;
    protected ProgressBar mIndicator = null;
    protected ImageView mNewsImageView = null;
    protected TextView mNewsTitleView = null;
    protected TextView mNewsSubtitleView = null;
    protected TextView mNewsDateView = null;
    protected WebView mNewsTextView = null;
    protected TextView mLikeButton = null;
    protected TextView mNewsLikes = null;
    protected TextView mShareButton = null;
    protected DateFormat mDateFormat = null;
    protected String mImageThumbKey = null;
    /**
     * Mirrors the server's customer_like flag and is flipped locally after a like or unlike
     * succeeds; it decides which endpoint likeButtonClick calls.
     */
    protected boolean mCustomerLikedThisNews = false;
    /**
     * True while any request from this screen is pending; likeButtonClick and shareButtonClick
     * return early while it is set, and every listener clears it.
     */
    protected boolean mSending = false;
    /**
     * Server id of the loaded post; it stays 0 until the detail response is parsed, and
     * likeButtonClick refuses to send while it is 0 or below.
     */
    protected int mNewsId = 0;
    /**
     * Local like count, seeded from likes_count and moved by one on each successful like or unlike
     * rather than fetched again.
     */
    protected int mNumOfLikes = 0;
    /**
     * Full image URL for newsImageTapped; it stays null, so tapping does nothing, until a post
     * with an image cover is loaded.
     */
    protected String mNewsImageUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        // Level 0 when opened from a notification, otherwise 2; the news list screen uses 1, and
        // onResume clears the notification flag afterwards.
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 2;
        mShowBack = true;
        mShowMenu = true;
        // Same thumb key the list screen asks for, used to pick one entry out of the post's
        // image_preview_thumbs object.
        mImageThumbKey = getImagePreviewThumbKeyForList(false);
        mContext = this;
        mIndicator = (ProgressBar) findViewById(R.id.indicator);
        mNewsImageView = (ImageView) findViewById(R.id.newsImage);
        mNewsTitleView = (TextView) findViewById(R.id.newsTitle);
        mNewsSubtitleView = (TextView) findViewById(R.id.newsSubtitle);
        mNewsDateView = (TextView) findViewById(R.id.newsDate);
        mNewsTextView = (WebView) findViewById(R.id.newsText);
        mLikeButton = (TextView) findViewById(R.id.news_like_button);
        mNewsLikes = (TextView) findViewById(R.id.news_likes);
        // JavaScript is enabled below so scripts inside the post HTML can run in the body view.
        mNewsTextView.setWebViewClient(new HashtagWebViewClient(this));
        mNewsTextView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = mNewsTextView.getSettings();
        settings.setJavaScriptEnabled(true);
        // FULL style gives a long localized date with weekday, month name, day and year.
        mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

        Intent intent = getIntent();
        String slug = intent.getStringExtra(INTENT_EXTRA_ITEM_SLUG);

        if (slug != null) {
            mIndicator.setVisibility(View.VISIBLE);
            // Marks the screen busy so like and share taps are ignored until the post has arrived
            // or the request failed.
            mSending = true;

            // The slug is appended as is to the post/news/ path; the reply wraps the post under
            // item and carries statusCode and, on failure, error.
            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "post/news/" + slug, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    mSending = false;
                    mIndicator.setVisibility(View.INVISIBLE);

                    // Process the JSON

                    if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {

                        try {
                            JSONObject item = response.getJSONObject("item");
                            // Only the string "1" selects the video cover; any other value or a
                            // missing field selects the image cover.
                            boolean useVideoAsCover = "1".equals(item.optString("use_video_as_cover"));
                            // Only the image cover needs it; a post without it shows no image.
                            JSONObject thumbs = item.optJSONObject("image_preview_thumbs");
                            String string;

                            // getString throws if title is missing, which jumps to the catch below
                            // and leaves every later view and field unfilled.
                            string = item.getString("title");
                            // A present but empty title becomes empty text; the view is made
                            // visible either way.
                            string = isNullOrEmptyString(string) ? "" : string;
                            mNewsTitleView.setText(string);
                            mNewsTitleView.setVisibility(View.VISIBLE);

                            string = item.getString("subtitle");
                            string = isNullOrEmptyString(string) ? "" : string;
                            mNewsSubtitleView.setText(string);
                            mNewsSubtitleView.setVisibility(View.VISIBLE);

                            try {
                                // This date might not be parsable by Date.valueOf
                                string = item.optString("date_post");
                                // Date.valueOf accepts only yyyy-mm-dd text, so the extracted
                                // string must have that form; a failure in extraction, parsing or
                                // formatting lands in the catch and the date view shows empty
                                // text.
                                string = extractDateString(string);
                                string = mDateFormat.format(Date.valueOf(string));
                            } catch (Exception e1) {
                                string = "";
                            }

                            mNewsDateView.setText(string);
                            mNewsDateView.setVisibility(View.VISIBLE);

                            // getString throws if description is absent, so such a post ends in
                            // the catch; only a present but empty value hides the body view.
                            string = item.getString("description");


                            if (isNullOrEmptyString(string)) {
                                mNewsTextView.setVisibility(View.GONE);
                            } else {
                                // The style caps embedded iframe widths and lets long links break,
                                // so the body never scrolls sideways. The page goes in as base64,
                                // so a '#' or '%' in it is not read as part of a URL.
                                String html = "<html>" +
                                                "<head><style>iframe{max-width:100%}a{word-break:break-all;}</style></head>" +
                                                "<body style='margin:0;line-height:1.5;'>" +
                                                string +
                                                "</body>" +
                                                "</html>";
                                // Base64.NO_PADDING leaves off trailing '=' characters, and the
                                // content type names UTF-8 so non-ASCII text decodes as it was
                                // encoded.
                                mNewsTextView.loadData(
                                        Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                                        "text/html; charset=utf-8", "base64");
                                mNewsTextView.setVisibility(View.VISIBLE);
                            }

                            // The video field is read for both cover types but used only in the
                            // video branch.
                            string = item.optString("video");

                            if (useVideoAsCover) { // Show Video only, not image

                                mNewsImageView.setVisibility(View.GONE);

                                // getString throws if video_type is missing, ending the parse with
                                // the image view already hidden; unknown types take the YouTube
                                // default.
                                String videoType = item.getString("video_type");
                                String videoUrl = null;

                                switch (videoType) {
                                    case "sharepoint":
                                        videoUrl = buildSharepointVideoUrl(string);
                                        break;
                                    case "vimeo":
                                        videoUrl = buildVimeoVideoUrl(string);
                                        break;
                                    case "youtube":
                                    default:
                                        videoUrl = buildYouTubeVideoUrl(string);
                                        break;
                                }

                                FrameLayout webViewContainer = (FrameLayout) findViewById(R.id.video);
                                webViewContainer.setVisibility(View.VISIBLE);
                                // A new WebView is built for each load and added to the R.id.video
                                // container; onPause removes it again when the activity finishes.
                                final WebView webView = new WebView(mContext);
                                final String videoUrlString = videoUrl;
                                WebSettings webSettings = webView.getSettings();
                                webSettings.setJavaScriptEnabled(true);
                                webView.setWebChromeClient(new WebChromeClient());

                                // Posting defers sizing until after layout, when getWidth returns
                                // the measured width instead of 0. Example: a 1080 px wide
                                // container gets a height of 1080 * 3 / 4 = 810.
                                webViewContainer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int width = webViewContainer.getWidth();
                                        int height = width * 3 / 4; // 4:3 video ratio

                                        // The new params keep the measured width and fix the
                                        // container height to the 4:3 value; the WebView then
                                        // fills it.
                                        webViewContainer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                                        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        webViewContainer.addView(webView);
                                        webView.loadUrl(videoUrlString);
                                    }
                                });
                            } else { // Show Image only
                                // optString returns an empty string, not null, when
                                // image_preview_url is missing, so newsImageTapped still opens the
                                // zoom screen then.
                                mNewsImageUrl = item.optString("image_preview_url");
                                // Passes an empty URL when the post has no thumbs object;
                                // otherwise the entry under mImageThumbKey.
                                startHttpGetImageRequest((thumbs == null) ? "" : thumbs.optString(mImageThumbKey), mNewsImageView, 0, 0);
                            }

                            // These fields are set after all views, so if any getString above
                            // threw, mNewsId stays 0 and likeButtonClick does nothing.
                            mNewsId = item.optInt("id");
                            // customer_like equal to 1 means the current customer liked the post;
                            // a missing value counts as not liked.
                            mCustomerLikedThisNews = 1 == item.optInt("customer_like");
                            mNumOfLikes = item.optInt("likes_count");
                            setLikeButton();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A non-200 statusCode shows the server's error text, with empty text if
                        // the field is missing.
                        showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null,null, null);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // Clearing the flag on a network failure lets later like and share taps be
                    // accepted again.
                    mSending = false;
                    mIndicator.setVisibility(View.INVISIBLE);
                    showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null,null, null);
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_news);
        GlobalData.isLaunchedFromNotification = false;
    }

    @Override
    protected void onPause() {
        // The video container is emptied only when the activity is finishing; a plain pause keeps
        // the video view in place.
        if (isFinishing()) {
            FrameLayout webViewContainer = (FrameLayout) findViewById(R.id.video);
            webViewContainer.removeAllViews();
        }
        super.onPause();
    }

    /**
     * Pressed icon and "Unlike" when liked; the count text is always set but hidden while it is 0.
     */
    protected void setLikeButton() {
        int imageId = mCustomerLikedThisNews ? R.drawable.ic_like_press : R.drawable.ic_like;
        mLikeButton.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
        mLikeButton.setText(mCustomerLikedThisNews ? "Unlike" : "Like");
        mNewsLikes.setVisibility(mNumOfLikes > 0 ? View.VISIBLE : View.INVISIBLE);
        mNewsLikes.setText(String.valueOf(mNumOfLikes));
    }

    /**
     * Sends post/like/add or post/like/remove depending on mCustomerLikedThisNews, and changes
     * local state and the button only after a 200 statusCode.
     */
    public void likeButtonClick(View view) {
        if (mSending) {
            return;
        }

        // optInt gives 0 when profileData has no id, so a missing customer, like an unloaded post,
        // skips the request without a message.
        int customerId = GlobalData.profileData.optInt("id");

        if (customerId <= 0 || mNewsId <= 0) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("customer_id", String.valueOf(customerId));
        params.put("post_id", String.valueOf(mNewsId));

        if (mCustomerLikedThisNews) {

            mSending = true;

            startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "post/like/remove", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    mSending = false;
                    if (HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                        mCustomerLikedThisNews = false;
                        // Keeps the local count from going below 0 if it was already 0.
                        if (mNumOfLikes > 0) {
                            mNumOfLikes--;
                        }
                        setLikeButton();
                    } else {
                        showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null,null, null);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    mSending = false;
                    showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null,null, null);
                }
            });

        } else {

            mSending = true;

            startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "post/like/add", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    mSending = false;
                    if (HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                        mCustomerLikedThisNews = true;
                        mNumOfLikes++;
                        setLikeButton();
                    } else {
                        showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null,null, null);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    mSending = false;
                    showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null,null, null);
                }
            });

        }
    }

    /**
     * Records a share of the post on the server and, after a 200 statusCode, opens the social list
     * screen.
     */
    public void shareButtonClick(View view) {
        if (mSending) {
            return;
        }

        mSending = true;

        // The dialog is indeterminate and not cancelable, so both listeners must dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getText(R.string.saving), true, false);

        Map<String, String> params = new HashMap<>();
        params.put("post_id", String.valueOf(mNewsId));

        startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "post/share", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mSending = false;
                progressDialog.dismiss();
                if (HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                    // Open Social List activity
                    startSocialListActivity();
                } else {
                    showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null,null, null);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mSending = false;
                progressDialog.dismiss();
                showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null,null, null);
            }
        });
    }

    /**
     * Does nothing until an image-cover post has set mNewsImageUrl.
     */
    public void newsImageTapped(View view) {
        if (mNewsImageUrl != null) {
            startImageZoomActivity(mNewsImageUrl);
        }
    }

}
