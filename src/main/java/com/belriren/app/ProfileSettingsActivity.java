/*
 * Shows the user's profile fields, filled from GlobalData.profileData, and posts the edited values
 * to the customer/me/update endpoint when the top bar's save button is tapped. Phone numbers are
 * stripped of a leading "+" when loaded. On save, a leading "+" and then a leading "00" are
 * removed. The mSending flag allows one update at a time, and both response listeners clear it. A
 * successful reply replaces the global profile with the returned item, sets RESULT_OK and closes
 * the screen; any other reply or a network failure leaves the screen open with an alert.
 */
package com.belriren.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileSettingsActivity extends BaseActivity {
	protected EditText	mStatusEditText			= null;
	protected EditText	mPrivatePhoneField		= null;
	protected EditText	mFacebookField			= null;
	protected EditText	mInstagramField			= null;
	protected EditText	mLinkedinField			= null;
	protected Switch	mNotificationSwitch		= null;

	/**
	 * True from the save tap until the server or the network answers; while it is set, further
	 * save taps do nothing.
	 */
	protected boolean	mSending				= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_settings);

		mShowCancel	= true;
		mShowSave	= true;

		mStatusEditText = (EditText)findViewById(R.id.statusEditText);
		mStatusEditText.setFilters(mInputFilters);
		String status = GlobalData.profileData.optString("status");
		mStatusEditText.setText(isNullOrEmptyString(status) ? "" : status);

		mPrivatePhoneField = (EditText)findViewById(R.id.privatePhoneField);
		mPrivatePhoneField.setFilters(mInputFilters);
		String privateMobile = GlobalData.profileData.optString("personal_mobile");
		// The "+" prefix is dropped for display, so a stored "+39123" shows as "39123".
		if (privateMobile.startsWith("+")) {
			privateMobile = privateMobile.substring(1);
		}
		mPrivatePhoneField.setText(isNullOrEmptyString(privateMobile) ? "" : privateMobile);

		mFacebookField = (EditText)findViewById(R.id.facebookField);
		mFacebookField.setFilters(mInputFilters);
		String facebook = GlobalData.profileData.optString("fb");
		mFacebookField.setText(isNullOrEmptyString(facebook) ? "" : facebook);

		mInstagramField = (EditText)findViewById(R.id.instagramField);
		mInstagramField.setFilters(mInputFilters);
		String instagram = GlobalData.profileData.optString("ist");
		mInstagramField.setText(isNullOrEmptyString(instagram) ? "" : instagram);

		mLinkedinField = (EditText)findViewById(R.id.linkedinField);
		mLinkedinField.setFilters(mInputFilters);
		String linkedin = GlobalData.profileData.optString("ld");
		mLinkedinField.setText(isNullOrEmptyString(linkedin) ? "" : linkedin);

		mNotificationSwitch = (Switch)findViewById(R.id.notificationSwitch);
		// optInt falls back to 0 when the key is missing or not a number, so only a stored value
		// of exactly 1 turns the switch on.
		mNotificationSwitch.setChecked(1 == GlobalData.profileData.optInt("global_notify", 0));
	}


	@Override
	protected void onResume() {
		super.onResume();

		setTopbar();
	}

	@Override
	public void topbarSaveOnClick(View view) {
		if (!mSending) {
			mSending = true;

			// The dialog is indeterminate and not cancelable, so it blocks input until one of the
			// listeners dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, getText(R.string.saving), true, false);

			String privateMobile = mPrivatePhoneField.getText().toString();
			// Normalization is traced as "+0039123" -> "0039123" -> "39123", and "0039123" also
			// ends as "39123". The result is written back so the field shows exactly what is sent.
			if (!isNullOrEmptyString(privateMobile)) {
				if (privateMobile.startsWith("+")) {
					privateMobile = privateMobile.substring(1);
				}

				if (privateMobile.startsWith("00")) {
					privateMobile = privateMobile.substring(2);
				}

				mPrivatePhoneField.setText(privateMobile);
			}

			// Every field is sent, so an emptied field goes out as an empty string rather than
			// being left out.
			Map<String, String> params = new HashMap<String, String>();
			// The switch is sent as "1" or "0", matching the optInt check used when the screen is
			// filled.
			params.put("global_notify", mNotificationSwitch.isChecked() ? "1" : "0");
			params.put("status",		mStatusEditText.getText().toString());
			params.put("personal_mobile", mPrivatePhoneField.getText().toString());
			params.put("fb",			mFacebookField.getText().toString());
			params.put("ist",			mInstagramField.getText().toString());
			params.put("ld",			mLinkedinField.getText().toString());

			startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "customer/me/update", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						mSending = false;
						progressDialog.dismiss();

						// Success is read from the statusCode in the JSON body; a body without it
						// yields 0 and falls to the error alert with whatever "error" text the
						// body holds.
						if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
							JSONObject item = response.optJSONObject("item");
							if (item != null) {
								// Other screens that read GlobalData.profileData now see the
								// server's version; RESULT_OK tells the caller that the update
								// went through.
								GlobalData.profileData = item;
								setResult(RESULT_OK);
								finish();
							}
							else {
								malformedResponseAlert();
							}
						}
						else {
							showAlertDialog(getString(R.string.error),
								response.optString("error"),
								"OK",
								null,
								null,
								null);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The activity is not finished here, so the user's edits stay on screen
						// for another try.
						mSending = false;
						progressDialog.dismiss();

						showAlertDialog(getString(R.string.error),
							getString(R.string.generic_network_error),
							"OK",
							null,
							null,
							null);
					}
				});
		}
	}
}
