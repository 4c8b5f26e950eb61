package com.belriren.app.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The "created_at" object the server sends: {date: "yyyy-MM-dd HH:mm:ss.SSSSSS", timezone_type,
 * timezone}. Only "date" is read: its wall-clock time is already in the zone the app asks for
 * (Accept-Timezone), so it is read in the device's default zone, as the other screens read dates.
 */
public class CreatedAt {
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private String date;

    /**
     * The date, or null when the server sent none or one that cannot be read.
     */
    public Date getDate() {
        if (date == null || date.length() < DATE_PATTERN.length()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date.substring(0, DATE_PATTERN.length()));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
