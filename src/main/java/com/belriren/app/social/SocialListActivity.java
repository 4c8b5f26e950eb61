/*
 * Shows a paged feed of social posts, read as JSON and flattened into string maps that back both a
 * SimpleAdapter list and the shared GlobalData.socialList. loadNextPage requests one page and
 * rebuilds the visible list. When more pages may follow, it appends a placeholder row, then hands
 * the page's avatar and post image URLs to loadPagePostImages, which fetches them one after
 * another before hiding the spinner and refreshing the adapter. configureCell binds each row and
 * wires likes, comments, sharing, image zoom and deletion of the user's own posts to server calls
 * that patch the row's map in place. The all/mine toggle and results from detail screens restart
 * paging through reloadData, and FORCE_DATA_RELOAD lets other code request a reload on the next
 * onStart.
 */
package com.belriren.app.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belriren.app.AddressBookDetailActivity;
import com.belriren.app.BaseActivity;
import com.belriren.app.CircularImageView;
import com.belriren.app.GalleryItemZoomActivity;
import com.belriren.app.GlobalData;
import com.belriren.app.HashtagWebViewClient;
import com.belriren.app.R;
import com.belriren.app.RequestQueueSingleton;
import com.belriren.app.data.SocialItemDetails;
import com.belriren.app.data.WebService;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.net.HttpURLConnection;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialListActivity extends BaseActivity
{
	/**
	 * Request code for the detail screen opened from a post title; onActivityResult reloads
	 * everything on RESULT_OK and otherwise only refreshes the chosen row's comment count.
	 */
	public static final int REQUEST_CODE_SOCIAL_DETAIL	= 100;

	protected ProgressBar		mPageIndicator			= null;
	protected ListView			mListView				= null;
	/**
	 * Rows on screen: a copy of GlobalData.socialList plus, while mShowLoadMore is set, one
	 * trailing placeholder map, so its size can exceed the real post count by one.
	 */
	protected List<Map<String, String>> mItemList		= new ArrayList<Map<String, String>>();
	protected SimpleAdapter		mSimpleAdapter			= null;
	
	protected DateFormat		mDateFormat				= null;
	protected DateFormat		mTimeFormat				= null;
	protected String			mImageThumbKey			= null;
	protected LayoutInflater	mLayoutInflater			= null;
	/**
	 * Index of the row whose detail or comments screen was last opened, read back in
	 * onActivityResult to patch that row; stays -1 until a row is chosen.
	 */
	protected int				mSelectedItemPosition	= -1;
	
	protected Activity			mActivity;
	protected Context			mContext;

	/**
	 * When true, the feed URL gets an extra "/1" segment and paging stops after the first page.
	 */
	protected boolean			mMyPostsOnly			= false;

	/**
	 * Allows only one like or unlike request at a time across all rows; both the success and error
	 * callbacks clear it.
	 */
	protected boolean			mSaving					= false;

	protected ImageLoader		mImageLoader			= null;
	protected int				mNumOfImagesLoaded		= 0;

	protected Button			allPostsBtn;
	protected Button			onlyMyPostsBtn;
	
	protected HashtagWebViewClient	mHashtagWebViewClient	= null;
	
	/**
	 * Checked and cleared in onStart; when set, the feed reloads from page 1.
	 */
	public static boolean		FORCE_DATA_RELOAD		= false;

	protected View.OnClickListener mPostMenuClickListener;
	protected View.OnClickListener mCommentIconClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		setContentView(R.layout.activity_social_list);

		// Level 0 when opened from a notification, otherwise 1; onResume clears the notification
		// flag so later launches count as normal ones.
		mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
		mShowProfile = true;
		mShowMenu = true;

		allPostsBtn = (Button) findViewById(R.id.allPosts);
		onlyMyPostsBtn = (Button) findViewById(R.id.onlyMyPosts);

		// Picks which entry of a post's image_preview_thumbs is shown as the row image.
		mImageThumbKey = getImagePreviewThumbKeyForList(false);

		mPageIndicator = (ProgressBar) findViewById(R.id.page_indicator);
		mListView = (ListView) findViewById(android.R.id.list);

		mLayoutInflater = getLayoutInflater();
		mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		
		mContext = this;
		mActivity = this;
		mHashtagWebViewClient = new HashtagWebViewClient(this);
		
		// One listener is shared by every row's menu icon, and the row arrives as the position
		// that configureCell stores in the view tag. The only option offered is delete.
		mPostMenuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds an Integer, so it is turned into text and parsed back to an int.
				final int itemPosition = Integer.parseInt(String.valueOf(v.getTag()));
				Map<String, String> item = (Map<String, String>) mSimpleAdapter.getItem(itemPosition);
				final String postId = item.get("id");
				showSelectDialog(new String[] { getString(R.string.delete_post) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == 0) {
							// The progress dialog cannot be cancelled by the user; both request
							// callbacks dismiss it.
							final ProgressDialog dialog = ProgressDialog.show(mContext, null, getText(R.string.saving), true, false);
							Map<String, String> params = new HashMap<String, String>();
							params.put("social_id", postId);

							startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "social/delete", params, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									dialog.dismiss();
									// Success is judged by the statusCode field inside the JSON
									// body, not by the HTTP status; every request in this class
									// follows that rule. The map removed from mItemList is then
									// also removed from the shared list.
									if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
										GlobalData.socialList.remove(mItemList.remove(itemPosition));
										mSimpleAdapter.notifyDataSetChanged();
									} else {
										showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null, null, null);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									dialog.dismiss();
									showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
								}
							});
						}
					}
				});
			}
		};

		// Fetches the post's full details into GlobalData.activePost before opening the comments
		// screen, so both that screen and onActivityResult read the same object.
		mCommentIconClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedItemPosition = Integer.parseInt(v.getTag().toString());
				final Map<String, String> item = mItemList.get(mSelectedItemPosition);
				// Download data for GlobalData.activePost
				WebService.get(SocialListActivity.this).getSocialDetail(Integer.parseInt(item.get("id")), new Response.Listener<SocialItemDetails>() {
					@Override
					public void onResponse(SocialItemDetails response) {
						GlobalData.activePost = response;
						startActivityForResult(new Intent(mContext, SocialDetailCommentsActivity.class), SocialDetailActivity.REQUEST_CODE_COMMENT_LIST);
					}
				}, new WebService.ErrorListener() {
					@Override
					public void onError(String errorResponse) {
						errorAlert(errorResponse);
					}
				});
			}
		};

		// Only the title is bound by SimpleAdapter itself; getView hands every real row to
		// configureCell and serves the load-more layout for the last position while more pages
		// exist.
		mSimpleAdapter = new SimpleAdapter(this, mItemList, R.layout.social_stream_element, new String[] {
			"title"
		}, new int[] {
			R.id.title
		}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (mShowLoadMore && (position == mItemList.size() - 1)) {
					return mLayoutInflater.inflate(R.layout.load_more_row, null);
				} else {
					View view = super.getView(position, convertView, parent);
					// A recycled view may be a load-more row, which has no title view; a fresh
					// post row is inflated instead of reusing it.
					if (view.findViewById(R.id.title) == null) {
						view = mLayoutInflater.inflate(R.layout.social_stream_element, null);
					}

					Map<String, String> item = mItemList.get(position);
					return configureCell(view, item, position);
				}
			}
		};
		mListView.setAdapter(mSimpleAdapter);
		// Only the load-more row reacts to taps here: its label is swapped for a spinner and the
		// next page is requested. Post rows act through their own child listeners.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
				if (mShowLoadMore && (itemPosition == mItemList.size() - 1)) {
					view.findViewById(R.id.loadmore).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
					loadNextPage();
				}
			}
		});

		// The shared list is emptied on each creation so posts from an earlier instance never mix
		// with the new pages.
		if (GlobalData.socialList == null) {
			GlobalData.socialList = new ArrayList<Map<String, String>>();
		} else {
			GlobalData.socialList.clear();
		}
		mPageIndicator.setVisibility(View.VISIBLE);
		// Paging starts at page 1; loadNextPage moves mPageNum forward only after a page is parsed
		// successfully.
		mPageNum = 1;
		mImageLoader = RequestQueueSingleton.getInstance(getApplicationContext()).getImageLoader();
		loadNextPage();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is cleared before reloading, so one request causes exactly one reload.
		if (FORCE_DATA_RELOAD) {
			FORCE_DATA_RELOAD = false;
			reloadData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTopbar();
		setBottombar(R.id.bottombar_social);
		GlobalData.isLaunchedFromNotification = false;
	}

	/**
	 * Returns to page 1 and empties the visible list at once; GlobalData.socialList is replaced
	 * only when the page 1 response arrives.
	 */
	protected void reloadData() {
		mPageNum = 1;
		mItemList.clear();
		mSimpleAdapter.notifyDataSetChanged();
		loadNextPage();
	}
	
	/**
	 * Switches to the unfiltered feed: restyles the segmented buttons so "all" looks selected,
	 * then reloads from page 1.
	 */
	public void allPosts(View v) {
		mMyPostsOnly = false;
		onlyMyPostsBtn.setBackgroundResource(R.drawable.segmented_btn_right_normal);
		onlyMyPostsBtn.setTextColor(this.getResources().getColor(R.color.blue_6E96AF));
		allPostsBtn.setBackgroundResource(R.drawable.segmented_btn_left_selected);
		allPostsBtn.setTextColor(this.getResources().getColor(android.R.color.white));

		reloadData();
	}
	
	/**
	 * Switches to the user's own posts: restyles the segmented buttons so "mine" looks selected,
	 * then reloads from page 1.
	 */
	public void onlyMyPosts(View v) {
		mMyPostsOnly = true;
		allPostsBtn.setBackgroundResource(R.drawable.segmented_btn_left_normal);
		allPostsBtn.setTextColor(this.getResources().getColor(R.color.blue_6E96AF));
		onlyMyPostsBtn.setBackgroundResource(R.drawable.segmented_btn_right_selected);
		onlyMyPostsBtn.setTextColor(this.getResources().getColor(android.R.color.white));

		reloadData();
	}
	
	protected void loadNextPage() {
		// The URL has the form base + "socials/{page}/{perPage}". With, say, 20 items per page,
		// page 2 is ".../socials/2/20", and the filtered first page is ".../socials/1/20/1".
		String getUrl = GlobalData.configuredApiEndpointBaseUrl + "socials/" + String.valueOf(mPageNum) + "/" + ITEMS_PER_PAGE;
		if (mMyPostsOnly) {
			getUrl = getUrl + "/" + (mMyPostsOnly ? "1" : "0");
		}
		if (1 == mPageNum) {
			mPageIndicator.setVisibility(View.VISIBLE);
		}
		// Page and filter are captured now so that the response can be checked against the list's
		// state when it arrives.
		final int pageNum = mPageNum;
		final boolean myPostsOnly = mMyPostsOnly;

		startHttpGetRequest(getUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// An answer for a page or filter that the list has left since (a switch, a reload) is dropped
				if ((pageNum != mPageNum) || (myPostsOnly != mMyPostsOnly)) {
					return;
				}
				if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
					try {
						// Page 1 starts a new shared list; later pages append to it.
						if (1 == mPageNum) {
							GlobalData.socialList = new ArrayList<Map<String, String>>();
						}
						JSONArray itemsList = response.getJSONArray("items");
						int numOfItems = itemsList.length();
						// More pages are offered only for the unfiltered feed and only when the
						// page came back full. For example, 20 of 20 adds a load-more row, 7 of 20
						// adds none, and the filtered feed never adds one.
						mShowLoadMore = (!mMyPostsOnly && (numOfItems == ITEMS_PER_PAGE));
						// Collects avatar and post image URLs in row order for the prefetch that
						// runs after parsing.
						List<String> imageUrlList = new ArrayList<String>();
						for (int i = 0; i < numOfItems; ++i) {
							JSONObject item = itemsList.getJSONObject(i);
							JSONObject customer = item.optJSONObject("customer");

							Map<String, String> mapItem = new HashMap<String, String>();
							mapItem.put("id", String.valueOf(item.optInt("id")));
							mapItem.put("customer_id", String.valueOf(item.optInt("customer_id")));
							mapItem.put("customer_user_id", String.valueOf(customer.optInt("user_id")));
							mapItem.put("title", item.optString("title"));
							mapItem.put("name", customer.optString("name"));
							mapItem.put("surname", customer.optString("surname"));

							String imagePreviewUrl = null;
							JSONObject imageThumbs = customer.optJSONObject("image_preview_thumbs");
							if (null != imageThumbs) {
								// The avatar always uses the author's tablet_detail thumb; the
								// post image uses the key chosen in mImageThumbKey.
								imagePreviewUrl = imageThumbs.optString("tablet_detail");
							}
							// Empty URLs are stored as null and are kept out of the prefetch list;
							// configureCell hides the image when it finds no URL.
							if (isNullOrEmptyString(imagePreviewUrl)) {
								mapItem.put("image_preview", null);
							} else {
								mapItem.put("image_preview", imagePreviewUrl);
								imageUrlList.add(imagePreviewUrl);
							}
							// The raw timestamp text is kept; configureCell splits it into date
							// and time parts for display.
							mapItem.put("date", item.optJSONObject("created_at").optString("date"));
							JSONObject postThumbs = item.optJSONObject("image_preview_thumbs");
							String thumbUrl = (null == postThumbs) ? null : postThumbs.optString(mImageThumbKey);
							if (isNullOrEmptyString(thumbUrl)) {
								mapItem.put("thumbnail", null);
							} else {
								mapItem.put("thumbnail", thumbUrl);
								imageUrlList.add(thumbUrl);
							}
							// Missing descriptions become "", which makes configureCell hide the
							// description WebView.
							String description = item.optString("description");
							if (isNullOrEmptyString(description)) {
								description = "";
							}
							mapItem.put("description", description);
							mapItem.put("customer_like", String.valueOf(item.optInt("customer_like")));
							mapItem.put("likes_count", String.valueOf(item.optInt("likes_count")));
							mapItem.put("comments_count", String.valueOf(item.optInt("comments_count")));
							mapItem.put("share_link", item.optString("share_link"));

							GlobalData.socialList.add(mapItem);
						}

						// The visible list is rebuilt from the whole shared list, so every page
						// loaded so far shows in order, followed by the placeholder.
						mItemList.clear();
						mItemList.addAll(GlobalData.socialList);
						++mPageNum;

						// The placeholder holds only a few empty strings and is never bound as a
						// post, because getView returns the load-more layout for the last
						// position.
						if (mShowLoadMore) {
							Map<String, String> mapItem = new HashMap<String, String>();
							mapItem.put("slug", "");
							mapItem.put("title", "");
							mapItem.put("date", "");
							mapItem.put("thumbnail", "");
							mItemList.add(mapItem);
						}

						// The adapter is not notified here; the refresh waits until the image
						// chain finishes, so rows first appear with their images already cached.
						mNumOfImagesLoaded = 0;
						loadPagePostImages(imageUrlList, 0);
					} catch (JSONException e) {
						e.printStackTrace();
						mPageIndicator.setVisibility(View.INVISIBLE);
						mSimpleAdapter.notifyDataSetChanged();
						malformedResponseAlert();
					}
				} else {
					mPageIndicator.setVisibility(View.INVISIBLE);
					try {
						showAlertDialog(getString(R.string.error), response.getString("error"), "OK", null, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mPageIndicator.setVisibility(View.INVISIBLE);
				showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
			}
		});
	}

	/**
	 * Walks the URL list one entry at a time. Null or cached URLs are skipped at once, while the
	 * others are fetched and the next index is started from the fetch callback. Past the end, the
	 * spinner is hidden and the adapter refreshed. For example, with [a cached, b not], a is
	 * skipped, b is fetched, and b's response moves to index 2, which equals the size and so
	 * refreshes the list.
	 */
	protected void loadPagePostImages(final List<String> urlList, final int index) {
		if (index < urlList.size()) {
			String url = urlList.get(index);
			if (null == url) {
				loadPagePostImages(urlList, index + 1);
			} else {
				if (mImageLoader.isCached(url, 0, 0)) {
					loadPagePostImages(urlList, index + 1);
				} else {
					mImageLoader.get(url, new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							// Volley's ImageLoader calls onResponse right away with isImmediate
							// true before the download completes, so only the later call advances
							// the chain; otherwise each uncached URL would advance it twice.
							if (!isImmediate) {
								loadPagePostImages(urlList, index + 1);
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed image still advances the chain, so one bad URL cannot leave
							// the spinner showing.
							loadPagePostImages(urlList, index + 1);
						}
					});
				}
			}
		} else {
			mPageIndicator.setVisibility(View.INVISIBLE);
			mSimpleAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens the compose screen without waiting for a result; a fresh feed comes from onStart when
	 * FORCE_DATA_RELOAD is set.
	 */
	public void addPost(View v) {
		Intent intent = new Intent(this, SocialAddActivity.class);
		startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				if (Activity.RESULT_OK == resultCode) {
					reloadData();
				}
				break;
			}
			// A detail screen that returns RESULT_OK reloads the feed; any other result just
			// copies the comment count from GlobalData.activePost into the selected row.
			case REQUEST_CODE_SOCIAL_DETAIL: {
				if (Activity.RESULT_OK == resultCode) {
					reloadData();
					break;
				}
				Map<String, String> item = mItemList.get(mSelectedItemPosition);
				item.put("comments_count", String.valueOf(GlobalData.activePost.getComments_count()));
				mSimpleAdapter.notifyDataSetChanged();
				break;
			}
			// The comments screen is opened by mCommentIconClickListener, which set
			// GlobalData.activePost before starting it.
			case SocialDetailActivity.REQUEST_CODE_COMMENT_LIST: {
				Map<String, String> item = mItemList.get(mSelectedItemPosition);
				item.put("comments_count", String.valueOf(GlobalData.activePost.getComments_count()));
				mSimpleAdapter.notifyDataSetChanged();
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * The row position comes from the name view's tag, set in configureCell, and the author's user
	 * id is passed to the address book screen.
	 */
	public void commenterProfileNameClick(View view) {
		int itemPosition = Integer.parseInt(view.getTag().toString());
		Map<String, String> item = mItemList.get(itemPosition);
		startActivityForResult(new Intent(getApplicationContext(), AddressBookDetailActivity.class).putExtra("com.belriren.app.item_id", Integer.parseInt(item.get("customer_user_id"))).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), REQUEST_CODE_ADDRESSBOOK_DETAIL);
	}

	/**
	 * Binds one post row. Because rows are recycled, each branch sets both the shown and hidden
	 * state and replaces listeners, so nothing carries over from the post the view showed before.
	 */
	protected View configureCell(View cellView, final Map<String, String> item, final int itemPosition) {
		TextView userNameTxt = (TextView) cellView.findViewById(R.id.user_name);
		ImageView postMenuIcon = (ImageView) cellView.findViewById(R.id.dotsButton);
		TextView titleTxt = (TextView) cellView.findViewById(R.id.title);
		final WebView descriptionWebView = (WebView) cellView.findViewById(R.id.description);
		TextView publishDateTxt = (TextView) cellView.findViewById(R.id.publish_date);
		final ImageView thumbImage = (ImageView) cellView.findViewById(R.id.main_image);
		final ImageView likeIcon = (ImageView) cellView.findViewById(R.id.like_icon);
		final TextView likeCounterTxt = (TextView) cellView.findViewById(R.id.like_counter);
		ImageView commentIcon = (ImageView) cellView.findViewById(R.id.social_stream_element_comment_icon);
		TextView commentsCounter = (TextView) cellView.findViewById(R.id.comment_counter);
		ImageView shareButton = (ImageView) cellView.findViewById(R.id.shareButton);

		final Button userInitialsBtn = (Button) cellView.findViewById(R.id.user_initials);
		final CircularImageView userProfileIcon = (CircularImageView) cellView.findViewById(R.id.userProfileImage);

		final int postId = Integer.parseInt(item.get("id"));
		String firstName = item.get("name");
		String lastName = item.get("surname");
		int currentUserId = GlobalData.profileData.optInt("id");
		int customerId = Integer.parseInt(item.get("customer_id"));
		// The menu appears only when the signed-in profile id equals the post's customer_id. Other
		// rows get tag -1 and no listener, so a recycled row cannot delete someone else's post.
		if (currentUserId == customerId) {
			postMenuIcon.setTag(itemPosition);
			postMenuIcon.setOnClickListener(mPostMenuClickListener);
			postMenuIcon.setEnabled(true);
			postMenuIcon.setVisibility(View.VISIBLE);
		} else {
			postMenuIcon.setTag(-1);
			postMenuIcon.setOnClickListener(null);
			postMenuIcon.setEnabled(false);
			postMenuIcon.setVisibility(View.INVISIBLE);
		}
		String image = item.get("image_preview");
		updateProfileButton(userInitialsBtn, userProfileIcon, image, mImageLoader, firstName, lastName);
		
		userNameTxt.setTag(itemPosition);
		// The name line is built from a string resource and rendered as HTML.
		userNameTxt.setText(Html.fromHtml(getString(R.string.social_post_username, firstName, lastName)), TextView.BufferType.SPANNABLE);

		String title = item.get("title");
		if ((null != title) && (!title.isEmpty())) {
			titleTxt.setText(title);
			titleTxt.setVisibility(View.VISIBLE);
			titleTxt.setClickable(true);
			titleTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedItemPosition = itemPosition;
					Intent intent = new Intent(mContext, SocialDetailActivity.class).putExtra("post_id", Integer.parseInt(item.get("id"))).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, REQUEST_CODE_SOCIAL_DETAIL);
				}
			});
		} else {
			titleTxt.setVisibility(View.GONE);
		}
		// The stored timestamp is split into date and time parts. Date.valueOf expects yyyy-mm-dd
		// and Time.valueOf expects hh:mm:ss, and both throw IllegalArgumentException for any other
		// form.
		publishDateTxt.setText(String.format("%s %s", mDateFormat.format(Date.valueOf(extractDateString(item.get("date")))), mTimeFormat.format(Time.valueOf(extractTimeString(item.get("date"))))));

		descriptionWebView.setWebViewClient(mHashtagWebViewClient);
		// The WebView is blanked first so that a recycled row does not briefly show the previous
		// post's text.
		descriptionWebView.loadData("<script>document.clear();</script>", "text/html", "utf-8");
		String description = item.get("description");
		if ((null == description) || (description.isEmpty())) {
			descriptionWebView.setVisibility(View.GONE);
		} else {
			// The description is wrapped in a small HTML page with inline margin and line height,
			// and its newlines become <br>.
			descriptionWebView.loadDataWithBaseURL("about:blank", "<!doctype html><head><meta charset='utf-8'></head><body style='margin:20px;line-height:1.5;'>" + description.replace("\n", "<br>") + "</body></html>", "text/html", "utf-8", "");
			descriptionWebView.setVisibility(View.VISIBLE);
		}

		final String thumbUrl = item.get("thumbnail");
		// The tag records which URL this ImageView currently expects; the uncached callbacks
		// compare against it to drop images that arrive after the row was reused.
		thumbImage.setTag(thumbUrl);
		if (!isNullOrEmptyString(thumbUrl)){
			thumbImage.setVisibility(View.VISIBLE);
			// The full-size URL drops "/tablet_detail" from the thumb URL, so
			// ".../p/tablet_detail/x.jpg" becomes ".../p/x.jpg", and tapping the image opens it in
			// the zoom screen.
			final String postImageUrlString = thumbUrl.replace("/tablet_detail", "");
			thumbImage.setClickable(true);
			thumbImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(postImageUrlString), mContext, GalleryItemZoomActivity.class));
				}
			});
			// For a cached image, ImageLoader answers straight away during this call, so the row
			// cannot have been reused yet and no tag check is needed.
			if (mImageLoader.isCached(thumbUrl, 0, 0)) {
				mImageLoader.get(thumbUrl, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						thumbImage.setImageBitmap(response.getBitmap());
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						thumbImage.setImageBitmap(null);
						thumbImage.setVisibility(View.GONE);
					}
				});
			} else {
				mImageLoader.get(thumbUrl, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						if (thumbUrl.equals(thumbImage.getTag())) { // else the row shows another post by now
							thumbImage.setImageBitmap(response.getBitmap());
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						if (thumbUrl.equals(thumbImage.getTag())) {
							thumbImage.setImageBitmap(null);
							thumbImage.setVisibility(View.GONE);
						}
					}
				});
			}
		} else {
			thumbImage.setImageBitmap(null);
			thumbImage.setVisibility(View.GONE);
		}

		// A customer_like of "1" means the signed-in user has already liked the post.
		if ("1".equals(item.get("customer_like"))) {
			likeIcon.setImageResource(R.drawable.ic_like_press);
		} else {
			likeIcon.setImageResource(R.drawable.ic_like);
		}

		// Like state and count are read from the row's map at click time, so after a successful
		// like the next tap sends a remove. The icon, map and counter change only once the server
		// confirms.
		likeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSaving) {
					return;
				}
				mSaving = true;
				boolean like = "1".equals(item.get("customer_like"));
				final int numLikes = Integer.parseInt(item.get("likes_count")); 
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("social_id", String.valueOf(postId));
				if (!like) {
					startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "social/like/add", params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mSaving = false;
							if (HttpURLConnection.HTTP_OK != response.optInt("statusCode")) {
								showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null, null, null);
								return;
							}
							likeIcon.setImageResource(R.drawable.ic_like_press);
							item.put("customer_like", "1");
							item.put("likes_count", String.valueOf(numLikes + 1));
							likeCounterTxt.setText(numOfLikesText(numLikes + 1));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mSaving = false;
							showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
						}
					});
				} else {
					startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "social/like/remove", params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mSaving = false;
							if (HttpURLConnection.HTTP_OK != response.optInt("statusCode")) {
								showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null, null, null);
								return;
							}
							likeIcon.setImageResource(R.drawable.ic_like);
							item.put("customer_like", "0");
							item.put("likes_count", String.valueOf(numLikes - 1));
							likeCounterTxt.setText(numOfLikesText(numLikes - 1));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mSaving = false;
							showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
						}
					});
				}
			}
		});

		// Tapping the counter opens the list of likers, but only when the post has at least one
		// like.
		likeCounterTxt.setText(numOfLikesText(Integer.parseInt(item.get("likes_count"))));
		likeCounterTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Integer.parseInt(item.get("likes_count")) > 0) {
					startActivity(new Intent(mActivity, PostLikesActivity.class).putExtra("post_id", postId));
				}
			}
		});

		// The comment icon and the counter share one listener, and both carry the row position in
		// their tags.
		commentIcon.setTag(itemPosition);
		commentIcon.setOnClickListener(mCommentIconClickListener);
		commentsCounter.setTag(itemPosition);
		commentsCounter.setText(item.get("comments_count"));
		commentsCounter.setOnClickListener(mCommentIconClickListener);

		final String shareLink = item.get("share_link");
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing needs a real link: empty text is ignored, and so is the text "null",
				// which optString can yield for a JSON null.
				if (shareLink != null && !shareLink.isEmpty() && !shareLink.equals("null")) {
					ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareLink)).build();
					ShareDialog shareDialog = new ShareDialog(mActivity);
					shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
				}
			}
		});
		return cellView;
	}

}
