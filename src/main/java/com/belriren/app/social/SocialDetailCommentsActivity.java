/*
 * Shows the comments of the post held in GlobalData.activePost, lets the user add one, and lets
 * each comment's author delete their own comment. onCreate builds an ArrayAdapter over
 * mCommentList. Both the add path and the delete path change that same list, adjust comments_count
 * on GlobalData.activePost, and call notifyDataSetChanged so the rows redraw. Row views carry
 * their list position as a tag, which the menu listener and the name-click handler parse back to
 * find the comment. Tapping a row or an author's name opens that commenter's address-book detail
 * screen.
 */
package com.belriren.app.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belriren.app.AddressBookDetailActivity;
import com.belriren.app.BaseActivity;
import com.belriren.app.CircularImageView;
import com.belriren.app.GlobalData;
import com.belriren.app.R;
import com.belriren.app.data.Customer;
import com.belriren.app.data.ImagePreviewThumbs;
import com.belriren.app.data.SocialComment;
import com.belriren.app.data.WebService;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialDetailCommentsActivity extends BaseActivity {

    protected ListView mListView = null;
    protected EditText mNewCommentEditText = null;
    protected Context mContext;
    protected BaseActivity mActivity;
    /**
     * This is the same list object the adapter is built on, so adding to or removing from it and
     * then calling notifyDataSetChanged is what updates the visible rows.
     */
    protected List<SocialComment> mCommentList = null;
    protected ArrayAdapter mListAdapter = null;
    /**
     * One listener is shared by every author row, so it depends on the icon's tag holding the row
     * position set in getView.
     */
    protected View.OnClickListener mCommentMenuClickListener;
    /**
     * Both formats come from android.text.format.DateFormat and follow the device locale and
     * settings; each row joins them as date, then " - ", then time.
     */
    protected DateFormat mDateFormat;
    protected DateFormat mTimeFormat;

    /**
     * This is true while a postSocialComment request is in flight, so addComment ignores further
     * taps until the response or error callback clears it. It is also cleared at once when the
     * text is empty.
     */
    protected boolean mSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social_detail_comments);

        // Obtain the UI handles
        mListView = (ListView) findViewById(R.id.comment_list_view);
        mNewCommentEditText = (EditText) findViewById(R.id.new_comment_edit_text);
        mNewCommentEditText.setFilters(mInputFilters);

        // Page setup for title bar
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 2;
        mShowBack = true;
        mShowMenu = true;
        mContext = this;
        mActivity = this;

        mDateFormat = android.text.format.DateFormat.getDateFormat(this);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

        // The comment list is read once here, so GlobalData.activePost must already be set when
        // this screen is created. Its comments_count is then kept in step by hand on each add and
        // delete.
        mCommentList = GlobalData.activePost.getCommentsAsList();

        mCommentMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row position stored in getView; for example, tag 3 selects
                // mCommentList.get(3). The position and id are captured as finals so the dialog
                // and request callbacks can use them later.
                final int itemPosition = Integer.parseInt(String.valueOf(view.getTag()));
                final String commentId = String.valueOf(mCommentList.get(itemPosition).getId());

                showSelectDialog(new String[] {getString(R.string.delete_post)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only one option is offered, so index 0 is the delete choice.
                                if (which == 0) {
                                    // The dialog is indeterminate and not cancelable, so it stays
                                    // on screen until one of the two callbacks below dismisses it.
                                    final ProgressDialog progressDialog = ProgressDialog.show(mContext, null, getText(R.string.saving), true, false);
                                    Map params = new HashMap();
                                    params.put("id", commentId);

                                    // The remove endpoint identifies the comment by its id, sent
                                    // as the "id" parameter.
                                    startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "social/comment/remove", params, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            progressDialog.dismiss();

                                            // optInt yields 0 when statusCode is absent, so only
                                            // an explicit 200 in the response body counts as
                                            // success. Anything else shows the body's error text.
                                            if(HttpURLConnection.HTTP_OK == jsonObject.optInt("statusCode")) {
                                                // The row is removed by the position captured when
                                                // the menu was opened.
                                                mCommentList.remove(itemPosition);

                                                // The post's counter is updated here because the
                                                // stream screen copies it back from
                                                // GlobalData.activePost when this screen returns
                                                // with REQUEST_CODE_COMMENT_LIST.
                                                int comments = GlobalData.activePost.getComments_count();
                                                GlobalData.activePost.setComments_count(comments - 1);

                                                mListAdapter.notifyDataSetChanged();
                                            } else {
                                                showAlertDialog(getString(R.string.error), jsonObject.optString("error"), "OK", null,null,null);
                                            }
                                        }
                                    }, new Response.ErrorListener(){
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            progressDialog.dismiss();
                                            // A transport failure has no body to read, so a
                                            // generic network message is shown instead.
                                            showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
                                        }
                                    });
                                }
                            }
                        });
            }
        };

        // Adapter
        mListAdapter = new ArrayAdapter<SocialComment>(this, R.layout.comments_list_element, mCommentList){
            private void findAndSet(View view, int id, String text)
            {
                ((TextView)view.findViewById(id)).setText(text);
            }
            @Override
            public View getView (int position, View convertView, ViewGroup viewGroup)
            {
                // A recycled row is reused when the ListView offers one; otherwise a new row is
                // inflated without a parent.
                View rowView = convertView;

                if(rowView == null)
                {
                    LayoutInflater li = LayoutInflater.from(getContext());
                    rowView = li.inflate(R.layout.comments_list_element, null);
                }

                SocialComment comment = getItem(position);
                Customer customer = comment.getCustomer();

                // The comment menu is only available to the author of the comment
                ImageView menuIcon = (ImageView) rowView.findViewById(R.id.menu_icon);

                // The logged-in profile id is compared with the comment author's id. The else
                // branch has to reset the tag, the listener and the visibility, because a recycled
                // row may still carry the menu of an author's row.
                if(GlobalData.profileData.optInt("id") == customer.getId()) {
                    menuIcon.setTag(position);
                    menuIcon.setOnClickListener(mCommentMenuClickListener);
                    menuIcon.setEnabled(true);
                    menuIcon.setVisibility(View.VISIBLE);
                } else {
                    menuIcon.setTag(-1);
                    menuIcon.setOnClickListener(null);
                    menuIcon.setEnabled(false);
                    menuIcon.setVisibility(View.INVISIBLE);
                }

                findAndSet(rowView, R.id.comment, comment.getDescription());
                findAndSet(rowView, R.id.user_name, customer.getName() + " " + customer.getSurname());
                // This position tag is what commenterProfileNameClick reads back to find the
                // comment.
                rowView.findViewById(R.id.user_name).setTag(position);
                // Date and time both come from the same created_at value and are joined with " -
                // ".
                findAndSet(rowView, R.id.publish_date, mDateFormat.format(comment.getCreated_at().getDate()) + " - " + mTimeFormat.format(comment.getCreated_at().getDate()));

                ImagePreviewThumbs imagePreviewThumbs = customer.getImage_preview_thumbs();
                Button noimg = (Button)rowView.findViewById(R.id.comment_profile_noimg);
                // Both avatar views get the row position as their tag, just like the name.
                noimg.setTag(position);
                CircularImageView circularImageView = (CircularImageView) rowView.findViewById(R.id.comment_profile_img);
                circularImageView.setTag(position);

                // Null is passed when the customer has no preview thumbnails, instead of calling
                // getTablet_list on a missing object. The choice between the plain button and the
                // circular image is left to updateProfileButton.
                mActivity.updateProfileButton(noimg, circularImageView, imagePreviewThumbs != null ? imagePreviewThumbs.getTablet_list() : null, customer.getName(), customer.getSurname());

                return rowView;
            }

        };
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The comment is read through the adapter, which shares mCommentList. The detail
                // screen is opened with the customer's user id, not the id compared in getView,
                // and CLEAR_TOP with SINGLE_TOP reuses an instance already on the stack.
                SocialComment comment = (SocialComment) mListAdapter.getItem(position);
                Customer customer = comment.getCustomer();
                Intent launchIntent = new Intent(getApplicationContext(), AddressBookDetailActivity.class)
                        .putExtra("com.belriren.app.item_id", customer.getUserId())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(launchIntent, REQUEST_CODE_ADDRESSBOOK_DETAIL);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title bar is rebuilt every time the screen returns to the foreground, using the
        // flags set in onCreate.
        setTopbar();
    }

    /**
     * Posts the edit-text contents as a new comment on GlobalData.activePost, guarded by mSaving
     * so only one request runs at a time.
     */
    public void addComment(View view)
    {
        if(!mSaving)
        {
            mSaving = true;

            String text = mNewCommentEditText.getText().toString();
            // Empty text sends nothing, but mSaving still has to be reset in the else branch or
            // later taps would be ignored.
            if(!text.isEmpty()) {
                WebService.get(this).postSocialComment(
                        GlobalData.activePost.getId(),
                        text,
                        new Response.Listener<SocialComment>() {
                            @Override
                            public void onResponse(SocialComment comment) {
                                mSaving = false;
                                // The comment returned by the server is appended to the shared
                                // list, so it shows up without reloading.
                                mCommentList.add(comment);
                                mListAdapter.notifyDataSetChanged();
                                int comments_count = GlobalData.activePost.getComments_count();
                                GlobalData.activePost.setComments_count(comments_count + 1);
                                mNewCommentEditText.getText().clear();
                                // comments_count is read before the increment. If it equalled the
                                // list size before the add, it is now the index of the new last
                                // row; for example, 4 existing comments select row 4.
                                mListView.setSelection(comments_count);
                            }
                        },
                        new WebService.ErrorListener() {
                            @Override
                            public void onError(String message) {
                                mSaving = false;
                                errorAlert(message);
                            }
                        }
                );
            } else {
                mSaving = false;
            }
        }
    }

    /**
     * The tag holds the row position set in getView, so parsing it gives the adapter index.
     */
    public void commenterProfileNameClick(View view) {
        openProfileInfo(Integer.parseInt(view.getTag().toString()));
    }

    /**
     * Opens the detail screen of the author of the comment at this adapter position, the same way
     * a row tap does.
     */
    protected void openProfileInfo(final int position) {
        SocialComment comment = (SocialComment) mListAdapter.getItem(position);
        Customer customer = comment.getCustomer();
        Intent launchIntent = new Intent(getApplicationContext(), AddressBookDetailActivity.class)
                .putExtra("com.belriren.app.item_id", customer.getUserId())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(launchIntent, REQUEST_CODE_ADDRESSBOOK_DETAIL);
    }
}
