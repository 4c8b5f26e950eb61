/*
 * Base class for the app's screens, holding the setup and helpers each screen shares. onCreate
 * gets the shared request queue, installs this activity as the process-wide crash handler, records
 * the language and screen width, and builds the emoji input filter. Navigation helpers open
 * screens with CLEAR_TOP and SINGLE_TOP flags. Menu choices come back through onActivityResult and
 * are passed up the stack, one finish at a time, until the root screen (mNavigationLevel 0) opens
 * the target. The HTTP helpers queue Volley requests that read the bearer token, language and time
 * zone when each request is sent.
 */
package com.belriren.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belriren.app.social.SocialDetailActivity;
import com.belriren.app.social.SocialListActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Thread.UncaughtExceptionHandler lets onCreate register each new instance as the
 * default handler, so the most recently created screen receives every uncaught exception in the
 * process.
 */
public class BaseActivity extends AppCompatActivity implements Thread.UncaughtExceptionHandler {

    protected static final String FIXED_API_ENDPOINT_BASE_URL = "http://intranet-legacy.example/api/v1/";
    protected static final String YOUTUBE_VIDEO_BASE_URL = "https://www.youtube.com/embed";
    protected static final String VIMEO_VIDEO_BASE_URL = "https://player.vimeo.com/video";
    protected static final String SHAREPOINT_VIDEO_BASE_URL = "https://web.microsoftstream.com/embed/video";

    // Standard RequestCodes and ResultCodes
    protected static final int REQUEST_CODE_MENU = 10;

    /**
     * onActivityResult below branches only on the result code; these request codes are passed on
     * to super and are otherwise only handed to startActivityForResult.
     */
    protected static final int REQUEST_CODE_ADDRESSBOOK_LIST = 20;

    protected static final int REQUEST_CODE_NEWS_LIST = 30;
    protected static final int REQUEST_CODE_NEWS_DETAIL = 31;

    protected static final int REQUEST_CODE_EVENTS_LIST = 40;
    protected static final int REQUEST_CODE_EVENTS_DETAIL = 41;

    protected static final int REQUEST_CODE_PROFILE = 42;

    protected static final int REQUEST_CODE_HRPORTAL = 43;

    protected static final int REQUEST_CODE_COMMUNICATION_LIST = 44;
    protected static final int REQUEST_CODE_COMMUNICATION_DETAIL = 45;

    protected static final int REQUEST_CODE_SOCIAL_LIST = 60;
    protected static final int REQUEST_CODE_ADDRESSBOOK_DETAIL = 21;

    protected static final int REQUEST_CODE_ARCHIVE = 70;
    protected static final int REQUEST_CODE_SEARCH = 80;
    protected static final int REQUEST_CODE_DOCUMENT_LIST = 90;
    protected static final int REQUEST_CODE_OUR_MOOD = 65;

    /**
     * Result code that onActivityResult passes up the activity stack until the root screen opens
     * the login screen; it differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    protected static final int RESULT_LOGOUT = 501;

    protected static final int ITEMS_PER_PAGE = 20;

    protected RequestQueueSingleton mRequestQueueSingleton = null;
    /**
     * 0 marks the root screen of a navigation chain; any value above 0 makes onActivityResult
     * forward menu and logout results to the previous screen and finish, instead of acting on them
     * here.
     */
    protected int mNavigationLevel = 0;

    /**
     * Topbar views stay null until setTopbar looks up the ones whose flag is set.
     */
    protected ImageButton mTopbarBack = null;
    protected ImageButton mTopbarMenu = null;
    protected ImageButton mTopbarClose = null;
    protected TextView mTopbarCancel = null;
    protected TextView mTopbarSave = null;

    protected CircularImageView mTopbarProfileImg = null;
    protected Button mTopbarProfileNoimg = null;

    // Booleano che indica se il pulsante del profilo deve essere mostrato o no.
    protected boolean mShowProfile = false;
    /**
     * Subclasses set these flags before calling setTopbar, which reads them once; changing a flag
     * later has no effect until setTopbar runs again.
     */
    protected boolean mShowBack = false;
    protected boolean mShowMenu = false;
    protected boolean mShowClose = false;
    protected boolean mShowCancel = false;
    protected boolean mShowSave = false;

    /**
     * Id of the highlighted bottom bar item, stored by setBottombar so that bottomBarIconClick can
     * ignore taps on the current tab.
     */
    protected int mBottombarActiveItemId = 0;

    /**
     * Lower-case language of the current locale; it is sent as Accept-Language on every request
     * and used as the hl parameter of YouTube embed URLs.
     */
    protected String mCurrentLanguageCode = null;

