/*
 * Shows the contacts layout as a first-level screen with a back button in the top bar.
 */
package com.belriren.app;

import android.os.Bundle;

public class ContactsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		
		mNavigationLevel = 1;
		mShowBack = true;

		setTopbar();
	}
	
}
