/*
 * Lists events in two tabs, future and past, fetched page by page from the API. Each tab keeps its
 * loaded items in a GlobalData list, along with its own next page number, load-more flag and
 * in-flight flag. loadNextPage requests the selected tab's next page and appends the answer to
 * that tab's list. If that tab is still selected, it rebuilds mEventListToShow from the list,
 * adding a load-more placeholder row when the page was full. The adapter draws each row as an
 * embedded video or a thumbnail; a tap opens the detail screen by slug, or loads more from the
 * placeholder. onCreate empties both global lists and selects the future tab, which starts the
 * first request.
 */
package com.belriren.app;

import android.os.Bundle;
import android.text.TextUtils;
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

public class EventListActivity extends BaseActivity {

    /**
     * Tab identifiers, also used as indexes into mLoading.
     */
    protected static final int FUTURE_EVENTS = 1;
    protected static final int PAST_EVENTS = 2;

    protected TextView mSwitchNext = null;
    protected TextView mSwitchPrev = null;
    protected ProgressBar mPageIndicator = null;
    protected ListView mListView = null;
    /**
     * Rows behind the adapter: the selected tab's items, plus a trailing placeholder map when more
     * pages may exist. The list is cleared and refilled in place rather than replaced, because the
     * adapter holds this same list object.
     */
    protected List<Map<String, String>> mEventListToShow = new ArrayList<Map<String, String>>();
    protected SimpleAdapter mSimpleAdapter = null;
    protected DateFormat mDateFormat = null;

    protected String mImageThumbKey = null;

    /**
     * 0 until onCreate selects the future tab. loadNextPage requests nothing while it holds any
     * value other than the two tab ids.
     */
    protected int mWhichEvents = 0;
    /**
     * Next page to request for each tab. Each counter rises only after a page has been parsed, so
     * a failed or unparsable page is requested again.
     */
    protected int mPageNumFuture = 1;
    protected int mPageNumPast = 1;
    /**
     * Whether the last page received for each tab came back full.
     */
    protected boolean mShowLoadMoreFuture = false;
    protected boolean mShowLoadMorePast = false;
    // By FUTURE_EVENTS and PAST_EVENTS: a page request of that tab has not been answered yet.
    protected boolean[] mLoading = new boolean[PAST_EVENTS + 1];

