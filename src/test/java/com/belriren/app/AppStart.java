package com.belriren.app;

import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

/**
 * The app's start as its users run it (README): the stand-ins, SplashActivity launched under
 * Robolectric, the looper run until the home screen has loaded; prints what the home screen shows.
 */
public class AppStart extends AppTestSupport {
    @Test
    public void start() {
        ListView stream = signIn().findViewById(R.id.home_stream);
        System.out.println("Home screen (" + server.baseUrl() + "):");
        for (int i = 0; i < stream.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) stream.getAdapter().getItem(i);
            System.out.println("  " + row.get("type") + ": " + row.get("title") + "  " + row.get("date"));
        }
    }
}
