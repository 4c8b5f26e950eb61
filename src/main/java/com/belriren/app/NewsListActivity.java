/*
 * Shows a paged list of news posts, each row with title, formatted date and either a thumbnail
 * image or an embedded cover video, and opens the detail screen for a tapped row. loadNextPage
 * requests one page of ITEMS_PER_PAGE posts for mPageNum, appends the parsed rows to the shared
 * GlobalData.newsList, copies that into mItemList, and adds a blank placeholder row when the page
 * came back full. getView turns that last row into a load-more view, and the click listener either
 * loads the next page from it or starts the detail screen with the row's slug. mLoading keeps at
 * most one page request in flight.
 */
package com.belriren.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends BaseActivity {

    protected ProgressBar mIndicator = null;
    protected ListView mListView = null;
    /**
     * Adapter data: a copy of GlobalData.newsList plus, while mShowLoadMore is true, one blank
     * placeholder map at the end.
     */
    protected List<Map<String, String>> mItemList = null;
    protected SimpleAdapter mSimpleAdapter = null;
    protected DateFormat mDateFormat = null;
    protected String mImageThumbKey = null;
    protected LayoutInflater mLayoutInflater = null;
    /**
     * Set while a page request is pending; both listeners clear it.
     */
    protected boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        // Level 1 normally, 0 when launched from a notification; onResume clears that flag.
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
        mShowProfile = true;
        mShowMenu = true;
        mImageThumbKey = getImagePreviewThumbKeyForList(false);
        mIndicator = (ProgressBar) findViewById(R.id.indicator);
        mListView = (ListView) findViewById(R.id.listView);
        mLayoutInflater = getLayoutInflater();
        mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

        mItemList = new ArrayList<>();

        // super.getView below still inflates or recycles the row and binds these keys, after which
        // the code overwrites the title and date and loads the cover itself.
        mSimpleAdapter = new SimpleAdapter(
                this, mItemList, R.layout.news_list_item,
                new String[]{"title", "date", "thumbnail"},
                new int[]{R.id.newsTitle, R.id.newsDate, R.id.thumbnail}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The placeholder row is inflated fresh every time and returned before the
                // binding code below.
                if (mShowLoadMore && position == mItemList.size() - 1) { // last row
                    return mLayoutInflater.inflate(R.layout.load_more_row, null);
                }

                Map<String, String> data = mItemList.get(position);
                String whichLayout = "news_list_item";
                String videoUrl = null;
                // The video layout is used only when use_video_as_cover is "1" and a video value
                // is present; otherwise the image row is used even with the flag set.
                boolean useVideoAsCover = "1".equals(data.get("use_video_as_cover"));


                if (useVideoAsCover && !isNullOrEmptyString(data.get("video"))) {
                    String videoType = data.get("video_type");
                    // Unknown video types take the YouTube default.
                    switch (videoType) {
                        case "sharepoint":
                            videoUrl = buildSharepointVideoUrl(data.get("video"));
                            break;
                        case "vimeo":
                            videoUrl = buildVimeoVideoUrl(data.get("video"));
                            break;
                        case "youtube":
                        default:
                            videoUrl = buildYouTubeVideoUrl(data.get("video"));
                            break;
                    }
                    whichLayout = "news_list_item_video";
                }

                // convertView may be a recycled row of the other layout, so the checks below test
                // for the view id each layout owns and inflate a fresh row when it is absent.
                View v = super.getView(position, convertView, parent);

                if (whichLayout.equals("news_list_item")) {
                    if (v.findViewById(R.id.thumbnail) == null) {
                        v = mLayoutInflater.inflate(R.layout.news_list_item, null);
                    }
                } else {
                    if (v.findViewById(R.id.video) == null) {
                        v = mLayoutInflater.inflate(R.layout.news_list_item_video, null);
                    }
                }

                TextView textView;

                textView = (TextView) v.findViewById(R.id.newsTitle);
                textView.setText(data.get("title"));

                textView = (TextView) v.findViewById(R.id.newsDate);
                String dateText = "";
                try {
                    // Date.valueOf throws IllegalArgumentException for an empty or badly formed
                    // value, such as the empty date stored when extraction failed in loadNextPage.
                    dateText = mDateFormat.format(Date.valueOf(data.get("date")));
                } catch (IllegalArgumentException e) {
                    // Missing or unparsable date: leave it empty
                }
                textView.setText(dateText);

                if (whichLayout.equals("news_list_item_video")) {
                    // The video URL is loaded again each time the row is bound, including when a
                    // recycled row is reused.
                    WebView webView = (WebView) v.findViewById(R.id.video);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webView.loadUrl(videoUrl);
                    webView.setWebChromeClient(new WebChromeClient());
                } else {
                    // The thumbnail value is an empty string for posts without a thumbs object or
                    // key.
                    startHttpGetImageRequest(data.get("thumbnail"), (ImageView) v.findViewById(R.id.thumbnail), 0, 0);
                }
                return v;
            }
        };

        mListView.setAdapter(mSimpleAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping the placeholder swaps its label for a spinner and fetches the next page;
                // the next notifyDataSetChanged rebuilds that row.
                if (mShowLoadMore && position == mItemList.size() - 1) {
                    view.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
                    loadNextPage();
                } else {
                    // Each real row's map carries the slug the detail screen requests.
                    String slug = mItemList.get(position).get("slug");
                    startNewsDetailActivity(slug);
                }
            }
        });

        // Start with an empty news list
        if (GlobalData.newsList == null) {
            GlobalData.newsList = new ArrayList<>();
        } else {
            // The list lives in GlobalData, so entries left by an earlier screen are dropped
            // before page 1.
            GlobalData.newsList.clear();
        }

        mIndicator.setVisibility(View.VISIBLE);
        // Paging starts at 1; loadNextPage advances mPageNum only after a successful parse.
        mPageNum = 1;
        loadNextPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_news);
        GlobalData.isLaunchedFromNotification = false;
    }

    protected void loadNextPage() {
        // One page at a time: a second tap on load more while a page is on its way asks nothing.
        if (mLoading) return;
        mLoading = true;

        // Path form is posts/news/{page}/{count}; e.g. page 2 with 10 per page gives
        // posts/news/2/10.
        String postsUrl = GlobalData.configuredApiEndpointBaseUrl + "posts/news/" +
                String.valueOf(mPageNum) + "/" + String.valueOf(ITEMS_PER_PAGE);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mLoading = false;
                mIndicator.setVisibility(View.INVISIBLE);

                // Process the JSON
                if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {

                    try {
                        // Page 1 empties the shared list again so a first page never adds to
                        // earlier entries.
                        if (mPageNum == 1) {
                            if (GlobalData.newsList == null) {
                                GlobalData.newsList = new ArrayList<>();
                            } else {
                                GlobalData.newsList.clear();
                            }
                        }

                        JSONArray jsonArray = response.getJSONArray("items");
                        int numOfItems = jsonArray.length();
                        Map<String, String> map;
                        JSONObject object;
                        // A full page means more may follow: with 10 per page, 10 items shows the
                        // load-more row and 7 hides it. A total that is an exact multiple ends
                        // with one more request that returns 0 items.
                        mShowLoadMore = (numOfItems == ITEMS_PER_PAGE);

                        for (int i = 0; i < numOfItems; i++) {
                            object = jsonArray.getJSONObject(i);
                            map = new HashMap<>();
                            map.put("slug", object.optString("slug"));
                            map.put("title", object.optString("title"));

                            String dateStr = "";
                            try {
                                // A failed extraction leaves the date empty, which getView then
                                // shows as blank text.
                                dateStr = extractDateString(object.optString("date_post"));
                            } catch (Exception e) {
                            }

                            map.put("date", dateStr);
                            // A post without this object or its mImageThumbKey entry gets an
                            // empty thumbnail, as one without a picture does.
                            JSONObject thumbs = object.optJSONObject("image_preview_thumbs");
                            map.put("thumbnail", (thumbs == null) ? "" : thumbs.optString(mImageThumbKey));
                            map.put("video", object.optString("video"));
                            map.put("use_video_as_cover", object.optString("use_video_as_cover"));
                            map.put("video_type", object.optString("video_type"));

                            GlobalData.newsList.add(map);
                        }

                        // mItemList is rebuilt from the whole shared list on each page, which also
                        // drops the previous placeholder row.
                        mItemList.clear();
                        mItemList.addAll(GlobalData.newsList);

                        // Advanced only on success, so a failed page is asked for again with the
                        // same number.
                        mPageNum++;

                        if (mShowLoadMore) {
                            // The placeholder has empty strings for the bound keys; getView
                            // returns the load-more layout for it before any binding.
                            map = new HashMap<>();
                            map.put("slug", "");
                            map.put("title", "");
                            map.put("date", "");
                            map.put("thumbnail", "");
                            mItemList.add(map);
                        }

                        mSimpleAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without an "error" text the dialog is shown with an empty message.
                    showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null,null, null);
                    // The list and mPageNum are unchanged here; the refresh redraws a tapped
                    // load-more row with its label.
                    mSimpleAdapter.notifyDataSetChanged();
                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                mLoading = false;
                mIndicator.setVisibility(View.INVISIBLE);
                // Redraws a tapped load-more row with its label again, for another try.
                mSimpleAdapter.notifyDataSetChanged();
                showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null,null, null);

            }
        };

        // Both listeners clear mLoading and hide the indicator before handling the result.
        startHttpGetRequest(postsUrl, null, listener, errorListener);
    }
}