    protected LayoutInflater mLayoutInflater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);

        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
        mShowProfile = true;
        mShowMenu = true;

        mImageThumbKey = getImagePreviewThumbKeyForList(false);

        mSwitchNext = findViewById(R.id.switchNext);
        mSwitchPrev = findViewById(R.id.switchPrev);
        mPageIndicator = findViewById(R.id.page_indicator);
        mListView = findViewById(R.id.listView);
        mLayoutInflater = getLayoutInflater();
        mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        // getView first lets the base SimpleAdapter binding run, then sets the title and date
        // itself and loads the video or picture itself.
        mSimpleAdapter = new SimpleAdapter(this, mEventListToShow, R.layout.event_list_item, new String[] { "title", "date_interval", "thumbnail" }, new int[] { R.id.eventTitle, R.id.eventDateInterval, R.id.thumbnail }) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                // mShowLoadMore is set when the rows on screen are rebuilt, so it still fits them
                // after a tab switch whose answer has not come yet. The click listener reads it too
                // to tell the placeholder apart from an event.
                if (mShowLoadMore && position == (mEventListToShow.size() - 1)) {
                    // The placeholder row is inflated fresh each time, so a row whose label a tap
                    // had hidden shows the label again on the next redraw.
                    return mLayoutInflater.inflate(R.layout.load_more_row, null);
                }

                Map<String, String> item = mEventListToShow.get(position);
                String videoUrl = item.get("video");
                // A video is shown only when the flag is the string "1" and a video URL is
                // present; otherwise the thumbnail layout is used.
                boolean displayVideo = "1".equals(item.get("use_video_as_cover")) && !isNullOrEmptyString(videoUrl);
                String videoPlayUrl = null;

                if (displayVideo) {
                    String videoType = item.get("video_type");

                    // video_type is stored with optString, so it is not null here; an empty or
                    // unknown value goes to the YouTube builder.
                    switch (videoType) {
                        case "sharepoint":
                            videoPlayUrl = buildSharepointVideoUrl(videoUrl);
                            break;
                        case "vimeo":
                            videoPlayUrl = buildVimeoVideoUrl(videoUrl);
                            break;
                        case "youtube":
                        default:
                            videoPlayUrl = buildYouTubeVideoUrl(videoUrl);
                            break;
                    }
                }

                // A recycled view may have been built from another layout. The checks below detect
                // this by a missing video or thumbnail id and inflate the matching layout in its
                // place.
                convertView = super.getView(position, convertView, parent);

                if (displayVideo) {
                    if (null == convertView.findViewById(R.id.video)) {
                        convertView = mLayoutInflater.inflate(R.layout.event_list_item_video, null);
                    }
                }
                else {
                    if (null == convertView.findViewById(R.id.thumbnail)) {
                        convertView = mLayoutInflater.inflate(R.layout.event_list_item, null);
                    }
                }

                TextView tvTitle = convertView.findViewById(R.id.eventTitle);
                TextView tvDateInterval = convertView.findViewById(R.id.eventDateInterval);
                tvTitle.setText(item.get("title"));
                // date_interval holds the from and to dates joined by a comma, as built in the
                // response loop.
                // A missing or unparsable date is left empty, as in the event's detail.
                String[] dateInterval = TextUtils.split(item.get("date_interval"), ",");
                String fromDate = "", toDate = "";
                try { fromDate = mDateFormat.format(Date.valueOf(dateInterval[0])); } catch (IllegalArgumentException e) {}
                try { toDate = mDateFormat.format(Date.valueOf(dateInterval[1])); } catch (IllegalArgumentException e) {}

                // Same rule as the detail screen: matching dates, or two empty ones, show once;
                // otherwise both go through from_to, with a blank side for the one that failed.
                if (fromDate.equals(toDate)) {
                    tvDateInterval.setText(fromDate);
                }
                else {
                    tvDateInterval.setText(String.format(getString(R.string.from_to), fromDate, toDate));
                }

                if (displayVideo) {
                    final WebView webView = convertView.findViewById(R.id.video);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    // The player URL is loaded on every bind, so a video row that scrolls back
                    // into view loads its player again.
                    webView.loadUrl(videoPlayUrl);
                    webView.setWebChromeClient(new WebChromeClient());
                }
                else {
                    startHttpGetImageRequest(item.get("thumbnail"), (ImageView)convertView.findViewById(R.id.thumbnail), 0, 0);
                }

                return convertView;
            }
        };

        mListView.setAdapter(mSimpleAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // Uses the same placeholder test as getView, so a tap on the last row counts as
                // load more only while the rows on screen carry the placeholder.
                if (mShowLoadMore && position == (mEventListToShow.size() - 1)) {
                    View loadMoreLayout = v.findViewById(R.id.loadmore);
                    // The label and spinner change only in the tapped row view. The redraw after
                    // the answer either brings back a fresh placeholder or drops it.
                    loadMoreLayout.setVisibility(View.INVISIBLE);
                    View loadIndicatorLayout = v.findViewById(R.id.indicator);
                    loadIndicatorLayout.setVisibility(View.VISIBLE);
                    loadNextPage();
                }
                else {
                    Map<String, String> item = mEventListToShow.get(position);
                    // Event rows carry the slug stored with optString, so an item without one
                    // passes an empty string.
                    startEventDetailActivity(item.get("slug"));
                }
            }
        });

        // The global lists outlive this activity, so a new instance empties them to match its page
        // counters, which start again at 1.
        if (null == GlobalData.futureEventsList) {
            GlobalData.futureEventsList = new ArrayList<Map<String, String>>();
        }
        else {
            GlobalData.futureEventsList.clear();
        }

        if (null == GlobalData.pastEventsList) {
            GlobalData.pastEventsList = new ArrayList<Map<String, String>>();
        }
        else {
            GlobalData.pastEventsList.clear();
        }

        // mWhichEvents starts at 0, so this call always switches to the future tab and sends its
        // first page request.
        switchNextClicked(mSwitchNext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        GlobalData.isLaunchedFromNotification = false;
    }

    protected void loadNextPage() {
        final int listType;
        // pageNum is the tab's next page: after pages 1 and 2 of the future tab have arrived,
        // mPageNumFuture is 3. Coming back to a tab therefore requests the tab's following page,
        // and its rows replace the other tab's only when that answer arrives.
        int pageNum = 1;

        switch (mWhichEvents) {
            case FUTURE_EVENTS:
                listType = FUTURE_EVENTS;
                pageNum = mPageNumFuture;
                break;

            case PAST_EVENTS:
                listType = PAST_EVENTS;
                pageNum = mPageNumPast;
                break;

            default:
                listType = -1;
                break;
        }

        // One request at a time per tab: a second tap on load more, or coming back to a tab whose
        // page is still on its way, asks for nothing more.
        if (-1 != listType && !mLoading[listType]) {
            mLoading[listType] = true;
            // The page-wide indicator is shown only for a tab's first page; later pages use the
            // spinner in the tapped placeholder row.
            if (1 == pageNum) {
                mPageIndicator.setVisibility(View.VISIBLE);
            }

            final int whichList = listType;
            Map<String, String> queryParams = new HashMap<String, String>();
            // Both tabs use the same path, made of the page number and then ITEMS_PER_PAGE; only
            // the when parameter, past or future, tells them apart.
            queryParams.put("when", (PAST_EVENTS == listType) ? "past" : "future");

            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "posts/events/" + String.valueOf(pageNum) + "/" + String.valueOf(ITEMS_PER_PAGE), queryParams,

            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Cleared before parsing, so a later tap or tab switch can send the request
                    // again even if this answer fails to parse.
                    mLoading[whichList] = false;
                    mPageIndicator.setVisibility(View.INVISIBLE);

                    int status = response.optInt("statusCode");

                    if (HttpURLConnection.HTTP_OK == status) {
                        JSONObject item = null;
                        JSONObject imagePreview = null;
                        String title = "";
                        String fromDate = "";
                        String toDate = "";
                        String thumbnailUrl = "";
                        String slug = "";
                        String video = "";
                        String use_video_as_cover = "";
                        String video_type = "";
                        boolean showLoadMore = false;

                        try {
                            // Page 1 of a tab starts a new list; later pages append to the list
                            // built so far.
                            if (PAST_EVENTS == whichList) {
                                if (1 == mPageNumPast) {
                                    GlobalData.pastEventsList = new ArrayList<Map<String, String>>();
                                }
                            }
                            else {
                                if (1 == mPageNumFuture) {
                                    GlobalData.futureEventsList = new ArrayList<Map<String, String>>();
                                }
                            }

                            JSONArray postList = response.getJSONArray("items");
                            int numPosts = postList.length();

                            if (PAST_EVENTS == whichList) {
                                // A full page means more may follow. A shorter one, including an
                                // empty page, drops the placeholder for that tab.
                                mShowLoadMorePast = (numPosts == ITEMS_PER_PAGE);
                                showLoadMore = mShowLoadMorePast;
                            }
                            else {
                                mShowLoadMoreFuture = (numPosts == ITEMS_PER_PAGE);
                                showLoadMore = mShowLoadMoreFuture;
                            }

                            for (int k = 0; k < numPosts; k++) {
                                item = postList.getJSONObject(k);
                                // An item without image_preview_thumbs or its mImageThumbKey
                                // entry gets an empty thumbnail, as one without a picture does.
                                imagePreview = item.optJSONObject("image_preview_thumbs");
                                HashMap<String, String> opts = new HashMap<String, String>();
                                slug = item.optString("slug");
                                opts.put("slug", slug);
                                title = item.optString("title");
                                opts.put("title", title);
                                fromDate = "";
                                // A from or to value that extractDateString cannot handle stays
                                // empty, which getView then shows as a blank side.
                                try { fromDate = extractDateString(item.optString("from")); } catch (Exception e) {}
                                toDate = "";
                                try { toDate = extractDateString(item.optString("to")); } catch (Exception e) {}
                                // Both dates go into one value joined by a comma; a from date with
                                // an empty to date gives yyyy-mm-dd followed by a lone comma.
                                opts.put("date_interval", fromDate + "," + toDate);
                                thumbnailUrl = (null == imagePreview) ? "" : imagePreview.optString(mImageThumbKey);
                                opts.put("thumbnail", thumbnailUrl);
                                video = item.optString("video");
                                opts.put("video", video);
                                use_video_as_cover = item.optString("use_video_as_cover");
                                opts.put("use_video_as_cover", use_video_as_cover);
                                video_type = item.optString("video_type");
                                opts.put("video_type", video_type);

                                if (PAST_EVENTS == whichList) {
                                    GlobalData.pastEventsList.add(opts);
                                }
                                else {
                                    GlobalData.futureEventsList.add(opts);
                                }
                            }

                            // The visible list is rebuilt from the whole tab list each time, which
                            // also drops the previous load-more placeholder. An answer for the tab
                            // that is no longer selected is only kept in its list.
                            boolean onScreen = (whichList == mWhichEvents);
                            if (onScreen) {
                                mEventListToShow.clear();
                                mShowLoadMore = showLoadMore;
                            }

                            if (PAST_EVENTS == whichList) {
                                if (onScreen) mEventListToShow.addAll(GlobalData.pastEventsList);
                                mPageNumPast++;

                            }
                            else {
                                if (onScreen) mEventListToShow.addAll(GlobalData.futureEventsList);
                                mPageNumFuture++;
                            }

                            // The placeholder has no date_interval or video keys. getView tests
                            // for the last position first and returns before it would read them.
                            if (showLoadMore && onScreen) {
                                HashMap<String, String> opts = new HashMap<String, String>();
                                opts.put("slug", "");
                                opts.put("title", "");
                                opts.put("date", "");
                                opts.put("thumbnail", "");
                                mEventListToShow.add(opts);
                            }
                        }
                        catch (JSONException jexc) {
                            jexc.printStackTrace();
                        }

                        // Redraws the rebuilt rows. After a parse failure it redraws the old rows,
                        // so a tapped placeholder shows its label again.
                        mSimpleAdapter.notifyDataSetChanged();
                    }
                    else {
                        // A non-200 response shows the server message, an empty one when that key
                        // is absent, and redraws a tapped load-more row with its label again.
                        showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null, null, null);
                        mSimpleAdapter.notifyDataSetChanged();
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Cleared so the tab can request again. The redraw restores the placeholder
                    // label, and the unchanged page counter means the same page is asked for next
                    // time.
                    mLoading[whichList] = false;
                    mSimpleAdapter.notifyDataSetChanged();
                    mPageIndicator.setVisibility(View.INVISIBLE); showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                }
            });
        }
    }

    /**
     * Tapping the tab that is already selected does nothing. Otherwise the two tab styles swap and
     * the future tab's next page is requested.
     */
    public void switchNextClicked(View v) {
        if (FUTURE_EVENTS != mWhichEvents) {
            mWhichEvents = FUTURE_EVENTS;
            mSwitchNext.setBackgroundResource(R.drawable.event_switcher_left_on);
            mSwitchNext.setTextColor(getResources().getColor(android.R.color.white));
            mSwitchPrev.setBackgroundResource(R.drawable.event_switcher_right_off);
            mSwitchPrev.setTextColor(getResources().getColor(R.color.blue_1372ad));
            loadNextPage();
        }
    }

    /**
     * Same as switchNextClicked, for the past tab.
     */
    public void switchPrevClicked(View v) {
        if (PAST_EVENTS != mWhichEvents) {
            mWhichEvents = PAST_EVENTS;
            mSwitchPrev.setBackgroundResource(R.drawable.event_switcher_right_on);
            mSwitchPrev.setTextColor(getResources().getColor(android.R.color.white));
            mSwitchNext.setBackgroundResource(R.drawable.event_switcher_left_off);
            mSwitchNext.setTextColor(getResources().getColor(R.color.blue_1372ad));
            loadNextPage();
        }
    }
}
