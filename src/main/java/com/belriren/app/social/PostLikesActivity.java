/*
 * Lists the users who liked one social post and opens a liker's profile from that list. onCreate
 * builds an ArrayAdapter over mLikes whose rows show each liker's name with either a thumbnail or
 * an initials button, then requests the post's details and appends their likes to the adapter. A
 * tap on a row, its thumbnail or its initials button passes the row position to openProfileInfo,
 * which looks the like up in the adapter and starts the profile screen for that customer.
 */
package com.belriren.app.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.belriren.app.AddressBookDetailActivity;
import com.belriren.app.BaseActivity;
import com.belriren.app.CircularImageView;
import com.belriren.app.GlobalData;
import com.belriren.app.R;
import com.belriren.app.data.Customer;
import com.belriren.app.data.ImagePreviewThumbs;
import com.belriren.app.data.SocialItemDetails;
import com.belriren.app.data.SocialLike;
import com.belriren.app.data.WebService;

import java.util.ArrayList;
import java.util.List;

public class PostLikesActivity extends BaseActivity {
	protected List<SocialLike> mLikes = new ArrayList<SocialLike>();
	protected ListView mListView;
	protected ArrayAdapter<SocialLike> mAdapter = null;
	protected LayoutInflater mLayoutInflater = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_likes);
        // Level 0 when the screen was opened from a notification, otherwise 2; onResume clears the
        // global flag, so it only affects the onCreate that ran just before.
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 2;
		mShowBack = true;
		mShowMenu = true;
		
		mLayoutInflater = getLayoutInflater();

		// Set up view
		mListView = (ListView)findViewById(android.R.id.list);
		mAdapter = new ArrayAdapter<SocialLike>(this, R.layout.post_likes_list_element, mLikes) {
			public View getView(final int position, View convertView, ViewGroup parent) {
		    	SocialLike like = getItem(position);
		    	Customer customer = like.getCustomer();
		    	
		        // Check if an existing view is being reused, otherwise inflate the view
		        if (convertView == null) {
		        	// A recycled convertView keeps its old content and listeners, so every field
		        	// and listener below is rebound on each call, not only at inflation.
		        	convertView = mLayoutInflater.inflate(R.layout.post_likes_list_element, null);
		        }
		    	
		        TextView nameAndSurname = (TextView) convertView.findViewById(R.id.user_name);

		        nameAndSurname.setText(customer.getName()+" "+customer.getSurname());
		        
		        Button initials = (Button) convertView.findViewById(R.id.post_likes_profile_noimg);
		        // The row position is stored as the tag and read back in the listener, e.g. tag 3
		        // becomes "3" and parses back to 3; the tag is reset on every bind, so a recycled
		        // view opens the profile of the row it now shows.
		        initials.setTag(position);
		        initials.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openProfileInfo(Integer.parseInt(view.getTag().toString()));						
					}
		        });

				final CircularImageView thumb = (CircularImageView)convertView.findViewById(R.id.post_likes_profile_img);
				thumb.setTag(position);
				thumb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openProfileInfo(Integer.parseInt(view.getTag().toString()));
					}
		        });
		    
		        // Stays null when the customer has no preview thumbnails, and that null is what
		        // updateProfileButton receives.
		        String imageUrl=null;
		        
		        ImagePreviewThumbs preview_thumbs = customer.getImage_preview_thumbs();
		        if (preview_thumbs!=null) {
		            imageUrl = preview_thumbs.getSuitableListImage();
		        }
		        
		        updateProfileButton(initials, thumb, imageUrl, customer.getName(), customer.getSurname());

		        return convertView;
		    }
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				openProfileInfo(position);
			}
		});

		// Add all likes from the current post
		int postId = getIntent().getIntExtra (SocialDetailActivity.INTENT_EXTRA_POST_ID, -1);
		
		// The post id defaults to -1 when the intent lacks the extra, and that value is still sent
		// to the web service.
		WebService.get(this).getSocialDetail(postId,
		    new Response.Listener<SocialItemDetails>() {
				public void onResponse(SocialItemDetails details) {
    		        // addAll appends to the rows and, with ArrayAdapter's default notify setting,
    		        // refreshes the list; the request runs once per onCreate, so nothing is
    		        // cleared first.
    		        mAdapter.addAll(details.getLikes());
				}
			},
		    new WebService.ErrorListener() {
		        public void onError(String message) {
		            errorAlert(message);
		        }
			}
		);
    }
	
    protected void openProfileInfo(int position) {
    	// The position indexes the adapter, so it must refer to a like already added from the
    	// detail response.
    	SocialLike like = mAdapter.getItem(position);
    	Customer customer = like.getCustomer();
    	
        // CLEAR_TOP together with SINGLE_TOP reuses a profile screen already in the task instead
        // of stacking a new one.
        startActivityForResult(new Intent(getApplicationContext(),AddressBookDetailActivity.class)
           .putExtra("com.belriren.app.item_id", customer.getUserId())
           .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
           .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        , REQUEST_CODE_ADDRESSBOOK_DETAIL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_social);
        GlobalData.isLaunchedFromNotification = false;
    }
}
