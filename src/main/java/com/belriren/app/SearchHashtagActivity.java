/*
 * Shows the results for a hashtag passed in the starting intent. The hashtag is shown as a header,
 * and the search starts as soon as the screen is built; there is no search field. The query is
 * posted to the "search_hashtag" endpoint. Its results are turned into string maps in
 * mSearchResults and shown through a SimpleAdapter. Row taps are routed as in the free-text
 * search, plus a "social" type that opens a social detail screen. The mSearching flag allows one
 * request at a time.
 */
package com.belriren.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class SearchHashtagActivity extends BaseActivity {
	/**
	 * The caller puts the bare hashtag under this key; the header adds the "#", so "sale" is shown
	 * as "#sale".
	 */
	public static final String			INTENT_EXTRA_HASHTAG		= "com.belriren.app.hashtag";

	protected ProgressBar				mIndicator					= null;
	protected ListView					mListView					= null;
	protected Context					mContext					= null;

	protected String					mSearchQuery				= null;
	protected boolean					mSearching					= false;
	protected List<Map<String, String>>	mSearchResults				= new ArrayList<Map<String, String>>();
	protected SimpleAdapter				mSimpleAdapter				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_hashtag);

		mNavigationLevel	= GlobalData.isLaunchedFromNotification ? 0 : 1;
		mShowBack			= true;
		mShowMenu			= true;

		mContext			= this;

		// The query is read once from the intent and stays fixed for the life of the screen.
		mSearchQuery		= getIntent().getStringExtra(INTENT_EXTRA_HASHTAG);
		((TextView)findViewById(R.id.hashtag)).setText("#".concat(mSearchQuery));
		mIndicator			= (ProgressBar)findViewById(R.id.indicator);
		mListView			= (ListView)findViewById(android.R.id.list);

		mSimpleAdapter = new SimpleAdapter(this,
								mSearchResults,
								R.layout.search_result_list_item,
								new String[] { "title", "type" },
								new int[] { R.id.search_item_title, R.id.search_item_type }) {
			@Override
			public void setViewText(TextView v, String text) {
				// The "social" type gets its own label here, on top of the types the free-text
				// search labels.
				if (R.id.search_item_type != v.getId()) {
					super.setViewText(v, text);
				} else if ("news".equals(text)) {
					v.setText(R.string.news);
				} else if ("events".equals(text)) {
					v.setText(R.string.events);
				} else if ("press".equals(text)) {
					v.setText(R.string.communication);
				} else if ("foto".equals(text)) {
					v.setText(R.string.archive_photos);
				} else if ("istituzionali".equals(text)) {
					v.setText(R.string.archive_institutional);
				} else if ("social".equals(text)) {
					v.setText(R.string.social);
				}
			}
		};

		mListView.setEmptyView(findViewById(android.R.id.empty));
		mListView.setAdapter(mSimpleAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> searchResult = mSearchResults.get(position);
				String action = searchResult.get("action");
				String slug   = searchResult.get("slug");

				// The "save" action is given only to "istituzionali" results, whose slug is opened
				// as a URL by any app that can view it.
				if ("save".equals(action)) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(slug)));
					}
					catch (Exception e) {
						e.printStackTrace();
						showCannotHandleUrlAlert();
					}
				} else if ("detail".equals(action)) {
					String type = searchResult.get("type");
					if ("news".equals(type)) {
						startNewsDetailActivity(slug);
					} else if ("events".equals(type)) {
						startEventDetailActivity(slug);
					} else if ("press".equals(type)) {
						startCommunicationDetailActivity(slug);
					} else if ("foto".equals(type)) {
						// Photo results resolve their gallery through an extra GET request before
						// GalleryActivity is opened with its id, title and subtitle.
						startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "document/foto/" + slug, null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
										final JSONObject item = response.optJSONObject("item");
										if (item != null) {
											startActivity(new Intent(mContext, GalleryActivity.class)
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
												.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
												.putExtra("com.belriren.app.gallery_id", String.valueOf(item.optInt("nx_gallery_id")))
												.putExtra("com.belriren.app.title",      item.optString("title"))
												.putExtra("com.belriren.app.subtitle",   item.optString("subtitle")));
										}
										else {
											malformedResponseAlert();
										}
									}
									else {
										showAlertDialog(getString(R.string.error),
											response.optString("error"),
											"OK",
											null,
											null,
											null);
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									showAlertDialog(getString(R.string.error),
										getString(R.string.generic_network_error),
										"OK",
										null,
										null,
										null);
								}
							});
					} else if ("social".equals(type)) {
						// Social results go straight to their detail screen with the slug, without
						// an extra request.
						startSocialDetailActivity(slug);
					}
				}
			}});

		// The search starts last in onCreate, once the adapter and click listener are attached, so
		// the reply fills a list that is already bound.
		performSearch(mSearchQuery);
	}


	@Override
	protected void onResume() {
		super.onResume();

		setTopbar();
		// The flag is cleared after the first resume, so screens opened later from here no longer
		// count as launched from a notification.
		GlobalData.isLaunchedFromNotification = false;
	}


	protected void performSearch(String query) {
		if (mSearching) {
			return;
		}

		mSearching = true;

		// A null or empty hashtag returns before the indicator is shown, so nothing appears to
		// load.
		if (query == null || query.isEmpty()) {
			mSearching = false;
			return;
		}
		mIndicator.setVisibility(View.VISIBLE);

		Map<String, String> params = new HashMap<String, String>();
		// The hashtag goes out under the same "search" parameter name the free-text search uses,
		// just to a different endpoint.
		params.put("search", query);

		startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "search_hashtag", params,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mSearching = false;
					mIndicator.setVisibility(View.INVISIBLE);

					if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
						final JSONArray items = response.optJSONArray("items");
						if (items != null) {
							// The results are replaced only after a valid items array arrives; an
							// error reply leaves the list as it was.
							mSearchResults.clear();

							int i = 0;
							final int l = items.length();
							for (; i < l; i++) {
								final JSONObject searchResult = items.optJSONObject(i);
								if (searchResult != null) {
									final Map<String, String> map = new HashMap<String, String>();

									String type = searchResult.optString("type");
									map.put("type",			type);
									// Types other than "istituzionali", including "social", get
									// the "detail" action and are routed by type when tapped.
									map.put("action",		"istituzionali".equals(type) ? "save" : "detail");
									map.put("title",		searchResult.optString("title"));
									map.put("slug",			searchResult.optString("slug"));

									mSearchResults.add(map);
								}
							}

							mSimpleAdapter.notifyDataSetChanged();
						}
						else {
							malformedResponseAlert();
						}
					}
					else {
						showAlertDialog(getString(R.string.error),
							response.optString("error"),
							"OK",
							null,
							null,
							null);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The flag is cleared here as well as on success; a failed request would
					// otherwise leave mSearching set.
					mSearching = false;
					mIndicator.setVisibility(View.INVISIBLE);

					showAlertDialog(getString(R.string.error),
						getString(R.string.generic_network_error),
						"OK",
						null,
						null,
						null);
				}
			});
	}
}
