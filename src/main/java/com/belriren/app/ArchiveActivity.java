/*
 * Shows an archive of photo and video items fetched from the server's documents endpoint, with a
 * three-way switcher (all, photos, videos) and a title search. The full list is cached in
 * GlobalData.archiveList, which outlives this activity. mListItems is only the filtered subset the
 * adapter draws, and performSearch rebuilds it from the cache whenever the switcher or the
 * submitted query changes. onCreate wires the adapter before it selects "all", because that
 * selection starts either loadData or performSearch, and both end by notifying the adapter.
 * Tapping a photo row opens GalleryActivity, while video rows load a player page into their own
 * WebView.
 */
package com.belriren.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveActivity extends BaseActivity {

    /**
     * The three switcher segments; setArchiveSwitchStatus colours the chosen one as on and the
     * other two as off.
     */
    protected TextView mArchiveSwitchAll;
    protected TextView mArchiveSwitchPhotos;
    protected TextView mArchiveSwitchVideos;

    /**
     * Made visible when loadData starts its request; both the success and the error callback hide
     * it again.
     */
    protected ProgressBar mIndicator = null;

    protected SearchView mSearchView = null;

    protected ListView mListView = null;

    protected Context mContext = null;
    protected LayoutInflater mLayoutInflater = null;
    protected Resources mResources;

    /**
     * Resource id of the selected switcher item; onCreate selects "all", archiveSwitchClicked
     * stores the others.
     */
    protected int mActiveSwitchItemId = 0;

    /**
     * Backing list of mListAdapter, which holds this instance, so performSearch clears and refills
     * it in place instead of assigning a new list.
     */
    protected List<Map<String,String>> mListItems = new ArrayList<Map<String, String>>();
    protected SimpleAdapter mListAdapter = null;

    /**
     * Last submitted query, or null when none was submitted or after cancelSearchClicked; each
     * switcher change filters with it again.
     */
    protected String mSearchQuery = null;

    /**
     * Compared exactly, case included, with an item's "type" value by performSearch, the row
     * builder and the click handler.
     */
    protected static final String ARCHIVE_ITEM_TYPE_PHOTO = "foto";
    protected static final String ARCHIVE_ITEM_TYPE_VIDEO = "video";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archive);

        mArchiveSwitchAll = (TextView) findViewById(R.id.archive_switch_all);
        mArchiveSwitchPhotos = (TextView) findViewById(R.id.archive_switch_photos);
        mArchiveSwitchVideos = (TextView) findViewById(R.id.archive_switch_videos);

        // Level 0 when opened from a notification, otherwise 1; onResume then clears the flag, so
        // later launches get 1.
        mNavigationLevel = (GlobalData.isLaunchedFromNotification) ? 0 : 1;

        mShowProfile = true;
        mShowMenu = true;

        mContext = this;
        mLayoutInflater = getLayoutInflater();
        mResources = getResources();

        mIndicator = (ProgressBar) findViewById(R.id.indicator);

        mSearchView = (SearchView) findViewById(R.id.archive_search);

        // white search plate background and dark text for the search view
        int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        // The plate and its text field are found through framework ids looked up by name; the null
        // checks skip the styling when either view is not found.
        View searchPlate = mSearchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.WHITE);
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.BLACK);
                searchText.setHintTextColor(getResources().getColor(R.color.gray_8C8C8C));
            }
        }

        // list
        if (GlobalData.archiveList != null) {
            // Pre-fills the rows from a previous load so the list has content before the
            // switcher's filter runs.
            mListItems.addAll(GlobalData.archiveList);
        }

        mListView = (ListView) findViewById(R.id.archive_list);
        // The ListView shows this view whenever the adapter has no rows, e.g. during the first
        // load or when nothing matches the filter.
        mListView.setEmptyView(findViewById(android.R.id.empty));
        // getView below never calls the superclass, so this from/to mapping is not applied; each
        // row is built entirely by the override.
        mListAdapter = new SimpleAdapter(this, mListItems, R.layout.archive_list_item,
                new String[]{"type"}, new int[]{R.id.archive_item_type_icon}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Map<String,String> item = (Map<String,String>) getItem(position);
                String type = item.get("type");

                if (!ARCHIVE_ITEM_TYPE_VIDEO.equals(type)) {
                    // Photos, and any other type, an empty one included, get the photo layout's
                    // row. A recycled row is reused only when it has that layout's action icon. A
                    // video row handed over here is replaced by a fresh photo row.
                    if (convertView == null || convertView.findViewById(R.id.archive_item_action_icon) == null) {
                        convertView = mLayoutInflater.inflate(R.layout.archive_list_item, null);
                    }
                } else {
                    if (convertView == null || convertView.findViewById(R.id.video) == null) {
                        convertView = mLayoutInflater.inflate(R.layout.archive_list_item_video, null);
                    }
                    // An empty "video" value hides the WebView instead of loading a page.
                    String video = item.get("video");
                    WebView videoView = (WebView) convertView.findViewById(R.id.video);
                    if (!isNullOrEmptyString(video)) {
                        videoView.setVisibility(View.VISIBLE);

                        String videoType = item.get("video_type");

                        String videoUrl;
                        // Chooses the URL builder from video_type; "youtube" and any type not
                        // listed both use the YouTube builder.
                        switch (videoType) {
                            case "youtube":
                                videoUrl = buildYouTubeVideoUrl(video);
                                break;
                            case "vimeo":
                                videoUrl = buildVimeoVideoUrl(video);
                                break;
                            case "sharepoint":
                                videoUrl = buildSharepointVideoUrl(video);
                                break;
                            default:
                                videoUrl = buildYouTubeVideoUrl(video);
                        }
                        // Setting a WebViewClient keeps navigation inside this view instead of
                        // handing links to a browser. The URL is loaded again each time the row is
                        // bound, such as when it scrolls back into view.
                        videoView.setWebViewClient(new WebViewClient());
                        videoView.getSettings().setJavaScriptEnabled(true);
                        videoView.loadUrl(videoUrl);
                        videoView.setWebChromeClient(new WebChromeClient());
                    } else {
                        // A recycled video row keeps its WebView, so it is hidden here and the
                        // previous item's video does not show.
                        videoView.setVisibility(View.GONE);
                    }
                }

                String itemTitle = item.get("title");
                String itemSubtitle = item.get("subtitle");

                // Both row layouts need these two ids, since every row, photo or video, reaches
                // this code.
                TextView itemTitleView = (TextView) convertView.findViewById(R.id.archive_item_title);
                TextView itemSubtitleView = (TextView) convertView.findViewById(R.id.archive_item_date);

                // An empty title or subtitle is cleared and set to GONE, so a recycled row shows
                // no stale text and leaves no blank gap.
                if (isNullOrEmptyString(itemTitle)) {
                    itemTitleView.setText(null);
                    itemTitleView.setVisibility(View.GONE);
                } else {
                    itemTitleView.setText(itemTitle);
                    itemTitleView.setVisibility(View.VISIBLE);
                }
                if (isNullOrEmptyString(itemSubtitle)) {
                    itemSubtitleView.setText(null);
                    itemSubtitleView.setVisibility(View.GONE);
                } else {
                    itemSubtitleView.setText(itemSubtitle);
                    itemSubtitleView.setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mListItems, the list the adapter draws, so after filtering it
                // still gives the tapped item.
                Map<String,String> item = mListItems.get(position);
                String type = item.get("type");

                // Only "foto" rows react to a tap; video rows and any other type do nothing here.
                if (ARCHIVE_ITEM_TYPE_PHOTO.equals(type)) {
                    // CLEAR_TOP with SINGLE_TOP brings back a GalleryActivity already on the
                    // stack, closing the activities above it, instead of stacking a new one. The
                    // extras carry the gallery id, title and subtitle.
                    startActivity(new Intent(mContext, GalleryActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("com.belriren.app.gallery_id", item.get("gallery_id"))
                            .putExtra("com.belriren.app.title", item.get("title"))
                            .putExtra("com.belriren.app.subtitle", item.get("subtitle")));
                }
            }
        });

        // switcher
        if (mActiveSwitchItemId == 0) {
            // Selecting "all" at start either loads the archive or filters the cached copy.
            setArchiveSwitchStatus(R.id.archive_switch_all);
            // Stored right after the call but before loadData's asynchronous response reads it, so
            // that response filters with "all".
            mActiveSwitchItemId = R.id.archive_switch_all;
        }

        // search view listener
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Kept so that later switcher changes go on filtering by this text.
                mSearchQuery = query;
                mSearchView.clearFocus();
                performSearch(mActiveSwitchItemId, query);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never filters; the list changes only on submit or on cancel.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTopbar();

        // Stops the search field from taking focus, and with it the keyboard, each time the screen
        // returns.
        mSearchView.clearFocus();

        // Cleared so that activities opened later from here do not count as launched from a
        // notification.
        GlobalData.isLaunchedFromNotification = false;
    }

    /**
     * This is called when the user presses on a switcher
     * @param view the click Target
     */
    public void archiveSwitchClicked(View view) {
        // Tapping the segment that is already active does nothing, so no refilter or reload runs.
        int targetItemId = view.getId();

        if (targetItemId != mActiveSwitchItemId) {
            setArchiveSwitchStatus(targetItemId);
            mActiveSwitchItemId = targetItemId;
        }
    }

    /**
     * This is called to set the widget state according to the selected switcher item
     * @param itemId the id of the item to turn to On
     */
    protected void setArchiveSwitchStatus(int itemId) {
        // An id not listed here changes neither the colours nor the list.
        switch (itemId) {
            case R.id.archive_switch_all:
                mArchiveSwitchAll.setBackgroundResource(R.drawable.event_switcher_left_on);
                mArchiveSwitchAll.setTextColor(mResources.getColor(android.R.color.white));

                mArchiveSwitchPhotos.setBackgroundResource(R.drawable.event_switcher_middle_off);
                mArchiveSwitchPhotos.setTextColor(mResources.getColor(R.color.blue_1372ad));

                mArchiveSwitchVideos.setBackgroundResource(R.drawable.event_switcher_right_off);
                mArchiveSwitchVideos.setTextColor(mResources.getColor(R.color.blue_1372ad));

                // Only "all" can start a download. Photos and videos filter the cache, which gives
                // an empty list while the cache is null.
                if (GlobalData.archiveList == null) {
                    loadData();
                } else {
                    performSearch(itemId, mSearchQuery);
                }
                break;

            case R.id.archive_switch_photos:
                mArchiveSwitchAll.setBackgroundResource(R.drawable.event_switcher_left_off);
                mArchiveSwitchAll.setTextColor(mResources.getColor(R.color.blue_1372ad));

                mArchiveSwitchPhotos.setBackgroundResource(R.drawable.event_switcher_middle_on);
                mArchiveSwitchPhotos.setTextColor(mResources.getColor(android.R.color.white));

                mArchiveSwitchVideos.setBackgroundResource(R.drawable.event_switcher_right_off);
                mArchiveSwitchVideos.setTextColor(mResources.getColor(R.color.blue_1372ad));

                // we need to filter just the items with type 'foto'
                performSearch(itemId, mSearchQuery);
                break;

            case R.id.archive_switch_videos:
                mArchiveSwitchAll.setBackgroundResource(R.drawable.event_switcher_left_off);
                mArchiveSwitchAll.setTextColor(mResources.getColor(R.color.blue_1372ad));

                mArchiveSwitchPhotos.setBackgroundResource(R.drawable.event_switcher_middle_off);
                mArchiveSwitchPhotos.setTextColor(mResources.getColor(R.color.blue_1372ad));

                mArchiveSwitchVideos.setBackgroundResource(R.drawable.event_switcher_right_on);
                mArchiveSwitchVideos.setTextColor(mResources.getColor(android.R.color.white));

                // we need to filter just the items with type 'video'
                performSearch(itemId, mSearchQuery);
                break;
        }
    }

    /**
     * This is called when the list's content needs to be refreshed
     */
    protected void loadData() {
        // Fetches the archive and caches it in GlobalData.archiveList. Parsed items are appended
        // to mListItems, then the cache is replaced by a copy of that list, and the list shows it
        // through the switcher and query active by then.
        mIndicator.setVisibility(View.VISIBLE);

        // The server reports success inside the body: statusCode must be 200. A missing statusCode
        // reads as 0 and leads to the error dialog showing the body's "error" text.
        startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "documents",
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIndicator.setVisibility(View.INVISIBLE);
                int status = response.optInt("statusCode");

                if (HttpURLConnection.HTTP_OK == status) {
                    JSONArray items = response.optJSONArray("items");
                    if (items != null) {
                        int count = items.length();
                        for (int i = 0; i < count; i++) {
                            // A non-object entry raises the malformed alert, but the loop goes on
                            // and keeps the valid entries; each bad entry raises its own alert.
                            JSONObject item = items.optJSONObject(i);

                            if (item != null) {
                                Map<String,String> props = new HashMap<String, String>();
                                // optString gives "" for a missing key, so every map holds all
                                // seven keys; nx_gallery_id and url_file are stored under the
                                // shorter names gallery_id and file.
                                props.put("type", item.optString("type"));
                                props.put("title", item.optString("title"));
                                props.put("subtitle", item.optString("subtitle"));
                                props.put("gallery_id", item.optString("nx_gallery_id"));
                                props.put("file", item.optString("url_file"));
                                props.put("video", item.optString("video"));
                                props.put("video_type", item.optString("video_type"));
                                mListItems.add(props);
                            } else {
                                malformedResponseAlert();
                            }
                        }

                        // update the global list
                        GlobalData.archiveList = new ArrayList<Map<String, String>>();
                        GlobalData.archiveList.addAll(mListItems);

                        // Filters with the switcher and query active when the response arrives,
                        // which may differ from those when the request started.
                        performSearch(mActiveSwitchItemId, mSearchQuery);
                    } else {
                        malformedResponseAlert();
                    }
                } else {
                    showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null,null,null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure shows a generic network message, and the list keeps whatever
                // it had before.
                mIndicator.setVisibility(View.INVISIBLE);
                showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
            }
        });
    }

    /**
     * This is called to filter the archive items by type and title
     * @param switchItemId the id of the selected switcher item
     * @param query the text to look for in the titles, or null for none
     */
    protected void performSearch(int switchItemId, String query) {
        // Cleared first, so a null cache leaves the list empty.
        mListItems.clear();

        if (GlobalData.archiveList != null) {
            int len = GlobalData.archiveList.size();
            for (int i = 0; i < len; i++) {
                Map<String,String> props = GlobalData.archiveList.get(i);
                String type = props.get("type");

                // Example: with the photos segment and the query "Sea", an item of type "foto"
                // titled "Seaside" matches, since the type equals "foto" and "seaside" contains
                // "sea". While a query is set, an item with an empty title never matches.
                boolean matchType = true;
                boolean matchQuery = true;

                switch (switchItemId) {
                    case R.id.archive_switch_all:
                        matchType = true;
                        break;

                    case R.id.archive_switch_photos:
                        matchType = ARCHIVE_ITEM_TYPE_PHOTO.equals(type);
                        break;

                    case R.id.archive_switch_videos:
                        matchType = ARCHIVE_ITEM_TYPE_VIDEO.equals(type);
                        break;

                    // Any id other than the three segments matches nothing, which leaves the list
                    // empty.
                    default:
                        matchType = false;
                        break;
                }

                if (matchType) {
                    if (query != null && !query.isEmpty()) {
                        String title = props.get("title");
                        if (title != null && !title.isEmpty()) {
                            // Case-insensitive substring match; both strings are lowercased in the
                            // default locale.
                            matchQuery = title.toLowerCase().contains(query.toLowerCase());
                        } else {
                            matchQuery = false;
                        }
                    }

                    if (matchQuery) {
                        // Adds the cache's own map instances, so the list shares them with
                        // GlobalData.archiveList.
                        mListItems.add(props);
                    }
                }
            }
        }

        // Without this call the ListView keeps drawing the old rows after the backing list
        // changes.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * This is called when the user taps on the cancel button
     * @param view the click Target
     */
    public void cancelSearchClicked(View view) {
        // The stored query is cleared before the refilter, so later switcher changes also show the
        // unfiltered type. setQuery with false does not trigger onQueryTextSubmit.
        mSearchQuery = null;
        mSearchView.setQuery("", false);
        mSearchView.clearFocus();
        performSearch(mActiveSwitchItemId, null);
    }
}