    protected int mScreenWidthPx = 0;
    /**
     * Set when the screen is at least 600 dp wide.
     */
    protected boolean mIsTablet = false;

    protected int mPageNum = 1;
    protected boolean mShowLoadMore = false;

    /**
     * Static, so every activity shares one filter array, and each onCreate replaces it with a
     * fresh instance.
     */
    protected static InputFilter mEmojiInputFilter;
    protected static InputFilter[] mInputFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any HTTP helper is called, since all of them use mRequestQueueSingleton
        // for the queue, the token and the image loader.
        mRequestQueueSingleton = RequestQueueSingleton.getInstance(getApplicationContext());
        // Replaces the default handler for every thread of the process, so uncaughtException below
        // receives crashes from anywhere in the app, not only from this screen.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Only the language part of the locale is kept, so a regional variant is sent just as its
        // language code.
        mCurrentLanguageCode = getResources().getConfiguration().locale.getLanguage().toLowerCase();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mScreenWidthPx = dm.widthPixels;
        // Pixel width is divided by density to get dp. For example 1080 px at density 2.625 gives
        // about 411 dp (phone), while 1600 px at density 2.0 gives 800 dp (tablet).
        mIsTablet = (mScreenWidthPx / dm.density) >= 600;

        // Monitorizza l'input di testo per impedire l'inserimento di tipi di carattere particolari (Emoji).
        mEmojiInputFilter = new InputFilter() {
            // Android calls this for each edit, and source[start, end) is the text being inserted.
            // Returning null keeps the insertion unchanged, while returning an empty string drops
            // the whole inserted chunk, including any ordinary characters pasted along with a
            // rejected one.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Works on UTF-16 chars, so a character outside the Basic Multilingual Plane shows
                // up here as two SURROGATE halves.
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    // Characters above U+FFFF arrive as surrogate pairs, and many emoji in the
                    // basic plane are classed as OTHER_SYMBOL; one such character in the chunk is
                    // enough to reject it all.
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
                        return "";
                }
                // Null tells the framework to accept the source as it is.
                return null;
            }
        };
        // Wrapped in an array because TextView.setFilters takes an InputFilter array.
        mInputFilters = new InputFilter[] {mEmojiInputFilter};
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing is sent until the app settings are loaded, because the endpoint base URL comes
        // from GlobalData.configuredApiEndpointBaseUrl.
        if(!GlobalData.settingsLoaded) {
            return;
        }

        if(GlobalData.firebaseToken != null) {
            // The sent flag lives in GlobalData, so the device token is registered at most once
            // per process after a successful reply, and every resume retries until then.
            if(!GlobalData.firebaseTokenSentToServer) {
                Map<String, String> params = new HashMap<>();
                params.put("notification_id", GlobalData.firebaseToken);
                params.put("notification_so", "Android");

                startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "customer/device/addedit", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Success is read from the statusCode field of the JSON body, not
                                // from the HTTP status; any other value leaves the flag false, so
                                // the next onResume sends again.
                                if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                                    GlobalData.firebaseTokenSentToServer = true;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            // Errors are ignored here; since the flag stays false, the next
                            // onResume retries.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }
                );
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing login screen to the front and removes every
     * activity above it, without creating a second instance.
     */
    protected void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    protected void startHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public void startAddressBookListActivity() {
        Intent intent = new Intent(this, AddressBookListActivity.class);
        // setFlags replaces any earlier flags and addFlags then adds SINGLE_TOP, so an existing
        // instance in the task is reused and the screens above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_ADDRESSBOOK_LIST);
    }

    public void startNewsListActivity() {
        Intent intent = new Intent(this, NewsListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_NEWS_LIST);
    }

    /**
     * The slug goes in the extra "com.belriren.app.item_slug", the same key the event and
     * communication detail launchers use.
     */
    public void startNewsDetailActivity(String newsSlug) {
        Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
        intent.putExtra("com.belriren.app.item_slug", newsSlug);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_NEWS_DETAIL);
    }

    public void startEventListActivity() {
        Intent intent = new Intent(this, EventListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_EVENTS_LIST);
    }

    public void startEventDetailActivity(String eventSlug) {
        Intent intent = new Intent(getApplicationContext(), EventDetailActivity.class);
        intent.putExtra("com.belriren.app.item_slug", eventSlug);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_EVENTS_DETAIL);
    }

    public void startProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_PROFILE);
    }

    public void startHrPortalActivity() {
        Intent intent = new Intent(this, HrPortalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_HRPORTAL);
    }

    public void startCommunicationListActivity() {
        Intent intent = new Intent(this, CommunicationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_COMMUNICATION_LIST);
    }

    /**
     * Same as startCommunicationListActivity, plus the extra "com.belriren.app.show_profile" set
     * to true for the launched screen to read.
     */
    public void startCommunicationListActivityFromHome() {
        Intent intent = new Intent(this, CommunicationListActivity.class);
        intent.putExtra("com.belriren.app.show_profile", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_COMMUNICATION_LIST);
    }

    public void startCommunicationDetailActivity(String communicationSlug) {
        Intent intent = new Intent(getApplicationContext(), CommunicationDetailActivity.class);
        intent.putExtra("com.belriren.app.item_slug", communicationSlug);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_COMMUNICATION_DETAIL);
    }

    public void startSocialListActivity() {
        Intent intent = new Intent(this, SocialListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_SOCIAL_LIST);
    }

    public void startSocialDetailActivity(String idPost) {
        Intent intent = new Intent(this, SocialDetailActivity.class);
        // The post id travels as an int, so idPost must be a decimal integer string; parseInt
        // throws NumberFormatException on null or non-numeric input.
        intent.putExtra("post_id", Integer.parseInt(idPost));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses SocialListActivity's request code rather than one declared in this class.
        startActivityForResult(intent, SocialListActivity.REQUEST_CODE_SOCIAL_DETAIL);
    }

    public void startArchiveActivity() {
        Intent intent = new Intent(this, ArchiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_ARCHIVE);
    }

    public void startSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_SEARCH);
    }

    public void startDocumentListActivity() {
        Intent intent = new Intent(this, DocumentListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_DOCUMENT_LIST);
    }

    public void startDocumentListActivityFromHome() {
        Intent intent = new Intent(this, DocumentListActivity.class);
        intent.putExtra("com.belriren.app.show_profile", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_DOCUMENT_LIST);
    }

    public void startOurMoodActivity() {
        Intent intent = new Intent(this, OurMoodActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_OUR_MOOD);
    }

    /**
     * Fills two topbar slots, each showing at most one button: the left one by priority profile,
     * back, cancel, and the right one by priority menu, close, save. Buttons start hidden in the
     * layout and are only ever made visible here, so the layout must contain every id whose flag
     * is set.
     */
    protected void setTopbar() {
        if(mShowProfile) {
            updateTopbarProfileButton();
        }
        else if(mShowBack && !GlobalData.isLaunchedFromNotification) {
            mTopbarBack = findViewById(R.id.topbar_back);
            mTopbarBack.setVisibility(View.VISIBLE);
        }
        else if(mShowCancel) {
            mTopbarCancel = findViewById(R.id.topbar_cancel);
            mTopbarCancel.setVisibility(View.VISIBLE);
        }

        // If both mShowMenu and mShowClose are set, only the menu button appears.
        if(mShowMenu) {
            mTopbarMenu = findViewById(R.id.topbar_menu);
            mTopbarMenu.setVisibility(View.VISIBLE);
        }
        else if(mShowClose) {
            mTopbarClose = findViewById(R.id.topbar_close);
            mTopbarClose.setVisibility(View.VISIBLE);
        }
        else if(mShowSave) {
            mTopbarSave = findViewById(R.id.topbar_save);
            mTopbarSave.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows either the avatar thumbnail or a button with the person's initials, based on the
     * image_preview field of profileData. A null profileData only clears the image and leaves both
     * views' visibility as it was.
     */
    public void updateProfileButton(Button profileNoimgView, CircularImageView profileImgView, JSONObject profileData) {
        // Clears any earlier bitmap first, so a reused view never briefly shows the previous
        // person's picture while the new one loads.
        profileImgView.setImageBitmap(null);
        if(profileData != null) {
            // optString can return the text null for a JSON null, which isNullOrEmptyString also
            // counts as empty.
            if(isNullOrEmptyString(profileData.optString("image_preview"))) {
                String name = profileData.optString("name"), surname = profileData.optString("surname");
                // Math.min(1, length) takes at most the first character, so an empty name gives an
                // empty initial instead of throwing. For example "ab" and "" give "A" and "".
                String initialName = name.substring(0, Math.min(1, name.length())).toUpperCase();
                String initialSurname = surname.substring(0, Math.min(1, surname.length())).toUpperCase();
                profileImgView.setImageResource(0);
                profileImgView.setImageDrawable(null);
                profileImgView.setImageURI(null);
                profileImgView.setVisibility(View.INVISIBLE);
                profileNoimgView.setText(getResources().getString(R.string.name_initials, initialName, initialSurname));
                profileNoimgView.setVisibility(View.VISIBLE);
            }
            else {
                profileNoimgView.setVisibility(View.INVISIBLE);
                profileImgView.setVisibility(View.VISIBLE);
                try {
                    // With false this always selects the tablet_detail entry of
                    // image_preview_thumbs.
                    String imagePreviewThumbsElementKey = getImagePreviewThumbKeyForList(false);
                    JSONObject imagePreviewThumbs = profileData.getJSONObject("image_preview_thumbs");
                    String imagePreviewThumbUrl = imagePreviewThumbs.getString(imagePreviewThumbsElementKey);
                    // Both ints are 0, so while loading and on failure the view keeps the cleared
                    // state set above. A missing thumbs object or key throws JSONException, which
                    // the catch below prints, leaving a visible but empty image view.
                    startHttpGetImageRequest(imagePreviewThumbUrl, profileImgView, 0, 0);
                    profileImgView.postInvalidate();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same display rules as the JSON overload, but takes the image URL and names directly. Here
     * name and surname must be non-null, since substring is called on them without a check.
     */
    public void updateProfileButton(Button profileNoimgView, CircularImageView profileImgView, String imagePreview, String name, String surname) {
        if(isNullOrEmptyString(imagePreview)) {
            String initialName = name.substring(0, Math.min(1, name.length())).toUpperCase();
            String initialSurname = surname.substring(0, Math.min(1, surname.length())).toUpperCase();
            profileImgView.setImageResource(0);
            profileImgView.setImageDrawable(null);
            profileImgView.setImageURI(null);
            profileImgView.setVisibility(View.INVISIBLE);
            profileNoimgView.setText(getResources().getString(R.string.name_initials, initialName, initialSurname));
            profileNoimgView.setVisibility(View.VISIBLE);
        }
        else {
            // The old initials are cleared as well, so they cannot reappear if the button is shown
            // again later.
            profileNoimgView.setText("");
            profileNoimgView.setVisibility(View.INVISIBLE);
            profileImgView.setVisibility(View.VISIBLE);
            try {
                startHttpGetImageRequest(imagePreview, profileImgView, 0,0);
                profileImgView.postInvalidate();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the previous overload, but first checks the caller's own ImageLoader cache for the
     * bare URL (no token appended, size 0 by 0). A hit is read from that loader; a miss falls back
     * to the shared loader through startHttpGetImageRequest.
     */
    public void updateProfileButton(Button profileNoimgView, CircularImageView profileImgView, String imagePreview, final ImageLoader imageLoader, String name, String surname) {
        if(isNullOrEmptyString(imagePreview)) {
            String initialName = name.substring(0, Math.min(1, name.length())).toUpperCase();
            String initialSurname = surname.substring(0, Math.min(1, surname.length())).toUpperCase();
            profileImgView.setImageResource(0);
            profileImgView.setImageDrawable(null);
            profileImgView.setImageURI(null);
            profileImgView.setVisibility(View.INVISIBLE);
            profileNoimgView.setText(getResources().getString(R.string.name_initials, initialName, initialSurname));
            profileNoimgView.setVisibility(View.VISIBLE);
        }
        else {
            profileNoimgView.setText("");
            profileNoimgView.setVisibility(View.INVISIBLE);
            profileImgView.setVisibility(View.VISIBLE);
            try {
                // Only cached entries go through the caller's loader, so this branch sets the
                // bitmap without queuing a network request.
                if(imageLoader.isCached(imagePreview, 0, 0)) {
                    imageLoader.get(imagePreview, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            profileImgView.setImageBitmap(response.getBitmap());
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            profileImgView.setImageBitmap(null);
                        }
                    });
                }
                else {
                    // On a cache miss the download goes through the shared loader in
                    // mRequestQueueSingleton, with the token query appended when one is set.
                    startHttpGetImageRequest(imagePreview, profileImgView, 0,0);
                }
                profileImgView.postInvalidate();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebinds the topbar views on every call and shows the profile held in GlobalData.profileData.
     */
    public void updateTopbarProfileButton() {
        mTopbarProfileNoimg = findViewById(R.id.topbar_profile_noimg);
        mTopbarProfileImg = findViewById(R.id.topbar_profile_img);
        updateProfileButton(mTopbarProfileNoimg, mTopbarProfileImg, GlobalData.profileData);
    }

    public void topbarProfileOnClick(View view) {
        startProfileActivity();
    }

    public void topbarBackOnClick(View view) {
        finish();
    }

    /**
     * The menu is opened for result; the menu's choice comes back as a result code handled in
     * onActivityResult.
     */
    public void topbarMenuOnClick(View view) {
        Intent menuActivity = new Intent(this, MenuActivity.class);
        startActivityForResult(menuActivity, REQUEST_CODE_MENU);
    }

    public void topbarSaveOnClick(View view) {
    }

    public void topbarCancelOnClick(View view) {
        finish();
    }

    /**
     * Routes navigation results up the stack. For example, choosing news from a menu opened at
     * level 2 finishes that screen with the same code, level 1 receives it and also finishes, and
     * the level 0 screen then opens the news list. Any code not listed goes to the framework's
     * handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Instradiamo il flusso di navigazione in base ai ResultCodes standard: se non siamo al primo livello
        // di navigazione passiamo il risultato all'activity precedente e chiudiamo, altrimenti apriamo l'activity di destinazione

        switch(resultCode) {

            // At the root, the login screen is opened and this screen finishes too, so nothing is
            // left behind login.
            case RESULT_LOGOUT:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startLoginActivity();
                    finish();
                }
                break;

            // At the root the target is opened on top, and the root screen stays in the stack.
            case MenuActivity.RESULT_START_NEWS:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startNewsListActivity();
                }
                break;

            case MenuActivity.RESULT_START_EVENTS:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startEventListActivity();
                }
                break;

            case MenuActivity.RESULT_START_PROFILE:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startProfileActivity();
                }
                break;

            case MenuActivity.RESULT_START_HRPORTAL:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startHrPortalActivity();

                }
                break;

            case MenuActivity.RESULT_START_GALLERY:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startArchiveActivity();
                }
                break;

            case MenuActivity.RESULT_START_SOCIAL:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startSocialListActivity();
                }
                break;
            case MenuActivity.RESULT_START_OUR_MOOD:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startOurMoodActivity();
                }
                break;
            case MenuActivity.RESULT_START_SEARCH:
                if(mNavigationLevel > 0) {
                    setResult(resultCode);
                    finish();
                }
                else {
                    startSearchActivity();
                }
                break;

            // This includes RESULT_OK and RESULT_CANCELED, so subclasses still get the usual
            // framework handling for their own results.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void topbarCloseOnClick(View view) {
        finish();
    }

    /**
     * Only the active item gets its "on" icon and blue text; the other items keep their look from
     * the layout, so this is meant to be called once per screen.
     */
    protected void setBottombar(int activeItemId) {
        TextView bbHome = findViewById(R.id.bottombar_home);
        TextView bbNews = findViewById(R.id.bottombar_news);
        TextView bbHrpt = findViewById(R.id.bottombar_hrportal);
        TextView bbSoci = findViewById(R.id.bottombar_social);
        TextView bbAdbk = findViewById(R.id.bottombar_addressbook);

        Resources res = getResources();
        int activeColor = res.getColor(R.color.blue_1372ad);
        int inactiveColor = res.getColor(R.color.gray_999999);

        // Stored even when the id matches no case below, in which case nothing is highlighted.
        mBottombarActiveItemId = activeItemId;

        switch(activeItemId) {
            case R.id.bottombar_home:
                bbHome.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.ic_home_bottom_on), null, null);
                bbHome.setTextColor(activeColor);
                break;

            case R.id.bottombar_news:
                bbNews.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.ic_news_bottom_on), null, null);
                bbNews.setTextColor(activeColor);
                break;

            case R.id.bottombar_hrportal:
                bbHrpt.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.ic_hrportal_bottom_on), null, null);
                bbHrpt.setTextColor(activeColor);
                break;

            case R.id.bottombar_social:
                bbSoci.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.ic_social_bottom_on), null, null);
                bbSoci.setTextColor(activeColor);
                break;

            case R.id.bottombar_addressbook:
                bbAdbk.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(R.drawable.ic_rubrica_bottom_on), null, null);
                bbAdbk.setTextColor(activeColor);
                break;
        }
    }

    /**
     * Tapping the tab of the current screen does nothing; any other tab opens its screen with
     * CLEAR_TOP and SINGLE_TOP, so an existing instance is brought forward.
     */
    public void bottomBarIconClick(View view) {
        int senderId = view.getId();
        if(mBottombarActiveItemId != senderId) {
            switch (view.getId()) {
                case R.id.bottombar_home:
                    startHomeActivity();
                    break;

                case R.id.bottombar_news:
                    startNewsListActivity();
                    break;

                case R.id.bottombar_hrportal:
                    startHrPortalActivity();
                    break;

                case R.id.bottombar_social:
                    startSocialListActivity();
                    break;

                case R.id.bottombar_addressbook:
                    startAddressBookListActivity();
                    break;
            }
        }
    }

    /**
     * Builds a GET request for a JSON object and queues it on the shared queue. Params become a
     * query string appended to endpoint, so endpoint must not already contain a query. Exceptions
     * while building are printed and swallowed, so in that case neither listener is called.
     */
    protected void startHttpGetRequest(String endpoint, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            Uri.Builder uriBuilder = new Uri.Builder();
            // A Uri.Builder with no scheme, host or path renders as just the query, for example
            // params {page=2} produce "?page=2".
            if(params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    uriBuilder.appendQueryParameter(key, params.get(key));
                }
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, (params != null && !params.isEmpty()) ? endpoint + uriBuilder.toString() : endpoint, null, listener, errorListener) {
                // Volley asks for the headers when it sends the request, so a token set after
                // queuing, but before sending, is still used. With no token the Authorization
                // header is left out.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String requestToken = mRequestQueueSingleton.getRequestToken();
                    if(requestToken != null) {
                        headers.put("Authorization", "Bearer " + requestToken);
                    }
                    headers.put("Accept-Language", mCurrentLanguageCode);
                    TimeZone tz = TimeZone.getDefault();
                    headers.put("Accept-Timezone", tz.getID());
                    return headers;
                }
            };

            // 5 seconds initial timeout, with Volley's default retry count and backoff multiplier.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mRequestQueueSingleton.addToRequestQueue(jsonRequest);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts params as an application/x-www-form-urlencoded body but still expects a JSON object
     * reply. A null or empty map gives an empty body. Failures while building the request are
     * printed and swallowed, so neither listener runs.
     */
    public void startHttpPostRequest(String endpoint, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // The JSONObject only carries the params. Its toString is overridden to produce the
            // form-encoded text, which getBody sends in place of JSON.
            JSONObject jsonParams = new JSONObject(params != null && !params.isEmpty() ? params : new HashMap<String,String>()) {
                @Override
                public String toString() {
                    StringBuilder builder = new StringBuilder();
                    // Pairs follow the JSONObject's key order, which need not match the order of
                    // insertion into the map.
                    Iterator<String> i = keys();
                    boolean first = true;
                    while(i.hasNext()) {
                        String key = i.next();
                        if(!first) { builder.append("&"); }
                        try {
                            // Uri.encode percent-encodes both parts. For example key a with value
                            // x y becomes a=x%20y, and pairs are joined with &.
                            builder.append(Uri.encode(key) + "=" + Uri.encode(getString(key)));
                        }
                        catch(JSONException e) {
                            e.printStackTrace();
                        }
                        first = false;
                    }
                    return builder.toString();
                }
            };

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, endpoint, jsonParams, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String requestToken = mRequestQueueSingleton.getRequestToken();
                    if(requestToken != null) {
                        headers.put("Authorization", "Bearer " + requestToken);
                    }
                    // The content type is set both as a header and through getBodyContentType, and
                    // both give the same form type.
                    headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
                    headers.put("Accept-Language", mCurrentLanguageCode);
                    TimeZone tz = TimeZone.getDefault();
                    headers.put("Accept-Timezone", tz.getID());
                    return headers;
                }
                @Override
                public byte[] getBody() {
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the charset declared above.
                    return jsonParams.toString().getBytes();
                }
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=utf-8";
                }
            };

            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mRequestQueueSingleton.addToRequestQueue(jsonRequest);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an image into imageView through the shared Volley ImageLoader. The two ints are passed
     * to ImageLoader.getImageListener as its default and error image resource ids; 0 for either
     * leaves the view as it is for that case.
     */
    protected void startHttpGetImageRequest(String source, ImageView imageView, int maxWidth, int maxHeight) {
        String requestToken = mRequestQueueSingleton.getRequestToken();

        Uri.Builder uriBuilder = new Uri.Builder();
        if(requestToken != null) {
            uriBuilder.appendQueryParameter("token", requestToken);
        }

        ImageLoader imageLoader = mRequestQueueSingleton.getImageLoader();
        // Without a token the plain source URL is used, so the same image has a different cache
        // key before and after login.
        imageLoader.get((requestToken != null) ? source + uriBuilder.toString() : source, ImageLoader.getImageListener(imageView, maxWidth, maxHeight));
    }

    /**
     * Same URL building as the overload above, but the result goes to a caller-supplied listener
     * instead of straight into a view.
     */
    protected void startHttpGetImageRequest(String source, ImageLoader.ImageListener imageListener) {
        String requestToken = mRequestQueueSingleton.getRequestToken();

        Uri.Builder uriBuilder = new Uri.Builder();
        if(requestToken != null) {
            uriBuilder.appendQueryParameter("token", requestToken);
        }

        ImageLoader imageLoader = mRequestQueueSingleton.getImageLoader();
        imageLoader.get((requestToken != null) ? source + uriBuilder.toString() : source, imageListener);
    }

    /**
     * Uploads one JPEG as multipart/form-data under the field dataName and expects a JSON reply.
     * The image comes from contentUri if it is not null, else from imageBitmap, so at least one
     * must be non-null. No retry policy is set, so Volley's defaults apply.
     */
    protected void startHttpPostImageRequest(String endpoint, final String dataName, final Uri contentUri, final Bitmap imageBitmap, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // The empty JSONObject only satisfies the constructor; getBody below supplies the real
            // body.
            JSONObject jsonParams = new JSONObject();
            // A fresh random boundary per request makes it unlikely to appear inside the JPEG
            // bytes, and the header and body builder share it through this final variable.
            final String boundaryName = "Boundary-" + UUID.randomUUID();
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, endpoint, jsonParams, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String requestToken = mRequestQueueSingleton.getRequestToken();
                    if(requestToken != null) {
                        headers.put("Authorization", "Bearer " + requestToken);
                    }
                    headers.put("Content-Type", "multipart/form-data; boundary=" + boundaryName);
                    headers.put("Accept-Language", mCurrentLanguageCode);
                    TimeZone tz = TimeZone.getDefault();
                    headers.put("Accept-Timezone", tz.getID());
                    return headers;
                }
                @Override
                public String getBodyContentType() {
                    return "multipart/form-data; boundary=" + boundaryName;
                }
                @Override
                public byte[] getBody() {
                    ByteArrayOutputStream byteArrayOutputStream = null;
                    try {
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        // The part layout is: opening boundary line, Content-Disposition with the
                        // fixed file name immagine.jpg, Content-Type, a blank line, the JPEG
                        // bytes, CRLF, then the closing boundary with its trailing two dashes.
                        byteArrayOutputStream.write(("--").concat(boundaryName).concat("\r\n").getBytes());
                        byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"").concat(dataName).concat("\"; filename=\"immagine.jpg\"\r\n").getBytes());
                        byteArrayOutputStream.write(("Content-Type: image/jpeg\r\n\r\n").getBytes());

                        // The bitmap from the content URI is decoded here, inside getBody, which
                        // Volley calls on its network thread rather than the UI thread.
                        if(contentUri != null) {
                            Bitmap imageToSend = MediaStore.Images.Media.getBitmap(BaseActivity.this.getContentResolver(), contentUri);
                            imageToSend.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        }
                        else {
                            // Quality 100 keeps the most detail, at the cost of the largest
                            // upload.
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        }

                        byteArrayOutputStream.write(("\r\n").getBytes());
                        byteArrayOutputStream.write(("--").concat(boundaryName).concat("--").getBytes());
                        byte[] returnByteArray = byteArrayOutputStream.toByteArray();
                        byteArrayOutputStream.close();
                        return returnByteArray;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // On a read or write failure an empty body is sent, and the server's
                        // response or error reaches the listeners as usual.
                        return ("").getBytes();
                    }
                }
            };
            mRequestQueueSingleton.addToRequestQueue(jsonRequest);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored in the shared singleton, so every activity's later requests and image URLs carry this
     * token.
     */
    protected void setHttpRequestToken(String token) {
        mRequestQueueSingleton.setRequestToken(token);
    }

    /**
     * Fire-and-forget log of a visited section to log/add_nx_log; both listeners ignore the
     * outcome.
     */
    protected void nxLogApi(String section) {
        Map<String, String> params = new HashMap<>();
        params.put("type", section);

        startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "log/add_nx_log", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        return;
                    }
                }
        );
    }

    /**
     * Fire-and-forget report that a notification section was opened. It dereferences
     * GlobalData.profileData, so that must be non-null; a profile without an id is sent as user 0.
     */
    public void nxLogNotification(String section) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", GlobalData.profileData.optString("id", "0"));
        params.put("platform", "Android");
        params.put("section", section);

        startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "log/notification", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        return;
                    }
                }
        );
    }

    /**
     * One listener serves every button, and the which argument tells them apart. A null title
     * leaves out that button, and a null listener means the button only dismisses the dialog.
     */
    protected void showAlertDialog(String title, String message, String positiveTitle, String negativeTitle, String neutralTitle, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title).setMessage(message);
        if(positiveTitle != null) {
            alertDialog.setPositiveButton(positiveTitle, onClickListener);
        }
        if(negativeTitle != null) {
            alertDialog.setNegativeButton(negativeTitle, onClickListener);
        }
        if(neutralTitle != null) {
            alertDialog.setNeutralButton(neutralTitle, onClickListener);
        }
        alertDialog.show();
    }

    /**
     * Shows a single OK button with no listener, so tapping it only closes the dialog.
     */
    protected void malformedResponseAlert() {
        showAlertDialog(getString(R.string.error), getString(R.string.wrong_data_format), "OK", null, null, null);
    }

    protected void showCannotHandleUrlAlert() {
        showAlertDialog(getString(R.string.error), getString(R.string.cannot_open_url), "OK", null, null, null);
    }

    /**
     * Same as the other error alerts, but with a caller-supplied message.
     */
    public void errorAlert(String errorMessage) {
        showAlertDialog(getText(R.string.error).toString(), errorMessage, "OK", null, null, null);
    }

    /**
     * Tapping OK finishes this screen.
     */
    public void underMaintenanceAlert() {
        showAlertDialog(getString(R.string.warning), getString(R.string.app_under_maintenance), "OK", null, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
    }

    /**
     * The listener receives the index of the tapped option, or DialogInterface.BUTTON_NEGATIVE
     * (-2) for cancel, so it must tell the two apart.
     */
    public void showSelectDialog(String[] options, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_dialog_title);
        builder.setItems(options, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.show();
    }

    /**
     * Expects text starting with a yyyy-MM-dd date and returns those 10 characters. Shorter
     * non-null input throws StringIndexOutOfBoundsException.
     */
    protected String extractDateString(String dateTimeString) {
        if(dateTimeString != null) {
            return dateTimeString.substring(0, 10);
        }
        else {
            return null;
        }
    }

    /**
     * Expects a yyyy-MM-dd HH:mm:ss layout and returns characters 11 to 18, the HH:mm:ss part.
     * Input shorter than 19 characters throws StringIndexOutOfBoundsException.
     */
    protected String extractTimeString(String dateTimeString) {
        if(dateTimeString != null) {
            return dateTimeString.substring(11, 19);
        }
        else {
            return null;
        }
    }

    /**
     * Also treats the text null, in any case, as empty, which covers optString's rendering of JSON
     * null.
     */
    protected boolean isNullOrEmptyString(String testedString) {
        return ((testedString == null) || (testedString.isEmpty()) || (testedString.toLowerCase().equals("null")));
    }

    /**
     * Returns "0" for zero or negative counts, the singular string for exactly 1, and otherwise
     * the SeveralPeopleLike template formatted with the count, so the template must contain one
     * integer placeholder.
     */
    public String numOfLikesText(int numOfLikes) {
        String numOfLikesText = "0";

        if (numOfLikes <= 0) {
            numOfLikesText = "0";
        } else if (numOfLikes == 1) {
            numOfLikesText = getString(R.string.OnePersonLikes);
        } else {
            String skeleton = getString(R.string.SeveralPeopleLike);
            numOfLikesText = String.format(skeleton, numOfLikes);
        }

        return numOfLikesText;
    }

    /**
     * Runs for crashes on any thread, since onCreate made it the default handler. It queues a
     * report to log/add_exception and prints the trace; it neither chains to another handler nor
     * ends the process itself.
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable ex)
    {
        // log it & phone home.
        Map<String, String> params = new HashMap<>();
        // ex.toString gives the class name and message only, so the stack trace is not part of the
        // report.
        params.put("exception", ex.toString());

        startHttpPostRequest(GlobalData.configuredApiEndpointBaseUrl + "log/add_exception", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        return;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        return;
                    }
                }
        );
        // The request above is only queued, and the trace is printed without waiting for it.
        ex.printStackTrace();
    }

    protected String buildYouTubeVideoUrl(String videoCode) {
        return String.format("%s/%s?fs=1&hl=%s&rel=0", YOUTUBE_VIDEO_BASE_URL, videoCode, mCurrentLanguageCode);
    }

    protected String buildVimeoVideoUrl(String videoCode) {
        return String.format("%s/%s", VIMEO_VIDEO_BASE_URL, videoCode);
    }

    /**
     * Appends the code as a path segment and adds autoplay=false to the query.
     */
    protected String buildSharepointVideoUrl(String videoCode) {
        return String.format("%s/%s?autoplay=false", SHAREPOINT_VIDEO_BASE_URL, videoCode);
    }

    /**
     * Opens the zoom screen explicitly, with ACTION_VIEW and the image URL as the intent data;
     * Uri.parse does not check the URL.
     */
    protected void startImageZoomActivity(String imageUrl) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl), this, GalleryItemZoomActivity.class));
    }

    /**
     * Returns tablet_list for home cards and tablet_detail otherwise, whether or not mIsTablet is
     * set.
     */
    protected String getImagePreviewThumbKeyForList(boolean isHomeCard) {
        return isHomeCard ? "tablet_list" : "tablet_detail";
    }
}
