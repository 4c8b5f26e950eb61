/*
 * Tests the archive, gallery, search and hashtag screens by driving the app as a user would: sign
 * in, open a screen through the top bar menu, tap rows and submit queries, then check the adapters
 * and the intents the app starts. Screens are reached through chooseInMenu, which opens
 * MenuActivity, taps a row and hands the menu's result code back to the opener with receiveResult;
 * the opener then starts the chosen screen. Tests that need answers the intranet server lacks
 * start a one-answer HttpServer with answering and point GlobalData.configuredApiEndpointBaseUrl
 * at it after sign-in, stopping it in a finally block. chooseInMenu, answering and base are also
 * used by AddressBookTest.
 */
package com.belriren.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belriren.app.social.SocialDetailActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ArchiveAndSearchTest extends AppTestSupport {
    /**
     * These are row positions in the menu's list, not ids, so they have to follow the menu's
     * order.
     */
    static final int MENU_GALLERY = 2, MENU_OUR_MOOD = 5, MENU_SEARCH = 7;

    /** Opens a menu entry as the user does: top bar menu, the entry's row, its result handed to Home. */
    static <T extends Activity> T viaMenu(HomeActivity home, int row, Class<T> screen) {
        // The menu's result reaches Home, which then starts the screen; openNext checks that it is
        // of the expected type.
        chooseInMenu(home, row);
        return openNext(screen);
    }

    /** Top bar menu, the entry's row, and the menu's result handed back to the screen that opened it. */
    static void chooseInMenu(BaseActivity screen, int row) {
        // The menu is created from its recorded intent, a row is tapped, and the menu's result
        // code is handed back with no data; the receiving screen decides from the code alone what
        // to do next.
        screen.findViewById(R.id.topbar_menu).performClick();
        Intent menuIntent = nextStartedIntent();
        MenuActivity menu = open(menuIntent);
        clickRow(menu.findViewById(R.id.menu_list), row);
        shadowOf(screen).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
    }

    /** The text of one view in each row of a list, as the rows are drawn. */
    static List<String> column(AdapterView<?> list, int textId) {
        // Every adapter position is read through a freshly inflated row, so texts come out as
        // drawn, whether or not the row is on screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** What the WebView hands its client for a link: tapped or loaded without a gesture. */
    static WebResourceRequest link(String url, boolean tapped) {
        // Only hasGesture varies: the WebView client uses it to tell a user's tap from a load
        // started without one.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return tapped; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A server giving one fixed JSON answer to every call: answers the stand-in never gives. */
    public static HttpServer answering(String json) throws IOException {
        // Bound to loopback on port 0, so the system picks a free port; base() reads it back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path and method gets HTTP 200 and the same body, so a test signals a failure only
        // through the JSON's statusCode.
        http.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, which differs from the string's
            // length once non-ASCII characters appear.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }

    public static String base(HttpServer http) {
        // The URL ends in "/" because the app appends its API paths directly to the configured
        // base.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    ArchiveActivity openArchive() {
        ArchiveActivity archive = viaMenu(signIn(), MENU_GALLERY, ArchiveActivity.class);
        ListView list = archive.findViewById(R.id.archive_list);
        // The seed archive has six items: three photo galleries and three videos.
        waitUntil("the archive", () -> list.getAdapter().getCount() == 6);
        return archive;
    }

    SearchView submit(Activity screen, int searchId, String query) {
        SearchView search = screen.findViewById(searchId);
        // Passing true submits the query, so the search runs, not only the text-change listener.
        search.setQuery(query, true);
        return search;
    }

    @Test
    public void archiveSwitchesFilterBySearchAndAPhotoOpensItsGallery() {
        // Each switch shows one kind, searching filters only within the current switch and ignores
        // case, and cancel brings back the switch's full list of three.
        ArchiveActivity archive = openArchive();
        ListView list = archive.findViewById(R.id.archive_list);

        archive.findViewById(R.id.archive_switch_photos).performClick();
        assertEquals(Arrays.asList("Christmas party 2025", "Team building on the lake", "Charity run 2024"),
                column(list, R.id.archive_item_title));
        archive.findViewById(R.id.archive_switch_videos).performClick();
        assertEquals(Arrays.asList("Sixty years together", "Line 4 in action", "Message from the CEO"),
                column(list, R.id.archive_item_title));
        archive.findViewById(R.id.archive_switch_photos).performClick();
        // "CHAR" in capitals still matches the one photo title that contains "Char".
        submit(archive, R.id.archive_search, "CHAR");
        assertEquals(Arrays.asList("Charity run 2024"), column(list, R.id.archive_item_title));
        archive.findViewById(R.id.archive_cancel).performClick();
        assertEquals(3, list.getAdapter().getCount());

        // After cancel, the photo switch still holds, so row 1 is the lake gallery. Its id, title
        // and date are handed to the gallery as string extras.
        clickRow(list, 1);
        Intent gallery = nextStartedIntent();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("12", gallery.getStringExtra(GalleryActivity.INTENT_EXTRA_GALLERY_ID));
        assertEquals("Team building on the lake", gallery.getStringExtra(GalleryActivity.INTENT_EXTRA_TITLE));
        assertEquals("12 September 2024", gallery.getStringExtra(GalleryActivity.INTENT_EXTRA_SUBTITLE));
    }

    @Test
    public void archiveSearchAndCancelBeforeAnySwitchIsTappedWorkOnAll() {
        // Before any switch is tapped, search and cancel work on all six items.
        ArchiveActivity archive = openArchive();
        ListView list = archive.findViewById(R.id.archive_list);

        // Matching is a case-insensitive substring: "The" finds "Sixty years together" through the
        // letters inside "together", and results keep the list's order.
        submit(archive, R.id.archive_search, "The");
        assertEquals(Arrays.asList("Sixty years together", "Message from the CEO", "Team building on the lake"),
                column(list, R.id.archive_item_title));
        archive.findViewById(R.id.archive_cancel).performClick();
        assertEquals(6, list.getAdapter().getCount());

        // the query stays while another switch is chosen
        submit(archive, R.id.archive_search, "the");
        archive.findViewById(R.id.archive_switch_videos).performClick();
        assertEquals(Arrays.asList("Sixty years together", "Message from the CEO"), column(list, R.id.archive_item_title));
        // The only "lake" item is a photo, so among the videos nothing is left and the empty view
        // shows.
        submit(archive, R.id.archive_search, "lake");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(archive.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void galleryShowsThumbnailsPagesFromTheTappedOneZoomsAndShares() {
        ArchiveActivity archive = openArchive();
        clickRow(archive.findViewById(R.id.archive_list), 0);
        GalleryActivity gallery = openNext(GalleryActivity.class);
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // Gallery 13 has six thumbnails, laid out in two columns.
        waitUntil("the thumbnails", () -> grid.getAdapter().getCount() == 6);
        assertEquals("Christmas party 2025", ((TextView) gallery.findViewById(R.id.galleryTitle)).getText().toString());
        assertEquals(2, grid.getNumColumns());
        // The log call is made asynchronously, so it is awaited first and then counted: opening
        // the gallery must log exactly one show event for it.
        waitUntil("the gallery's log", () -> server.kept("log/add_nx_log").stream().anyMatch(l -> "documento_show_13".equals(l.get("type"))));
        assertEquals(1, server.kept("log/add_nx_log").stream().filter(l -> "documento_show_13".equals(l.get("type"))).count());

        // Tapping position 2 opens the pager at page 2 of 6. Pages are told apart by their
        // originalUrl argument, because fragments are created only around the current page.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        GalleryItemActivity pages = openNext(GalleryItemActivity.class);
        String original = server.baseUrl() + "images/orange.png";
        waitUntil("the tapped image's page", () -> pages.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> original.equals(f.getArguments().getString("originalUrl"))));
        assertEquals(2, pages.mPager.getCurrentItem());
        assertEquals(6, pages.mPager.getAdapter().getCount());
        Fragment page = pages.getSupportFragmentManager().getFragments().stream()
                .filter(f -> original.equals(f.getArguments().getString("originalUrl"))).findFirst().get();
        // In the seed, each thumbnail URL is the original plus "/tablet_detail".
        assertEquals(original + "/tablet_detail", page.getArguments().getString("thumbUrl"));

        // Tapping the image opens the original in the zoom WebView; the action button sends the
        // original's URL as ACTION_SEND text.
        page.getView().findViewById(R.id.gallery_item_image).performClick();
        GalleryItemZoomActivity zoom = openNext(GalleryItemZoomActivity.class);
        assertEquals(original, shadowOf((WebView) zoom.findViewById(R.id.webview)).getLastLoadedUrl());

        page.getView().findViewById(R.id.gallery_item_action).performClick();
        Intent share = nextStartedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(original, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryEntryWithoutTheThumbnailKeyIsLeftOut() throws IOException {
        ArchiveActivity archive = openArchive();
        String img = server.baseUrl() + "images/";
        // Three images: one with only "origin", one with both keys, one with no thumbs at all.
        // Only the one with "tablet_detail" reaches the grid.
        HttpServer http = answering("{\"statusCode\":200,\"item\":{\"images\":["
                + "{\"image_preview_thumbs\":{\"origin\":\"" + img + "red.png\"}},"
                + "{\"image_preview_thumbs\":{\"tablet_detail\":\"" + img + "blue.png/tablet_detail\",\"origin\":\"" + img + "blue.png\"}},"
                + "{\"no_thumbs\":1}]}}");
        try {
            // The base URL is switched after the archive has loaded, so only the gallery's call
            // goes to this server.
            GlobalData.configuredApiEndpointBaseUrl = base(http);
            clickRow(archive.findViewById(R.id.archive_list), 0);
            GalleryActivity gallery = openNext(GalleryActivity.class);
            GridView grid = gallery.findViewById(R.id.gallery_grid);
            waitUntil("the thumbnails", () -> !grid.getAdapter().isEmpty());
            assertEquals(1, grid.getAdapter().getCount());

            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            Intent pages = nextStartedIntent();
            // The thumb and original lists stay index-aligned after the skipped entries: index 0
            // is the same image in both.
            assertEquals(Arrays.asList(img + "blue.png/tablet_detail"), pages.getStringArrayListExtra(GalleryItemActivity.INTENT_EXTRA_THUMB_URLS));
            // the tapped thumbnail's page zooms and shares that image's original, not another's
            assertEquals(Arrays.asList(img + "blue.png"), pages.getStringArrayListExtra(GalleryItemActivity.INTENT_EXTRA_ORIG_URLS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void searchListsTypedResultsThatOpenTheirScreens() {
        SearchActivity search = viaMenu(signIn(), MENU_SEARCH, SearchActivity.class);
        ListView list = search.findViewById(android.R.id.list);

        // "hr" matches seven results of five kinds. The label comes from each result's type, and
        // each kind opens its own screen with the slug as an extra.
        submit(search, R.id.search_view, "hr");
        waitUntil("the results", () -> list.getAdapter().getCount() == 7);
        assertEquals(Arrays.asList("News", "Events", "Events", "Press", "Press", "Press", "Photos"),
                column(list, R.id.search_item_type));
        assertEquals("The new HR portal is online", column(list, R.id.search_item_title).get(3));

        clickRow(list, 0);
        assertEquals("new-partnership-signed", nextStartedIntent().getStringExtra("com.belriren.app.item_slug"));
        clickRow(list, 1);
        Intent event = nextStartedIntent();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("christmas-party-2030", event.getStringExtra("com.belriren.app.item_slug"));
        clickRow(list, 3);
        Intent press = nextStartedIntent();
        assertEquals(CommunicationDetailActivity.class.getName(), press.getComponent().getClassName());
        assertEquals("new-hr-portal", press.getStringExtra("com.belriren.app.item_slug"));
        // A photo result opens the gallery with its id and title, as an archive row does.
        clickRow(list, 6);
        Intent gallery = nextStartedIntent();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("13", gallery.getStringExtra(GalleryActivity.INTENT_EXTRA_GALLERY_ID));
        assertEquals("Christmas party 2025", gallery.getStringExtra(GalleryActivity.INTENT_EXTRA_TITLE));

        // A new query replaces the old results. The one institutional document opens its file URL
        // with ACTION_VIEW, outside the app.
        submit(search, R.id.search_view, "HANDBOOK");
        waitUntil("the new results", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Institutional"), column(list, R.id.search_item_type));
        clickRow(list, 0);
        Intent document = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals(server.baseUrl() + "files/safety-handbook.pdf", document.getDataString());

        // Cancel empties both the results and the query.
        search.findViewById(R.id.search_cancel).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", ((SearchView) search.findViewById(R.id.search_view)).getQuery().toString());
    }

    @Test
    public void documentsPagedByTwentyEndWithLoadMoreAndASearchLeavesItOut() throws IOException {
        HomeActivity home = signIn();
        StringBuilder items = new StringBuilder();
        // Twenty items make a full page, so the list adds a load-more row at position 20, which
        // brings the count to 21.
        for (int i = 1; i <= 20; i++) items.append(i > 1 ? "," : "").append("{\"title\":\"Form " + i + "\"}");
        HttpServer http = answering("{\"statusCode\":200,\"items\":[" + items + "]}");
        try {
            GlobalData.configuredApiEndpointBaseUrl = base(http);
            // The type header of home stream row 4 opens the document list, which then loads from
            // the one-answer server.
            HomeAndNewsTest.row(home.findViewById(R.id.home_stream), 4).findViewById(R.id.type_header).performClick();
            DocumentListActivity documents = openNext(DocumentListActivity.class);
            ListView list = documents.findViewById(android.R.id.list);
            waitUntil("the documents", () -> list.getAdapter().getCount() == 21);
            assertTrue(HomeAndNewsTest.row(list, 20).findViewById(R.id.loadmore) != null);
            submit(documents, R.id.documentlist_search, "form 2");
            // The search drops the load-more row and matches by substring: "form 2" finds Form 2
            // and Form 20 but not Form 12, which has "m 1" where the query has "m 2".
            assertEquals(Arrays.asList("Form 2", "Form 20"), column(list, R.id.archive_item_title));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void searchResultsOfUnknownTypeHaveNoLabelAndOpenNothing() throws IOException {
        SearchActivity search = viaMenu(signIn(), MENU_SEARCH, SearchActivity.class);
        ListView list = search.findViewById(android.R.id.list);
        // The answer holds an unknown type, a string in place of an object, and a known news item.
        // The string entry is left out, so two rows remain.
        HttpServer http = answering("{\"statusCode\":200,\"items\":[{\"type\":\"podcast\",\"title\":\"Episode 1\",\"slug\":\"ep-1\"},"
                + "\"not an object\",{\"type\":\"news\",\"title\":\"Known\",\"slug\":\"known\"}]}");
        try {
            GlobalData.configuredApiEndpointBaseUrl = base(http);
            submit(search, R.id.search_view, "episode");
            waitUntil("the results", () -> list.getAdapter().getCount() == 2);
            assertEquals(Arrays.asList("", "News"), column(list, R.id.search_item_type));
            assertEquals(Arrays.asList("Episode 1", "Known"), column(list, R.id.search_item_title));
            clickRow(list, 0);
            // Idling runs any work the tap posted before checking that nothing was started and no
            // error dialog was shown.
            shadowOf(getMainLooper()).idle();
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            http.stop(0);
        }
    }

    /** The news post whose text carries hashtag links, opened from a search, and its text's WebView. */
    WebView newsTextWithHashtags() {
        SearchActivity search = viaMenu(signIn(), MENU_SEARCH, SearchActivity.class);
        ListView list = search.findViewById(android.R.id.list);
        submit(search, R.id.search_view, "team building day");
        waitUntil("the results", () -> list.getAdapter().getCount() == 1);
        clickRow(list, 0);
        NewsDetailActivity news = openNext(NewsDetailActivity.class);
        WebView text = news.findViewById(R.id.newsText);
        // The text reaches the WebView through loadData, so a non-null last load means the post's
        // answer has been handled.
        waitUntil("the post's text", () -> shadowOf(text).getLastLoadData() != null);
        assertTrue(HomeAndNewsTest.page(text).contains("href=\"hashtag:team\""));
        return text;
    }

    @Test
    public void hashtagTappedInAPostOpensItsSearchAndASocialResultOpensThePost() {
        WebView text = newsTextWithHashtags();
        // A tapped hashtag link is handled by the app (true) rather than loaded by the WebView.
        assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, link("hashtag:team", true)));

        SearchHashtagActivity hashtag = openNext(SearchHashtagActivity.class);
        assertEquals("#team", ((TextView) hashtag.findViewById(R.id.hashtag)).getText().toString());
        ListView list = hashtag.findViewById(android.R.id.list);
        // The hashtag search returns four results of mixed kinds; the fourth is social and opens
        // post 3 through an int extra.
        waitUntil("the results", () -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Team building day", "Annual convention 2030", "Welcome Giulia!", "Team building on the lake"),
                column(list, R.id.search_item_title));
        assertEquals(Arrays.asList("News", "Events", "Social", "Social"), column(list, R.id.search_item_type));
        clickRow(list, 3);
        Intent post = nextStartedIntent();
        assertEquals(SocialDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(3, post.getIntExtra(SocialDetailActivity.INTENT_EXTRA_POST_ID, -1));
    }

    @Test
    public void inPageLinksOpenMailZoomOrLeaveTheAppOnlyWhenTapped() {
        WebView text = newsTextWithHashtags();
        WebViewClient client = shadowOf(text).getWebViewClient();

        // Loads without a gesture return false and start nothing, whatever the scheme, so the
        // WebView handles them itself.
        assertFalse(client.shouldOverrideUrlLoading(text, link("https://example.com/page", false)));
        assertFalse(client.shouldOverrideUrlLoading(text, link("hashtag:team", false)));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A tapped mailto link is opened with ACTION_VIEW and its full URI, query string included.
        assertTrue(client.shouldOverrideUrlLoading(text, link("mailto:hr@company.example?subject=Hi", true)));
        Intent mail = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:hr@company.example?subject=Hi", mail.getDataString());

        // This tapped image URL on the app's server opens the zoom screen with the same URL.
        String image = server.baseUrl() + "images/red.png?type=img";
        assertTrue(client.shouldOverrideUrlLoading(text, link(image, true)));
        GalleryItemZoomActivity zoom = openNext(GalleryItemZoomActivity.class);
        assertEquals(image, shadowOf((WebView) zoom.findViewById(R.id.webview)).getLastLoadedUrl());

        // Any other tapped web link leaves the app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(text, link("https://example.com/page", true)));
        Intent away = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, away.getAction());
        assertEquals("https://example.com/page", away.getDataString());

        // a link with an empty tag: the screen shows "#" and searches nothing
        assertTrue(client.shouldOverrideUrlLoading(text, link("hashtag:", true)));
        // The empty tag still opens the hashtag screen; idling lets any search it might start run
        // before the checks.
        SearchHashtagActivity empty = openNext(SearchHashtagActivity.class);
        shadowOf(getMainLooper()).idle();
        assertEquals("#", ((TextView) empty.findViewById(R.id.hashtag)).getText().toString());
        assertEquals(0, ((ListView) empty.findViewById(android.R.id.list)).getAdapter().getCount());
        // The hidden indicator and the absent error dialog show that no search was made for the
        // empty tag.
        assertFalse(empty.findViewById(R.id.indicator).isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void archiveItemsOfOtherTypesAreListed() throws IOException {
        HomeActivity home = signIn();
        // Items whose type is not photo or video, or that have no type, are still listed by their
        // title.
        HttpServer http = answering("{\"statusCode\":200,\"items\":[{\"type\":\"pdf\",\"title\":\"Annual report\"},{\"title\":\"Untyped\"}]}");
        try {
            // The answer server is set after sign-in, so the archive's call is the first to use
            // it.
            GlobalData.configuredApiEndpointBaseUrl = base(http);
            ListView list = viaMenu(home, MENU_GALLERY, ArchiveActivity.class).findViewById(R.id.archive_list);
            waitUntil("the archive", () -> list.getAdapter().getCount() == 2);
            assertEquals(Arrays.asList("Annual report", "Untyped"), column(list, R.id.archive_item_title));
        } finally {
            http.stop(0);
        }
    }
}
