/*
 * Shows a paged stream of social posts, either all posts or only the user's own, in a RecyclerView
 * backed by a SocialStreamAdapter. loadNextPage requests the page in mPageNum for the current
 * filter and appends the result. reloadData, which the two filter buttons and FORCE_DATA_RELOAD
 * trigger, restarts from page 1 with an emptied adapter. Each bound row stores its position in
 * tags on its name, menu and comment views, and the click listeners parse those tags back to find
 * the post. Opening a post's comments first fetches its details into GlobalData.activePost; when
 * that screen returns, its comment count is copied back into the row.
 */
package com.belriren.app.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belriren.app.AddressBookDetailActivity;
import com.belriren.app.BaseActivity;
import com.belriren.app.GlobalData;
import com.belriren.app.R;
import com.belriren.app.data.Customer;
import com.belriren.app.data.SocialItem;
import com.belriren.app.data.SocialItemDetails;
import com.belriren.app.data.WebService;
import com.facebook.FacebookSdk;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialListActivityOriginal extends BaseActivity {

    /**
     * This public static flag can be set from outside; the next onStart clears it and reloads from
     * page 1.
     */
    public static boolean FORCE_DATA_RELOAD = false;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private DividerItemDecoration mDividerItemDecoration;
    private SocialStreamAdapter mAdapter;
    private Button allPostsBtn;
    private Button onlyMyPostsBtn;
    /**
     * The filter is sent with every stream request, and changing it through either button always
     * triggers a reload.
     */
    private boolean myPostsOnly = false;

    protected View.OnClickListener mPostMenuClickListener;
    protected View.OnClickListener mCommentIconClickListener;

    /**
     * The row whose comments screen was opened last. It is read back in onActivityResult for
     * REQUEST_CODE_COMMENT_LIST, and stays -1 until a comment icon is tapped.
     */
    protected int mSelectedItemPosition = -1;

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_social_list);

        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 1;
        mShowProfile = true;
        mShowMenu = true;

        allPostsBtn = (Button) findViewById(R.id.allPosts);
        onlyMyPostsBtn = (Button) findViewById(R.id.onlyMyPosts);
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.social_list_divider));

        mContext = this;

        mPostMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int itemPosition = Integer.parseInt(String.valueOf(view.getTag()));
                // The tag is the position stored in onBindViewHolder. Only rows whose dots button
                // was visible at binding get this listener.
                final String postId = String.valueOf(mAdapter.getItemAtPosition(itemPosition).getId());

                showSelectDialog(new String[] {getString(R.string.delete_post)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only one option is offered, so index 0 is delete.
                                if (which == 0) {
                                    final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, getText(R.string.saving), true, false);
                                    Map params = new HashMap();
                                    // Posts are deleted by the social_id parameter, while the
                                    // comments screen removes comments by id.
                                    params.put("social_id", postId);

                                    startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "social/delete", params, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            progressDialog.dismiss();

                                            // optInt returns 0 when statusCode is missing, so only
                                            // an explicit 200 removes the row; anything else shows
                                            // the body's error text.
                                            if(HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                                                // The row is removed by the position captured at tap
                                                // time, and then the whole list is redrawn.
                                                mAdapter.removeItemAtPosition(itemPosition);
                                                mAdapter.notifyDataSetChanged();
                                            } else {
                                                showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null,null,null);
                                            }
                                        }
                                    }, new Response.ErrorListener(){
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            progressDialog.dismiss();
                                            showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                                        }
                                    });
                                }
                            }
                        });
            }
        };

        mCommentIconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is stored before the request so that onActivityResult knows which
                // row to update; for example, tapping the icon of row 2 sets it to 2.
                mSelectedItemPosition = Integer.parseInt(view.getTag().toString());
                SocialItem socialItem = mAdapter.getItemAtPosition(mSelectedItemPosition);

                WebService.get(SocialListActivityOriginal.this).getSocialDetail(
                        socialItem.getId(),
                        new Response.Listener<SocialItemDetails>() {
                            @Override
                            public void onResponse(SocialItemDetails socialItemDetails) {
                                // The details have to be in GlobalData.activePost before the
                                // comments screen starts, because that screen reads its list and
                                // counter from there.
                                GlobalData.activePost = socialItemDetails;
                                startActivityForResult( new Intent(mContext, SocialDetailCommentsActivity.class), SocialDetailActivity.REQUEST_CODE_COMMENT_LIST);
                            }
                        },
                        new WebService.ErrorListener() {
                            @Override
                            public void onError(String message) {
                                errorAlert(message);
                            }
                        });
            }
        };

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        // The adapter starts empty; loadNextPage appends each page to it.
        mAdapter = new SocialStreamAdapter(this,new SocialItem[0]) {
            @Override
            public void onBindViewHolder(ViewHolder holder, final int position) {
                super.onBindViewHolder(holder, position);
                View itemView = holder.itemView;
                TextView userName = (TextView) itemView.findViewById(R.id.user_name);
                ImageView dotsButton = (ImageView) itemView.findViewById(R.id.dotsButton);
                ImageView socialStreamElementCommentIcon = (ImageView) itemView.findViewById(R.id.social_stream_element_comment_icon);

                userName.setTag(position);

                // Only a visible dots button gets the position and the delete listener; a hidden
                // one has its tag set to -1.
                if(dotsButton.getVisibility() == View.VISIBLE) {
                    dotsButton.setTag(position);
                    dotsButton.setOnClickListener(mPostMenuClickListener);
                }
                else
                    dotsButton.setTag(-1);

                // Every row gets its comment icon tagged with the position, regardless of who
                // wrote the post.
                socialStreamElementCommentIcon.setTag(position);
                socialStreamElementCommentIcon.setOnClickListener(mCommentIconClickListener);
              }
        };
        mRecyclerView.setAdapter(mAdapter);

        // Paging starts at 1, and each successful response to the current page and filter moves it on by one.
        mPageNum = 1;
        loadNextPage();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before reloading, so a later onStart does not reload again unless
        // someone sets it anew.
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

        // The flag is cleared once this screen is showing, so screens created later, such as the
        // comments screen, pick their non-notification navigation level.
        GlobalData.isLaunchedFromNotification = false;
    }

    /**
     * The order matters here. Resetting the page and clearing the adapter before the request means
     * the response passes the page check in loadNextPage and lands in an empty list.
     */
    protected void reloadData() {
        mPageNum = 1;
        mAdapter.cleanData();
        loadNextPage();
    }

    /**
     * Marks the left segment as selected, then reloads. A response still pending for the other
     * filter is dropped by loadNextPage.
     */
    public void allPosts(View view) {
        myPostsOnly = false;
        onlyMyPostsBtn.setBackgroundResource(R.drawable.segmented_btn_right_normal);
        onlyMyPostsBtn.setTextColor(getResources().getColor(R.color.blue_6E96AF));

        allPostsBtn.setBackgroundResource(R.drawable.segmented_btn_left_selected);
        allPostsBtn.setTextColor(getResources().getColor(android.R.color.white));

        reloadData();
    }

    /**
     * Marks the right segment as selected and reloads with the own-posts filter.
     */
    public void onlyMyPosts(View view) {
        myPostsOnly = true;
        allPostsBtn.setBackgroundResource(R.drawable.segmented_btn_left_normal);
        allPostsBtn.setTextColor(getResources().getColor(R.color.blue_6E96AF));

        onlyMyPostsBtn.setBackgroundResource(R.drawable.segmented_btn_right_selected);
        onlyMyPostsBtn.setTextColor(getResources().getColor(android.R.color.white));

        reloadData();
    }

    /**
     * The page and filter are captured at request time. For example, if a request for page 2 of
     * all posts is answered after onlyMyPosts has reset mPageNum to 1 and flipped the filter, that
     * answer is ignored.
     */
    private void loadNextPage() {
        final int pageNum = mPageNum;
        final boolean onlyMine = myPostsOnly;
        WebService.get(SocialListActivityOriginal.this).getSocialStream(
            mPageNum, myPostsOnly,
            new Response.Listener<SocialItem[]>() {
                @Override
                public void onResponse(SocialItem[] socialItems) {
                    // An answer for a page or filter that the list has left since (a switch, a
                    // reload) is dropped
                    if (pageNum != mPageNum || onlyMine != myPostsOnly) return;
                    // A full page means more items may be available
                    mShowLoadMore = socialItems.length == ITEMS_PER_PAGE;
                    // The page advances only on an accepted response, so the next call asks for
                    // the following page. An error leaves it as it was, so the same page is
                    // requested again next time.
                    ++mPageNum;
                    mAdapter.addData(socialItems);
                }
            },
            new WebService.ErrorListener() {
                @Override
                public void onError(String message) {
                    errorAlert(message);
                }
            }
        );
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an add screen already on the stack instead of stacking a
     * second one.
     */
    public void addPost(View view) {
        startActivity(new Intent(this, SocialAddActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            // Copies the count that the comments screen adjusted on GlobalData.activePost into the
            // row that mCommentIconClickListener stored.
            case SocialDetailActivity.REQUEST_CODE_COMMENT_LIST:
                mAdapter.getItemAtPosition(mSelectedItemPosition).setComments_count(GlobalData.activePost.getComments_count());
                mAdapter.notifyDataSetChanged();
                break;
            // For request code 1, the list reloads from page 1 only when the result is RESULT_OK.
            case 1:
                if (resultCode == RESULT_OK) reloadData();
                break;
            default:
                // Other request codes, such as REQUEST_CODE_ADDRESSBOOK_DETAIL from the profile
                // launches, are passed to BaseActivity.
                super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    /**
     * Reads the post by the position tag set on the name in onBindViewHolder, then opens its
     * author's detail screen by user id.
     */
    public void commenterProfileNameClick(View view) {
        final int position = Integer.parseInt(view.getTag().toString());
        SocialItem socialItem = mAdapter.getItemAtPosition(position);
        Customer customer = socialItem.getCustomer();
        Intent launchIntent = new Intent(getApplicationContext(), AddressBookDetailActivity.class)
                .putExtra("com.belriren.app.item_id", customer.getUserId())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(launchIntent, REQUEST_CODE_ADDRESSBOOK_DETAIL);
    }

}
