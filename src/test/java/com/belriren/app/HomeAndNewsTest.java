/*
 * Robolectric tests for the home feed, the menu, the bottom bar and the news screens, plus static
 * helpers that EventsAndPressTest imports. Tests sign in, click views and check either the started
 * intents or the activities they open. Some tests first call restartOn to rebuild the server on
 * seed data edited for that test. Others call revokeToken after sign-in, so each later request
 * gets the expired-session answer that assertAlert checks. Rows are read through adapter-built
 * views with row and text, and expected dates come from day in the default locale's DateFormat
 * styles.
 */
package com.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.text.DateFormat.FULL;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.text.DateFormat.SHORT;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belriren.app.social.SocialListActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.intranet.IntranetServer;

public class HomeAndNewsTest extends AppTestSupport {
    /**
     * This is the alert text expected after revokeToken, shared with EventsAndPressTest by static
     * import.
     */
    static final String EXPIRED = "Session expired: please sign in again";
    /**
     * Gives each test a fresh folder for the data.json that restartOn writes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // ---- helpers, also used by EventsAndPressTest

    /** Restarts the stand-in (before sign-in) on a copy of the seed data that `change` edits. */
    static IntranetServer restartOn(IntranetServer old, Path dir, Consumer<JsonObject> change) throws Exception {
        // The seed path is relative to the working directory, so the tests must run from the
        // project root.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/intranet/data.json"))).getAsJsonObject();
        // `change` edits the parsed tree in place, and its edits are what the restarted server
        // serves.
        change.accept(data);
        Path file = dir.resolve("data.json");
        Files.writeString(file, data.toString());
        // The old server is stopped before a new one starts on the edited copy.
        old.stop();
        IntranetServer server = IntranetServer.start(0, file);
        // commit, not apply, stores the new address at once, before the caller signs in.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(SplashActivity.PREF_API_ENDPOINT_BASE_URL, server.baseUrl()).commit();
        // Callers assign the result to `server`, so revokeToken and the baseUrl checks reach the
        // new server.
        return server;
    }

