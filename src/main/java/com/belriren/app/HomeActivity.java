/*
 * Shows the home stream: a list with one row for each recognized section in the API answer (news,
 * event, photo gallery, communication and institutional document), drawn by a SimpleAdapter whose
 * getView picks a video or an image layout for each item. onCreate first forwards notification
 * launches to the matching section screen. It then either reuses the stream cached in
 * GlobalData.homeStreamItems or fetches it from the "home" endpoint. buildData turns the JSON
 * answer into string maps in that global list, and the fetch callback copies them into the
 * adapter's list. Header taps open section lists; row taps open a detail screen, a gallery or a
 * document URL.
 */
package com.belriren.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeActivity
        extends BaseActivity
{
    // activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // handle notification (if launched from it)
        if (GlobalData.isLaunchedFromNotification) {
            // Logged here, once per launch: a forwarded section finishes this screen before onResume.
            nxLogNotification(GlobalData.notificationSection);

            // A matching section starts its list screen and finishes this one, but finish() does
            // not return from onCreate, so the layout, adapter and fetch below are still set up
            // for the finishing instance.
            if ("news".equals(GlobalData.notificationSection)) {
                startNewsListActivity();
                finish();
            }

            if ("events".equals(GlobalData.notificationSection)) {
                startEventListActivity();
                finish();
            }

            if ("press".equals(GlobalData.notificationSection)) {
                startCommunicationListActivity();
                finish();
            }

            // A "gallery" notification opens the archive screen, while stream rows of type foto
            // open GalleryActivity directly.
            if ("gallery".equals(GlobalData.notificationSection)) {
                startArchiveActivity();
                finish();
            }

            // The prefix matches both "hr_portal" and values such as "hr_portal.workflow".
            if (GlobalData.notificationSection != null && GlobalData.notificationSection.startsWith("hr_portal")) {
                startHrPortalActivity();
                finish();
            }
        }

        setContentView(R.layout.activity_home);

        // Set here so they are already in place when onResume calls setTopbar.
        mShowProfile = true;
        mShowMenu = true;

        // init working data
        mImageThumbKey = getImagePreviewThumbKeyForList(false);
        // FULL style formats news and press dates, and SHORT keeps both ends of an event's from–to
        // range compact. Both use the default locale, and both must exist before buildData runs in
        // the fetch callback.
        mDateFormatFull = DateFormat.getDateInstance(DateFormat.FULL);
        mDateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT);
        // With a cached feed the adapter is backed by the very list in GlobalData, so clearing or
        // refilling that list changes this screen too. Otherwise (no feed yet, one still on its
        // way to an earlier screen, or a failed one) a fresh list is used and filled once this
        // screen's own fetch answers.
        mItemList = (GlobalData.homeStreamItems == null || GlobalData.homeStreamItems.isEmpty())
                ? new ArrayList<>()
                : GlobalData.homeStreamItems;

        // defining click listeners
        mNewsListCL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewsListActivity();
            }
        };
        mEventListCL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEventListActivity();
            }
        };
        mArchiveCL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startArchiveActivity();
            }
        };
        mCommunicationListCL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCommunicationListActivityFromHome();
            }
        };
        mDocumentListCL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDocumentListActivityFromHome();
            }
        };

        // assigning adapter to data grid view
        mHomeStream = (ListView) findViewById(R.id.home_stream);
        // getView is fully overridden below. It chooses between the video and the plain row
        // layout, reuses convertView only when that view already has the needed widget, and fills
        // every field itself.
        mSimpleAdapter = new SimpleAdapter(this, mItemList, R.layout.home_stream_item,
                new String [] { "type", "thumbnail", "title", "date" },
                new int [] { R.id.type_header, R.id.thumbnail, R.id.item_title, R.id.item_date }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = convertView;
                boolean useVideo = false;
                // Each row map comes from buildData and always carries "type", one of news,
                // events, foto, press or istituzionali.
                Map<String, String> item = (Map<String, String>) this.getItem(position);

                String section = item.get("type");
                boolean isVideoAsCover = "1".equals(item.get("use_video_as_cover"));
                String videoCode = item.get("video");
                // Only news and events rows can show a video. It needs use_video_as_cover equal to
                // "1" and a non-empty video code; for example "1" with an empty video gives the
                // thumbnail layout.
                if (section.equals("news")) {
                    useVideo = isVideoAsCover && !isNullOrEmptyString(videoCode);
                } else if (section.equals("events")) {
                    useVideo = isVideoAsCover && !isNullOrEmptyString(videoCode);
                }

                // extract embedded video url from video data accordingly
                String videoUrl = null;
                if (useVideo) {
                    String videoType = item.get("video_type");
                    // Any video_type other than sharepoint or vimeo, including the empty string
                    // that optString yields for a missing value, builds a YouTube embed URL.
                    switch (videoType) {
                        // sharepoint
                        case "sharepoint":
                            videoUrl = buildSharepointVideoUrl(videoCode);
                            break;

                        // Vimeo
                        case "vimeo":
                            videoUrl = buildVimeoVideoUrl(videoCode);
                            break;

                        // YouTube
                        case "youtube":
                        default:
                            videoUrl = buildYouTubeVideoUrl(videoCode);
                    }
                }

                // inflate row layout accordingly
                if (useVideo) {
                    // A recycled row is kept only if it holds the widget this item needs. One
                    // without R.id.video is replaced by a fresh video layout, and in the else
                    // branch one without R.id.thumbnail by a fresh plain layout.
                    if (convertView == null) {
                        v = getLayoutInflater().inflate(R.layout.home_stream_item_video, null);
                    } else {
                        if (convertView.findViewById(R.id.video) == null) {
                            v = getLayoutInflater().inflate(R.layout.home_stream_item_video, null);
                        }
                    }
                } else {
                    if (convertView == null) {
                        v = getLayoutInflater().inflate(R.layout.home_stream_item, null);
                    } else {
                        if (convertView.findViewById(R.id.thumbnail) == null) {
                            v = getLayoutInflater().inflate(R.layout.home_stream_item, null);
                        }
                    }
                }

                // move row components into variables
                TextView typeHeader = (TextView) v.findViewById(R.id.type_header);
                TextView itemTitle = (TextView) v.findViewById(R.id.item_title);
                TextView itemDate = (TextView) v.findViewById(R.id.item_date);
                ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                // video is null in the plain layout. It is dereferenced only when useVideo is
                // true, which has already selected the video layout.
                WebView video = (WebView) v.findViewById(R.id.video);

                // set values into components
                itemTitle.setText(item.get("title"));
                itemDate.setText(item.get("date"));

                // Each type sets its header text, icon and click target. Types without an image
                // hide the thumbnail and drop the title's top padding from 20 to 0 px.
                if (section.equals("news")) {
                    typeHeader.setText(R.string.news);
                    typeHeader.setOnClickListener(mNewsListCL);
                    typeHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_news_stream_home, 0, 0, 0);
                    if (useVideo) {
                        // JavaScript and a WebChromeClient let the embedded player page run inside
                        // the row's WebView.
                        video.getSettings().setJavaScriptEnabled(true);
                        video.loadUrl(videoUrl);
                        video.setWebChromeClient(new WebChromeClient());
                    } else {
                        // Visibility is reset because a recycled row may have been hidden by an
                        // earlier foto or istituzionali item.
                        thumbnail.setVisibility(View.VISIBLE);
                        startHttpGetImageRequest(item.get("thumbnail"), thumbnail, 0, 0);
                    }
                    itemTitle.setPadding(0, 20, 0, 0);
                } else if (section.equals("events")) {
                    typeHeader.setText(R.string.events);
                    typeHeader.setOnClickListener(mEventListCL);
                    typeHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_eventi_stream_home, 0, 0, 0);
                    if (useVideo) {
                        video.getSettings().setJavaScriptEnabled(true);
                        video.loadUrl(videoUrl);
                        video.setWebChromeClient(new WebChromeClient());
                    } else {
                        thumbnail.setVisibility(View.VISIBLE);
                        startHttpGetImageRequest(item.get("thumbnail"), thumbnail, 0, 0);
                    }
                    itemTitle.setPadding(0, 20, 0, 0);
                } else if (section.equals("foto")) {
                    typeHeader.setText(R.string.gallery);
                    typeHeader.setOnClickListener(mArchiveCL);
                    typeHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_stream_home, 0, 0, 0);
                    // GONE rather than INVISIBLE, so the empty image slot takes no space in
                    // gallery rows.
                    thumbnail.setVisibility(View.GONE);
                    itemTitle.setPadding(0, 0, 0, 0);
                } else if (section.equals("press")) {
                    typeHeader.setText(R.string.communication);
                    typeHeader.setOnClickListener(mCommunicationListCL);
                    // Communication rows reuse the HR portal icon and open the communication list
                    // through the home-specific starter.
                    typeHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hrportal_stream_home, 0, 0, 0);
                    thumbnail.setVisibility(View.VISIBLE);
                    startHttpGetImageRequest(item.get("thumbnail"), thumbnail, 0, 0);
                    itemTitle.setPadding(0, 20, 0, 0);
                } else if (section.equals("istituzionali")) {
                    typeHeader.setText(R.string.documents);
                    typeHeader.setOnClickListener(mDocumentListCL);
                    typeHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hrportal_stream_home, 0, 0, 0);
                    thumbnail.setVisibility(View.GONE);
                    itemTitle.setPadding(0, 0, 0, 0);
                }

                return v;
            }
        };
        mHomeStream.setAdapter(mSimpleAdapter);
        // position indexes mItemList directly, the same list the adapter draws, so the tapped row
        // and the looked-up map always match.
        mHomeStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // get data
                Map<String, String> item = mItemList.get(position);

                // get type of item
                String type = item.get("type");

                // start new Activity on user click accodingly
                if ("news".equals(type)) {
                    // news and events open their detail screens by slug. foto opens
                    // GalleryActivity with CLEAR_TOP plus SINGLE_TOP, so an existing
                    // GalleryActivity in the task is brought forward with the new extras instead
                    // of stacking another, and the row's date text becomes its subtitle.
                    startNewsDetailActivity(item.get("slug"));
                } else if ("events".equals(type)) {
                    startEventDetailActivity(item.get("slug"));
                } else if ("foto".equals(type)) {
                    // open the gallery of this item
                    startActivity(new Intent(HomeActivity.this, GalleryActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("com.belriren.app.gallery_id", item.get("nx_gallery_id"))
                            .putExtra("com.belriren.app.title", item.get("title"))
                            .putExtra("com.belriren.app.subtitle", item.get("date")));
                } else if ("press".equals(type)) {
                    startCommunicationDetailActivity(item.get("slug"));
                } else if ("istituzionali".equals(type)) {
                    try {
                        // The document's url_file is opened with whatever app handles ACTION_VIEW
                        // for it. Any exception, such as no app handling the URI, shows the
                        // cannot-handle alert instead of ending the activity.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url_file"))));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showCannotHandleUrlAlert();
                    }
                }
            }
        });

        // fetch data via http if needed
        if (GlobalData.homeStreamItems == null || GlobalData.homeStreamItems.isEmpty()) {
            // The global list stays empty until an answer fills it, so another HomeActivity created
            // while this request is pending, or after it failed, fetches again into its own list.
            GlobalData.homeStreamItems = new ArrayList<>();
            // GET to "home" under the configured base URL with no parameters. The answer carries
            // statusCode and error beside the section objects.
            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "home", new HashMap<String, String>(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // response is available
                    if (HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                        // remove fields used by internal logic only
                        jsonObject.remove("statusCode");
                        // After these removals only the section objects remain for buildData to
                        // walk.
                        jsonObject.remove("error");

                        // build our working data and refresh adapter
                        buildData(jsonObject);
                        // buildData refilled the global list, which is copied into mItemList. On
                        // this path mItemList is the fresh list chosen above, so the rows appear
                        // only after this addAll and notifyDataSetChanged.
                        mItemList.addAll(GlobalData.homeStreamItems);
                        mSimpleAdapter.notifyDataSetChanged();
                    } else {
                        // A non-200 statusCode shows the server's error text. The global list
                        // stays empty, so the next HomeActivity fetches again.
                        showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null, null, null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A transport failure leaves the global list empty as well, with the same
                    // refetch on the next creation.
                    showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                }
            });
        } else {
            // With a cached feed the adapter already holds the rows, and this call only redraws
            // them.
            mSimpleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The bars are rebuilt on every resume, after onCreate has set mShowProfile and mShowMenu.
        setTopbar();
        setBottombar(R.id.bottombar_home);

        // reset launched flag
        GlobalData.isLaunchedFromNotification = false;
    }

    // business logic
    protected void buildData(JSONObject homeStream /* from API */)
    {
        // reset currently available data
        GlobalData.homeStreamItems.clear();

        // iterate over sections
        Iterator<String> sections = homeStream.keys();
        // The list is cleared first; on a reused feed that also empties the adapter's list, which
        // is the same object. Each known key adds one row map and unknown keys add none:
        // news→news, event→events, photogallery→foto, comunicazione→press,
        // doc_istituzionale→istituzionali. Rows follow the order in which keys() yields the names.
        while (sections.hasNext()) {
            // get section key
            String sectionKey = sections.next();

            if ("news".equals(sectionKey)) {
                // get section (single item section)
                JSONObject section = homeStream.optJSONObject("news");
                // optJSONObject returns null for a missing or non-object value, and such a section
                // adds no row.
                if (section != null) {
                    Map<String, String> item = new HashMap<>();

                    // add slug
                    item.put("slug", section.optString("slug"));

                    // add type
                    item.put("type", "news");

                    // add thumbnail
                    JSONObject imagePreviewThumbs = section.optJSONObject("image_preview_thumbs");
                    // Without image_preview_thumbs the map has no thumbnail key, so getView passes
                    // null to the image request. With it, the entry under mImageThumbKey is used,
                    // or "" if that key is absent.
                    if (imagePreviewThumbs != null) {
                        item.put("thumbnail", imagePreviewThumbs.optString(mImageThumbKey));
                    }

                    // set video data
                    item.put("use_video_as_cover", section.optString("use_video_as_cover"));
                    // optString turns missing video fields into "", which getView treats as no
                    // video and as the default YouTube type.
                    item.put("video", section.optString("video"));
                    item.put("video_type", section.optString("video_type"));

                    // add title
                    item.put("title", section.optString("title"));

                    // add date
                    try {
                        // date_post goes through extractDateString and then java.sql.Date.valueOf,
                        // which accepts only the yyyy-[m]m-[d]d form. Any exception from these
                        // steps or from the formatter leaves an empty date.
                        item.put("date", mDateFormatFull.format(Date.valueOf(extractDateString(section.optString("date_post")))));
                    } catch (Exception e) {
                        item.put("date", "");
                    }

                    // add value to data
                    GlobalData.homeStreamItems.add(item);
                }
            } else if ("event".equals(sectionKey)) {
                // get section (single item section)
                JSONObject section = homeStream.optJSONObject("event");
                if (section != null) {
                    Map<String, String> item = new HashMap<>();

                    // add slug
                    item.put("slug", section.optString("slug"));

                    // add type
                    item.put("type", "events");

                    // add thumbnail
                    JSONObject imagePreviewThumbs = section.optJSONObject("image_preview_thumbs");
                    if (imagePreviewThumbs != null) {
                        item.put("thumbnail", imagePreviewThumbs.optString(mImageThumbKey));
                    }

                    // set video data
                    item.put("use_video_as_cover", section.optString("use_video_as_cover"));
                    item.put("video", section.optString("video"));
                    item.put("video_type", section.optString("video_type"));

                    // add title
                    item.put("title", section.optString("title"));

                    // add date
                    String from = "", to = "";
                    try {
                        // from and to are parsed independently, and a bad one stays "". The range
                        // is still formatted through R.string.from_to, so a missing end just
                        // leaves its placeholder empty.
                        from = mDateFormatShort.format(Date.valueOf(extractDateString(section.optString("from"))));
                    } catch (Exception e) {}
                    try {
                        to = mDateFormatShort.format(Date.valueOf(extractDateString(section.optString("to"))));
                    } catch (Exception e) {}
                    item.put("date", String.format(getString(R.string.from_to), from, to));

                    // add value to data
                    GlobalData.homeStreamItems.add(item);
                }
            } else if ("photogallery".equals(sectionKey)) {
                // get section (single item section)
                JSONObject section = homeStream.optJSONObject(sectionKey);
                if (section != null) {
                    // The gallery id is stored as a string. optInt yields 0 for a missing or
                    // non-numeric nx_gallery_id, so such a row carries "0" to GalleryActivity.
                    Map<String, String> item = new HashMap<>();

                    // add slug
                    item.put("slug", section.optString("slug"));

                    // add type
                    item.put("type", "foto");

                    // add no thumbnail for this type
                    item.put("thumbnail", null);

                    // add gallery id
                    item.put("nx_gallery_id", String.valueOf(section.optInt("nx_gallery_id")));

                    // add title
                    item.put("title", section.optString("title"));

                    // add date
                    String subtitle = section.optString("subtitle");
                    // The gallery's subtitle fills the date slot, and is empty when missing.
                    if (isNullOrEmptyString(subtitle)) {
                        item.put("date", "");
                    } else {
                        item.put("date", subtitle);
                    }

                    // add value to data
                    GlobalData.homeStreamItems.add(item);
                }
            } else if ("comunicazione".equals(sectionKey)) {
                // get section (single item section)
                JSONObject section = homeStream.optJSONObject("comunicazione");
                if (section != null) {
                    // Communication rows carry no video keys; getView looks for video only on news
                    // and events rows anyway.
                    Map<String, String> item = new HashMap<>();

                    // add slug
                    item.put("slug", section.optString("slug"));

                    // add type
                    item.put("type", "press");

                    // add thumbnail
                    JSONObject imagePreviewThumbs = section.optJSONObject("image_preview_thumbs");
                    if (imagePreviewThumbs != null) {
                        item.put("thumbnail", imagePreviewThumbs.optString(mImageThumbKey));
                    }

                    // add title
                    item.put("title", section.optString("title"));

                    // add date
                    try {
                        item.put("date", mDateFormatFull.format(Date.valueOf(extractDateString(section.optString("date_post")))));
                    } catch (Exception e) {
                        item.put("date", "");
                    }

                    // add value to data
                    GlobalData.homeStreamItems.add(item);
                }
            } else if ("doc_istituzionale".equals(sectionKey)) {
                // get section (single item section)
                JSONObject section = homeStream.optJSONObject(sectionKey);
                if (section != null) {
                    // Document rows keep url_file for the click handler, have no image and show an
                    // empty date.
                    Map<String, String> item = new HashMap<>();

                    // add slug
                    item.put("slug", section.optString("slug"));

                    // add type
                    item.put("type", "istituzionali");

                    // add no thumbnail for this type
                    item.put("thumbnail", null);

                    // add url file
                    item.put("url_file", section.optString("url_file"));

                    // add title
                    item.put("title", section.optString("title"));

                    // add date
                    item.put("date", "");

                    // add value to data
                    GlobalData.homeStreamItems.add(item);
                }
            }
        }
    }

    // protected data
    protected String mImageThumbKey = null;
    /**
     * mImageThumbKey, set in onCreate before any fetch, selects which image_preview_thumbs entry
     * becomes a row's thumbnail.
     */
    protected ListView mHomeStream = null;
    protected SimpleAdapter mSimpleAdapter = null;
    protected DateFormat mDateFormatFull = null, mDateFormatShort = null;
    /**
     * The adapter's backing list: either the GlobalData list itself, or a separate list filled
     * from it after this screen's own fetch.
     */
    protected List<Map<String, String>> mItemList = null;

    /**
     * Created once in onCreate and shared by every row header of the matching type.
     */
    protected View.OnClickListener mNewsListCL = null;
    protected View.OnClickListener mEventListCL = null;
    protected View.OnClickListener mArchiveCL = null;
    protected View.OnClickListener mCommunicationListCL = null;
    protected View.OnClickListener mDocumentListCL = null;
}
