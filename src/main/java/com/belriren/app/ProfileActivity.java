/*
 * Shows the signed-in user's profile and lets them log out, open settings, follow social links and
 * change or remove the profile photo. onCreate fetches customer/me, stores the item in
 * GlobalData.profileData and calls updateViews, which fills every view from that shared object;
 * photo upload, photo delete and an OK return from settings refresh the same way. Changing the
 * photo runs through a permission check, a document picker, a square crop and an upload, chained
 * by request codes in onActivityResult. Logout posts to the server, clears the stored profile and
 * token, signs out and finishes with RESULT_LOGOUT.
 */
package com.belriren.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    /**
     * Request codes that route results into onActivityResult; REQUEST_CODE_PROFILE_IMAGE also tags
     * the storage permission request, whose answer arrives in onRequestPermissionsResult instead.
     */
    final static protected int REQUEST_CODE_PROFILE_SETTINGS = 1;
    final static protected int REQUEST_CODE_PROFILE_IMAGE = 2;
    final static protected int REQUEST_CODE_CROP_IMAGE = 3;

    protected ProgressBar mIndicator = null;
    protected Button mProfileLettersView = null;
    protected ImageView mProfileImageView = null;
    protected TextView mFullnameView = null;
    protected TextView mProfileStatusView = null;
    protected TextView mOfficePhoneView = null;
    protected TextView mPhoneNumberView = null;
    protected TextView mPrivatePhoneView = null;
    protected TextView mEmailAddressView = null;
    protected Button mLogoutButton = null;
    /**
     * Social link values from the last updateViews; null until a profile has been shown, and the
     * click handlers use them exactly as stored.
     */
    protected String mFacebookUrl = null;
    protected String mInstagramUrl = null;
    protected String mLinkedinUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // 0 when opened from a notification, otherwise 1; the flag is read here before onResume
        // resets it.
        mNavigationLevel = (GlobalData.isLaunchedFromNotification) ? 0 : 1;
        mShowBack = true;
        mShowMenu = true;

        mIndicator = findViewById(R.id.indicator);

        mProfileLettersView = findViewById(R.id.profileLetters);
        mProfileImageView = findViewById(R.id.profileImage);
        mFullnameView = findViewById(R.id.profileName);
        mProfileStatusView = findViewById(R.id.profileStatus);
        mOfficePhoneView = findViewById(R.id.officeNumber);
        mPhoneNumberView = findViewById(R.id.mobileNumber);
        mPrivatePhoneView = findViewById(R.id.privateNumber);
        mEmailAddressView = findViewById(R.id.emailAddress);
        mLogoutButton = findViewById(R.id.logoutButton);

        // The spinner stays visible until one of the two callbacks hides it.
        mIndicator.setVisibility(View.VISIBLE);

        this.startHttpGetRequest(GlobalData.configuredApiEndpointBaseUrl + "customer/me",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mIndicator.setVisibility(View.INVISIBLE);
                        if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                            // Only a 200 statusCode with an item object replaces the shared
                            // profile; any other response leaves GlobalData.profileData as it was
                            // and shows an alert.
                            JSONObject itemObj = response.optJSONObject("item");
                            if (null != itemObj) {
                                GlobalData.profileData = itemObj;
                                updateViews();
                            } else {
                                malformedResponseAlert();
                            }
                        } else {
                            showAlertDialog(getString(R.string.error),
                                    response.optString("error"),
                                    "OK",
                                    null,
                                    null,
                                    null
                            );
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mIndicator.setVisibility(View.INVISIBLE);
                        showAlertDialog(getString(R.string.error),
                                getString(R.string.generic_network_error),
                                "OK",
                                null,
                                null,
                                null
                        );
                    }
                }
        );

    }

    @Override
    protected void onResume() {
        super.onResume();
        setTopbar();
        // Runs after onCreate has read the flag, so the flag applies only to the launch that set
        // it.
        GlobalData.isLaunchedFromNotification = false;
    }

    /**
     * Expects GlobalData.profileData to be non-null, since every field is read from it. Each
     * optional field follows one rule: an empty value hides its whole row with GONE, so it takes
     * no space; otherwise the text is set and the row shown.
     */
    protected void updateViews() {
        JSONObject profileObj = GlobalData.profileData;

        // These are the same views as mProfileLettersView and mProfileImageView, looked up again
        // so the image view can be typed as CircularImageView for updateProfileButton.
        Button profileLettersView = findViewById(R.id.profileLetters);
        CircularImageView profileImageView = findViewById(R.id.profileImage);
        updateProfileButton(profileLettersView, profileImageView, GlobalData.profileData);

        mFullnameView.setText(profileObj.optString("fullname"));

        // Profile statuses
        String profile_status = profileObj.optString("status");
        profile_status = isNullOrEmptyString(profile_status) ? "" : profile_status;
        mProfileStatusView.setText(profile_status);

        String phoneStr = profileObj.optString("phone_office");
        // The same hide-or-fill rule repeats for the office, mobile, private and email rows.
        if (isNullOrEmptyString(phoneStr)) {
            findViewById(R.id.profile_row_office).setVisibility(View.GONE);
        } else {
            mOfficePhoneView.setText(phoneStr);
            findViewById(R.id.profile_row_office).setVisibility(View.VISIBLE);
        }

        phoneStr = profileObj.optString("phone");
        if (isNullOrEmptyString(phoneStr)) {
            findViewById(R.id.profile_row_mobile).setVisibility(View.GONE);
        } else {
            mPhoneNumberView.setText(phoneStr);
            findViewById(R.id.profile_row_mobile).setVisibility(View.VISIBLE);
        }

        phoneStr = profileObj.optString("personal_mobile");
        if (isNullOrEmptyString(phoneStr)) {
            findViewById(R.id.profile_row_private).setVisibility(View.GONE);
        } else {
            mPrivatePhoneView.setText(phoneStr);
            findViewById(R.id.profile_row_private).setVisibility(View.VISIBLE);
        }

        String emailStr = profileObj.optString("email");
        if (isNullOrEmptyString(emailStr)) {
            findViewById(R.id.profile_row_email).setVisibility(View.GONE);
        } else {
            mEmailAddressView.setText(emailStr);
            findViewById(R.id.profile_row_email).setVisibility(View.VISIBLE);
        }

        // The link rows only toggle visibility; the values themselves are kept in fields for the
        // click handlers. The keys fb, ist and ld hold the three links.
        mFacebookUrl = profileObj.optString("fb");
        findViewById(R.id.profile_row_facebook).setVisibility(
                isNullOrEmptyString(mFacebookUrl) ? View.GONE : View.VISIBLE);

        mInstagramUrl = profileObj.optString("ist");
        findViewById(R.id.profile_row_instagram).setVisibility(
                isNullOrEmptyString(mInstagramUrl) ? View.GONE : View.VISIBLE);

        mLinkedinUrl = profileObj.optString("ld");
        findViewById(R.id.profile_row_linkedin).setVisibility(
                isNullOrEmptyString(mLinkedinUrl) ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks for confirmation first; only the positive button starts the logout request.
     */
    public void logoutButtonClicked(View sender) {
        this.showAlertDialog("Logout",
                getString(R.string.ask_for_logout),
                getString(android.R.string.yes),
                getString(android.R.string.no),
                null,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            // Disabled while the request runs so repeated taps send a single
                            // request; the network-error callback enables it again.
                            mLogoutButton.setEnabled(false);
                            startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "logout",
                                    null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                                                // Clears the shared profile and sets the queue's
                                                // request token to null before the account sign-out
                                                // starts.
                                                GlobalData.profileData = null;
                                                mRequestQueueSingleton.setRequestToken(null);
                                                // also sign out of the Microsoft account
                                                if (null != GlobalData.mSingleAccountApp) {
                                                    // signOut is started on the UI thread; both its
                                                    // success and error callbacks set RESULT_LOGOUT and
                                                    // finish, so a failed sign-out still closes the
                                                    // screen as logged out.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            GlobalData.mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                                                                @Override
                                                                public void onSignOut() {
                                                                    // The caller receives RESULT_LOGOUT when this
                                                                    // screen closes after sign-out.
                                                                    setResult(RESULT_LOGOUT);
                                                                    finish();
                                                                }

                                                                @Override
                                                                public void onError(MsalException exception) {
                                                                    setResult(RESULT_LOGOUT);
                                                                    finish();
                                                                }
                                                            });
                                                        }
                                                    } );
                                                }
                                            } else {
                                                showAlertDialog(getString(R.string.error),
                                                        response.optString("error"),
                                                        "OK",
                                                        null,
                                                        null,
                                                        null
                                                );
                                            }
                                        }
                                    },
                                    new Response.ErrorListener()
                                    {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Re-enabled so the user can retry after a network
                                            // failure.
                                            mLogoutButton.setEnabled(true);
                                            showAlertDialog(getString(R.string.error),
                                                    getString(R.string.generic_network_error),
                                                    "OK",
                                                    null,
                                                    null,
                                                    null
                                            );
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    public void facebookLinkClicked(View sender) {
        try {
            // The catch covers both a null link field, which makes Uri.parse throw, and
            // ActivityNotFoundException when no app handles the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mFacebookUrl)));
        } catch (Exception e) { /* intentionally not visible to user */ }
    }

    public void instagramLinkClicked(View sender) {
        try {
            // Accepts either a full link or a bare value: a value starting with the
            // instagram_prefix resource opens as is, otherwise the prefix is prepended, e.g. a
            // stored handle h opens prefix + h.
            final String prefix = getString(R.string.instagram_prefix);
            if( mInstagramUrl.startsWith(prefix) ) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mInstagramUrl)));
            }
            else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + mInstagramUrl)));
            }
        } catch (Exception e) { /* intentionally not visible to user */ }
    }

    public void linkedinLinkClicked(View sender) {
        try {
            // Same prefix rule as instagramLinkClicked, using the linkedin_prefix resource.
            final String prefix = getString(R.string.linkedin_prefix);
            if( mLinkedinUrl.startsWith(prefix) ) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkedinUrl)));
            }
            else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + mLinkedinUrl)));
            }
        } catch (Exception e) { /* intentionally not visible to user */ }
    }

    public void profileSettingsClicked(View sender) {
        // On RESULT_OK from the settings screen, onActivityResult re-runs updateViews from
        // GlobalData.profileData.
        startActivityForResult(new Intent(this, ProfileSettingsActivity.class), REQUEST_CODE_PROFILE_SETTINGS);
    }

    public void profileImageOnClick(View sender) {
        showSelectDialog(
                new String[]{
                        getString(R.string.change_photo),
                        getString(R.string.delete_photo)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:     // change photo
                                checkPermissionToOpenGallery(null);
                                break;
                            case 1:     // delete photo
                                // Deleting asks for a second confirmation; only its positive
                                // button calls deleteProfilePhoto.
                                showAlertDialog(
                                        null,
                                        getString(R.string.delete_photo_confirm),
                                        "OK",
                                        getString(android.R.string.cancel),
                                        null,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // delete user profile photo
                                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                                    deleteProfilePhoto();
                                                }
                                            }
                                        }
                                );
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Above LOLLIPOP_MR1 (API 22) the runtime permission is checked; if it is missing, the answer
     * comes back to onRequestPermissionsResult, which opens the gallery only on a grant, so a
     * denial ends the flow silently.
     */
    public void checkPermissionToOpenGallery(View sender) {
        // Runtime permission is only required for Android 6.0+ (Marshmallow)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted yet; ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_PROFILE_IMAGE);
            } else {
                openGallery();
            }
        } else {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle user interaction to runtime permission system
        if (requestCode == REQUEST_CODE_PROFILE_IMAGE) {
            // An empty grantResults, as when the permission request is interrupted, is treated
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Limits the picker to image/jpeg; the chosen URI comes back to onActivityResult under
     * REQUEST_CODE_PROFILE_IMAGE. A failure to start the picker is only logged.
     */
    protected void openGallery() {
        // Select picture from gallery
        try {
            Intent intent;
            // ACTION_OPEN_DOCUMENT is the intent to choose stuff on Android 4.4+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            }

            // Set picture type
            intent.setType("image/jpeg");
            startActivityForResult(intent, REQUEST_CODE_PROFILE_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo flow passes through this switch twice: the pick result starts the cropper, and
        // the crop result uploads the cropped file.
        switch (requestCode) {
            case REQUEST_CODE_PROFILE_IMAGE:
                if (RESULT_OK == resultCode) {
                    // data.getData() is the picked image's URI, handed to the cropper as its
                    // source.
                    callImageCropper(data.getData());
                    break;
                }     // if this condition is not met let the instance to fall through the next one
            // A cancelled pick falls into this case with the same non-OK resultCode, so nothing is
            // uploaded.
            case REQUEST_CODE_CROP_IMAGE:
                if (RESULT_OK == resultCode) {
                    // The cropped file's URI is read from the result extras under
                    // MediaStore.EXTRA_OUTPUT; a missing bundle or URI skips the upload.
                    Bundle bundle = data.getExtras();
                    if( bundle != null ) {
                        Uri outputUri = bundle.getParcelable(MediaStore.EXTRA_OUTPUT);
                        if( outputUri != null) {
                            sendImageToServer(outputUri, null);
                        }
                    }
                }
                break;
            case REQUEST_CODE_PROFILE_SETTINGS:
                if (RESULT_OK == resultCode) {
                    updateViews();
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void callImageCropper(Uri imageUri) {
        // Crop output always goes to the same file in the app's internal files directory, so each
        // crop replaces the previous one; asSquare fixes a 1:1 crop frame.
        File croppedFile = new File(getFilesDir(), "cropped_profile_image.jpg");
        Uri outputUri = Uri.fromFile(croppedFile);
        Crop.of(imageUri, outputUri).asSquare().start(this, REQUEST_CODE_CROP_IMAGE);
    }

    protected void sendImageToServer(Uri imageUri, Bitmap imageBitmap) {
        // Indeterminate and not cancelable; both response callbacks dismiss it, so it stays up for
        // the whole upload.
        final ProgressDialog dlg = ProgressDialog.show(this, null, getText(R.string.saving), true, false);
        // Posts to customer/me/update with the field name image_preview; this class always passes
        // a URI and a null bitmap.
        startHttpPostImageRequest(
            GlobalData.configuredApiEndpointBaseUrl + "customer/me/update",
            "image_preview",
            imageUri,
            imageBitmap,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    dlg.dismiss();
                    if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                        // A successful response carries the updated profile, which replaces the
                        // shared copy and is redrawn.
                        JSONObject itemObj = response.optJSONObject("item");
                        if (null != itemObj) {
                            GlobalData.profileData = itemObj;
                            updateViews();
                        } else {
                            malformedResponseAlert();
                        }
                    } else {
                        showAlertDialog(getString(R.string.error),
                                response.optString("error"),
                                "OK",
                                null,
                                null,
                                null
                        );
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dlg.dismiss();
                    showAlertDialog(getString(R.string.error),
                            getString(R.string.generic_network_error),
                            "OK",
                            null,
                            null,
                            null
                    );
                }
            }
        );
    }

    protected void deleteProfilePhoto() {
        final ProgressDialog dlg = ProgressDialog.show(this, null, getText(R.string.saving), true, false);
        // The only parameter sent is image_preview_null with value "1"; the response is handled
        // the same way as in sendImageToServer.
        Map<String, String> params = new HashMap();
        params.put("image_preview_null","1");
        startHttpPostRequest(
            GlobalData.configuredApiEndpointBaseUrl + "customer/me/update",
            params,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Dismissed first so the blocking dialog is gone before any alert or view
                    // update.
                    dlg.dismiss();
                    if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                        JSONObject itemObj = response.optJSONObject("item");
                        if (null != itemObj) {
                            GlobalData.profileData = itemObj;
                            updateViews();
                        } else {
                            malformedResponseAlert();
                        }
                    } else {
                        showAlertDialog(getString(R.string.error),
                                response.optString("error"),
                                "OK",
                                null,
                                null,
                                null
                        );
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dlg.dismiss();
                    showAlertDialog(getString(R.string.error),
                            getString(R.string.generic_network_error),
                            "OK",
                            null,
                            null,
                            null
                    );
                }
            }
        );
    }

}
