/*
 * Robolectric tests for the event and press screens. Each test signs in, opens a list through a
 * home feed header, waits for an exact row count and reads the rows through views the adapter
 * builds on demand. Some tests first call HomeAndNewsTest.restartOn before signIn, so the app
 * talks to a server whose seed data has been edited for that test. Paging, the future and past
 * tabs, video players and expired-session alerts are all checked against the titles and counts in
 * that data. Row reading, date formatting, page decoding and alert checks come from
 * HomeAndNewsTest's static helpers.
 */
package com.belriren.app;

import static com.belriren.app.HomeAndNewsTest.EXPIRED;
import static com.belriren.app.HomeAndNewsTest.assertAlert;
import static com.belriren.app.HomeAndNewsTest.day;
import static com.belriren.app.HomeAndNewsTest.loadedList;
import static com.belriren.app.HomeAndNewsTest.page;
import static com.belriren.app.HomeAndNewsTest.row;
import static com.belriren.app.HomeAndNewsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.text.DateFormat.FULL;
import static java.text.DateFormat.SHORT;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventsAndPressTest extends AppTestSupport {
    /**
     * Gives each test a fresh folder for the edited data.json that restartOn writes; JUnit deletes
     * it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Taps the header of a home row (1 = events, 3 = press) and opens the list it starts. */
    private static <T extends BaseActivity> T openFromHomeHeader(HomeActivity home, int homeRow, Class<T> list) {
        // row() asks the adapter for a new view, not the one on screen, so the click only works
        // through listeners the adapter attached while building that row.
        row(home.findViewById(R.id.home_stream), homeRow).findViewById(R.id.type_header).performClick();
        return openNext(list);
    }

    private static String[] titles(ListView list, int titleId) {
        // The array is sized from the adapter count at call time, so an empty list gives an empty
        // array.
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = text(row(list, i), titleId);
        return titles;
    }

    // ---- jobs

    @Test
    public void eventListShowsFutureAndPastTabsAndOpensADetail() {
        EventListActivity events = openFromHomeHeader(signIn(), 1, EventListActivity.class);
        ListView list = loadedList(events, R.id.listView, 4);
        assertArrayEquals(new String[] {"Photo exhibition: sixty years of work", "Annual convention 2030",
            "Open factory day", "Christmas party 2030"}, titles(list, R.id.eventTitle));
        // The first event spans two days, so its interval reads "From ... to ..."; the convention
        // on the next row lasts one day and shows a single date.
        assertEquals("From " + day(SHORT, "2025-09-01") + " to " + day(SHORT, "2030-12-31"), text(row(list, 0), R.id.eventDateInterval));
        assertEquals(day(SHORT, "2030-03-12"), text(row(list, 1), R.id.eventDateInterval));

        events.findViewById(R.id.switchPrev).performClick();
        // Both tabs hold four rows, so the count cannot tell them apart; the wait keys on the
        // first past title instead.
        waitUntil("the past events", () -> "Christmas party 2025".equals(text(row(list, 0), R.id.eventTitle)));
        assertArrayEquals(new String[] {"Christmas party 2025", "Charity run 2024", "Safety week 2022",
            "Kick-off 2020"}, titles(list, R.id.eventTitle));
        // 0xFFFFFFFF is opaque white in ARGB, the text colour of the selected tab.
        assertEquals(0xFFFFFFFF, ((TextView) events.findViewById(R.id.switchPrev)).getCurrentTextColor());

        // Row 2 of the past tab is "Safety week 2022", so its slug travels in the detail intent.
        clickRow(list, 2);
        Intent detail = nextStartedIntent();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("safety-week-2022", detail.getStringExtra(EventDetailActivity.INTENT_EXTRA_ITEM_SLUG));
    }

    @Test
    public void eventDetailShowsTheEventAndOpensItsAddressOnAMap() {
        EventListActivity events = openFromHomeHeader(signIn(), 1, EventListActivity.class);
        // Row 1 of the future tab is the annual convention.
        clickRow(loadedList(events, R.id.listView, 4), 1);
        EventDetailActivity detail = openNext(EventDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        // The detail's fields are empty until its answer arrives, so the test waits for a
        // non-empty title before checking anything.
        waitUntil("the event", () -> text(screen, R.id.eventTitle).length() > 0);
        assertEquals("Annual convention 2030", text(screen, R.id.eventTitle));
        assertEquals("All employees are invited", text(screen, R.id.eventSubtitle));
        assertEquals(day(SHORT, "2030-03-12"), text(screen, R.id.eventDateInterval));
        assertEquals("Via Roma 1 - 20121 Milano", text(screen, R.id.eventAddress));
        assertTrue(page(detail.findViewById(R.id.eventText)).contains("The yearly meeting of the whole company"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.eventImage).getVisibility());

        // The map button is taken as the last child of the where area.
        ViewGroup where = detail.findViewById(R.id.whereInfoArea);
        where.getChildAt(where.getChildCount() - 1).performClick(); // the Map button
        Intent map = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // In the query, the address's " - " becomes a comma and its spaces become %20: "Via Roma 1
        // - 20121 Milano" turns into "Via%20Roma%201,20121%20Milano".
        assertEquals("https://www.google.com/maps/search/?api=1&query=Via%20Roma%201,20121%20Milano", map.getDataString());
    }

    @Test
    public void pressListAndDetailShowThePosts() {
        CommunicationListActivity press = openFromHomeHeader(signIn(), 3, CommunicationListActivity.class);
        // The seed holds six press posts, fewer than a page of twenty, so no load more row is
        // added.
        ListView list = loadedList(press, R.id.listView, 6);
        assertEquals("The new HR portal is online", text(row(list, 0), R.id.communicationTitle));
        assertEquals(day(FULL, "2025-11-04"), text(row(list, 0), R.id.communicationDate));
        assertEquals("Canteen opening hours", text(row(list, 5), R.id.communicationTitle));

        clickRow(list, 1);
        CommunicationDetailActivity detail = openNext(CommunicationDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        ImageView image = detail.findViewById(R.id.communicationImage);
        // The image loads apart from the text, so the test waits for both before asserting.
        waitUntil("the post and its image", () -> text(screen, R.id.communicationTitle).length() > 0 && image.getDrawable() != null);
        assertEquals("Holiday plan 2026", text(screen, R.id.communicationTitle));
        assertEquals("Please send your requests by 31 January", text(screen, R.id.communicationSubtitle));
        assertEquals(day(FULL, "2025-10-15"), text(screen, R.id.communicationDate));
        // The post body reaches the WebView as HTML markup, not as plain text.
        assertTrue(page(detail.findViewById(R.id.communicationText)).contains("<p>"));
    }

    // ---- rules

    @Test
    public void eventTabsAndPressPageTwentyAtATimeWithLoadMore() throws Exception {
        // The seed is edited before signIn, so the app's first requests already see the extra
        // items.
        server = HomeAndNewsTest.restartOn(server, tmp.getRoot().toPath(), data -> {
            JsonArray events = data.getAsJsonArray("events"), press = data.getAsJsonArray("press");
            // Starting at 10 keeps every day two digits long. This adds seventeen meetings,
            // 2031-01-10 to 2031-01-26, after every seed future event, giving 4 + 17 = 21 future
            // events: page one is 20 rows plus the load more row, and page two holds only Meeting
            // 26.
            for (int i = 10; i < 27; i++) {
                JsonObject e = events.get(0).getAsJsonObject().deepCopy();
                e.addProperty("id", 400 + i);
                e.addProperty("slug", "meeting-" + i);
                e.addProperty("title", "Meeting " + i);
                e.addProperty("from", "2031-01-" + i + " 09:00:00");
                e.addProperty("to", "2031-01-" + i + " 18:00:00");
                events.add(e);
            }
            // This adds fifteen notices dated 2023-01-10 to 2023-01-24. Shown newest first, page
            // one is the six seed posts plus Notice 24 down to Notice 11, which makes 20; page two
            // holds only Notice 10.
            for (int i = 10; i < 25; i++) {
                JsonObject p = press.get(0).getAsJsonObject().deepCopy();
                p.addProperty("id", 500 + i);
                p.addProperty("slug", "notice-" + i);
                p.addProperty("title", "Notice " + i);
                p.addProperty("date_post", "2023-01-" + i + " 10:00:00");
                press.add(p);
            }
        });
        HomeActivity home = signIn();
        EventListActivity events = openFromHomeHeader(home, 1, EventListActivity.class);
        ListView list = loadedList(events, R.id.listView, 21);
        assertNotNull(row(list, 20).findViewById(R.id.loadmore));
        clickRow(list, 20);
        // Page two replaces the load more row with its single event, so the count stays at 21.
        waitUntil("future page 2", () -> row(list, 20).findViewById(R.id.loadmore) == null);
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Meeting 26", text(row(list, 20), R.id.eventTitle));
        // The page two rows loaded earlier survive a trip to the past tab and back, with no load
        // more row restored.
        events.findViewById(R.id.switchPrev).performClick();
        waitUntil("the past tab", () -> list.getAdapter().getCount() == 4);
        assertEquals("Kick-off 2020", text(row(list, 3), R.id.eventTitle));
        events.findViewById(R.id.switchNext).performClick();
        waitUntil("the future tab again", () -> list.getAdapter().getCount() == 21);
        assertEquals("Meeting 26", text(row(list, 20), R.id.eventTitle));

        // The same home screen is reused, so the press list opens from the home feed already
        // loaded.
        ListView press = loadedList(openFromHomeHeader(home, 3, CommunicationListActivity.class), R.id.listView, 21);
        assertNotNull(row(press, 20).findViewById(R.id.loadmore));
        clickRow(press, 20);
        waitUntil("press page 2", () -> row(press, 20).findViewById(R.id.loadmore) == null);
        assertEquals(21, press.getAdapter().getCount());
        assertEquals("Notice 10", text(row(press, 20), R.id.communicationTitle));
    }

    @Test
    public void eventTabsSwitchedOrTappedAgainBeforeTheirAnswersKeepTheirOwnRows() throws Exception {
        // The counts below show that every copy of events[0] lands in the future tab: 4 + 37 = 41
        // future events, paged as 20 + 20 + 1.
        server = HomeAndNewsTest.restartOn(server, tmp.getRoot().toPath(), data -> {
            JsonArray events = data.getAsJsonArray("events");
            for (int i = 0; i < 37; i++) events.add(events.get(0).getAsJsonObject().deepCopy());
        });
        EventListActivity events = openFromHomeHeader(signIn(), 1, EventListActivity.class);
        ListView list = loadedList(events, R.id.listView, 21);
        // The answers come in while the user taps load more, goes to the past tab and back: each is
        // handled, in that order, only then.
        clickRow(list, 20);
        // The pauses let the tab taps land while the load more request is still unanswered.
        Thread.sleep(300);
        events.findViewById(R.id.switchPrev).performClick();
        assertNotNull(row(list, 20).findViewById(R.id.loadmore)); // the future rows stay until the past ones come
        Thread.sleep(300);
        events.findViewById(R.id.switchNext).performClick(); // page 2 is on its way: nothing more is asked
        // 41 means 40 events plus the load more row: page two was appended exactly once, despite
        // the tab switches.
        waitUntil("future page 2", () -> list.getAdapter().getCount() == 41);
        // The first row is unchanged, which shows page two was added after page one rather than
        // replacing it.
        assertEquals("Photo exhibition: sixty years of work", text(row(list, 0), R.id.eventTitle));
        assertNotNull(row(list, 40).findViewById(R.id.loadmore));

        clickRow(list, 40);
        clickRow(list, 40); // a second tap while page 3 is on its way asks nothing more
        waitUntil("future page 3", () -> row(list, 40).findViewById(R.id.loadmore) == null);
        events.findViewById(R.id.switchPrev).performClick();
        waitUntil("the past tab", () -> list.getAdapter().getCount() == 4);
        events.findViewById(R.id.switchNext).performClick();
        // After page three the list holds all 41 events, with no load more row left at the end.
        waitUntil("the future tab again", () -> list.getAdapter().getCount() == 41 && row(list, 40).findViewById(R.id.loadmore) == null);
    }

    @Test
    public void eventVideoRowsAndCoversEmbedTheirPlayer() {
        EventListActivity events = openFromHomeHeader(signIn(), 1, EventListActivity.class);
        ListView list = loadedList(events, R.id.listView, 4);
        // The player URL carries the device language, lowercased, as its hl parameter.
        String lang = events.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        String youtube = "https://www.youtube.com/embed/dQw4w9WgXcQ?fs=1&hl=" + lang + "&rel=0";
        assertEquals(youtube, shadowOf((WebView) row(list, 2).findViewById(R.id.video)).getLastLoadedUrl());
        // The convention row has no video, so its row has no player view at all.
        assertNull(row(list, 1).findViewById(R.id.video));

        clickRow(list, 2);
        EventDetailActivity detail = openNext(EventDetailActivity.class);
        ViewGroup player = detail.findViewById(R.id.video);
        // The detail adds its player as one WebView child of the video container.
        waitUntil("the player", () -> player.getChildCount() == 1);
        assertEquals(youtube, shadowOf((WebView) player.getChildAt(0)).getLastLoadedUrl());
        // When the video is the cover, the event image is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.eventImage).getVisibility());

        // The list screen still exists behind the detail, so its tab can be tapped directly.
        events.findViewById(R.id.switchPrev).performClick();
        waitUntil("the past events", () -> "Charity run 2024".equals(text(row(list, 1), R.id.eventTitle)));
        assertEquals("https://player.vimeo.com/video/76979871",
                shadowOf((WebView) row(list, 1).findViewById(R.id.video)).getLastLoadedUrl());
    }

    @Test
    public void serverErrorsOnEventAndPressScreensShowTheServersMessage() throws Exception {
        HomeActivity home = signIn();
        // The session ends only after sign-in, so signing in works and every later call gets the
        // expired answer.
        HomeAndNewsTest.revokeToken(server);
        openFromHomeHeader(home, 1, EventListActivity.class);
        assertAlert(EXPIRED);
        // Home row 1 is the events section and row 3 the press section, so these clicks open the
        // two detail screens.
        clickRow(home.findViewById(R.id.home_stream), 1);
        openNext(EventDetailActivity.class);
        assertAlert(EXPIRED);
        openFromHomeHeader(home, 3, CommunicationListActivity.class);
        assertAlert(EXPIRED);
        clickRow(home.findViewById(R.id.home_stream), 3);
        openNext(CommunicationDetailActivity.class);
        assertAlert(EXPIRED);
    }
}
