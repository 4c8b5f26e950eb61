/*
 * Tests the address book list and detail screens by driving the app as a user does: each test
 * signs in, opens the list from the bottom bar, and reads the rows, letter headers and letter
 * strip back through the list's adapter and views. Detail screens are created from the intents the
 * list records, so a test checks both the extras handed on and what the detail then shows and
 * starts. Some tests reseed the intranet server with extra customers, or point the app at a
 * one-answer HttpServer, to reach data the seed file lacks. Each test follows the same order: sign
 * in, open the list, wait for the adapter to fill, then act.
 */
package com.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.intranet.IntranetServer;

/**
 * AppTestSupport starts a fresh intranet server and clears GlobalData before each test, so every
 * test here begins signed out with only the seed data.
 */
public class AddressBookTest extends AppTestSupport {

    @Test
    public void bottomBarOpensTheSortedListWithLettersAndSearch() {
        // Six seed people are sorted by surname, and each letter appears once in the strip and
        // once as a header on its first row.
        AddressBookListActivity book = openList();

        assertEquals(List.of("Giulia Bianchi", "Sara Colombo", "Paolo Esposito", "Anna Neri", "Mario Rossi", "Luca Verdi"), rows(book));
        assertEquals(List.of("B", "C", "E", "N", "R", "V"), headers(book));
        assertEquals(List.of("B", "C", "E", "N", "R", "V"), strip(book));
        letter(book, "N").performClick();
        // The strip's "N" selects index 3 because the fourth surname in sorted order is the only
        // one starting with N.
        assertEquals(3, book.mListView.getSelectedItemPosition());

        // Passing true submits the query, so the submit listener runs; lower-case rows match the
        // capital "SSI", and the strip shrinks to the letters of the rows still shown.
        book.mSearchView.setQuery("SSI", true);
        assertEquals(List.of("Mario Rossi"), rows(book));
        assertEquals(List.of("R"), strip(book));
        // Cancel must do two things: restore all six rows and clear the query text.
        book.findViewById(R.id.addressbook_search_cancel).performClick();
        assertEquals(6, rows(book).size());
        assertEquals("", book.mSearchView.getQuery().toString());
    }

    @Test
    public void rowOpensTheDetailWhoseRowsCallMailAndLink() {
        AddressBookListActivity book = openList();
        // Row 0 carries user id 2 as an int extra; the detail then loads that person over the
        // network.
        clickRow(book.mListView, 0);
        Intent intent = nextStartedIntent();
        assertEquals(2, intent.getIntExtra(AddressBookDetailActivity.INTENT_EXTRA_ITEM_ID, 0));
        AddressBookDetailActivity detail = open(intent);
        // mEmailAddress is set only once the person's answer has arrived; reading the views
        // earlier would see the layout's placeholder text.
        waitUntil("the person", () -> detail.mEmailAddress != null);

        assertEquals("Giulia Bianchi", text(detail, R.id.profileName));
        assertEquals("Working from home", text(detail, R.id.profileStatus));
        // A person with a picture shows the image and makes the initials INVISIBLE, which keeps
        // their space, rather than GONE.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.profileImage).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.profileLetters).getVisibility());
        assertEquals("+39 02 5550 1002", text(detail, R.id.officeNumber));
        assertEquals("+39 333 555 0102", text(detail, R.id.mobileNumber));
        assertEquals("+39 347 555 0202", text(detail, R.id.privateNumber));
        assertEquals("giulia.bianchi@company.example", text(detail, R.id.emailAddress));
        // Rows for which the person has no value are GONE, so they take no space in the profile.
        assertEquals(View.GONE, detail.findViewById(R.id.profile_row_facebook).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.profile_row_linkedin).getVisibility());