    /** Ends the app's session on the server (as a sign-out elsewhere would): later calls get an error answer. */
    static void revokeToken(IntranetServer server) throws Exception {
        // baseUrl() is joined straight to the path, here and in "files/whistleblowing.pdf" below,
        // so it ends with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "logout").openConnection();
        c.setRequestMethod("POST");
        // It sends the app's own token, so the session that ends is the one the app is using.
        c.setRequestProperty("Authorization", "Bearer " + RequestQueueSingleton.getInstance(app()).getRequestToken());
        // getResponseCode sends the request, and any answer other than 200 fails the test here.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    static View row(ListView list, int position) {
        // Passing no view to recycle builds a new row on every call, so rows not laid out can be
        // read too. Clicks on it run only the listeners the adapter set.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        // The view must hold a TextView with that id; otherwise the cast or the call fails with an
        // exception.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the error dialog, checks its message and clears it. */
    static void assertAlert(String message) {
        // ProgressDialog is a subclass of AlertDialog, so a loading spinner can be the latest
        // dialog; only a non-progress dialog counts here.
        waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Resetting makes the next assertAlert wait for a new dialog and lets later assertNull
        // checks see none.
        ShadowAlertDialog.reset();
    }

    /** A yyyy-mm-dd day as the app shows it, in a DateFormat style. */
    static String day(int style, String day) {
        // Date.valueOf parses yyyy-mm-dd as a local day and throws IllegalArgumentException on
        // anything else. For example, day(SHORT, "2030-03-12") gives that day in the default
        // locale's short form.
        return DateFormat.getDateInstance(style).format(Date.valueOf(day));
    }

    /** The page a WebView makes of its last loadData: a data: URL, base64 or else percent-encoded and cut at its '#', in US-ASCII unless its type says utf-8. */
    static String page(WebView view) {
        ShadowWebView.LoadData d = shadowOf(view).getLastLoadData();
        // Base64 data goes through the MIME decoder. Other data loses everything from its first
        // '#' before percent-decoding: "a%23b#x" becomes "a#b". The result is re-encoded as UTF-8
        // so the next line can read it back.
        byte[] bytes = "base64".equals(d.encoding) ? Base64.getMimeDecoder().decode(d.data) : Uri.decode(d.data.split("#")[0]).getBytes(UTF_8);
        // Only a mime type ending in "charset=utf-8" is read as UTF-8. Under US-ASCII, any byte
        // above 127 turns into U+FFFD.
        return new String(bytes, d.mimeType.endsWith("charset=utf-8") ? UTF_8 : US_ASCII);
    }

    static ListView loadedList(android.app.Activity activity, int id, int rows) {
        ListView list = activity.findViewById(id);
        // The count must match exactly, so a list that grows past `rows` keeps the wait going.
        waitUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    // ---- jobs

    @Test
    public void homeFeedShowsEachSectionOpensItsRowsAndHeadersAndKeepsTheFeed() throws Exception {
        HomeActivity home = signIn();
        ListView stream = home.findViewById(R.id.home_stream);
        // There is one expected row per section, in feed order: header, title and date. The
        // gallery date is fixed text rather than a DateFormat string, and the documents row has no
        // date.
        String[][] rows = {
            {"News", "Anniversary celebration", day(FULL, "2025-12-04")},
            {"Events", "Photo exhibition: sixty years of work", "From " + day(SHORT, "2025-09-01") + " to " + day(SHORT, "2030-12-31")},
            {"Gallery", "Christmas party 2025", "19 December 2025"},
            {"Press", "The new HR portal is online", day(FULL, "2025-11-04")},
            {"Documents", "Whistleblowing procedure", ""}};
        assertEquals(rows.length, stream.getAdapter().getCount());
        Class<?>[] lists = {NewsListActivity.class, EventListActivity.class, ArchiveActivity.class,
            CommunicationListActivity.class, DocumentListActivity.class};
        // A header click opens the list screen at the same index in `lists`.
        for (int i = 0; i < rows.length; i++) {
            View row = row(stream, i);
            assertEquals(rows[i][0], text(row, R.id.type_header));
            assertEquals(rows[i][1], text(row, R.id.item_title));
            assertEquals(rows[i][2], text(row, R.id.item_date));
            row.findViewById(R.id.type_header).performClick();
            assertEquals(lists[i].getName(), nextStartedIntent().getComponent().getClassName());
        }

        clickRow(stream, 0);
        assertEquals("anniversary-celebration", nextStartedIntent().getStringExtra(NewsDetailActivity.INTENT_EXTRA_ITEM_SLUG));
        clickRow(stream, 1);
        Intent event = nextStartedIntent();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("photo-exhibition", event.getStringExtra(EventDetailActivity.INTENT_EXTRA_ITEM_SLUG));
        clickRow(stream, 2);
        GalleryActivity gallery = openNext(GalleryActivity.class);
        // The gallery id arrives as the string "13", not as a number.
        assertEquals("13", gallery.getIntent().getStringExtra(GalleryActivity.INTENT_EXTRA_GALLERY_ID));
        assertEquals("Christmas party 2025", text(gallery.getWindow().getDecorView(), R.id.galleryTitle));
        clickRow(stream, 3);
        Intent press = nextStartedIntent();
        assertEquals(CommunicationDetailActivity.class.getName(), press.getComponent().getClassName());
        assertEquals("new-hr-portal", press.getStringExtra(CommunicationDetailActivity.INTENT_EXTRA_ITEM_SLUG));
        clickRow(stream, 4);
        Intent document = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        // The document opens as a plain view of its file URL on the server.
        assertEquals(server.baseUrl() + "files/whistleblowing.pdf", document.getDataString());

        // Back home through the news list's bottom bar: the kept feed is shown, nothing is asked
        // (the session is over, so any request would end in an error dialog).
        row(stream, 0).findViewById(R.id.type_header).performClick();
        NewsListActivity news = openNext(NewsListActivity.class);
        // 21 rows is a full page of 20 plus the load more row.
        loadedList(news, R.id.listView, 21);
        // The session ends only once the list is loaded, so any request made later would fail.
        revokeToken(server);
        news.findViewById(R.id.bottombar_home).performClick();
        HomeActivity again = openNext(HomeActivity.class);
        ListView kept = loadedList(again, R.id.home_stream, 5);
        assertEquals("Whistleblowing procedure", text(row(kept, 4), R.id.item_title));
        // No dialog at all may appear, neither an error alert nor a progress dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuShowsTheUserAndEachEntryOpensItsScreen() {
        HomeActivity home = signIn();
        Class<?>[] screens = {NewsListActivity.class, EventListActivity.class, ArchiveActivity.class, HrPortalActivity.class,
            SocialListActivity.class, OurMoodActivity.class, ProfileActivity.class, SearchActivity.class};
        // These are the result codes the menu returns, one per entry, in menu order.
        int[] codes = {111, 121, 131, 141, 151, 161, 171, 181};
        // The loop runs one extra time, at i == screens.length, to test the close button.
        for (int i = 0; i <= screens.length; i++) {
            home.findViewById(R.id.topbar_menu).performClick();
            Intent request = nextStartedIntent();
            MenuActivity menu = open(request);
            assertEquals("Mario Rossi", text(menu.getWindow().getDecorView(), R.id.profileName));
            assertEquals(USER, text(menu.getWindow().getDecorView(), R.id.profileEmail));
            assertEquals(View.VISIBLE, menu.findViewById(R.id.profileImage).getVisibility());
            assertEquals(View.INVISIBLE, menu.findViewById(R.id.profileLetters).getVisibility());
            ListView entries = menu.findViewById(R.id.menu_list);
            assertEquals(8, entries.getAdapter().getCount());
            if (i == screens.length) { // the close button
                ViewGroup root = (ViewGroup) entries.getParent();
                // The close button is taken as the last child of the list's parent.
                root.getChildAt(root.getChildCount() - 1).performClick();
                assertTrue(menu.isFinishing());
                assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
                break;
            }
            clickRow(entries, i);
            assertTrue(menu.isFinishing());
            assertEquals(codes[i], shadowOf(menu).getResultCode());
            // The menu's result is handed back to home as the platform would deliver it, and home
            // then starts the chosen screen.
            shadowOf(home).receiveResult(request, codes[i], null);
            assertEquals(screens[i].getName(), nextStartedIntent().getComponent().getClassName());
        }
        // After the close, no activity is waiting to start.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void bottomBarOpensEachScreenAndIgnoresTheActiveItem() {
        HomeActivity home = signIn();
        int blue = home.getResources().getColor(R.color.blue_1372ad), gray = home.getResources().getColor(R.color.gray_999999);
        // The current screen's item is blue and every other item is gray.
        assertEquals(blue, ((TextView) home.findViewById(R.id.bottombar_home)).getCurrentTextColor());
        assertEquals(gray, ((TextView) home.findViewById(R.id.bottombar_news)).getCurrentTextColor());
        home.findViewById(R.id.bottombar_home).performClick();
        // Tapping the item of the current screen starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());

        int[] items = {R.id.bottombar_hrportal, R.id.bottombar_social, R.id.bottombar_addressbook};
        Class<?>[] screens = {HrPortalActivity.class, SocialListActivity.class, AddressBookListActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), nextStartedIntent().getComponent().getClassName());
        }
        home.findViewById(R.id.bottombar_news).performClick();
        NewsListActivity news = openNext(NewsListActivity.class);
        // On the news screen the colours swap: news is blue and home is gray.
        assertEquals(blue, ((TextView) news.findViewById(R.id.bottombar_news)).getCurrentTextColor());
        assertEquals(gray, ((TextView) news.findViewById(R.id.bottombar_home)).getCurrentTextColor());
        news.findViewById(R.id.bottombar_news).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        news.findViewById(R.id.bottombar_home).performClick();
        assertEquals(HomeActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void newsListShowsPagesOfTwentyNewestFirstAndOpensADetail() {
        HomeActivity home = signIn();
        home.findViewById(R.id.bottombar_news).performClick();
        NewsListActivity news = openNext(NewsListActivity.class);
        ListView list = loadedList(news, R.id.listView, 21);
        assertEquals("Anniversary celebration", text(row(list, 0), R.id.newsTitle));
        assertEquals(day(FULL, "2025-12-04"), text(row(list, 0), R.id.newsDate));
        assertEquals("Customer satisfaction survey", text(row(list, 1), R.id.newsTitle));
        assertNotNull(row(list, 0).findViewById(R.id.thumbnail));
        assertNotNull(row(list, 5).findViewById(R.id.video)); // Summer concert: a YouTube cover
        assertNotNull(row(list, 20).findViewById(R.id.loadmore));

        clickRow(list, 20);
        clickRow(list, 20); // a second tap while page 2 is on its way asks nothing more
        // The seed has 25 posts, so page two brings 5. That is fewer than 20, so no load more row
        // follows: 20 + 5 = 25.
        waitUntil("page 2", () -> list.getAdapter().getCount() == 25);
        assertEquals("New year kick-off meeting", text(row(list, 24), R.id.newsTitle));

        clickRow(list, 1);
        NewsDetailActivity detail = openNext(NewsDetailActivity.class);
        assertEquals("customer-satisfaction-survey", detail.getIntent().getStringExtra(NewsDetailActivity.INTENT_EXTRA_ITEM_SLUG));
        waitUntil("the post", () -> text(detail.getWindow().getDecorView(), R.id.newsTitle).length() > 0);
        assertEquals(25, list.getAdapter().getCount()); // page 2 came once
    }

    /** Opens the newest post from the home feed and waits for it. */
    private NewsDetailActivity openNewestNews(HomeActivity home) {
        // Row 0 of the home feed is the newest post, and its title fills in only after the
        // detail's answer arrives.
        clickRow(home.findViewById(R.id.home_stream), 0);
        NewsDetailActivity detail = openNext(NewsDetailActivity.class);
        TextView title = detail.findViewById(R.id.newsTitle);
        waitUntil("the post", () -> title.getText().length() > 0);
        return detail;
    }

    @Test
    public void newsDetailShowsThePostAndLikesAndSharesIt() {
        HomeActivity home = signIn();
        NewsDetailActivity detail = openNewestNews(home);
        View screen = detail.getWindow().getDecorView();
        assertEquals("Anniversary celebration", text(screen, R.id.newsTitle));
        assertEquals("Sixty years of our company", text(screen, R.id.newsSubtitle));
        assertEquals(day(FULL, "2025-12-04"), text(screen, R.id.newsDate));
        assertTrue(page(detail.findViewById(R.id.newsText)).contains("<p>Sixty years of our company.</p>"));
        assertEquals("Like", text(screen, R.id.news_like_button));
        assertEquals("3", text(screen, R.id.news_likes));

        detail.findViewById(R.id.newsImage).performClick();
        Intent zoom = nextStartedIntent();
        assertEquals(GalleryItemZoomActivity.class.getName(), zoom.getComponent().getClassName());
        // Tapping the image opens the zoom screen on the image's URL.
        assertEquals(server.baseUrl() + "images/green.png", zoom.getDataString());

        detail.findViewById(R.id.news_like_button).performClick();
        // A like turns the button into "Unlike" and raises the count from 3 to 4.
        waitUntil("the like", () -> "Unlike".equals(text(screen, R.id.news_like_button)));
        assertEquals("4", text(screen, R.id.news_likes));
        NewsDetailActivity reopened = openNewestNews(home); // the server keeps the like
        View again = reopened.getWindow().getDecorView();
        assertEquals("Unlike", text(again, R.id.news_like_button));
        assertEquals("4", text(again, R.id.news_likes));
        reopened.findViewById(R.id.news_like_button).performClick();
        waitUntil("the unlike", () -> "Like".equals(text(again, R.id.news_like_button)));
        assertEquals("3", text(again, R.id.news_likes));

        ArrayList<View> share = new ArrayList<>();
        // The share button is found by its visible text, and the first match is tapped.
        screen.findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        SocialListActivity social = openNext(SocialListActivity.class);
        ListView stream = social.findViewById(android.R.id.list);
        // The social stream loads after it opens, so the test waits for a first row.
        waitUntil("the social stream", () -> stream.getAdapter().getCount() > 0);
        assertEquals("Anniversary celebration", text(row(stream, 0), R.id.title));
    }

    // ---- rules

    @Test
    public void withoutAPhotoTheTopBarAndMenuShowTheInitials() throws Exception {
        // An empty image field on the signed-in user leaves no photo to show.
        server = restartOn(server, tmp.getRoot().toPath(),
                data -> data.getAsJsonArray("customers").get(0).getAsJsonObject().addProperty("image", ""));
        HomeActivity home = signIn();
        // The top bar shows the user's initials instead.
        assertEquals("MR", text(home.getWindow().getDecorView(), R.id.topbar_profile_noimg));
        home.findViewById(R.id.topbar_menu).performClick();
        MenuActivity menu = openNext(MenuActivity.class);
        assertEquals("MR", text(menu.getWindow().getDecorView(), R.id.profileLetters));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.profileLetters).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.profileImage).getVisibility());
    }

    @Test
    public void aPageOfExactlyTwentyShowsLoadMoreAndAnEmptyNextPageRemovesIt() throws Exception {
        server = restartOn(server, tmp.getRoot().toPath(), data -> {
            // Removing 5 of the 25 posts leaves exactly 20, one full page.
            for (int i = 0; i < 5; i++) data.getAsJsonArray("news").remove(0);
        });
        signIn().findViewById(R.id.bottombar_news).performClick();
        // A full first page still gets a load more row, because only the next answer shows whether
        // more posts exist: 20 + 1 = 21.
        ListView list = loadedList(openNext(NewsListActivity.class), R.id.listView, 21);
        clickRow(list, 20);
        // The empty page two takes the load more row away, which leaves the 20 posts.
        waitUntil("the empty page 2", () -> list.getAdapter().getCount() == 20);
        assertNotNull(row(list, 19).findViewById(R.id.newsTitle));
    }

    @Test
    public void videoRowsAndCoversEmbedTheirPlayer() {
        HomeActivity home = signIn();
        home.findViewById(R.id.bottombar_news).performClick();
        ListView list = loadedList(openNext(NewsListActivity.class), R.id.listView, 21);
        String lang = home.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        String youtube = "https://www.youtube.com/embed/dQw4w9WgXcQ?fs=1&hl=" + lang + "&rel=0";
        // Rows 5, 11 and 19 each embed a different kind of player, and row 6 has none.
        assertEquals(youtube, shadowOf((WebView) row(list, 5).findViewById(R.id.video)).getLastLoadedUrl());
        assertEquals("https://player.vimeo.com/video/76979871",
                shadowOf((WebView) row(list, 11).findViewById(R.id.video)).getLastLoadedUrl());
        assertEquals("https://web.microsoftstream.com/embed/video/a1b2c3d4-0000-4000-8000-00000000cafe?autoplay=false",
                shadowOf((WebView) row(list, 19).findViewById(R.id.video)).getLastLoadedUrl());
        assertNull(row(list, 6).findViewById(R.id.video));

        clickRow(list, 5);
        NewsDetailActivity detail = openNext(NewsDetailActivity.class);
        ViewGroup player = detail.findViewById(R.id.video);
        waitUntil("the player", () -> player.getChildCount() == 1);
        assertEquals(youtube, shadowOf((WebView) player.getChildAt(0)).getLastLoadedUrl());
        // With a video as the cover, the image is hidden, and tapping it starts no zoom.
        assertEquals(View.GONE, detail.findViewById(R.id.newsImage).getVisibility());
        detail.findViewById(R.id.newsImage).performClick(); // no image to zoom
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aDateThatDoesNotParseIsLeftBlankAndTheRestShown() throws Exception {
        server = restartOn(server, tmp.getRoot().toPath(), data -> {
            // The assertions show these entries are the posts the home feed shows: news[24] is the
            // newest post, events[3] is home row 1 and press[0] is home row 3.
            data.getAsJsonArray("news").get(24).getAsJsonObject().addProperty("date_post", "2025-12-xx 09:25:00");
            data.getAsJsonArray("events").get(3).getAsJsonObject().addProperty("from", "2025-09-xx 08:00:00");
            data.getAsJsonArray("press").get(0).getAsJsonObject().addProperty("date_post", "");
        });
        HomeActivity home = signIn();
        ListView stream = home.findViewById(R.id.home_stream);
        assertEquals("Anniversary celebration", text(row(stream, 0), R.id.item_title));
        assertEquals("", text(row(stream, 0), R.id.item_date));
        // The empty start date leaves the template's two spaces in "From  to", and the end date is
        // still shown.
        assertEquals("From  to " + day(SHORT, "2030-12-31"), text(row(stream, 1), R.id.item_date));

        clickRow(stream, 1);
        EventDetailActivity event = openNext(EventDetailActivity.class);
        TextView dates = event.findViewById(R.id.eventDateInterval);
        waitUntil("the event", () -> dates.getText().length() > 0);
        assertEquals("From  to " + day(SHORT, "2030-12-31"), dates.getText().toString());

        NewsDetailActivity detail = openNewestNews(home);
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.newsDate));
        assertEquals("Sixty years of our company", text(detail.getWindow().getDecorView(), R.id.newsSubtitle));

        home.findViewById(R.id.bottombar_news).performClick();
        ListView list = loadedList(openNext(NewsListActivity.class), R.id.listView, 21);
        assertEquals("Anniversary celebration", text(row(list, 0), R.id.newsTitle));
        assertEquals("", text(row(list, 0), R.id.newsDate));

        row(stream, 1).findViewById(R.id.type_header).performClick();
        ListView events = loadedList(openNext(EventListActivity.class), R.id.listView, 4);
        assertEquals("From  to " + day(SHORT, "2030-12-31"), text(row(events, 0), R.id.eventDateInterval));
        row(stream, 3).findViewById(R.id.type_header).performClick();
        ListView press = loadedList(openNext(CommunicationListActivity.class), R.id.listView, 6);
        // Without a date, the press post moves from row 0 to the last row, 5.
        assertEquals("The new HR portal is online", text(row(press, 5), R.id.communicationTitle));
        assertEquals("", text(row(press, 5), R.id.communicationDate));
    }

    @Test
    public void aHomeFeedThatFailedIsAskedAgainAtTheNextSignIn() throws Exception {
        launch();
        // The session ends before home opens, so its feed request gets the expired answer.
        Intent home = nextStartedIntent();
        revokeToken(server);
        open(home);
        assertAlert(EXPIRED);
        // The next sign-in asks for the feed again and shows all five sections.
        assertEquals(5, ((ListView) signIn().findViewById(R.id.home_stream)).getCount());
    }

    @Test
    public void postTextsWithHashesPercentsAndAccentsAreShownWhole() throws Exception {
        // The body holds an accented letter, a '%' and two '#'. page() cuts at a raw '#',
        // percent-decodes and reads US-ASCII unless utf-8 is declared, so the body comes back
        // whole only if the app encodes all three.
        String body = "<p>Caff\u00e8 for 100% of us, in <b style='color:#c00'>red</b>. #team</p>";
        server = restartOn(server, tmp.getRoot().toPath(), data -> {
            data.getAsJsonArray("news").get(24).getAsJsonObject().addProperty("description", body);
            data.getAsJsonArray("events").get(3).getAsJsonObject().addProperty("description", body);
            data.getAsJsonArray("press").get(0).getAsJsonObject().addProperty("description", body);
        });
        HomeActivity home = signIn();
        assertTrue(page(openNewestNews(home).findViewById(R.id.newsText)).contains(body));
        clickRow(home.findViewById(R.id.home_stream), 1);
        WebView event = openNext(EventDetailActivity.class).findViewById(R.id.eventText);
        // The text arrives after the event's answer, so the test waits for the WebView to receive
        // data.
        waitUntil("the event's text", () -> shadowOf(event).getLastLoadData() != null);
        assertTrue(page(event).contains(body));
        clickRow(home.findViewById(R.id.home_stream), 3);
        WebView press = openNext(CommunicationDetailActivity.class).findViewById(R.id.communicationText);
        waitUntil("the press text", () -> shadowOf(press).getLastLoadData() != null);
        assertTrue(page(press).contains(body));
    }

    @Test
    public void postsWithoutThumbnailsAreListedAndVideoPostsWithoutThemShown() throws Exception {
        HomeActivity home = signIn();
        // One canned answer carries both an items list and an item, so list and detail requests
        // read the same body. The item has no thumbnail, and it has a video cover of one type with
        // no video address.
        HttpServer http = ArchiveAndSearchTest.answering("{\"statusCode\":200,\"items\":[{\"slug\":\"a\",\"title\":\"Concert\"}],"
                + "\"item\":{\"title\":\"Concert\",\"subtitle\":\"\",\"description\":\"\",\"use_video_as_cover\":\"1\",\"video_type\":\"vimeo\",\"id\":9,\"likes_count\":2}}");
        try {
            // The endpoint is set directly after sign-in, so the following requests go to this
            // server.
            GlobalData.configuredApiEndpointBaseUrl = ArchiveAndSearchTest.base(http);
            home.findViewById(R.id.bottombar_news).performClick();
            ListView list = loadedList(openNext(NewsListActivity.class), R.id.listView, 1);
            assertEquals("Concert", text(row(list, 0), R.id.newsTitle));
            clickRow(list, 0);
            View news = openNext(NewsDetailActivity.class).getWindow().getDecorView();
            // The likes count of "2" can only come from the canned item, so it marks the detail as
            // loaded.
            waitUntil("the post", () -> "2".equals(text(news, R.id.news_likes)));
            assertEquals("Concert", text(news, R.id.newsTitle));
            // The event detail is fed the same item and still shows its title.
            clickRow(home.findViewById(R.id.home_stream), 1);
            View event = openNext(EventDetailActivity.class).getWindow().getDecorView();
            waitUntil("the event", () -> "Concert".equals(text(event, R.id.eventTitle)));
        } finally {
            // stop(0) closes the server without delay, even when an assertion has failed.
            http.stop(0);
        }
    }

    @Test
    public void serverErrorsAreShownWithTheServersMessage() throws Exception {
        HomeActivity home = signIn();
        NewsDetailActivity detail = openNewestNews(home);
        revokeToken(server);
        // With the session ended, the like request fails.
        detail.findViewById(R.id.news_like_button).performClick();
        assertAlert(EXPIRED);
        // A failed like leaves the button on "Like".
        assertEquals("Like", text(detail.getWindow().getDecorView(), R.id.news_like_button));
        home.findViewById(R.id.bottombar_news).performClick();
        openNext(NewsListActivity.class);
        assertAlert(EXPIRED);
        clickRow(home.findViewById(R.id.home_stream), 0);
        openNext(NewsDetailActivity.class);
        assertAlert(EXPIRED);
    }
}
