/*
 * Shows a two-column grid of thumbnails for one photo gallery and opens a swipeable item screen
 * when a cell is tapped. onCreate wires the views and a grid adapter over mImageUrls, then
 * requests the gallery JSON using the id from the launching intent. The response callback fills
 * mImageUrls and mOriginalImageUrls in step and tells the adapter to redraw. The click listener
 * hands both lists and the tapped position to GalleryItemActivity, so the two lists must keep the
 * same length and order. GlobalData.isLaunchedFromNotification is read in onCreate and cleared in
 * onResume, which runs after it.
 */
package com.belriren.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity {
	protected Context mContext = null;
	/**
	 * Thumbnail variant key chosen once in onCreate; the response callback keeps only image
	 * entries that carry this key.
	 */
	protected String  mImageThumbKey = null;

	/**
	 * Thumbnail URLs backing the adapter; declared as an ArrayList because the click listener
	 * casts it to ArrayList for the intent extra.
	 */
	protected List<String> mImageUrls  = new ArrayList<String>();
	/**
	 * Original image URLs, index-aligned with mImageUrls.
	 */
	protected List<String> mOriginalImageUrls  = new ArrayList<String>();
	protected ArrayAdapter<String> mListAdapter = null;
	protected LayoutInflater mLayoutInflater = null;
	protected GridView mGridView = null;

	/**
	 * Zero means the grid's size has not been taken yet; getView fills these three fields lazily.
	 */
	protected int mGridWidth = 0;
	protected int mCellWidth = 0;
	protected AbsListView.LayoutParams mGridViewLayoutParams = null;

	protected ProgressBar mProgressBar = null;

	public static final String INTENT_EXTRA_TITLE = "com.belriren.app.title";
	public static final String INTENT_EXTRA_SUBTITLE = "com.belriren.app.subtitle";
	public static final String INTENT_EXTRA_GALLERY_ID = "com.belriren.app.gallery_id";


	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);
		

		// Level 2 under normal navigation; a notification launch resets it to 0.
		mNavigationLevel = 2;
		if(GlobalData.isLaunchedFromNotification) {
			mNavigationLevel = 0;
		}
		mShowBack = true;
		mShowMenu = true;

		// set context
		mContext = this;

		// identify correct thumbnail image variant
		mImageThumbKey = getImagePreviewThumbKeyForList(false);


		// find views
		mGridView = (GridView)findViewById(R.id.gallery_grid);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);


		// get extras
		final Intent intent = getIntent();

		// set texts
		TextView title = (TextView)findViewById(R.id.galleryTitle);
		title.setText(intent.getStringExtra(INTENT_EXTRA_TITLE));
		TextView subtitle = (TextView)findViewById(R.id.gallerySubtitle);
		subtitle.setText(intent.getStringExtra(INTENT_EXTRA_SUBTITLE));

		// get inflater
		mLayoutInflater = getLayoutInflater();

		// create adapter for grid
		mListAdapter = new ArrayAdapter<String>(this, R.layout.gallery_item,
				mImageUrls) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells arrive with convertView set, so the layout is inflated only for
				// new cells.
				if(convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.gallery_item, null);
				}

				ImageView gallery_image = (ImageView) convertView.findViewById(R.id.gallery_image);

				// ensure we don't have the previous image displayed
				gallery_image.setImageBitmap(null);
				gallery_image.setImageDrawable(null);

				// The measured width is 0 until the grid has been laid out; in that case
				// mGridWidth stays 0 and the next getView call tries again.
				if(mGridWidth == 0) {
					// only compute those once
					mGridWidth = mGridView.getMeasuredWidth();
					// Half the grid width gives two square cells per row, e.g. a 1081-pixel grid
					// yields 540x540 cells by integer division.
					mCellWidth = (mGridWidth/2);
					mGridViewLayoutParams = new AbsListView.LayoutParams(mCellWidth, mCellWidth);
				}
				gallery_image.setLayoutParams(mGridViewLayoutParams);

				String thumbUrl = getItem(position);

				// Starts the thumbnail load into this cell's image view each time the cell is
				// bound.
				startHttpGetImageRequest(thumbUrl, gallery_image, 0, 0);

				return convertView;
			}
		};
		mGridView.setAdapter(mListAdapter);
		
		// set onClick listener
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The tapped URL becomes the intent data, and the full lists plus the position let
				// the next screen page through every image.
				startActivity(new Intent(Intent.ACTION_VIEW, 
										    Uri.parse(mImageUrls.get(pos)), 
										    mContext, 
										    GalleryItemActivity.class)
				              .putStringArrayListExtra(GalleryItemActivity.INTENT_EXTRA_THUMB_URLS, (ArrayList<String>) mImageUrls)
				              .putStringArrayListExtra(GalleryItemActivity.INTENT_EXTRA_ORIG_URLS, (ArrayList<String>) mOriginalImageUrls)
				              .putExtra(GalleryItemActivity.INTENT_EXTRA_ITEM_POS, pos));
			}
		});		


		// build gallery query
		String galleryEndpoint = GlobalData.configuredApiEndpointBaseUrl + "photogallery/";
		String galleryId = intent.getStringExtra(INTENT_EXTRA_GALLERY_ID);
		// The gallery id from the intent is appended to the photogallery path under the configured
		// API base URL.
		String requestUrl = galleryEndpoint + galleryId;
				
		startHttpGetRequest(requestUrl, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response) {
				// The server status travels in the JSON body; a missing field reads as 0 and takes
				// the error branch.
				int statusCode = response.optInt("statusCode");
				if(HttpURLConnection.HTTP_OK == statusCode) {
					JSONObject item = response.optJSONObject("item");
					if(item != null) {
						JSONArray rawImages = item.optJSONArray("images");
						// When item has no images array, nothing is added and the progress bar
						// stays visible.
						if(rawImages != null) {
							// iterate over elements, asking for specific item thumbs, and populate array list
							int itemCount = rawImages.length();
							for(int i = 0; i < itemCount; i++) {
								JSONObject curItem = rawImages.optJSONObject(i);
								if(curItem != null) {
									JSONObject curItemThumbs = curItem.optJSONObject("image_preview_thumbs");
									if(curItemThumbs != null) {
										// An entry is added only when the chosen variant key
										// exists, its "origin" with it ("" when missing), so both
										// lists keep the same positions.
										if(curItemThumbs.has(mImageThumbKey)) {
											mImageUrls.add(curItemThumbs.optString(mImageThumbKey));
											mOriginalImageUrls.add(curItemThumbs.optString("origin"));
										}
									}
								}
							}
							
							// let adapter know there are new things to show
							mListAdapter.notifyDataSetChanged();
							// The progress bar is hidden only after the images array has been
							// parsed.
							mProgressBar.setVisibility(View.INVISIBLE);
							nxLogApi(String.format("documento_show_%s", intent.getStringExtra(INTENT_EXTRA_GALLERY_ID)));
						}
					} else {
						malformedResponseAlert();
					}
				} else {
					// A missing error field gives an empty message in the dialog.
					String serverErrorMsg = response.optString("error");
					showAlertDialog(getString(R.string.error), serverErrorMsg, "OK", null, null, null);
				}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
				// Transport failures show a generic network error instead of text from the server.
				showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
		    }
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTopbar();
		// Cleared here so that screens opened later from this one use their normal navigation
		// level.
		GlobalData.isLaunchedFromNotification = false;
	}

}
