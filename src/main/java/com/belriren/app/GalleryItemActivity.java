/*
 * Pages full-screen through the gallery images passed in by the intent, one fragment per image.
 * onCreate reads the thumbnail list, the original list and the start position, then sets up a
 * ViewPager. Its adapter builds a GalleryItemPagerFragment for each position from both lists at
 * the same index. onPause stores the current page and onResume moves the pager back to it, so the
 * position survives leaving and returning to the screen.
 */
package com.belriren.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GalleryItemActivity extends BaseActivity {
	protected BaseActivity mActivity = null;
	protected ArrayList<String> mImageUrls = null;
	protected ArrayList<String> mOriginalImageUrls = null;
	/**
	 * Page to show on resume; -1 when the intent carries no position.
	 */
	protected int mSelectedItemPos = -1;
	
	public static final String INTENT_EXTRA_THUMB_URLS = "com.belriren.app.thumb_urls";
	public static final String INTENT_EXTRA_ORIG_URLS = "com.belriren.app.orig_urls";
	public static final String INTENT_EXTRA_ITEM_POS   = "com.belriren.app.item_pos";

	protected ViewPager mPager = null;
	protected PagerAdapter mPagerAdapter = null;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get activity reference
		mActivity = this;

		// get list of URLs to display
		Intent intent = getIntent();
		mImageUrls = intent.getStringArrayListExtra(GalleryItemActivity.INTENT_EXTRA_THUMB_URLS);
		mOriginalImageUrls = intent.getStringArrayListExtra(GalleryItemActivity.INTENT_EXTRA_ORIG_URLS);
		mSelectedItemPos = intent.getIntExtra(INTENT_EXTRA_ITEM_POS, -1);

		// set content view
		setContentView(R.layout.activity_gallery_item_with_pager);

		// init pager
		mPager = (ViewPager) findViewById(R.id.pager);
		
		// navigation level
		mNavigationLevel = 3;
		// Level 3 normally and 0 after a notification launch; onResume clears the flag.
		if(GlobalData.isLaunchedFromNotification) {
			mNavigationLevel = 0;
		}
		mShowBack = true;
		mShowMenu = true;
		
		// init adapter
		mPagerAdapter = new GalleryItemPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// keep record of the position being set
		mSelectedItemPos = mPager.getCurrentItem();
	}


	@Override
	protected void onResume() {
		super.onResume();
		setTopbar();
		// set current item position
		mPager.setCurrentItem(mSelectedItemPos);

		GlobalData.isLaunchedFromNotification = false;
	}


	/**
	 * FragmentStatePagerAdapter keeps saved state for off-screen pages instead of whole fragments,
	 * so fragments are created on demand through getItem.
	 */
	private class GalleryItemPagerAdapter extends FragmentStatePagerAdapter {
		public GalleryItemPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			GalleryItemPagerFragment f = new GalleryItemPagerFragment();
			// The activity is handed over as a field because the fragment calls back into it for
			// image loading and alerts.
			f.mActivity = mActivity;

			String thumbUrl = mImageUrls.get(position);
			// Uses the same index in both lists, which depends on the gallery screen having added
			// them in step.
			String originalUrl = mOriginalImageUrls.get(position);

			Bundle arguments = new Bundle();
			arguments.putString("thumbUrl", thumbUrl);
			arguments.putString("originalUrl", originalUrl);

			f.setArguments(arguments);

			return f;
		}


		@Override
		public int getCount() {
			// The page count follows the thumbnail list.
			return mImageUrls.size();
		}
	}
}
