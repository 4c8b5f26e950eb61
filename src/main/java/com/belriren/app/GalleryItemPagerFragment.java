/*
 * Renders one gallery page: the thumbnail image plus an action link. Its arguments carry thumbUrl
 * and originalUrl, set by the pager adapter. mActivity must be assigned before the view is
 * created, because both the image load and the error alert go through it. Tapping the image opens
 * the zoom screen on the original URL, and the action link shares that URL as plain text.
 */
package com.belriren.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class GalleryItemPagerFragment extends Fragment {
	public BaseActivity mActivity = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		final String thumbUrl = arguments.getString("thumbUrl");
		final String originalUrl = arguments.getString("originalUrl");
		
		// Inflated with attachToRoot set to false because the pager attaches the view itself.
		View rootView = inflater.inflate(R.layout.activity_gallery_item_fragment, container, false);
		
		// find inner views
		ImageView gallery_item = (ImageView)rootView.findViewById(R.id.gallery_item_image);
		gallery_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext(), GalleryItemZoomActivity.class).setData(Uri.parse(originalUrl)));
			}
		});
		

		// get action link and share the original image URL
		TextView gallery_item_action = (TextView)rootView.findViewById(R.id.gallery_item_action);
		gallery_item_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, originalUrl);
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				} catch(Exception e) {
					 // generic error
					e.printStackTrace();
					// A failure to start a share target, such as no app accepting text/plain,
					// shows the activity's cannot-handle alert.
					mActivity.showCannotHandleUrlAlert();
				}
			}
		});

		// load small image
		mActivity.startHttpGetImageRequest(thumbUrl, gallery_item, 0, 0);
		
		return rootView;
	}
}
