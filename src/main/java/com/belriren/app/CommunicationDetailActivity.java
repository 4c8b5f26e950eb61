/*
 * Shows one press item, fetched from the post/press endpoint by the slug carried in the launching
 * intent; with no slug, nothing is requested. A success response fills the title, subtitle and a
 * FULL-style date, loads the HTML description into a WebView whose clicks go through
 * HashtagWebViewClient, and then requests the preview image chosen by mImageThumbKey. Any other
 * status in the body, or a network failure, shows an error dialog instead.
 */
package com.belriren.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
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

public class CommunicationDetailActivity extends BaseActivity {

    /**
     * Intent extra holding the slug that onCreate appends to the request path.
     */
    public static final String INTENT_EXTRA_ITEM_SLUG = "com.belriren.app.item_slug";

    protected ProgressBar mIndicator = null;
    protected ImageView mCommunicationImageView = null;
    protected TextView mCommunicationTitleView = null;
    protected TextView mCommunicationSubtitleView = null;
    protected TextView mCommunicationDateView = null;
    protected WebView mCommunicationTextView = null;

    protected DateFormat mDateFormat = null;

    /**
     * Key into the item's image_preview_thumbs object, fixed once in onCreate by
     * getImagePreviewThumbKeyForList(false).
     */
    protected String mImageThumbKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_communication_detail);

        // 0 when opened from a notification, otherwise 3; onResume then clears the flag.
        mNavigationLevel = (GlobalData.isLaunchedFromNotification) ? 0 : 3;

        mShowMenu = true;
        mShowBack = true;

        mImageThumbKey = getImagePreviewThumbKeyForList(false);

        // UI
        mIndicator = (ProgressBar) findViewById(R.id.indicator);
        mCommunicationImageView = (ImageView) findViewById(R.id.communicationImage);
        mCommunicationTitleView = (TextView) findViewById(R.id.communicationTitle);
        mCommunicationSubtitleView = (TextView) findViewById(R.id.communicationSubtitle);
        mCommunicationDateView = (TextView) findViewById(R.id.communicationDate);
        mCommunicationTextView = (WebView) findViewById(R.id.communicationText);

        mCommunicationTextView.setWebViewClient(new HashtagWebViewClient(this));

        // FULL date style in the device's default locale.
        mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

        Intent startIntent = getIntent();
        String itemSlug = startIntent.getStringExtra(INTENT_EXTRA_ITEM_SLUG);

        if (itemSlug != null) {
            mIndicator.setVisibility(View.VISIBLE);

            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "post/press/" + itemSlug,
                    null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mIndicator.setVisibility(View.INVISIBLE);
                            int status = response.optInt("statusCode");

                            if (HttpURLConnection.HTTP_OK == status) {
                                try {
                                    // getJSONObject and getString throw when a key is missing. A
                                    // missing item, thumbs, title, subtitle, description or thumb
                                    // key ends in the catch below: fields set before that point
                                    // stay filled and the image is not requested.
                                    JSONObject item = response.getJSONObject("item");
                                    JSONObject imagePreviewThumbs = item.getJSONObject("image_preview_thumbs");

                                    String data;

                                    data = item.getString("title");
                                    // An empty title still leaves the view visible, holding an
                                    // empty string.
                                    if (isNullOrEmptyString(data)) {
                                        data = "";
                                    }
                                    mCommunicationTitleView.setText(data);
                                    mCommunicationTitleView.setVisibility(View.VISIBLE);


                                    data = item.getString("subtitle");
                                    if (isNullOrEmptyString(data)) {
                                        data = "";
                                    }
                                    mCommunicationSubtitleView.setText(data);
                                    mCommunicationSubtitleView.setVisibility(View.VISIBLE);

                                    try {
                                        // extractDateString cuts date_post down to a date string,
                                        // and Date.valueOf needs the form yyyy-mm-dd. Any failure
                                        // in either step only blanks the date line and does not
                                        // stop the remaining fields.
                                        data = mDateFormat.format(Date.valueOf(extractDateString(item.optString("date_post"))));
                                    } catch (Exception e) {
                                        data = "";
                                    }
                                    mCommunicationDateView.setText(data);
                                    mCommunicationDateView.setVisibility(View.VISIBLE);

                                    data = item.getString("description");
                                    if (isNullOrEmptyString(data)) {
                                        // An empty description hides the WebView completely.
                                        mCommunicationTextView.setVisibility(View.GONE);
                                    } else {
                                        // The description is inserted as HTML. The style caps
                                        // iframes at the view width and lets long links wrap. The
                                        // page goes in as base64, so a '#' or '%' in it is not read
                                        // as part of a URL.
                                        String html = "<html><head><style>iframe{max-width:100%}a{word-break:break-all;}</style></head><body style='margin:0;line-height:1.5;'>" +
                                                data +
                                                "</body></html>";
                                        // The page is encoded to UTF-8 bytes before base64,
                                        // matching the charset in the mime type, so non-ASCII text
                                        // shows correctly.
                                        mCommunicationTextView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                                        mCommunicationTextView.setVisibility(View.VISIBLE);
                                    }

                                    // get the image
                                    startHttpGetImageRequest(imagePreviewThumbs.getString(mImageThumbKey), mCommunicationImageView, 0, 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A body statusCode other than 200 shows the server's "error"
                                // text.
                                showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null,null,null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mIndicator.setVisibility(View.INVISIBLE);
                            showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The top and bottom bars are set again on every resume, using the navigation fields that
        // onCreate set.
        setTopbar();
        setBottombar(R.id.bottombar_hrportal);

        GlobalData.isLaunchedFromNotification = false;
    }
}
