/*
 * Shows one social post fetched by id and lets the user like or unlike it, open its likers,
 * comments, full-size image and author profile, share it, and delete it when it is their own.
 * onCreate binds views and listeners and requests the details; the response is stored in mData,
 * cloned into GlobalData.activePost, and rendered by updateUI, which reveals the container last.
 * Like toggles update mData and the views locally after the server replies, and returning from the
 * comments screen refreshes the count from GlobalData.activePost.
 */
package com.belriren.app.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belriren.app.AddressBookDetailActivity;
import com.belriren.app.BaseActivity;
import com.belriren.app.CircularImageView;
import com.belriren.app.GalleryItemZoomActivity;
import com.belriren.app.GlobalData;
import com.belriren.app.HashtagWebViewClient;
import com.belriren.app.R;
import com.belriren.app.data.Customer;
import com.belriren.app.data.SocialItem;
import com.belriren.app.data.SocialItemDetails;
import com.belriren.app.data.WebService;
import com.belriren.app.ui.ShareOnFacebook;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialDetailActivity extends BaseActivity
{
    /**
     * Intent extra key for the post id; PostLikesActivity reads the same key.
     */
    public static final String INTENT_EXTRA_POST_ID = "post_id";
    /**
     * Request code for the comments screen, matched in onActivityResult.
     */
    protected static final int REQUEST_CODE_COMMENT_LIST = 51;

	private ImageView userImage;
	private Button initials;
	private TextView author;
	public ImageView dotsButton;
	private ImageView mainImage;
	private TextView title;
	private WebView description;
	private TextView publishDate;
	private TextView likeCounter;
	private TextView commentCounter;
	private ImageView likeIcon;
	private ImageView commentIcon;
	private ImageView shareIcon;
	/**
	 * Set from the detail response and read by updateUI and by the like, likers, share and profile
	 * handlers.
	 */
	private SocialItemDetails mData;

	/**
	 * True while a like or unlike request is in flight; a second tap is ignored until a callback
	 * resets it.
	 */
	protected boolean mSaving = false;
	private DateFormat dateFormat;
	private DateFormat timeFormat;

	/**
	 * Activity reference for use inside anonymous listeners, where this would be the listener.
	 */
	protected Context mContext;

	protected View.OnClickListener mPostMenuClickListener;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_detail);
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 2;
		mShowBack = true;
		mShowMenu = true;
		
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
	    timeFormat = android.text.format.DateFormat.getTimeFormat(this);
	    
	    initials = (Button) findViewById(R.id.user_initials);
		userImage = (ImageView) findViewById(R.id.userProfileImage);
		author = (TextView) findViewById(R.id.user_name);
		dotsButton = (ImageView) findViewById(R.id.dotsButton);
		title = (TextView) findViewById(R.id.title);
		description = (WebView) findViewById(R.id.description);
		publishDate = (TextView) findViewById(R.id.publish_date);
		mainImage = (ImageView) findViewById(R.id.main_image);
		likeCounter = (TextView) findViewById(R.id.like_counter);
		commentCounter = (TextView)findViewById(R.id.comment_counter);
		likeIcon = (ImageView) findViewById(R.id.like_icon);
		commentIcon = (ImageView) findViewById(R.id.social_stream_element_comment_icon);
		shareIcon = (ImageView) findViewById(R.id.shareButton);

		description.setWebViewClient(new HashtagWebViewClient(this));

		mContext = this;

		// Attached to dotsButton only when the signed-in profile owns the post, so only the author
		// is offered the delete option.
		mPostMenuClickListener = new View.OnClickListener() {
		    public void onClick(View view) {
		    	// Read at click time from GlobalData.activePost, the clone made from the detail
		    	// response.
		    	final String postId = String.valueOf(GlobalData.activePost.getId());
	    		String[] labels = { getString(R.string.delete_post) };
	            showSelectDialog(labels, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    // Index 0 is the only label, the delete entry.
	                    switch (which) {
	                        case 0: {
	                    		// Send delete flag to backend
	                            final ProgressDialog progressDialog = ProgressDialog.show(mContext, null,
	                            		getText(R.string.saving), true, false);

	                            Map<String,String> params = new HashMap<String, String>();
	                            params.put("social_id", postId);

	            				// Posts social_id to the configured base URL plus "social/delete";
	            				// the progress dialog is not cancelable, so the user waits for one
	            				// of the callbacks to dismiss it.
	            				startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "social/delete", params,
	 	                        new Response.Listener<JSONObject>(){
	 	                            public void onResponse(JSONObject response) {
	 	                            	progressDialog.dismiss();
	 	                                // Success needs a statusCode of 200 in the JSON body; any
	 	                                // other value, including a missing one that optInt reads
	 	                                // as 0, shows the body's error text instead.
	 	                                if (HttpURLConnection.HTTP_OK == response.optInt ("statusCode")) {
	 	                                	// OK
	 	                                	setResult(RESULT_OK);
	 	                                	// RESULT_OK is set before finishing, so a caller that
	 	                                	// started this screen for a result receives it.
	 	                                	finish();
	 	                                } else {
	 	                                	showAlertDialog(getString(R.string.error), response.optString("error"), "OK", null, null, null);
	 	                                }
	 	                            }
	 	                        },	 	                            
	 	                        new Response.ErrorListener() {
	 	                            public void onErrorResponse(VolleyError error) {
	 	                            	progressDialog.dismiss();
	 	                            	showAlertDialog(getString(R.string.error), getString(R.string.generic_network_error), "OK", null, null, null);
	 	                            }
	 	                        });
	                        }
	                    }
	                }
	            });
		    }
		};
		
		// A missing post id extra falls back to -1, which is still requested.
		WebService.get(this).getSocialDetail(getIntent().getIntExtra (SocialDetailActivity.INTENT_EXTRA_POST_ID, -1),
	        new Response.Listener<SocialItemDetails>() {
				public void onResponse(SocialItemDetails details) {
					mData = details;
		        	// Save current post in memory
		            try { 
		                // The copy in GlobalData.activePost is what the delete menu and the
		                // comment-count refresh read later.
		                GlobalData.activePost = details.clone(); 
		                
		                // A profile without an id reads as 0 through optInt and is compared like
		                // any other value.
		                if (GlobalData.profileData.optInt("id") == details.getCustomer_id()) {
		                	dotsButton.setEnabled(true);
		                	dotsButton.setVisibility(View.VISIBLE);
						    dotsButton.setOnClickListener(mPostMenuClickListener);
		                } else {
		                	dotsButton.setEnabled(false);
		                	dotsButton.setVisibility(View.INVISIBLE);
		                }
		            } catch (CloneNotSupportedException e) { 
		                e.printStackTrace();
		                GlobalData.activePost = null;
		            }

					updateUI();
				}
			},
	        new WebService.ErrorListener() {
	            public void onError(String message) {
	                errorAlert(message);
	            }
			}
		);
		
		likeIcon.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		        SocialDetailActivity.this.onLikePressed();
		    }
		});
		
		commentIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SocialDetailActivity.this.onCommentIconPressed();
			}
		});
		
		commentCounter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SocialDetailActivity.this.onCommentIconPressed();
			}
		});
		
		shareIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SocialDetailActivity.this.onSharePressed();
			}
		});
	}

	@Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_social);
        GlobalData.isLaunchedFromNotification = false;
    }
    
    /**
     * Fills every view from mData and only then shows the container, so the post is not shown
     * half-filled.
     */
    protected void updateUI () {
    	// Author
        author.setText(Html.fromHtml(getString(R.string.social_post_username, 
    			mData.getCustomer().getName(), mData.getCustomer().getSurname())), TextView.BufferType.SPANNABLE);
        
	    Customer userData = mData.getCustomer();
	    	    
        String head_image = null;
        // A null anywhere in this chain ends in a caught exception, leaving head_image null for
        // updateProfileButton.
        try {
        	head_image = userData.getImage_preview_thumbs().getSuitableListImage();
        } catch (Exception e) {
        		// Triggered if no image is present
            e.printStackTrace();
        }
        
        updateProfileButton(initials, (CircularImageView) userImage, head_image, userData.getName(), userData.getSurname());
		
		String html = mData.getDescription();
		// A null or empty description hides the WebView entirely.
		if (html==null || html.isEmpty()) {
			description.setVisibility(View.GONE);
		} else {
			final String mimeType = "text/html";
			final String encoding = "utf-8";
			// Newlines become <br> because HTML collapses them, e.g. "a\nb" shows on two lines;
			// the charset is declared both in the meta tag and in the load call.
			final String htmlContent = "<!doctype html><head><meta charset='utf-8'></head><body " +
						"style='margin:20px;line-height:1.5;'>"+html.replace("\n","<br>")+"</body></html>";
			
			description.loadDataWithBaseURL("about:blank", htmlContent, mimeType, encoding,"");
			description.setVisibility(View.VISIBLE);
		}
		
		title.setText(mData.getTitle());
		
		// Date
		publishDate.setText(dateFormat.format(mData.getCreated_at().getDate()) + " " +
				timeFormat.format(mData.getCreated_at().getDate()));
		
		// Like count
		likeCounter.setText(numOfLikesText (mData.getLikes_count()));
		
		// The listener is rebound on each updateUI call; with zero likes the tap opens nothing.
		likeCounter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mData.getLikes_count()>0) startActivity(new Intent(mContext, PostLikesActivity.class)
					.putExtra(INTENT_EXTRA_POST_ID, mData.getId()));
			}
		});

		commentCounter.setText(String.valueOf(mData.getComments_count()));
		
		// Main image
		String image = mData.getImage_preview_thumbs().getSuitableDetailImage();
		
		if (image == null || image.isEmpty()) {
			mainImage.setVisibility(View.GONE);
		} else {
			// Picasso loads asynchronously; the view is shown at once and filled when the image
			// arrives.
			Picasso.get().load(image).into(mainImage);
			mainImage.setVisibility(View.VISIBLE);

			// Open image in full screen when selected

			final String postImageUrlString = image.replace("/tablet_detail","");

			mainImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Explicit intent to GalleryItemZoomActivity carrying ACTION_VIEW and the
					// image URI as data.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(postImageUrlString), mContext, GalleryItemZoomActivity.class));
				}
			});
		}
		
		// Like icon
		if (mData.hasMyLike()) {
			// hasMyLike chooses between the pressed and the plain icon.
			likeIcon.setImageResource(R.drawable.ic_like_press);
		} else {
			likeIcon.setImageResource(R.drawable.ic_like);
		}

		findViewById(R.id.container).setVisibility(View.VISIBLE);
    }
    
    public void onLikePressed() {
    	if (mSaving) return;
    	
    	mSaving = true;
    	
    	// hasMyLike picks the direction: a post not yet liked sends a like, a liked one sends an
    	// unlike.
    	if (!mData.hasMyLike()) {
    		WebService.get(this).postLikeToSocialItem(mData.getId(),
    		    new Response.Listener<SocialItem>() {
    				public void onResponse(SocialItem updated_data) {
    					mSaving = false;
    					// The count is adjusted locally instead of reloading, e.g. 4 becomes 5
    					// here and returns to 4 on unlike; GlobalData.activePost is not changed.
    					mData.setLikes_count(mData.getLikes_count()+1);
    					mData.setCustomer_like(1);
    					likeCounter.setText (numOfLikesText(mData.getLikes_count()));
    					likeIcon.setImageResource(R.drawable.ic_like_press);
    				}
    			},
    		    new WebService.ErrorListener() {
    		        public void onError(String message) {
    		        	// On error only the guard is released; mData and the views keep their
    		        	// previous state.
    		        	mSaving = false;
    		            errorAlert(message);
    		        }
    			}
    		);
    	} else {
    		WebService.get(this).postUnlikeToSocialItem(mData.getId(),
    		    new Response.Listener<Void>() {
    				public void onResponse(Void updated_data) {
    					mSaving = false;
    					mData.setLikes_count(mData.getLikes_count()-1);
    					mData.setCustomer_like(0);
    					likeCounter.setText (numOfLikesText(mData.getLikes_count()));
    					likeIcon.setImageResource(R.drawable.ic_like);
				    }
				},
    		    new WebService.ErrorListener() {
    		        public void onError(String message) {
    		        	mSaving = false;
    		            errorAlert(message);
    		        }
    			}
    		);
    	}
    }
    
	public void onCommentIconPressed() {
		// No extra is added; the return is handled under REQUEST_CODE_COMMENT_LIST.
		startActivityForResult(new Intent(this, SocialDetailCommentsActivity.class), REQUEST_CODE_COMMENT_LIST);
    }
	
	 public void onSharePressed() {
		 ShareOnFacebook.share(this, mData);
	 }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The comment count is refreshed whatever the result code; other request codes go to the
		// superclass.
		switch (requestCode) {
	    	case REQUEST_CODE_COMMENT_LIST:
	    		// Refresh comment count
                commentCounter.setText (String.valueOf(GlobalData.activePost.getComments_count()));
                break;
	        default: {
	        	super.onActivityResult(requestCode, resultCode, data);
	        }
		}
	}

	/**
	 * Opens the post author's profile with the same intent shape that the likes list uses.
	 */
	public void commenterProfileNameClick(View view) {
	    Customer userData = mData.getCustomer();
		startActivityForResult(new Intent(getApplicationContext(),AddressBookDetailActivity.class)
		        .putExtra("com.belriren.app.item_id", userData.getUserId())
		        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
		    , REQUEST_CODE_ADDRESSBOOK_DETAIL);
	}
}
