/*
 * Runs free-text searches typed into a SearchView and lists the results. Submitting a query posts
 * it to the "search" endpoint. Each result is turned into a string map in mSearchResults, the list
 * that a SimpleAdapter shows. A tapped row is routed by its stored action and type. Institutional
 * results open their slug as a URL. News, events and press results open their detail screens.
 * Photo results first fetch gallery data and then open GalleryActivity. The mSearching flag allows
 * one search request at a time, and the cancel handler empties the query and the list.
 */
package com.belriren.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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

public class SearchActivity extends BaseActivity {
	protected SearchView						mSearchView					= null;
	protected ProgressBar						mIndicator					= null;
	protected ListView							mListView					= null;
	/**
	 * Holds the activity so the anonymous listeners can build Intents with it.
	 */
	protected Context							mContext					= null;

	protected String							mSearchQuery				= null;
	protected boolean							mSearching					= false;
	/**
	 * The adapter keeps this same list reference, so results are cleared and refilled in place,
	 * each change followed by notifyDataSetChanged.
	 */
	protected List<Map<String, String>>			mSearchResults				= new ArrayList<Map<String, String>>();
	protected SimpleAdapter						mSimpleAdapter				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// The level is 0 when the screen was opened from a notification, otherwise 1; onResume
		// then clears the global flag.
		mNavigationLevel	= GlobalData.isLaunchedFromNotification ? 0 : 1;
		mShowProfile		= true;
		mShowMenu			= true;

		mContext			= this;

		mSearchView			= (SearchView)findViewById(R.id.search_view);
		mIndicator			= (ProgressBar)findViewById(R.id.indicator);
		mListView			= (ListView)findViewById(android.R.id.list);

		// Styles the search plate by looking up the framework's internal view ids
		int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = mSearchView.findViewById(searchPlateId);
		// Each lookup is null-checked, so if those internal views are not found the default
		// styling stays.
		if (searchPlate != null) {
			searchPlate.setBackgroundColor(Color.WHITE);
			int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
			if (searchText != null) {
				searchText.setTextColor(Color.BLACK);
				searchText.setHintTextColor(getResources().getColor(R.color.gray_8C8C8C));
			}
		}

		// Submitting stores the query, clears focus to hide the keyboard and starts the search.
		// onQueryTextChange returns false without searching, so typing alone sends nothing.
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				mSearchQuery = query;
				mSearchView.clearFocus();
				performSearch(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		mSimpleAdapter = new SimpleAdapter(this,
								mSearchResults,
								R.layout.search_result_list_item,
								new String[] { "title", "type" },
								new int[] { R.id.search_item_title, R.id.search_item_type }) {
			@Override
			public void setViewText(TextView v, String text) {
				// Only the type column is rewritten into a localized label; a type code not listed
				// here sets no text on that view.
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
				}
			}
		};

		// The empty view is shown whenever the list has no rows, including before the first
		// search.
		mListView.setEmptyView(findViewById(android.R.id.empty));
		mListView.setAdapter(mSimpleAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes straight into mSearchResults, the list the adapter
				// displays.
				Map<String, String> searchResult = mSearchResults.get(position);
				String action = searchResult.get("action");
				String slug   = searchResult.get("slug");

				// "save" is given only to "istituzionali" results in performSearch. Their slug is
				// parsed as a full URL and handed to any app that can view it. If no app takes it,
				// an alert is shown instead.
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
						// A photo result needs a second request to resolve its gallery.
						// GalleryActivity starts only after that reply holds an item.
						startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "document/foto/" + slug, null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
										final JSONObject item = response.optJSONObject("item");
										if (item != null) {
											// CLEAR_TOP with SINGLE_TOP reuses a GalleryActivity
											// already in the task and drops the screens above it.
											// A missing nx_gallery_id is sent as "0", because
											// optInt returns 0.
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
					}
				}
			}});
	}


	@Override
	protected void onResume() {
		super.onResume();

		setTopbar();
		// The flag is cleared after the first resume, so screens opened later from here are not
		// treated as launched from a notification.
		GlobalData.isLaunchedFromNotification = false;
	}


	protected void performSearch(String query) {
		// A submit that arrives while a request is pending is dropped, not queued.
		if (mSearching) {
			return;
		}

		mSearching = true;
		mIndicator.setVisibility(View.VISIBLE);

		// A null or empty query ends here without a request, and mSearching is cleared so later
		// submissions still run.
		if (query == null || query.isEmpty()) {
			mSearching = false;
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("search", query);

		startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "search", params,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mSearching = false;
					mIndicator.setVisibility(View.INVISIBLE);

					if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
						final JSONArray items = response.optJSONArray("items");
						if (items != null) {
							// The old results are cleared only once a valid items array has
							// arrived, so an error reply keeps the previous list on screen.
							mSearchResults.clear();

							int i = 0;
							final int l = items.length();
							for (; i < l; i++) {
								// Entries that are not JSON objects are skipped, and optString
								// turns missing fields into "".
								final JSONObject searchResult = items.optJSONObject(i);
								if (searchResult != null) {
									final Map<String, String> map = new HashMap<String, String>();

									String type = searchResult.optString("type");
									map.put("type",			type);
									// The action is derived from the type, so "istituzionali"
									// gives "save" and "news" gives "detail". Any other type also
									// gets "detail", and the click handler only acts on the types
									// it names.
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
					// This clears the flag and hides the indicator, just as the success path does,
					// so a failed search does not block later ones.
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


	public void cancelSearchClicked(View view) {
		mSearchQuery = null;
		// Passing false clears the text without submitting it, so no empty search is started.
		mSearchView.setQuery("", false);
		mSearchView.clearFocus();

		mSearchResults.clear();
		mSimpleAdapter.notifyDataSetChanged();
	}
}
