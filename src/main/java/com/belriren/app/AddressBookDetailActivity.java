/*
 * Shows one address-book entry, fetched by id from the API's customer endpoint, and lets the user
 * call, email or open the entry's social links. onCreate binds the views and starts a GET request.
 * On a 200 status the response handler stores the office, mobile, private and email values in
 * fields and passes the item to updateViews, which fills each row and shows or hides it. The call
 * and email handlers do nothing until a successful response has set those fields. The call buttons
 * first ask for CALL_PHONE, and onRequestPermissionsResult uses the request code to resume the
 * matching call.
 */
package com.belriren.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AddressBookDetailActivity extends BaseActivity
{
    /**
     * Key of the int extra that carries the entry id. A value of 0, which is also the default when
     * the extra is absent, means no request is made.
     */
    public static final String INTENT_EXTRA_ITEM_ID = "com.belriren.app.item_id";

    /**
     * Request codes passed to requestPermissions. Each one tells onRequestPermissionsResult which
     * stored number to dial once CALL_PHONE is granted.
     */
    protected static final int REQUEST_CODE_PERM_CALL_OFFICE_PHONE = 1;
    protected static final int REQUEST_CODE_PERM_CALL_PHONE = 2;
    protected static final int REQUEST_CODE_PERM_CALL_PRIVATE_PHONE = 3;

    protected ProgressBar mIndicator = null;

    protected Button mProfileLettersView = null;
    protected ImageView mProfileImageView = null;
    protected TextView mFullnameView = null;
    protected TextView mProfileStatusView = null;
    protected TextView mOfficeNumberView = null;
    protected TextView mPhoneNumberView = null;
    protected TextView mPrivateNumberView = null;
    protected TextView mEmailAddressView = null;

    /**
     * Raw values from the last successful response. They are null until then, and the call and
     * email handlers treat null as nothing to act on.
     */
    protected String mOfficeNumber = null;
    protected String mMobileNumber = null;
    protected String mPrivateNumber = null;
    protected String mEmailAddress = null;

    /**
     * Set by updateViews from the item and read by the link click handlers.
     */
    protected String mFacebookUrl = null;
    protected String mInstagramUrl = null;
    protected String mLinkedinUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook_detail);
        // The notification flag is read here, before onResume clears it. A launch from a
        // notification gets level 0 and a normal launch gets level 2.
        mNavigationLevel = GlobalData.isLaunchedFromNotification ? 0 : 2;
        mShowBack = true;
        mShowMenu = true;

        mIndicator = (ProgressBar)findViewById(R.id.indicator);

        mProfileLettersView = (Button)findViewById(R.id.profileLetters);
        mProfileImageView = (ImageView)findViewById(R.id.profileImage);
        mFullnameView = (TextView)findViewById(R.id.profileName);
        mProfileStatusView = (TextView)findViewById(R.id.profileStatus);
        mOfficeNumberView = (TextView)findViewById(R.id.officeNumber);
        mPhoneNumberView = (TextView)findViewById(R.id.mobileNumber);
        mPrivateNumberView = (TextView)findViewById(R.id.privateNumber);
        mEmailAddressView = (TextView)findViewById(R.id.emailAddress);

        // A missing extra yields 0. In that case no request is made, this code never hides the
        // indicator, and the views keep their layout state.
        int itemId = getIntent().getIntExtra(INTENT_EXTRA_ITEM_ID, 0);
        if (0 != itemId) {
            startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "customer/" + String.valueOf(itemId),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mIndicator.setVisibility(View.GONE);

                            // optInt gives 0 when statusCode is absent, so such a response goes to
                            // the error branch. A JSONException there, for example when there is
                            // no error key, is only logged and no dialog is shown.
                            if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                                try {
                                    // getJSONObject throws when item is missing, which skips both
                                    // the field assignments and updateViews.
                                    JSONObject item = response.getJSONObject("item");
                                    // A missing key leaves its field null, as before a response,
                                    // and the rest of the entry is still shown.
                                    mOfficeNumber = item.optString("phone_office", null);
                                    mMobileNumber = item.optString("phone", null);
                                    mPrivateNumber = item.optString("personal_mobile", null);
                                    mEmailAddress = item.optString("email", null);
                                    updateViews(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    showAlertDialog(getString(R.string.error),
                                            response.getString("error"),
                                            "OK", null,
                                            null, null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The indicator is hidden on network failure too, so it stops
                            // whichever way the request ends.
                            mIndicator.setVisibility(View.GONE);
                            showAlertDialog(getString(R.string.error),
                                    getString(R.string.generic_network_error),
                                    "OK", null,
                                    null, null);
                        }
                    }
            );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setTopbar();
        setBottombar(R.id.bottombar_addressbook);
        // Cleared after onCreate has read it, so activities created afterwards see a normal
        // launch.
        GlobalData.isLaunchedFromNotification = false;
    }

    /**
     * Unlike the fields set in onResponse, these reads use optString without a fallback. A missing
     * key therefore reads as an empty string, and each optional row is shown only when its value
     * is non-empty.
     */
    protected void updateViews(JSONObject item)
    {
        updateProfileButton((Button)findViewById(R.id.profileLetters),
                            (CircularImageView)findViewById(R.id.profileImage),
                            item);

        mFullnameView.setText(item.optString("fullname"));
        mFullnameView.setVisibility(View.VISIBLE);

        String status = item.optString("status");
        // The status row stays visible even when there is no status, showing blank text rather
        // than collapsing.
        mProfileStatusView.setText(isNullOrEmptyString(status) ? "" : status);
        mProfileStatusView.setVisibility(View.VISIBLE);

        String officeNumber = item.optString("phone_office");
        if (!isNullOrEmptyString(officeNumber)) {
            mOfficeNumberView.setText(officeNumber);
            findViewById(R.id.profile_row_office).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.profile_row_office).setVisibility(View.GONE);
        }

        String mobileNumber = item.optString("phone");
        if (!isNullOrEmptyString(mobileNumber)) {
            mPhoneNumberView.setText(mobileNumber);
            findViewById(R.id.profile_row_mobile).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.profile_row_mobile).setVisibility(View.GONE);
        }

        String privateNumber = item.optString("personal_mobile");
        if (!isNullOrEmptyString(privateNumber)) {
            // A private number that is just "+" is treated like an empty one and its row is
            // hidden.
            if (!privateNumber.equals("+")) {
                mPrivateNumberView.setText(privateNumber);
                findViewById(R.id.profile_row_private).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.profile_row_private).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.profile_row_private).setVisibility(View.GONE);
        }

        String emailAddress = item.optString("email");
        if (!isNullOrEmptyString(emailAddress)) {
            mEmailAddressView.setText(emailAddress);
            findViewById(R.id.profile_row_email).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.profile_row_email).setVisibility(View.GONE);
        }

        // The social URLs are kept in fields for the click handlers, and each row is hidden when
        // its value is empty.
        mFacebookUrl = item.optString("fb");
        findViewById(R.id.profile_row_facebook).setVisibility(
                isNullOrEmptyString(mFacebookUrl) ? View.GONE : View.VISIBLE
        );

        mInstagramUrl = item.optString("ist");
        findViewById(R.id.profile_row_instagram).setVisibility(
                isNullOrEmptyString(mInstagramUrl) ? View.GONE : View.VISIBLE
        );

        mLinkedinUrl = item.optString("ld");
        findViewById(R.id.profile_row_linkedin).setVisibility(
                isNullOrEmptyString(mLinkedinUrl) ? View.GONE : View.VISIBLE
        );
    }

    /**
     * ACTION_CALL dials straight away and needs CALL_PHONE. A SecurityException when that
     * permission is missing, or any other failure such as no app handling tel: URIs, shows the
     * same alert instead of crashing.
     */
    protected void callNumber(String number)
    {
        try {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } catch (SecurityException e) {
            showCannotHandleUrlAlert();
        } catch(Exception e) {
            showCannotHandleUrlAlert();
        }
    }

    /**
     * All three call buttons follow one pattern. Nothing happens when the number is null. When
     * CALL_PHONE is not yet granted, a permission request goes out tagged with the button's own
     * code. Otherwise the call starts at once.
     */
    public void callOfficeButtonClick(View v)
    {
        if (null != mOfficeNumber) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE}, REQUEST_CODE_PERM_CALL_OFFICE_PHONE);
            } else {
                callNumber(mOfficeNumber);
            }
        }
    }

    public void callButtonClick(View v)
    {
        if (null != mMobileNumber) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE}, REQUEST_CODE_PERM_CALL_PHONE);
            } else {
                callNumber(mMobileNumber);
            }
        }
    }

    public void callPrivateButtonClick(View v)
    {
        if (null != mPrivateNumber) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE}, REQUEST_CODE_PERM_CALL_PRIVATE_PHONE);
            } else {
                callNumber(mPrivateNumber);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A granted result dials the number that belongs to the request code. An empty
        // grantResults, which happens when the request is interrupted, is ignored. Known codes
        // break and reach the single super call below, while unknown codes call super and return,
        // so super runs exactly once on every path.
        switch (requestCode) {
            case REQUEST_CODE_PERM_CALL_OFFICE_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callNumber(mOfficeNumber);
                }
                break;

            case REQUEST_CODE_PERM_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callNumber(mMobileNumber);
                }
                break;

            case REQUEST_CODE_PERM_CALL_PRIVATE_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callNumber(mPrivateNumber);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void emailButtonClick(View v)
    {
        // ACTION_SENDTO with a mailto: URI targets email apps. If none can handle it, the
        // exception shows the alert.
        if (null != mEmailAddress) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmailAddress)));
            } catch(Exception e) {
                showCannotHandleUrlAlert();
            }
        }
    }

    public void facebookLinkClicked(View v)
    {
        try {
            // Any failure to build or start the view intent ends in the alert through the catch.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mFacebookUrl)));
        } catch(Exception e) {
            showCannotHandleUrlAlert();
        }
    }

    public void instagramLinkClicked(View v)
    {
        try {
            // A stored value that already starts with the configured prefix is opened as is.
            // Otherwise it is taken as a bare handle and the prefix is added, so "someuser"
            // becomes prefix + "someuser".
            String prefix = getString(R.string.instagram_prefix);
            if (mInstagramUrl.startsWith(prefix)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mInstagramUrl)));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + mInstagramUrl)));
            }
        } catch(Exception e) {
            showCannotHandleUrlAlert();
        }
    }

    public void linkedinLinkClicked(View v)
    {
        try {
            // Uses the same prefix rule as the Instagram link, with the LinkedIn prefix string.
            String prefix = getString(R.string.linkedin_prefix);
            if (mLinkedinUrl.startsWith(prefix)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkedinUrl)));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + mLinkedinUrl)));
            }
        } catch(Exception e) {
            showCannotHandleUrlAlert();
        }
    }
}
