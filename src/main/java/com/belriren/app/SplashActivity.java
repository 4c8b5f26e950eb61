package com.belriren.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: takes the notification section (if opened from a notification), loads the preference
 * settings and hands on to the sign-in screen.
 */
public class SplashActivity extends AppCompatActivity {

    /** Default SharedPreferences key of the API base URL; FIXED_API_ENDPOINT_BASE_URL when absent. */
    public static final String PREF_API_ENDPOINT_BASE_URL = "api_endpoint_base_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalData.isLaunchedFromNotification = getIntent().hasExtra("section");
        GlobalData.notificationSection = getIntent().getStringExtra("section");

        GlobalData.configuredApiEndpointBaseUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(PREF_API_ENDPOINT_BASE_URL, BaseActivity.FIXED_API_ENDPOINT_BASE_URL);
        GlobalData.settingsLoaded = true;

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
