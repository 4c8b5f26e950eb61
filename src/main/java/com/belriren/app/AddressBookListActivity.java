/*
 * Lists address-book entries alphabetically by surname, with a search box, a clickable strip of
 * initial letters and section headers inside the list. The first creation fetches all entries from
 * the customers endpoint, sorts them by surname and then name, and caches a copy in
 * GlobalData.addressbookList. Later creations reuse that cache without a request. mListItems is
 * the adapter's backing list: search and cancel refill it from the cache, and each
 * notifyDataSetChanged rebuilds the section index and the letter strip from it. Tapping a row
 * opens the detail screen for its user_id, and tapping a letter scrolls to that section's first
 * row.
 */
package com.belriren.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookListActivity extends BaseActivity
{
	protected Context mContext = null;
    protected ProgressBar mIndicator = null;

	protected SearchView mSearchView = null;
	protected ListView mListView = null;
	protected LinearLayout mSectionLettersView = null;

	/**
	 * Shared by reference with the adapter, so it is changed in place with clear and add and never
	 * reassigned. The adapter picks up each change on notifyDataSetChanged.
	 */
	protected List<Map<String, String>> mListItems = null;
	protected AlphabeticalAdapter mListAdapter = null;
	protected LayoutInflater mLayoutInflater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook_list);
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
        mShowBack = true;
        mShowMenu = true;
		mContext = this;

		mLayoutInflater = getLayoutInflater();
		mListItems = new ArrayList<>();
		// Each notify first lets SimpleAdapter refresh, then rebuilds the initial-to-position
		// index from the current rows and recreates one letter view per section. This uses
		// mSectionLettersView, which is assigned further down, so no notify may happen before that
		// assignment.
		mListAdapter = new AlphabeticalAdapter(this,
				mListItems,
				R.layout.addressbook_list_item_with_header,
				new String[] { "name", "surname" },
				new int[] { R.id.addressbook_name, R.id.addressbook_surname }) {
					@Override
					public void notifyDataSetChanged() {
						super.notifyDataSetChanged();

						buildData(mListItems);

                        String[] sections = getSections();
						int length = sections.length;
						LayoutInflater inflater = getLayoutInflater();
						mSectionLettersView.removeAllViews();
						for (int i = 0; i < length; i++) {
							TextView v = (TextView)inflater.inflate(R.layout.addressbook_letter, null);
							v.setText(sections[i]);
                            mSectionLettersView.addView(v);
						}
					}
		};

        mIndicator = (ProgressBar) findViewById(R.id.indicator);

        mSearchView = (SearchView)findViewById(R.id.addressbook_search);
		// set background color for search input field
		int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = mSearchView.findViewById(searchPlateId);
		if (null != searchPlate) {
			searchPlate.setBackgroundColor(Color.WHITE);
			// set text color for search input field
			int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
			if (null != searchText) {
				searchText.setTextColor(Color.BLACK);
				searchText.setHintTextColor(getResources().getColor(R.color.gray_8C8C8C));
			}
		}

		mListView = (ListView) findViewById(R.id.addressbook_list);
		mSectionLettersView = (LinearLayout) findViewById(R.id.section_letters);

		mListView.setAdapter(mListAdapter);
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				if (null != GlobalData.addressbookList) {
					// Matching is a case-insensitive substring test on fullname over the whole
					// cache, so "an" keeps every entry whose full name contains "an". Without a
					// cache, nothing is filtered.
					String q = query.toLowerCase();
					mListItems.clear();
					int len = GlobalData.addressbookList.size();
					for (int i = 0; i < len; i++) {
						Map<String, String> item = GlobalData.addressbookList.get(i);
						if (item.get("fullname").toLowerCase().contains(q)) {
							mListItems.add(item);
						}
					}
					mSearchView.clearFocus();
					mListAdapter.notifyDataSetChanged();
				}

				// Returning false leaves the SearchView's own submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes mListItems, which is the list the adapter displays, filtered or
				// not. An entry without a user_id opens nothing.
				Map<String, String> item = mListItems.get(position);
				if (item.get("user_id").isEmpty()) {
					return;
				}
				// CLEAR_TOP with SINGLE_TOP brings an existing detail activity in the task to the
				// front and drops any activities above it, rather than stacking a new one.
				startActivityForResult(new Intent(getApplicationContext(), AddressBookDetailActivity.class)
						.putExtra(AddressBookDetailActivity.INTENT_EXTRA_ITEM_ID,
								Integer.parseInt(item.get("user_id")))
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), REQUEST_CODE_ADDRESSBOOK_DETAIL);
			}
		});

		// Only the first creation queries the API. Once the cache exists, the else branch fills
		// the list locally.
		if (null == GlobalData.addressbookList) {
			startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "customers",
					null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							mIndicator.setVisibility(View.GONE);

							try {
								// getInt throws when statusCode is missing. The catch below only
								// logs that case, after the indicator has already been hidden.
								if (HttpURLConnection.HTTP_OK == response.getInt("statusCode")) {
									JSONArray items = response.getJSONArray("items");
									int len = items.length();
									mListItems.clear();
									for (int i = 0; i < len; i++) {
										JSONObject obj = items.getJSONObject(i);
										Map<String, String> map = new HashMap<>();
										// Every key defaults to "" when absent, so one incomplete
										// entry does not abort the parse before the sort and the
										// caching.
										String userId = obj.optString("user_id");
										String surname = obj.optString("surname");
										String name = obj.optString("name");
										String fullname = obj.optString("fullname");
										map.put("user_id", userId);
										map.put("surname", surname);
										map.put("name", name);
										map.put("fullname", fullname);
										mListItems.add(map);
									}
									// Orders by upper-cased surname and breaks ties by upper-cased
									// name, using plain String character comparison. For example,
									// Dam sorts before de Vries because A precedes E after the
									// shared D. The section index depends on this order.
									Collections.sort(mListItems, new Comparator<Map<String, String>>() {
										@Override
										public int compare(Map<String, String> left, Map<String, String> right) {
											int c = left.get("surname").toUpperCase().compareTo(right.get("surname").toUpperCase());
											return c == 0 ? left.get("name").toUpperCase().compareTo(right.get("name").toUpperCase()) : c;
										}
									});

									// A separate list is cached so that later clearing and
									// filtering of mListItems leaves the cache whole. The entry
									// maps themselves are shared between both lists.
									GlobalData.addressbookList = new ArrayList<>(mListItems);
									mListAdapter.notifyDataSetChanged();
								} else {
									showAlertDialog(getString(R.string.error),
											response.getString("error"),
											"OK", null,
											null, null);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mIndicator.setVisibility(View.GONE);
							showAlertDialog(getString(R.string.error),
									getString(R.string.generic_network_error),
									"OK", null,
									null, null);
						}
					}
			);
		} else {
			// Refills the list in place from the cache and hides the indicator, since no request
			// is pending.
			mListItems.clear();
			mListItems.addAll(GlobalData.addressbookList);
			mIndicator.setVisibility(View.GONE);
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
    protected void onResume()
    {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_addressbook);
		// Cleared after onCreate has read it, so activities created afterwards treat their launch
		// as normal.
		GlobalData.isLaunchedFromNotification = false;
    }

	class AlphabeticalAdapter extends SimpleAdapter implements SectionIndexer {

		/**
		 * Maps each section initial to the position of its first row. getView also scans these
		 * values to spot header rows.
		 */
		private HashMap<String, Integer> mIndexer;
		/**
		 * Sorted initials from the last buildData call. The letter strip and getSectionForPosition
		 * both use this order.
		 */
		private String[] mSections;
		private Context mContext = null;

		public AlphabeticalAdapter(Context context,
								   List<? extends Map<String, ?>> data,
								   int resource,
								   String[] from,
								   int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			mIndexer = new HashMap<>();
			mSections = new String[0];
			// Built once here from the initial data. Afterwards, the activity's subclass rebuilds
			// it on each notifyDataSetChanged.
			buildData(data);
		}

		/**
		 * Maps each upper-case surname initial to the first row that carries it. With sorted
		 * surnames Ab, Bo, Bx this gives A→0 and B→1, and the sections are [A, B]. An empty
		 * surname starts no section.
		 */
		protected void buildData(List<? extends Map<String, ?>> data) {

			mIndexer.clear();

			int len = data.size();

			for (int i = 0; i < len; i++) {
				String s = data.get(i).get("surname").toString();
				// Taking at most one character keeps an empty surname from throwing. It yields an
				// empty key, which is skipped.
				s = s.substring(0, Math.min(1, s.length())).toUpperCase();
				if (!s.isEmpty() && !mIndexer.containsKey(s)) {
					mIndexer.put(s, i);
				}
			}

			List<String> sectionList = new ArrayList<>(mIndexer.keySet());
			// HashMap key order is unspecified, so the initials are sorted to give a stable A-to-Z
			// order.
			Collections.sort(sectionList);

			len = sectionList.size();
			mSections = new String[len];

			for (int i = 0; i < len; i++) {
				mSections[i] = sectionList.get(i);
			}
		}

		@Override
		public String[] getSections() {
			return mSections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// sectionIndex must be within the bounds of getSections(), and the stored Integer is
			// unboxed.
			return mIndexer.get(mSections[sectionIndex]);
		}

		/**
		 * Called by the letter strip, whose views hold exactly the current section strings, so the
		 * key is present.
		 */
		public int getPositionForSection(String section) {
			return mIndexer.get(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Scans from the last section backwards and returns the first one whose start is at or
			// before position. With A→0 and B→1, position 2 gives 1. This relies on start
			// positions rising with section order, as they do for rows sorted by surname.
			for (int i = mSections.length - 1; i >= 0; i--) {
				if (position >= mIndexer.get(mSections[i]))
					return i;
			}

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

			// Reads this row's initial from mListItems, the same list the adapter displays.
			String sectionToCheck = mListItems.get(position).get("surname");
			sectionToCheck = sectionToCheck.substring(0, Math.min(1, sectionToCheck.length())).toUpperCase();

			// Check if the position is the header view of the section and set the data correspondingly
			if (mIndexer.containsValue(position)) {
				v.findViewById(R.id.addressbook_letter_header).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.addressbook_letter_header)).setText(sectionToCheck);
			} else {
				// Rows are recycled, so the header must be hidden explicitly. Otherwise a reused
				// header row would keep showing its old letter.
				v.findViewById(R.id.addressbook_letter_header).setVisibility(View.GONE);
			}

			return v;
		}
	}

	public void letterClicked(View v)
	{
		String letter = ((TextView)v).getText().toString();
		// Scrolls so the first row of the tapped letter's section is at the top.
		mListView.setSelection(mListAdapter.getPositionForSection(letter));
	}

	public void cancelSearchClicked(View v)
	{
		// Clearing the query restores the full cached list, if one was loaded.
		mSearchView.setQuery("", false);
		// The query was cleared without submitting, so onQueryTextSubmit does not run and the list
		// has to be restored here instead.
		mSearchView.clearFocus();
		if (null != GlobalData.addressbookList) {
			mListItems.clear();
			mListItems.addAll(GlobalData.addressbookList);
			mListAdapter.notifyDataSetChanged();
		}
	}
}
