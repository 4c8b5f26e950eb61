/*
 * Shows one event, fetched by the slug passed in the starting intent. onCreate binds the views and
 * sends a single GET request. Its success callback fills the title, subtitle, date range, address
 * and map link, the description HTML, and either an embedded video player or the cover image; a
 * non-200 status or a network failure shows an alert instead. The map URL saved by that callback
 * is what mapButtonOnClick opens later, so the button depends on that response having arrived.
 * onPause removes the video player only when the activity is finishing.
 */
package com.belriren.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity extends BaseActivity {

    /**
     * Intent extra key that carries the event slug. Without it onCreate leaves the layout as it is
     * and sends no request.
     */
    public static final String INTENT_EXTRA_ITEM_SLUG = "com.belriren.app.item_slug";

    protected Context mContext = null;
    protected ProgressBar mIndicator = null;
    protected ImageView mEventImageView = null;
    protected TextView mEventTitleView = null;
    protected TextView mEventSubtitleView = null;
    protected TextView mEventDateIntervalView = null;
    protected TextView mEventAddressView = null;
    protected WebView mEventTextView = null;
    protected DateFormat mDateFormat = null;

    /**
     * Percent-encoded maps search URL built from the event's address parts. It stays null until a
     * successful response fills the screen.
     */
    protected String mMapUrl = null;
    /**
     * Key chosen in onCreate that picks which entry of the item's image_preview_thumbs object is
     * loaded as the cover image.
     */
    protected String mImageThumbKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        // The notification flag is read here, before onResume clears it.
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 2;
        mShowBack = true;
        mShowMenu = true;

        mImageThumbKey = getImagePreviewThumbKeyForList(false);

        mContext = this;
        mIndicator = findViewById(R.id.indicator);
        mEventImageView = findViewById(R.id.eventImage);
        mEventTitleView = findViewById(R.id.eventTitle);
        mEventSubtitleView = findViewById(R.id.eventSubtitle);
        mEventDateIntervalView = findViewById(R.id.eventDateInterval);
        mEventAddressView = findViewById(R.id.eventAddress);
        mEventTextView = findViewById(R.id.eventText);
        // Both clients and JavaScript are set before any page goes into this view, so they apply
        // to the description HTML the response callback loads later.
        mEventTextView.setWebViewClient(new HashtagWebViewClient(this));
        mEventTextView.setWebChromeClient(new WebChromeClient());
        mEventTextView.getSettings().setJavaScriptEnabled(true);
        // The SHORT style follows the device locale, so the same date prints in a different order
        // or with different separators from one locale to another.
        mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        Intent intent = getIntent();
        String itemSlug = intent.getStringExtra(INTENT_EXTRA_ITEM_SLUG);

        if (null != itemSlug) {
            mIndicator.setVisibility(View.VISIBLE);

            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "post/events/" + itemSlug, null,

            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mIndicator.setVisibility(View.INVISIBLE);

                    // A missing statusCode reads as 0 and so takes the error branch.
                    int status = response.optInt("statusCode");

                    if (HttpURLConnection.HTTP_OK == status) {
                        String title = "";
                        String subtitle = "";
                        String fromDate = "";
                        String toDate = "";
                        String address = "";
                        String postcode = "";
                        String city = "";
                        String description = "";
                        String video = "";
                        String videoType = "";
                        JSONObject item = null;
                        JSONObject imagePreview = null;

                        // Title, subtitle, description and video_type are read with getString, in
                        // that order. If one is missing, it throws and the catch ends the filling
                        // there, so the views that come after it keep their layout state.
                        try {
                            item = response.getJSONObject("item");
                            // Only the image cover needs it; an event without it shows no image.
                            imagePreview = item.optJSONObject("image_preview_thumbs");
                            title = item.getString("title");
                            mEventTitleView.setText(isNullOrEmptyString(title) ? "" : title);
                            mEventTitleView.setVisibility(View.VISIBLE);
                            subtitle = item.getString("subtitle");
                            mEventSubtitleView.setText(isNullOrEmptyString(subtitle) ? "" : subtitle);
                            mEventSubtitleView.setVisibility(View.VISIBLE);
                            try {
                                // substring(0, 10) keeps the yyyy-mm-dd prefix of a longer
                                // date-time value, the only form Date.valueOf accepts. A value
                                // shorter than ten characters, or in another form, throws and
                                // leaves this date empty.
                                fromDate = mDateFormat.format(Date.valueOf(item.optString("from").substring(0, 10)));
                            }
                            catch (Exception e) {
                                fromDate = "";
                            }
                            try {
                                toDate = mDateFormat.format(Date.valueOf(item.optString("to").substring(0, 10)));
                            }
                            catch (Exception e) {
                                toDate = "";
                            }
                            // Equal dates, including two empty ones, show as a single date.
                            // Otherwise both go through the from_to pattern, so when only one side
                            // failed to parse, that side shows blank.
                            if (fromDate.equals(toDate)) {
                                mEventDateIntervalView.setText(fromDate);
                            }
                            else {
                                mEventDateIntervalView.setText(String.format(getString(R.string.from_to), fromDate, toDate));
                            }
                            mEventDateIntervalView.setVisibility(View.VISIBLE);
                            address = item.optString("address");
                            postcode = item.optString("postcode");
                            city = item.optString("city");
                            // Parts that isNullOrEmptyString rejects become empty strings before
                            // they go into both the map query and the address label.
                            address = isNullOrEmptyString(address) ? "" : address;
                            postcode = isNullOrEmptyString(postcode) ? "" : postcode;
                            city = isNullOrEmptyString(city) ? "" : city;
                            String mapWebString = String.format("https://www.google.com/maps/search/?api=1&query=%s,%s %s", address, postcode, city);
                            // Uri.encode leaves the listed characters as they are, so the scheme,
                            // the query separators and any existing percent escapes survive.
                            // Spaces and every other character become percent escapes.
                            mMapUrl = Uri.encode(mapWebString, "@#&=*+-_.,:!?()/~'%");
                            // With all three parts present this reads as street, dash, then
                            // postcode and city. With all three empty only the dash and spaces
                            // remain.
                            mEventAddressView.setText(String.format("%s - %s %s", address, postcode, city));
                            findViewById(R.id.whereInfoArea).setVisibility(View.VISIBLE);
                            description = item.getString("description");

                            if (isNullOrEmptyString(description)) {
                                mEventTextView.setVisibility(View.GONE);
                            }
                            else {
                                // The description goes into the page as HTML unchanged. The style
                                // keeps embedded iframes within the screen width and lets long
                                // link text wrap anywhere. The page goes in as base64, so a '#' or
                                // '%' in it is not read as part of a URL.
                                String htmlData = "<html><head><style>iframe{max-width:100%}a{word-break:break-all;}</style></head><body style='margin:0;line-height:1.5;'>" + description + "</body></html>";
                                mEventTextView.loadData(Base64.encodeToString(htmlData.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                                mEventTextView.setVisibility(View.VISIBLE);
                            }

                            video = item.optString("video");

                            // Only the string "1" selects the video cover. Any other value, or a
                            // missing key, goes to the image branch.
                            if ("1".equals(item.optString("use_video_as_cover"))) {
                                mEventImageView.setVisibility(View.GONE);
                                videoType = item.getString("video_type");
                                String videoPlayUrl = null;

                                // A video_type other than sharepoint or vimeo falls through to the
                                // YouTube builder.
                                switch (videoType) {
                                    case "sharepoint":
                                        videoPlayUrl = buildSharepointVideoUrl(video);
                                        break;
                                    case "vimeo":
                                        videoPlayUrl = buildVimeoVideoUrl(video);
                                        break;
                                    case "youtube":
                                    default:
                                        videoPlayUrl = buildYouTubeVideoUrl(video);
                                        break;
                                }

                                FrameLayout webViewContainer = findViewById(R.id.video);
                                webViewContainer.setVisibility(View.VISIBLE);

                                // The player WebView is built in code and is added to the
                                // container only once the container has been sized.
                                final WebView webView = new WebView(mContext);
                                WebSettings webSettings = webView.getSettings();
                                webSettings.setJavaScriptEnabled(true);
                                webView.setWebChromeClient(new WebChromeClient());
                                final String videoUrlString = videoPlayUrl;

                                // Posting to the container defers the work until after layout,
                                // when getWidth returns the real width instead of 0. The container
                                // then becomes a 4:3 box: a width of 1080 px gives a height of (3
                                // * 1080) / 4 = 810 px.
                                webViewContainer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int webContainerWidth = webViewContainer.getWidth();
                                        int webContainerHeight = (3 * webContainerWidth) / 4;
                                        FrameLayout.LayoutParams webContainerParams = new FrameLayout.LayoutParams(webContainerWidth, webContainerHeight);
                                        webViewContainer.setLayoutParams(webContainerParams);
                                        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                                        webView.setLayoutParams(webViewParams);
                                        webViewContainer.addView(webView);
                                        webView.loadUrl(videoUrlString);
                                    }
                                });
                            }
                            else {
                                startHttpGetImageRequest((null == imagePreview) ? "" : imagePreview.optString(mImageThumbKey), mEventImageView, 0, 0);
                            }
                        }
                        catch (JSONException jexc) {
                            jexc.printStackTrace();
                        }
                    }
                    else {
                        // A non-200 response that has no error key throws here; only the stack
                        // trace is printed and no alert appears.
                        try {
                            showAlertDialog(getString(R.string.error), response.getString("error"), "OK", null, null, null);
                        }
                        catch (JSONException jexc) {
                            jexc.printStackTrace();
                        }
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mIndicator.setVisibility(View.INVISIBLE); showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        // Cleared on every resume, so screens opened from here do not take the notification
        // navigation level.
        GlobalData.isLaunchedFromNotification = false;
    }

    @Override
    protected void onPause() {
        // When the activity is only paused, for example behind another activity, the player stays
        // attached and keeps its page.
        if (isFinishing()) {
            // Remove the embedded video player when the activity is finishing
            FrameLayout videoContainer = findViewById(R.id.video);
            videoContainer.removeAllViews();
        }

        super.onPause();
    }

    public void mapButtonOnClick(View v) {
        try {
            // mMapUrl is set only once a response has filled the screen. Any exception
            // here, including no app able to view the URL, shows the cannot-handle alert.
            Uri gmmIntentUri = Uri.parse(mMapUrl);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            startActivity(mapIntent);
        }
        catch (Exception exc) {
            showCannotHandleUrlAlert();
        }
    }
}
