/*
 * Shows the institutional documents list, paged through a PaginatedList, with a local search by
 * title. The anonymous PaginatedList supplies the endpoint and turns each JSON item into a
 * title/subtitle/file map. It also builds the load-more entry and, when a page arrives, copies its
 * mItemList into mItemsToShow, the list the adapter draws. The adapter's two view types separate
 * document rows from the trailing load-more row. performSearch narrows mItemsToShow to items
 * already loaded, cancelSearchClicked restores the full list, and tapping a document hands its
 * file address to any app that can view it.
 */
package com.belriren.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DocumentListActivity extends BaseActivity {

	public final static String INTENT_EXTRA_SHOW_PROFILE = "com.belriren.app.show_profile";

	protected ProgressBar mIndicator = null;
	protected ListView mListView = null;
	protected SearchView mSearchView = null;
	protected String mQueryString = null;
	protected LayoutInflater mLayoutInflater = null;

	protected PaginatedList<Map<String, String>> mDocList = null;
	protected List<Map<String, String>> mItemsToShow = null;
	protected SimpleAdapter mSimpleAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_list);
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		
		mSearchView = (SearchView) findViewById(R.id.documentlist_search);
		// restyle the search field through the platform's internal view ids
		Resources res = mSearchView.getContext().getResources();
        int plateId = res.getIdentifier("android:id/search_plate", null, null);
		View plate = mSearchView.findViewById(plateId);
		// The null checks skip the restyling when a platform view is not found, so an unknown
		// layout leaves the default look.
		if (plate != null) {
			plate.setBackgroundColor(Color.WHITE);
			Context ctx = plate.getContext();
			res = ctx.getResources();
	        int textId = res.getIdentifier("android:id/search_src_text", null, null);
			TextView searchTextView = (TextView) plate.findViewById(textId);
			if (searchTextView != null) {
				searchTextView.setTextColor(Color.BLACK);
				searchTextView.setHintTextColor(getResources().getColor(R.color.gray_8C8C8C));
			}
		}
    	
		mIndicator = (ProgressBar) findViewById(R.id.indicator);

		if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_PROFILE, false)) {
			mShowProfile = true;
		} else {
			mShowBack = true;
		}
		mShowMenu = true;

		mLayoutInflater = getLayoutInflater();

		mItemsToShow = new ArrayList<>();
		mDocList = new PaginatedList<Map<String, String>>(this) {

			@Override
			public String urlForPage() { return GlobalData.configuredApiEndpointBaseUrl + "documents/istituzionali"; }

			@Override
			public Map<String /*key*/, String /*value*/> paramsForPage() { return null; }

			@Override
			public Map<String, String> jsonItemToObject(JSONObject jsonItem) {
				Map<String, String> object = new HashMap<>();
				object.put("title", jsonItem.optString("title"));
				String subtitle = jsonItem.optString("subtitle");
				object.put("subtitle", isNullOrEmptyString(subtitle) ? "" : subtitle);
				object.put("file", jsonItem.optString("url_file"));
				return object;
			}

			@Override
			public Map<String, String> objectForLoadMore() {
				Map<String, String> object = new HashMap<>();
				// The "loadmore" key marks this entry, and performSearch uses it to skip the
				// entry; its other fields are null.
				object.put("loadmore", "1");
				object.put("title", null);
				object.put("subtitle", null);
				object.put("file", null);
				return object;
			}

			@Override
			public void loadPageFinished() {
				if (mPageNum > 1) {
					DocumentListActivity.this.mIndicator.setVisibility(View.INVISIBLE);
				}
				// Copying instead of sharing keeps mDocList.mItemList intact when a search clears
				// and refills mItemsToShow. A page that finishes during a search replaces the
				// filtered results with the full list.
				mItemsToShow.clear();
				mItemsToShow.addAll(mDocList.mItemList);
				mSimpleAdapter.notifyDataSetChanged();
			}
    	};
    	
    	mSimpleAdapter = new SimpleAdapter(this, mItemsToShow, R.layout.archive_list_item, 
    			new String[] {"icon", "title", "subtitle", "action"}, 
                new int[] {R.id.archive_item_type_icon, R.id.archive_item_title, R.id.archive_item_date, R.id.archive_item_action_icon}) {

			@Override
			public int getViewTypeCount() { return 2; }
			
			@Override
			public int getItemViewType(int position) {
				int count = getCount();
				// The load-more row ends the full list only; search results never contain it.
				if (mQueryString == null && mDocList.mLoadMore && position == count-1) {
					return 1;
				} else {
					return 0;
				}
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = getItemViewType(position);
				// Since we have two views, make sure we return the correct view type
				View view = convertView;
				// A recycled view is still checked for the child its type needs and dropped if
				// that child is missing, so a row of the other layout is never reused.
				if (view != null) {
					if (type == 0) {
						View titleTV = view.findViewById(R.id.archive_item_title);
						if (titleTV == null) {
							view = null;
						}
					} else { // type == 1
						View loadmoreBTN = view.findViewById(R.id.loadmore);
						if (loadmoreBTN == null) {
							view = null;
						}
					}
				}
				if (view == null) {
					if (type == 0) {
						view = mLayoutInflater.inflate(R.layout.archive_list_item, null);
					} else { // type == 1
						view = mLayoutInflater.inflate(R.layout.load_more_row, null);
					}
				}
				if (type == 0) {
					@SuppressWarnings("unchecked")
					Map<String, String> item = (Map<String, String>) getItem(position);
					ImageView icon = (ImageView) view.findViewById(R.id.archive_item_type_icon);
					ImageView actionIcon = (ImageView) view.findViewById(R.id.archive_item_action_icon);
					TextView title = (TextView) view.findViewById(R.id.archive_item_title);
					TextView date = (TextView) view.findViewById(R.id.archive_item_date);
					
					icon.setImageResource(R.drawable.ic_istituzionale_elenco);
					actionIcon.setImageResource(R.drawable.ic_condividi_small);
					title.setText(item.get("title"));
					date.setVisibility(View.INVISIBLE); // no date for documents
				} else { // type == 1
					// reset the load more row: hide the progress bar, show the button
					view.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.loadmore).setVisibility(View.VISIBLE);
				}
				return view;
			}
    	};
    	
    	mListView.setAdapter(mSimpleAdapter);
    	
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Asking the adapter for the type makes clicks follow the same rule as drawing:
				// the last row counts as load more only when no search is active.
				int type = mSimpleAdapter.getItemViewType(position);
				if (1 == type) { // loadmore
					view.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
					// The tapped row shows its spinner until loadPageFinished notifies the adapter
					// and getView resets the row.
					mDocList.loadNextPage();
				} else {
					@SuppressWarnings("unchecked")
					Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);
					try {
						// A missing url_file gives an empty address. If no app can handle the
						// intent, the exception is caught and an alert is shown.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("file")));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						showCannotHandleUrlAlert();
					}
				}
			}
    	});
    	
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				performSearch(query);
				// Returning false leaves the SearchView free to run its default submit action
				// after the filter has run.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone filters nothing; only a submitted query does.
				return false;
			}
        });
		
		// The screen-wide indicator is shown only for the first load.
		if (mPageNum == 1) {
			mIndicator.setVisibility(View.VISIBLE);
		}
		// This call comes after the adapter is built because loadPageFinished notifies
		// mSimpleAdapter.
		mDocList.loadNextPage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setTopbar();
		setBottombar(R.id.bottombar_hrportal);
	}
	
	/**
	 * The method is public and takes a View, the form a layout click handler needs.
	 */
	public void cancelSearchClicked(View view) {
		mQueryString = null;
		mSearchView.setQuery("", false);
		// restore list
		mItemsToShow.clear();
		mItemsToShow.addAll(mDocList.mItemList);
		mSimpleAdapter.notifyDataSetChanged();
	}
	
	protected void performSearch(String query) {
		// A null or empty query leaves both the shown list and mQueryString unchanged.
		if (query == null || query.isEmpty()) return;
		mQueryString = query;
		// Both sides are lowercased, so the query "Rep" matches the title "Annual Report" through
		// "rep" in "annual report".
		String target = query.toLowerCase();
		
    	mItemsToShow.clear();
    	int count = mDocList.mItemList.size();
    	for (int i=0; i<count; i++) {
    		Map<String, String> item = mDocList.mItemList.get(i);
    		if (item.containsKey("loadmore")) continue; // the load-more sentinel has no title
    		String title = item.get("title").toLowerCase();
    		if (!title.isEmpty() && title.contains(target)) {
    			mItemsToShow.add(item);
    		}
    	}
    	mSimpleAdapter.notifyDataSetChanged();
	}
	
}
