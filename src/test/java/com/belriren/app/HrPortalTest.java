/*
 * Drives the signed-in app through Robolectric to check three areas: the document list reached
 * from the home feed, the HR portal screen, and the yearly mood page. Each test starts from
 * signIn(), clicks views, and waits on asynchronous loads with waitUntil. It then reads back the
 * intents the app started and the requests the test server kept. The mood tests report a finished
 * page load to the WebViewClient by hand and parse the JSON array passed to the page's render
 * call. One mood test points the API base URL at a local HttpServer, then stops that server to
 * force a failed load.
 */
package com.belriren.app;

import static com.belriren.app.ArchiveAndSearchTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HrPortalTest extends AppTestSupport {

    /**
     * Casts any view to TextView to read its text, so a row that is not a TextView fails with a
     * ClassCastException instead of comparing the wrong content.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void documentsFromTheHomeHeaderFilterByTitleAndOpenTheirFile() {
        HomeActivity home = signIn();
        ListView stream = home.findViewById(R.id.home_stream);
        int row = 0;
        while (!"istituzionali".equals(((Map<?, ?>) stream.getAdapter().getItem(row)).get("type"))) row++;
        // Builds that row's view straight from the adapter instead of relying on laid-out
        // children, then clicks its type header to open the document list for that type.
        stream.getAdapter().getView(row, null, stream).findViewById(R.id.type_header).performClick();

        DocumentListActivity documents = openNext(DocumentListActivity.class);
        ListView list = documents.findViewById(android.R.id.list);
        // The list loads asynchronously, and five is the number of documents the test server
        // returns for this type.
        waitUntil("the documents", () -> list.getAdapter().getCount() == 5);
        ((SearchView) documents.findViewById(R.id.documentlist_search)).setQuery("POLICY", true);
        assertEquals(Arrays.asList("Privacy policy for employees", "Travel policy"), column(list, R.id.archive_item_title));
        // Cancelling the search restores the unfiltered list, so the count returns to 5.
        documents.findViewById(R.id.documentlist_cancel).performClick();
        assertEquals(5, list.getAdapter().getCount());

        // A document's file is not shown inside the app: it leaves as an ACTION_VIEW intent on the
        // server's files path.
        clickRow(list, 0);
        Intent file = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals(server.baseUrl() + "files/whistleblowing.pdf", file.getDataString());
    }

    @Test
    public void hrPortalShowsTheChartAndZconnectRowsOpensThemAndLogsTheVisit() {
        HomeActivity home = signIn();
        home.findViewById(R.id.bottombar_hrportal).performClick();
        HrPortalActivity portal = openNext(HrPortalActivity.class);
        View chart = portal.findViewById(R.id.organization_chart_row);
        // Rows are added only after the portal data arrives, so waiting until the chart row is
        // shown means the row list has been filled.
        waitUntil("the organization chart row", chart::isShown);
        LinearLayout rows = portal.findViewById(R.id.hr_portal_row_list);
        // Children 2 to 4 of the row list are the three rows that launch the external app. Indexes
        // 0 and 1 are not checked here.
        assertEquals(Arrays.asList("Payslips", "Attendance", "Holiday requests"),
                Arrays.asList(text(rows.getChildAt(2)), text(rows.getChildAt(3)), text(rows.getChildAt(4))));

        chart.performClick();
        assertEquals(server.baseUrl() + "files/organigramma.pdf", nextStartedIntent().getDataString());

        // zConnect is not installed: nothing handles its link
        shadowOf(app()).checkActivities(true);
        rows.getChildAt(2).performClick();
        assertEquals("The zConnect app is not available on this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The intent the attendance row is expected to build: a browsable VIEW on the custom
        // scheme carrying the caller id, the username and the page.
        Intent zconnect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("zconnect://activate?caller=id_001&username=mario.rossi&page=attendance"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "example.zconnect";
        handler.activityInfo.name = "example.zconnect.Activate";
        // Registering a resolver for exactly this intent lets the next click succeed. filterEquals
        // then compares action, data, type, categories and component, but not extras or flags.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(zconnect, handler);
        rows.getChildAt(3).performClick();
        Intent started = nextStartedIntent();
        assertTrue(zconnect.filterEquals(started));
        // The flag is tested bitwise because other flags may be set as well.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        portal.findViewById(R.id.communication_row).performClick();
        assertEquals(CommunicationListActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        portal.findViewById(R.id.hr_documents_row).performClick();
        assertEquals(DocumentListActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        List<String> logged = new ArrayList<>();
        // Logs are posted in the background, so the list is rebuilt from the server's kept
        // requests on every poll until at least three have arrived.
        waitUntil("the logs", () -> {
            logged.clear();
            server.kept("log/add_nx_log").forEach(entry -> logged.add(entry.get("type")));
            return logged.size() >= 3;
        });
        // Comparing the whole list means any extra entry kept by then fails the test, including
        // one from the failed payslips tap or the two in-app rows.
        assertEquals(Arrays.asList("hr_portal_index", "organigramma", "hr_portal.attendance"), logged);
    }

    @Test
    public void aSecondVisitShowsTheZconnectRowsAgain() {
        HomeActivity home = signIn();
        // Opening the portal twice from the same home screen checks that the external rows are
        // built again on each visit. The assertion message names the visit that failed.
        for (int visit = 1; visit <= 2; visit++) {
            home.findViewById(R.id.bottombar_hrportal).performClick();
            HrPortalActivity portal = openNext(HrPortalActivity.class);
            waitUntil("the organization chart row", portal.findViewById(R.id.organization_chart_row)::isShown);
            LinearLayout rows = portal.findViewById(R.id.hr_portal_row_list);
            assertEquals("visit " + visit, Arrays.asList("Payslips", "Attendance", "Holiday requests"),
                    Arrays.asList(text(rows.getChildAt(2)), text(rows.getChildAt(3)), text(rows.getChildAt(4))));
        }
    }

    @Test
    public void ourMoodRendersTheYearsPostsAndMovesBetweenYears() throws Exception {
        // viaMenu reaches the mood screen through the home menu, and the page itself is a bundled
        // asset HTML file.
        OurMoodActivity mood = ArchiveAndSearchTest.viaMenu(signIn(), ArchiveAndSearchTest.MENU_OUR_MOOD, OurMoodActivity.class);
        WebView page = mood.findViewById(R.id.WebViewStream);
        assertEquals("file:///android_asset/ourmood.html", shadowOf(page).getLastLoadedUrl());
        TextView previous = mood.findViewById(R.id.headerLeft), year = mood.findViewById(R.id.headerCenter),
                next = mood.findViewById(R.id.headerRight);

        // Robolectric does not run the page load, so calling onPageFinished by hand is what starts
        // the first fetch, for the current calendar year.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/ourmood.html");
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(year));
        // Each completed fetch ends by evaluating "render(<posts>);" in the WebView, so that
        // prefix marks a finished load.
        waitUntil("the year's posts", () -> shadowOf(page).getLastEvaluatedJavascript().startsWith("render("));
        // Steps back one year per tap from the current year to 2024. For example, starting from
        // 2026 takes two taps. More than five taps, or a hidden back arrow, fails the test, which
        // bounds the loop.
        for (int taps = 0; !text(year).equals("2024"); taps++) {
            assertTrue("no way back to 2024", taps < 5 && previous.isShown());
            previous.performClick();
            // The back arrow is hidden right after the click, while the load runs, and is shown
            // again once the previous year's label is known.
            assertFalse(previous.isShown());
            waitUntil("the previous year's posts", () -> shadowOf(page).getLastEvaluatedJavascript().startsWith("render("));
        }
        assertEquals("2023", text(previous));
        assertEquals("2025", text(next));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Strips the leading "render(" and the trailing two characters ");" to leave just the JSON
        // array of posts.
        JSONArray posts = new JSONArray(js.substring("render(".length(), js.length() - 2));
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) authors.add(posts.getJSONObject(i).getString("author"));
        assertEquals(Arrays.asList("Nelson Mandela", "Benjamin Franklin", "Henry Ford", "Mark Twain"), authors);
        // An image URL is the server base plus the image path with a "/tablet_detail" suffix. A
        // post without an image has no image key at all, not an empty one.
        assertEquals(server.baseUrl() + "images/green.png/tablet_detail", posts.getJSONObject(2).getString("image"));
        assertFalse(posts.getJSONObject(1).has("image"));

        next.performClick();
        // Waits for an author who appears only in the 2025 posts, so an older render still in
        // place cannot satisfy the wait.
        waitUntil("the next year's posts", () -> shadowOf(page).getLastEvaluatedJavascript().contains("Marcus Aurelius"));
        assertEquals("2025", text(year));
        assertEquals("2024", text(previous));
    }

    @Test
    public void ourMoodShowsAYearWithoutItemsAndKeepsItsArrowsWhenALoadFails() throws Exception {
        OurMoodActivity mood = ArchiveAndSearchTest.viaMenu(signIn(), ArchiveAndSearchTest.MENU_OUR_MOOD, OurMoodActivity.class);
        WebView page = mood.findViewById(R.id.WebViewStream);
        TextView previous = mood.findViewById(R.id.headerLeft);
        // answering returns a local server that sends this body to every request: status 200, no
        // items, and 2019 as the previous year.
        HttpServer http = ArchiveAndSearchTest.answering("{\"statusCode\":200,\"previous_year\":\"2019\"}");
        // Replacing the global API base sends the next mood load to this server instead of the
        // test server.
        GlobalData.configuredApiEndpointBaseUrl = ArchiveAndSearchTest.base(http);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/ourmood.html");
        // A year with no items still renders, with an empty array.
        waitUntil("the empty year", () -> "render([]);".equals(shadowOf(page).getLastEvaluatedJavascript()));
        assertEquals("2019", text(previous));

        // Stopping the server makes the next load fail. After the error dialog, the back arrow
        // must be shown again so another tap is possible.
        http.stop(0);
        previous.performClick();
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(previous.isShown());
    }
}