        // Without CALL_PHONE, the tap asks for the permission first. Robolectric records the
        // request as a started ACTION_REQUEST_PERMISSIONS activity, and no call intent follows
        // until a result arrives.
        detail.findViewById(R.id.profile_row_private).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CALL_PHONE), List.of(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The grant is made in the shadow, then the result is delivered by hand, as the system
        // would; only then does the activity start ACTION_CALL with the number tapped earlier.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertStarted(Intent.ACTION_CALL, "tel:+39 347 555 0202");

        // Mail and profile links need no permission and start their intents at once.
        detail.findViewById(R.id.profile_row_email).performClick();
        assertStarted(Intent.ACTION_SENDTO, "mailto:giulia.bianchi@company.example");
        detail.findViewById(R.id.profile_row_instagram).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.instagram.com/giulia.b.example");
    }

    @Test
    public void sortsBySurnameThenNameAndHeadsOnlyEachLettersFirstRow() throws Exception {
        // The server has to be reseeded before openList, so the app loads the extended customer
        // list from its first call.
        restartServerWithMorePeople("Bruno Bianchi", "Alba Bianchi", "Rita rossetti", "Carla Rossi");
        AddressBookListActivity book = openList();

        // Sorting is by surname and then by name, ignoring case: the added lower-case surname
        // sorts between N and the other R surname, and the three people sharing a surname are
        // ordered by first name.
        assertEquals(List.of("Alba Bianchi", "Bruno Bianchi", "Giulia Bianchi", "Sara Colombo", "Paolo Esposito",
                "Anna Neri", "Rita rossetti", "Carla Rossi", "Mario Rossi", "Luca Verdi"), rows(book));
        // Only the first row of each letter shows its header; the hidden ones read as "" (see
        // headers).
        assertEquals(List.of("B", "", "", "C", "E", "N", "R", "", "", "V"), headers(book));
        assertEquals(List.of("B", "C", "E", "N", "R", "V"), strip(book));
        letter(book, "R").performClick();
        // R's first row is at index 6: three rows under B and one each under C, E and N come
        // before it.
        assertEquals(6, book.mListView.getSelectedItemPosition());

        // Each search filters the whole list, ignoring case; the sections follow what is shown.
        book.mSearchView.setQuery("rossi", true);
        assertEquals(List.of("Carla Rossi", "Mario Rossi"), rows(book));
        // Sections are worked out again from the filtered rows, so the first remaining row takes
        // the R header even though it had none in the full list.
        assertEquals(List.of("R", ""), headers(book));
        book.mSearchView.setQuery("bIAN", true);
        assertEquals(List.of("Alba Bianchi", "Bruno Bianchi", "Giulia Bianchi"), rows(book));
        // A query that matches nobody leaves both the list and the letter strip empty.
        book.mSearchView.setQuery("nobody", true);
        assertEquals(List.of(), rows(book));
        assertEquals(List.of(), strip(book));
    }

    @Test
    public void detailHidesEmptyRowsShowsInitialsAndCallsOnlyWithPermission() {
        AddressBookListActivity book = openList();
        // Index 5 is the last row in the seed order: a person with no picture and only an office
        // number among the phones.
        clickRow(book.mListView, 5);
        AddressBookDetailActivity detail = openNext(AddressBookDetailActivity.class);
        waitUntil("the person", () -> detail.mEmailAddress != null);

        assertEquals("Luca Verdi", text(detail, R.id.profileName));
        // Without a picture, the initials are the first letters of name and surname and take the
        // image's place.
        assertEquals("LV", text(detail, R.id.profileLetters));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.profileLetters).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.profileImage).getVisibility());
        // Each of these four rows is empty for this person and so GONE; the office row stays
        // visible because it has a number.
        for (int row : new int[] {R.id.profile_row_mobile, R.id.profile_row_private,
                R.id.profile_row_facebook, R.id.profile_row_instagram}) {
            assertEquals(View.GONE, detail.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, detail.findViewById(R.id.profile_row_office).getVisibility());
        detail.findViewById(R.id.profile_row_linkedin).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.linkedin.com/in/luca-verdi-example");

        // Refused: nothing is dialled. Granted beforehand: the office number is dialled at once.
        detail.findViewById(R.id.profile_row_office).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        // A denied result is delivered by hand. Afterwards the only started intent is the
        // permission request itself, and nothing is dialled.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Once the permission is held, a tap dials straight away, with no new request.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.profile_row_office).performClick();
        assertStarted(Intent.ACTION_CALL, "tel:+39 02 5550 1003");
    }

    @Test
    public void aMenuChoiceClosesTheAddressBookForHomeToOpenIt() {
        AddressBookListActivity book = openList();
        // Choosing a menu entry makes the list finish with a result code and start nothing itself;
        // opening the chosen screen is left to whoever receives that code.
        ArchiveAndSearchTest.chooseInMenu(book, 0); // News

        assertTrue(book.isFinishing());
        assertEquals(111, shadowOf(book).getResultCode());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void entriesMissingFieldsAreListedAndOpenWhatTheyHave() throws Exception {
        // The same JSON answers every call, so "items" serves the list and "item" serves the
        // detail. The list holds one entry with only a name and a user_id, one with no user_id,
        // and one with only a surname.
        HttpServer http = ArchiveAndSearchTest.answering("{\"statusCode\":200,\"items\":[{\"user_id\":7,\"name\":\"Cher\",\"fullname\":\"Cher\"},"
                + "{\"name\":\"Ada\",\"surname\":\"Lovelace\",\"fullname\":\"Ada Lovelace\"},{\"surname\":\"Nameless\"}],"
                + "\"item\":{\"name\":\"Cher\",\"fullname\":\"Cher\",\"phone_office\":\"+39 02 5550 1077\"}}");
        try {
            AddressBookListActivity book = openList(http);
            // This wait checks for an exact count, because the one-answer server is not the seed
            // data that the plain openList waits on.
            waitUntil("the address book", () -> book.mListView.getAdapter().getCount() == 3);
            // rows() joins name and surname with a space, so a missing part leaves a leading or
            // trailing space rather than dropping the row.
            assertEquals(List.of("Cher ", "Ada Lovelace", " Nameless"), rows(book));
            // The entry with no surname gets no header and no letter in the strip; the strip lists
            // only letters that some surname starts with.
            assertEquals(List.of("", "L", "N"), headers(book));
            assertEquals(List.of("L", "N"), strip(book));

            clickRow(book.mListView, 1); // no user_id: nothing opens
            assertNull(shadowOf(app()).getNextStartedActivity());
            // This entry has user_id 7, so it opens, and its initials come from the lone name
            // alone.
            clickRow(book.mListView, 0);
            AddressBookDetailActivity detail = openNext(AddressBookDetailActivity.class);
            waitUntil("the person", () -> detail.mOfficeNumber != null);
            assertEquals("Cher", text(detail, R.id.profileName));
            assertEquals("C", text(detail, R.id.profileLetters));
            assertEquals("+39 02 5550 1077", text(detail, R.id.officeNumber));
            // The detail answer has no email, so the email row is hidden.
            assertEquals(View.GONE, detail.findViewById(R.id.profile_row_email).getVisibility());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            http.stop(0);
        }
    }

    @Test
    public void cancelAfterAFailedLoadLeavesTheListEmpty() throws Exception {
        // The HTTP status is 200; the failure lies only in the body's statusCode, which the app
        // answers with an error dialog.
        HttpServer http = ArchiveAndSearchTest.answering("{\"statusCode\":500,\"error\":\"Address book unavailable\"}");
        try {
            AddressBookListActivity book = openList(http);
            // Waiting for the dialog ensures the failed answer has been handled before cancel is
            // tapped on a list that never loaded.
            waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            book.findViewById(R.id.addressbook_search_cancel).performClick();
            assertEquals(0, rows(book).size());
        } finally {
            http.stop(0);
        }
    }

    private static AddressBookListActivity openList() {
        // Against the seed data it is enough to wait for any row; the one-answer tests wait for
        // their own exact counts.
        AddressBookListActivity book = openList(null);
        waitUntil("the address book", () -> book.mListView.getAdapter().getCount() > 0);
        return book;
    }

    /** Signs in and opens the address book from the bottom bar, its calls going to another server if one is given. */
    private static AddressBookListActivity openList(HttpServer other) {
        HomeActivity home = signIn();
        // The base URL is changed only after sign-in, so sign-in and the home feed still use the
        // intranet server and only the address book's calls go to the other one.
        if (other != null) GlobalData.configuredApiEndpointBaseUrl = ArchiveAndSearchTest.base(other);
        home.findViewById(R.id.bottombar_addressbook).performClick();
        return openNext(AddressBookListActivity.class);
    }

    /** The stand-in again, its data plus people named "Name Surname", before the app starts. */
    private void restartServerWithMorePeople(String... people) throws Exception {
        // Reads the seed file and appends one customer per "Name Surname" string. Ids are 200 and
        // user ids 100 plus the array's size before each add: with six entries, the next gets 206
        // and 106, and the one after 207 and 107.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/intranet/data.json"))).getAsJsonObject();
        JsonArray customers = data.getAsJsonArray("customers");
        for (String person : people) {
            JsonObject c = new JsonObject();
            c.addProperty("id", 200 + customers.size());
            c.addProperty("user_id", 100 + customers.size());
            // Each string must hold a name and a surname separated by one space; a single word has
            // no index 1 and throws.
            c.addProperty("name", person.split(" ")[0]);
            c.addProperty("surname", person.split(" ")[1]);
            customers.add(c);
        }
        Path file = Files.createTempFile("intranet", ".json");
        // The reseeded copy is a temp file, removed when the JVM exits.
        file.toFile().deleteOnExit();
        Files.writeString(file, data.toString());
        // Restarting on port 0 gives a new port, so the field is replaced (stopStandIns then stops
        // the new server) and the API preference is rewritten to its URL.
        server.stop();
        server = IntranetServer.start(0, file);
        // commit() writes synchronously, so the splash screen reads the new URL when the app
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(SplashActivity.PREF_API_ENDPOINT_BASE_URL, server.baseUrl()).commit();
    }

    private static List<String> rows(AddressBookListActivity book) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < book.mListView.getAdapter().getCount(); i++) {
            // Passing null as convertView inflates every row afresh, so all positions are read,
            // not only the rows on screen.
            View row = book.mListView.getAdapter().getView(i, null, book.mListView);
            names.add(text(row, R.id.addressbook_name) + " " + text(row, R.id.addressbook_surname));
        }
        return names;
    }

    /** Each row's letter header, "" where it is hidden. */
    private static List<String> headers(AddressBookListActivity book) {
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < book.mListView.getAdapter().getCount(); i++) {
            TextView header = book.mListView.getAdapter().getView(i, null, book.mListView)
                    .findViewById(R.id.addressbook_letter_header);
            headers.add(header.getVisibility() == View.VISIBLE ? header.getText().toString() : "");
        }
        return headers;
    }

    private static List<String> strip(AddressBookListActivity book) {
        // The strip's letters are the children of section_letters, read in their on-screen order.
        LinearLayout letters = book.findViewById(R.id.section_letters);
        List<String> strip = new ArrayList<>();
        for (int i = 0; i < letters.getChildCount(); i++) {
            strip.add(((TextView) letters.getChildAt(i)).getText().toString());
        }
        return strip;
    }

    private static View letter(AddressBookListActivity book, String letter) {
        LinearLayout letters = book.findViewById(R.id.section_letters);
        // The view's index in the strip is found from its text; a letter not in the strip gives
        // -1, for which getChildAt returns null.
        return letters.getChildAt(strip(book).indexOf(letter));
    }

    private static String text(Object parent, int id) {
        // parent has to be a View or an Activity; any other type fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void assertStarted(String action, String data) {
        // Each call takes the next recorded intent off the queue, so successive calls check
        // successive starts in order.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
