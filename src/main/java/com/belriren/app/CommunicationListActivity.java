/*
 * Shows a paged list of press posts fetched from the API, with a "load more" row at the end when
 * there may be more. onCreate builds a SimpleAdapter over mItemList whose getView draws either a
 * post row or the load-more row, then asks for page 1. loadNextPage fetches one page, appends its
 * items to the shared GlobalData.communicationList and rebuilds mItemList from that list. mLoading
 * keeps requests to one at a time, and mPageNum advances only after a successful page. Tapping a
 * post opens its detail by slug; tapping the load-more row swaps its label for a spinner and
 * fetches the next page.
 */
package com.belriren.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CommunicationListActivity extends BaseActivity {
	
	public final static String INTENT_EXTRA_SHOW_PROFILE = "com.belriren.app.show_profile";
	
	protected ProgressBar mIndicator = null;
	protected ListView mListView = null;
	protected List<Map<String, String>> mItemList = new ArrayList<>();
	protected SimpleAdapter mSimpleAdapter = null;
	protected DateFormat mDateFormat = null;
	protected String mImageThumbKey = null;
	protected boolean mShowLoadMore = false;
	protected LayoutInflater mLayoutInflater = null;
	protected boolean mLoading = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_communication_list);

		// The notification flag is read here before onResume clears it, so only a screen created
		// from a notification gets level 0.
		mNavigationLevel = (GlobalData.isLaunchedFromNotification) ? 0 : 2;

		if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_PROFILE, false)) {
			mShowProfile = true;
		} else {
			mShowBack = true;
		}
		mShowMenu = true;

		mImageThumbKey = getImagePreviewThumbKeyForList(false);
		
		mIndicator = (ProgressBar) findViewById(R.id.indicator);
		mListView = (ListView) findViewById(R.id.listView);
		mLayoutInflater = getLayoutInflater();
		mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    	mSimpleAdapter = new SimpleAdapter(this, mItemList, R.layout.communication_list_item, 
    			new String[] {"title", "date", "thumbnail"}, 
                new int[] {R.id.communicationTitle, R.id.communicationDate, R.id.thumbnail}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = null;
				// When mShowLoadMore is set, the last entry is the blank placeholder added after a
				// full page, so it is drawn as the load-more row instead of being bound.
				if(mShowLoadMore && (position == (mItemList.size() - 1)))
				{
					rowView = mLayoutInflater.inflate(R.layout.load_more_row, null);
				}
				else
				{
					rowView = super.getView(position, convertView, parent);
					TextView itemTitle = (TextView)rowView.findViewById(R.id.communicationTitle);
					// A recycled load-more row has no title view, so SimpleAdapter skips the
					// binding and hands that row back; a fresh post row is inflated in its place.
					if(itemTitle == null)
					{
						rowView = mLayoutInflater.inflate(R.layout.communication_list_item, null);
					}
					Map<String, String> item = mItemList.get(position);
					TextView textViewTitle = (TextView) rowView.findViewById(R.id.communicationTitle);
                    TextView textViewDate = (TextView) rowView.findViewById(R.id.communicationDate);
                    textViewTitle.setText(item.get("title"));
                    // Date.valueOf only accepts the yyyy-[m]m-[d]d form; a missing or unparsable
                    // date is left empty.
                    String dateText = "";
                    try { dateText = mDateFormat.format(Date.valueOf(item.get("date"))); } catch (IllegalArgumentException e) { }
                    textViewDate.setText(dateText);
					startHttpGetImageRequest(item.get("thumbnail"), (ImageView) rowView.findViewById(R.id.thumbnail), 0, 0);
				}
				
				return rowView;
			}
		};
		mListView.setAdapter(mSimpleAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// This uses the same placeholder test as getView: with a full page of items plus
				// the placeholder, the placeholder sits at size - 1.
				if(mShowLoadMore && (position == mItemList.size() - 1))
				{
					view.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
					loadNextPage();
				}
				else
				{
					String slug = mItemList.get(position).get("slug");
					startCommunicationDetailActivity(slug);
				}
			}
		});
		
		// The shared list is emptied on every creation, so items left from an earlier visit are
		// not kept before page 1 arrives.
		if(GlobalData.communicationList == null)
		{
			GlobalData.communicationList = new ArrayList<>();
		}
		else
		{
			GlobalData.communicationList.clear();
		}
		
		mIndicator.setVisibility(View.VISIBLE);
		mPageNum = 1;
		loadNextPage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setTopbar();
		setBottombar(R.id.bottombar_hrportal);
		GlobalData.isLaunchedFromNotification = false;
	}
	
	protected void loadNextPage()
	{
		// One page at a time: a second tap on load more while a page is on its way asks nothing.
		if (mLoading) return;
		mLoading = true;
		startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "posts/press/" + String.valueOf(mPageNum) + "/" + String.valueOf(ITEMS_PER_PAGE), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mLoading = false;
				mIndicator.setVisibility(View.INVISIBLE);
				int status = response.optInt("statusCode");
				if (HttpURLConnection.HTTP_OK == status) {
					try {
						// Page 1 starts a new shared list, so a first page replaces whatever was
						// held, and later pages append to it.
						if (1 == mPageNum) GlobalData.communicationList = new ArrayList<>();
						JSONArray posts = response.getJSONArray("items");
						int count = posts.length();
						// A short page means nothing more is left to fetch. Fewer than
						// ITEMS_PER_PAGE items hide the load-more row, and a full page shows it
						// again.
						mShowLoadMore = (count == ITEMS_PER_PAGE);
						for (int i=0; i<count; i++) {
							JSONObject object = posts.getJSONObject(i);
							Map<String, String> item = new HashMap<>();
							item.put("slug", object.optString("slug"));
							item.put("title", object.optString("title"));
							String dateStr = "";
							try { dateStr = extractDateString(object.optString("date_post")); } catch (Exception ex) { }
							item.put("date", dateStr);
							
							// A missing thumbnail object or key gives an empty thumbnail, as a post
							// without a picture has.
							JSONObject imagePreviewThumbs = object.optJSONObject("image_preview_thumbs");
							item.put("thumbnail", (imagePreviewThumbs == null) ? "" : imagePreviewThumbs.optString(mImageThumbKey));
							GlobalData.communicationList.add(item);
						}
						// Rebuilding from the shared list drops the previous placeholder, so at
						// most one load-more row ends the list.
						mItemList.clear();
						mItemList.addAll(GlobalData.communicationList);
						// The page number moves on only here, after a good page, so a failed
						// request is retried with the same number. After page 1, for example, the
						// next URL asks for page 2.
						mPageNum++;
						if(mShowLoadMore)
						{
							Map<String, String> item = new HashMap<>();
							item.put("slug", "");
							item.put("title", "");
							item.put("date", "");
							item.put("thumbnail", "");
							mItemList.add(item);
						}
						mSimpleAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Without an "error" text the dialog is shown with an empty message; a tapped
					// load-more row is redrawn with its label again.
					showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null, null, null);
					mSimpleAdapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Clearing mLoading on failure as well lets the user tap load more again, and the
				// redraw brings back the row's label.
				mLoading = false;
				mIndicator.setVisibility(View.INVISIBLE);
				mSimpleAdapter.notifyDataSetChanged();
				showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
			}
			
		});
	}
	
}
