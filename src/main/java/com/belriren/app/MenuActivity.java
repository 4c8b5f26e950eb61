/*
 * Shows a list of app sections with the signed-in user's name, email and profile picture, and
 * reports the chosen section back to the caller as a result code before closing. onCreate fills
 * mItems through addItem, binds them to the ListView with a SimpleAdapter, and maps each tapped
 * row position to one of the RESULT_START_* codes. The menu starts no section itself: setResult
 * only reaches a caller that launched it for a result and acts on the code.
 */
package com.belriren.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuActivity extends BaseActivity {

    /**
     * Sent back through setResult; the values must stay distinct and match what the calling
     * activity compares them against.
     */
    public static final int RESULT_START_NEWS = 111;
    public static final int RESULT_START_ADDRESSBOOK = 101;
    public static final int RESULT_START_EVENTS = 121;
    public static final int RESULT_START_GALLERY = 131;
    public static final int RESULT_START_HRPORTAL = 141;
    public static final int RESULT_START_SOCIAL = 151;
    public static final int RESULT_START_OUR_MOOD = 161;
    public static final int RESULT_START_PROFILE = 171;
    public static final int RESULT_START_SEARCH = 181;
    public static final String INTENT_EXTRA_ACTIVITY = "com.belriren.app.activity";

    /**
     * One map per row, holding the label text and the icon resource id as a string; list order
     * fixes the row index the click switch relies on.
     */
    protected List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();
    protected ListView mMenuList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Show top bar
        mShowClose = true;

        // Setup list
        mMenuList = (ListView) findViewById(R.id.menu_list);
        // Row order must match the switch below: inserting a row before events, for example, would
        // make a tap on events return RESULT_START_GALLERY, since events would then sit at index
        // 2.
        this.addItem(R.string.news, R.drawable.ic_news_menu);
        this.addItem(R.string.events, R.drawable.ic_eventi_menu);
        this.addItem(R.string.gallery, R.drawable.ic_gallery_menu);
        this.addItem(R.string.hrportal, R.drawable.ic_hrportal_menu);
        this.addItem(R.string.social, R.drawable.ic_social_menu);
        this.addItem(R.string.our_mood, R.drawable.ic_mood_menu_new);
        this.addItem(R.string.profile, R.drawable.ic_profilo_menu);
        this.addItem(R.string.search, R.drawable.ic_cerca_menu);

        // Setup profile picture
        Button profileLettersBtn = findViewById(R.id.profileLetters);
        CircularImageView profileImageView = findViewById(R.id.profileImage);
        // GlobalData.profileData is dereferenced without a check, so this screen must only open
        // after a login has filled it; optString gives an empty string for missing name fields.
        this.updateProfileButton(profileLettersBtn, profileImageView, GlobalData.profileData);
        String profileName = GlobalData.profileData.optString("name");
        String profileSurname = GlobalData.profileData.optString("surname");
        String profileEmail = GlobalData.profileData.optString("email");
        ((TextView) findViewById(R.id.profileName)).setText(String.format("%s %s", profileName, profileSurname));
        ((TextView) findViewById(R.id.profileEmail)).setText(profileEmail);

        // Setup listview
        mMenuList.setAdapter(new SimpleAdapter(
                MenuActivity.this,
                mItems,
                R.layout.menu_item_list,
                new String[]{"label", "icon"},
                new int[]{R.id.menuitem_label, R.id.menuitem_icon}
        ));
        // Each listed row index sets its code and finishes, so the caller resumes with that
        // result; indices beyond 7 do nothing.
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                switch (index) {
                    // News
                    case 0:
                        MenuActivity.this.setResult(RESULT_START_NEWS);
                        MenuActivity.this.finish();
                        break;

                    // Events
                    case 1:
                        MenuActivity.this.setResult(RESULT_START_EVENTS);
                        MenuActivity.this.finish();
                        break;

                    // Gallery
                    case 2:
                        MenuActivity.this.setResult(RESULT_START_GALLERY);
                        MenuActivity.this.finish();
                        break;

                    // HRPortal
                    case 3:
                        MenuActivity.this.setResult(RESULT_START_HRPORTAL);
                        MenuActivity.this.finish();
                        break;

                    // Social Feed
                    case 4:
                        MenuActivity.this.setResult(RESULT_START_SOCIAL);
                        MenuActivity.this.finish();
                        break;

                    // Our Mood
                    case 5:
                        MenuActivity.this.setResult(RESULT_START_OUR_MOOD);
                        MenuActivity.this.finish();
                        break;

                    // Profile
                    case 6:
                        MenuActivity.this.setResult(RESULT_START_PROFILE);
                        MenuActivity.this.finish();
                        break;

                    // Search
                    case 7:
                        MenuActivity.this.setResult(RESULT_START_SEARCH);
                        MenuActivity.this.finish();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The top bar is set up again on every resume, using the mShowClose flag set in onCreate.
        setTopbar();
    }

    /**
     * Finishes without setResult, so the caller receives the default RESULT_CANCELED.
     */
    public void close(View view) {
        this.finish();
    }

    /**
     * Resolves the label text immediately and keeps the icon id as a string, because the adapter's
     * data maps hold only strings.
     */
    protected void addItem(int labelId, int iconId) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("label", this.getString(labelId));
        map.put("icon", String.valueOf(iconId));
        mItems.add(map);
    }
}
