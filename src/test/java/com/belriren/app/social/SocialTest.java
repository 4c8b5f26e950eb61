/*
 * Exercises the ListView social stream and the screens reached from it (post detail, comments,
 * likes list and new post) against the stub intranet server and its seeded data. Each test signs
 * in and opens the stream through the bottom bar with openStream, which keeps the
 * ActivityController in the stream field so tests can later pause, restart or hand results to the
 * activity. The static helpers (row, text, body, titles, tap, alertMessage, chooseDelete,
 * personOpened, sharedLink) are also used by the RecyclerView stream tests in this package. Server
 * effects are checked by reloading the stream, and error paths by pointing GlobalData at
 * short-lived HttpServers or by rewriting the stub's data file.
 */
package com.belriren.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belriren.app.AddressBookDetailActivity;
import com.belriren.app.AppTestSupport;
import com.belriren.app.ArchiveAndSearchTest;
import com.belriren.app.GalleryItemZoomActivity;
import com.belriren.app.GlobalData;
import com.belriren.app.R;
import com.belriren.app.SplashActivity;
import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.intranet.IntranetServer;

public class SocialTest extends AppTestSupport {
    /**
     * The seven seeded post titles in the order the stream shows them, newest first.
     */
    private static final List<String> ALL_TITLES = List.of("Welcome Giulia!", "Anniversary celebration", "Lost and found",
            "New coffee machine on floor 2", "Team building on the lake", "Ready for the charity run", "Lunch with the sales team");

    /**
     * Set by openStream; it holds the controller, not just the activity, so lifecycle steps can be
     * driven later in a test.
     */
    private ActivityController<SocialListActivity> stream;

    /** The device's part: INTERNET is granted at install, the manifest's providers made at process start. */
    @Before
    public void asOnADevice() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        SocialListActivity.FORCE_DATA_RELOAD = false; // the app's static state, as in a new process
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belriren.app.com.squareup.picasso");
    }

    /** Signs in, taps the bottom bar's social entry and waits for the stream's first page. */
    private ListView openStream() {
        // The click on Home only records the started intent, so the stream is built from that
        // intent with a controller.
        signIn().findViewById(R.id.bottombar_social).performClick();
        Intent intent = nextStartedIntent();
        assertEquals(SocialListActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives create, start and resume, which makes the stream request its first page.
        stream = Robolectric.buildActivity(SocialListActivity.class, intent).setup();
        ListView rows = stream.get().findViewById(android.R.id.list);
        // The first page arrives asynchronously.
        waitUntil("the social stream", () -> rows.getAdapter().getCount() > 0);
        return rows;
    }

    static View row(ListView rows, int position) {
        // Asks the adapter for the row directly, with no view to reuse, so no layout or scrolling
        // is needed to read it.
        return rows.getAdapter().getView(position, null, rows);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String body(View view) {
        // The description is HTML in a WebView, so its content is read from the last
        // loadDataWithBaseURL call.
        return shadowOf((WebView) view.findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
    }

    /** The post detail's content, once the post has loaded. */
    static View loaded(SocialDetailActivity detail) {
        View page = detail.findViewById(R.id.container);
        // The test waits on the container's visibility as the sign that the post has arrived.
        waitUntil("the post", () -> page.getVisibility() == View.VISIBLE);
        return page;
    }

    /** The address-book entry the app opened: its item id. */
    static int personOpened() {
        Intent intent = nextStartedIntent();
        assertEquals(AddressBookDetailActivity.class.getName(), intent.getComponent().getClassName());
        // A missing extra gives -1, which no expected person id matches.
        return intent.getIntExtra("com.belriren.app.item_id", -1);
    }

    static List<String> titles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(text(row(rows, i), R.id.title));
        }
        return titles;
    }

    /** Taps the button that shows this text (the layouts give some buttons no id). */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Matching is a case-insensitive contains on each view's text and only the first match is
        // clicked, so the label must not occur earlier inside another view's text.
        found.get(0).performClick();
    }

    static String alertMessage() {
        // Reads the most recent dialog, which may still be one from an earlier step; callers that
        // expect a new message wait for it first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Picks the select dialog's first item ("Delete post"). */
    static void chooseDelete() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete post", shadowOf(dialog).getItems()[0].toString());
        // Clicking item 0 after checking its label makes sure the delete action is what gets
        // chosen.
        shadowOf(dialog).clickOnItem(0);
    }

    static String sharedLink(Intent intent) {
        assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
        // The share dialog's content travels in the METHOD_ARGS bundle, with the link inside its
        // params bundle.
        Bundle args = intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        return args.getBundle("params").getString("link");
    }

    @Test
    public void streamShowsPostsNewestFirstAndSwitchesBetweenAllAndMine() {
        ListView rows = openStream();

        assertEquals(ALL_TITLES, titles(rows));
        View welcome = row(rows, 0);
        assertEquals("Sara Colombo", text(welcome, R.id.user_name));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.userProfileImage).getVisibility());
        assertEquals("Dec 5, 2025 9:00 AM", text(welcome, R.id.publish_date));
        assertTrue(body(welcome).contains("Giulia joins the quality team today."));
        // Both pictures load asynchronously from the stub server, so the test waits until the post
        // image and the author image are set.
        waitUntil("the pictures", () -> ((ImageView) row(rows, 0).findViewById(R.id.main_image)).getDrawable() != null
                && ((ImageView) row(rows, 0).findViewById(R.id.userProfileImage)).getDrawable() != null);
        assertEquals("5 people like this", text(welcome, R.id.like_counter));
        // The welcome post has two seeded comments.
        assertEquals("2", text(welcome, R.id.comment_counter));
        View lost = row(rows, 2);
        assertEquals("PE", text(lost, R.id.user_initials));
        // A post with no picture hides the image view entirely (GONE) instead of leaving it blank.
        assertEquals(View.GONE, lost.findViewById(R.id.main_image).getVisibility());
        // With no likes the counter shows a bare 0 rather than a sentence.
        assertEquals("0", text(lost, R.id.like_counter));

        stream.get().findViewById(R.id.onlyMyPosts).performClick();
        // Only the signed-in user's two posts remain, still newest first.
        waitUntil("only my posts", () -> rows.getAdapter().getCount() == 2);
        assertEquals(List.of("Anniversary celebration", "Ready for the charity run"), titles(rows));
        stream.get().findViewById(R.id.allPosts).performClick();
        // Switching back reloads all seven in the same order.
        waitUntil("all posts again", () -> rows.getAdapter().getCount() == 7);
        assertEquals(ALL_TITLES, titles(rows));
    }

    @Test
    public void aQuickSwitchShowsOnlyTheLastChosenPosts() throws Exception {
        ListView rows = openStream();
        stream.get().findViewById(R.id.onlyMyPosts).performClick();
        waitForQueuedAnswer(); // its answer is in, not yet shown
        // The list is scrolled between the two choices, and the full stream must still come back
        // complete and in order from the top.
        rows.scrollListBy(300);
        stream.get().findViewById(R.id.allPosts).performClick();
        waitUntil("all posts", () -> rows.getAdapter().getCount() == 7);
        assertEquals(ALL_TITLES, titles(rows));
    }

    @Test
    public void aPostWithoutPictureThumbsIsShownAndAPageThatCannotBeReadSaysSo() throws Exception {
        ListView rows = openStream();
        // This answer's post has no image fields and its created_at as an object holding a date
        // string; it must still show as a row.
        HttpServer page = ArchiveAndSearchTest.answering("{\"statusCode\":200,\"items\":[{\"id\":50,\"customer_id\":3,"
                + "\"customer\":{\"user_id\":3,\"name\":\"Luca\",\"surname\":\"Verdi\"},\"title\":\"No picture\","
                + "\"created_at\":{\"date\":\"2025-12-06 10:00:00.000000\"}}]}");
        // An items array holding a string instead of an object must be reported as unexpected
        // data.
        HttpServer broken = ArchiveAndSearchTest.answering("{\"statusCode\":200,\"items\":[\"not a post\"]}");
        try {
            GlobalData.configuredApiEndpointBaseUrl = ArchiveAndSearchTest.base(page);
            stream.get().findViewById(R.id.allPosts).performClick();
            waitUntil("the page", () -> rows.getAdapter().getCount() == 1);
            assertEquals("No picture", text(row(rows, 0), R.id.title));
            assertEquals(View.GONE, row(rows, 0).findViewById(R.id.main_image).getVisibility());

            GlobalData.configuredApiEndpointBaseUrl = ArchiveAndSearchTest.base(broken);
            stream.get().findViewById(R.id.onlyMyPosts).performClick();
            waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("The server sent data in an unexpected format.", alertMessage());
            // After the failure the paging indicator must be hidden again.
            assertEquals(View.INVISIBLE, stream.get().findViewById(R.id.page_indicator).getVisibility());
        } finally {
            page.stop(0);
            broken.stop(0);
        }
    }

    @Test
    public void streamRowsLikeOpenShareAndDeleteOwnPosts() {
        ListView rows = openStream();
        SocialListActivity list = stream.get();

        View lost = row(rows, 2);
        // Row 2 has no likes, so one like gives the singular sentence and the pressed icon.
        lost.findViewById(R.id.like_icon).performClick();
        waitUntil("the like", () -> text(lost, R.id.like_counter).equals("1 person likes this"));
        assertEquals(R.drawable.ic_like_press, shadowOf(((ImageView) lost.findViewById(R.id.like_icon)).getDrawable()).getCreatedFromResId());

        View welcome = row(rows, 0);
        // The signed-in user already likes the welcome post, so tapping again unlikes it: 5
        // becomes 4.
        welcome.findViewById(R.id.like_icon).performClick();
        waitUntil("the unlike", () -> text(welcome, R.id.like_counter).equals("4 people like this"));
        welcome.findViewById(R.id.like_counter).performClick();
        // Tapping the counter opens the likes list for post id 7, the welcome post.
        assertEquals(7, nextStartedIntent().getIntExtra("post_id", -1));
        welcome.findViewById(R.id.title).performClick();
        Intent detail = nextStartedIntent();
        assertEquals(SocialDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7, detail.getIntExtra("post_id", -1));
        welcome.findViewById(R.id.user_name).performClick();
        // The author's name opens the address-book entry with item id 6.
        assertEquals(6, personOpened());

        View anniversary = row(rows, 1);
        anniversary.findViewById(R.id.shareButton).performClick();
        // Sharing passes the post's share link to the share dialog.
        assertEquals("https://intranet.company.example/news/anniversary-celebration", sharedLink(nextStartedIntent()));

        // The anniversary post is the user's own, so its menu offers delete; six rows remain after
        // it.
        anniversary.findViewById(R.id.dotsButton).performClick();
        chooseDelete();
        waitUntil("the deleted row to go", () -> rows.getAdapter().getCount() == 6);
        assertFalse(titles(rows).contains("Anniversary celebration"));

        // What the server kept: the likes stay and the post is gone after a reload.
        list.findViewById(R.id.allPosts).performClick();
        waitUntil("the reload", () -> rows.getAdapter().getCount() == 6);
        // After the reload the welcome post keeps 4 likes, and the lost-and-found post, now row 1
        // because the anniversary post is gone, keeps its 1.
        assertEquals("4 people like this", text(row(rows, 0), R.id.like_counter));
        assertEquals("1 person likes this", text(row(rows, 1), R.id.like_counter));
        assertEquals("Lost and found", text(row(rows, 1), R.id.title));
    }

    @Test
    public void postDetailShowsThePostLikesSharesAndDeletesIt() {
        ListView rows = openStream();
        // Row 1 is the user's own post, so its detail offers the delete menu.
        row(rows, 1).findViewById(R.id.title).performClick();
        SocialDetailActivity detail = openNext(SocialDetailActivity.class);
        View page = loaded(detail);

        assertEquals("Mario Rossi", text(page, R.id.user_name));
        assertEquals("Anniversary celebration", text(page, R.id.title));
        assertTrue(body(page).contains("Sixty years of our company"));
        assertEquals("12/4/25 12:10 PM", text(page, R.id.publish_date));
        assertEquals("1 person likes this", text(page, R.id.like_counter));
        assertEquals("0", text(page, R.id.comment_counter));
        ImageView picture = detail.findViewById(R.id.main_image);
        // Waiting for a BitmapDrawable means the downloaded image is in place, not merely any
        // drawable.
        waitUntil("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        picture.performClick();
        Intent zoom = nextStartedIntent();
        assertEquals(GalleryItemZoomActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen gets the image's full URL on the stub server as its data.
        assertEquals(server.baseUrl() + "images/red.png", zoom.getDataString());

        detail.findViewById(R.id.like_icon).performClick();
        // The post had one like, so liking it gives two.
        waitUntil("the like", () -> text(page, R.id.like_counter).equals("2 people like this"));
        detail.findViewById(R.id.shareButton).performClick();
        assertEquals("https://intranet.company.example/news/anniversary-celebration", sharedLink(nextStartedIntent()));
        detail.findViewById(R.id.social_stream_element_comment_icon).performClick();
        assertEquals(SocialDetailCommentsActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        detail.findViewById(R.id.dotsButton).performClick();
        chooseDelete();
        waitUntil("the detail to close", detail::isFinishing);
        // Deleting from the detail closes it with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        stream.get().findViewById(R.id.onlyMyPosts).performClick();
        // Own posts reloaded from the server: one remains.
        waitUntil("only my posts", () -> rows.getAdapter().getCount() == 1);
        assertEquals("Ready for the charity run", text(row(rows, 0), R.id.title));
    }

    @Test
    public void aPostDeletedInItsDetailLeavesTheStreamOnReturn() {
        ListView rows = openStream();
        row(rows, 1).findViewById(R.id.title).performClick();
        Intent request = nextStartedIntent();
        SocialDetailActivity detail = open(request);
        loaded(detail);
        detail.findViewById(R.id.dotsButton).performClick();
        chooseDelete();
        waitUntil("the detail to close", detail::isFinishing);

        // Handing RESULT_OK back to the stream must make it reload without the deleted post: 7 - 1
        // = 6.
        shadowOf(stream.get()).receiveResult(request, shadowOf(detail).getResultCode(), null);
        waitUntil("the reloaded stream", () -> rows.getAdapter().getCount() == 6);
        assertFalse(titles(rows).contains("Anniversary celebration"));
    }

    @Test
    public void commentsOpenFromTheStreamAddDeleteAndCountOnReturn() {
        ListView rows = openStream();
        row(rows, 0).findViewById(R.id.social_stream_element_comment_icon).performClick();
        Intent request = nextStartedIntent();
        SocialDetailCommentsActivity comments = open(request);
        ListView list = comments.findViewById(R.id.comment_list_view);
        // The welcome post's two seeded comments are listed.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Thank you all!", text(row(list, 0), R.id.comment));
        assertEquals("Giulia Bianchi", text(row(list, 0), R.id.user_name));

        ((EditText) comments.findViewById(R.id.new_comment_edit_text)).setText("Congratulations & welcome!");
        tap(comments, "Send");
        waitUntil("the new comment", () -> list.getAdapter().getCount() == 3);
        // The new comment is appended last with the signed-in user's name, and the input is
        // cleared.
        assertEquals("Congratulations & welcome!", text(row(list, 2), R.id.comment));
        assertEquals("Mario Rossi", text(row(list, 2), R.id.user_name));
        assertEquals("", ((EditText) comments.findViewById(R.id.new_comment_edit_text)).getText().toString());

        // Row 1 is the user's comment; after deleting it, the new comment moves up to row 1.
        row(list, 1).findViewById(R.id.menu_icon).performClick();
        chooseDelete();
        waitUntil("the deleted comment to go", () -> list.getAdapter().getCount() == 2);
        assertEquals("Congratulations & welcome!", text(row(list, 1), R.id.comment));

        row(list, 0).findViewById(R.id.user_name).performClick();
        assertEquals(2, personOpened());
        // Both the name in a row and a click on the row itself open the commenter's address-book
        // entry.
        clickRow(list, 1);
        assertEquals(1, personOpened());

        shadowOf(stream.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Even a cancelled result refreshes the stream's counter: 2 + 1 - 1 = 2.
        assertEquals("2", text(row(rows, 0), R.id.comment_counter));
    }

    @Test
    public void likesListShowsWhoLikedAndOpensTheirEntries() {
        ListView rows = openStream();
        row(rows, 0).findViewById(R.id.like_counter).performClick();
        PostLikesActivity likes = openNext(PostLikesActivity.class);
        ListView list = likes.findViewById(android.R.id.list);
        // The welcome post's five likers, as seeded.
        waitUntil("the likes", () -> list.getAdapter().getCount() == 5);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add(text(row(list, i), R.id.user_name));
        }
        assertEquals(List.of("Mario Rossi", "Giulia Bianchi", "Luca Verdi", "Anna Neri", "Paolo Esposito"), names);

        // Each clickable part opens the liker's entry: the row itself, the picture for someone who
        // has one, and the no-picture view for someone who has none.
        clickRow(list, 1);
        assertEquals(2, personOpened());
        row(list, 3).findViewById(R.id.post_likes_profile_img).performClick();
        assertEquals(4, personOpened());
        row(list, 2).findViewById(R.id.post_likes_profile_noimg).performClick();
        assertEquals(3, personOpened());
    }

    @Test
    public void newPostWithAPickedPhotoIsPublishedAndShownFirst() throws Exception {
        ListView rows = openStream();
        tap(stream.get(), "+");
        SocialAddActivity add = openNext(SocialAddActivity.class);
        // The stream is paused and stopped as if covered by the new screen, so restarting it later
        // takes the return path.
        stream.pause().stop();

        tap(add, "Add photo");
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // Robolectric records the permission request without answering, so the permission is
        // granted and the callback called by hand to let the screen go on to the picker.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        // A real 64 by 48 JPEG is written so the returned URI points at data that can be decoded
        // for the preview.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, add.findViewById(R.id.imagePreview).getVisibility());

        ((EditText) add.findViewById(R.id.title)).setText("Summer party");
        ((EditText) add.findViewById(R.id.text)).setText("Friday at six, on the roof.");
        tap(add, "Publish");
        waitUntil("the post to be published", add::isFinishing);

        // Back on the stream, restart and resume must bring in the new post: eight rows, with it
        // first.
        stream.restart().resume();
        waitUntil("the reloaded stream", () -> rows.getAdapter().getCount() == 8);
        View first = row(rows, 0);
        assertEquals("Summer party", text(first, R.id.title));
        assertEquals("Mario Rossi", text(first, R.id.user_name));
        assertTrue(body(first).contains("Friday at six, on the roof."));
        assertEquals(View.VISIBLE, first.findViewById(R.id.main_image).getVisibility());
        // The new post is the user's own, so it offers the menu.
        assertEquals(View.VISIBLE, first.findViewById(R.id.dotsButton).getVisibility());
    }

    @Test
    public void aPhotoIsPickedWhereWriteStorageIsNeverGranted() {
        openStream();
        tap(stream.get(), "+");
        SocialAddActivity add = openNext(SocialAddActivity.class);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA); // write storage stays denied, as on Android 11 and later
        tap(add, "Add photo");
        // The picker still opens with only the camera granted.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(add).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void onlyOwnPostsAndCommentsOfferTheMenuAndItDeletesThatOne() {
        ListView rows = openStream();
        for (int i = 0; i < 7; i++) {
            View row = row(rows, i);
            // Each row shows the menu only when the signed-in user wrote it; the title serves as
            // the assertion message to name a failing row.
            assertEquals(text(row, R.id.title), text(row, R.id.user_name).equals("Mario Rossi") ? View.VISIBLE : View.INVISIBLE,
                    row.findViewById(R.id.dotsButton).getVisibility());
        }
        // Row 5 is the user's second post.
        row(rows, 5).findViewById(R.id.dotsButton).performClick();
        chooseDelete();
        waitUntil("the deleted row to go", () -> rows.getAdapter().getCount() == 6);
        assertEquals(List.of("Welcome Giulia!", "Anniversary celebration", "Lost and found", "New coffee machine on floor 2",
                "Team building on the lake", "Lunch with the sales team"), titles(rows));

        // Row 5 is now the last post, written by someone else, so its detail hides the menu, while
        // its comments show the menu only on the user's own comment.
        row(rows, 5).findViewById(R.id.title).performClick();
        SocialDetailActivity detail = openNext(SocialDetailActivity.class);
        loaded(detail);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.dotsButton).getVisibility());
        detail.findViewById(R.id.social_stream_element_comment_icon).performClick();
        SocialDetailCommentsActivity comments = openNext(SocialDetailCommentsActivity.class);
        ListView list = comments.findViewById(R.id.comment_list_view);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.menu_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.menu_icon).getVisibility());
        row(list, 0).findViewById(R.id.menu_icon).performClick();
        chooseDelete();
        waitUntil("the deleted comment to go", () -> list.getAdapter().getCount() == 1);
        // One comment remains after deleting the user's.
        assertEquals("Deal :)", text(row(list, 0), R.id.comment));
    }

    @Test
    public void anEmptyTitleIsRefusedBeforeOrByTheServer() {
        openStream();
        tap(stream.get(), "+");
        SocialAddActivity add = openNext(SocialAddActivity.class);
        // An empty title is refused on the device, with no request sent.
        tap(add, "Publish");
        assertEquals("Please enter a title.", alertMessage());

        ((EditText) add.findViewById(R.id.title)).setText("   ");
        // Spaces pass the local check but the server rejects them.
        tap(add, "Publish");
        waitUntil("the server's answer", () -> alertMessage().equals("The title is required"));
        assertFalse(add.isFinishing());
        // The screen stays open and the reload flag stays unset after a refused post.
        assertFalse(SocialListActivity.FORCE_DATA_RELOAD);
    }

    @Test
    public void anEmptyCommentSendsNothingAndABlankOneShowsTheServersError() {
        ListView rows = openStream();
        row(rows, 3).findViewById(R.id.social_stream_element_comment_icon).performClick();
        SocialDetailCommentsActivity comments = openNext(SocialDetailCommentsActivity.class);
        ListView list = comments.findViewById(R.id.comment_list_view);
        EditText input = comments.findViewById(R.id.new_comment_edit_text);

        // An empty comment sends nothing and shows no dialog.
        tap(comments, "Send");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        input.setText("   ");
        // Spaces are sent, and the server's error is shown with the list still empty.
        tap(comments, "Send");
        waitUntil("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The comment is empty", alertMessage());
        assertEquals(0, list.getAdapter().getCount());

        input.setText("Great news");
        tap(comments, "Send");
        waitUntil("the comment", () -> list.getAdapter().getCount() == 1);
        // The active post's comment count follows the comment just added.
        assertEquals(1, GlobalData.activePost.getComments_count());
    }

    @Test
    public void commentAndLikeCountsFollowFromDetailToStreamAndServer() {
        ListView rows = openStream();
        row(rows, 3).findViewById(R.id.title).performClick();
        Intent request = nextStartedIntent();
        SocialDetailActivity detail = open(request);
        View page = loaded(detail);

        page.findViewById(R.id.like_icon).performClick();
        waitUntil("the like", () -> text(page, R.id.like_counter).equals("1 person likes this"));
        page.findViewById(R.id.like_icon).performClick();
        // Like then unlike brings the counter back to a bare 0.
        waitUntil("the unlike", () -> text(page, R.id.like_counter).equals("0"));

        // The comment counter also opens the comments screen.
        page.findViewById(R.id.comment_counter).performClick();
        Intent commentsRequest = nextStartedIntent();
        SocialDetailCommentsActivity comments = open(commentsRequest);
        ((EditText) comments.findViewById(R.id.new_comment_edit_text)).setText("Finally!");
        tap(comments, "Send");
        ListView list = comments.findViewById(R.id.comment_list_view);
        waitUntil("the comment", () -> list.getAdapter().getCount() == 1);
        // Results are handed back in turn, comments to detail and then detail to stream, carrying
        // the new count up each level.
        shadowOf(detail).receiveResult(commentsRequest, Activity.RESULT_CANCELED, null);
        assertEquals("1", text(page, R.id.comment_counter));
        shadowOf(stream.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("1", text(row(rows, 3), R.id.comment_counter));

        stream.get().findViewById(R.id.allPosts).performClick();
        waitUntil("the reload", () -> rows.getAdapter().getCount() == 7);
        // A reload confirms the server kept one comment and no like.
        assertEquals("1", text(row(rows, 3), R.id.comment_counter));
        assertEquals("0", text(row(rows, 3), R.id.like_counter));
    }

    @Test
    public void theStreamPagesByTwentyAndSwitchesReloadFromPageOne() throws Exception {
        // 18 older posts more: 25 in all.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/intranet/data.json"))).getAsJsonObject();
        // Ids 101 to 118, titled Old post 1 to 18, all older than the seeded posts so they sort
        // after them; %02d pads the day, so 6 becomes 06.
        for (int i = 1; i <= 18; i++) {
            data.getAsJsonArray("socials").add(JsonParser.parseString(String.format("{\"id\": %d, \"customer_id\": 105, "
                    + "\"title\": \"Old post %d\", \"description\": \"\", "
                    + "\"created_at\": \"2024-01-%02d 10:00:00\", \"share_link\": \"\"}", 100 + i, i, i)));
        }
        // Beside no images folder: no pictures either.
        for (String kind : List.of("customers", "socials")) {
            // Every customer and post gets an empty image.
            data.getAsJsonArray(kind).forEach(item -> item.getAsJsonObject().addProperty("image", ""));
        }
        Path file = Files.createTempFile("data", ".json");
        Files.writeString(file, data.toString());
        server.stop();
        // The shared server is replaced by one that reads the edited file, and the base-URL
        // preference the splash reads is updated to point at it.
        server = IntranetServer.start(0, file);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(SplashActivity.PREF_API_ENDPOINT_BASE_URL, server.baseUrl()).commit();

        ListView rows = openStream();
        // A page holds 20 posts plus a Load more row. Seven seeded posts and Old posts 18 down to
        // 6 make those 20, so row 19 is Old post 6.
        assertEquals(21, rows.getAdapter().getCount());
        assertEquals("Old post 6", text(row(rows, 19), R.id.title));
        assertEquals("Load more", text(row(rows, 20), R.id.loadmore));
        // Clicking the footer row asks for the next page.
        clickRow(rows, 20);
        // The second page adds Old posts 5 down to 1 and drops the footer: 25 rows.
        waitUntil("the second page", () -> rows.getAdapter().getCount() == 25);
        assertEquals("Old post 1", text(row(rows, 24), R.id.title));
        assertEquals("Welcome Giulia!", text(row(rows, 0), R.id.title));

        stream.get().findViewById(R.id.onlyMyPosts).performClick();
        waitUntil("only my posts", () -> rows.getAdapter().getCount() == 2);
        stream.get().findViewById(R.id.allPosts).performClick();
        // Switching filters reloads from page one, footer included.
        waitUntil("the first page again", () -> rows.getAdapter().getCount() == 21);
        assertEquals("Welcome Giulia!", text(row(rows, 0), R.id.title));
        assertEquals("Load more", text(row(rows, 20), R.id.loadmore));

        // A post deleted on the first page stays gone when the next page comes.
        row(rows, 1).findViewById(R.id.dotsButton).performClick();
        chooseDelete();
        // 19 posts plus the Load more row remain, so the footer is now row 19.
        waitUntil("the deleted row to go", () -> rows.getAdapter().getCount() == 20);
        clickRow(rows, 19);
        waitUntil("the second page", () -> rows.getAdapter().getCount() > 20);
        assertEquals(23, rows.getAdapter().getCount());
        // The deleted post must not come back with the next page.
        assertFalse(titles(rows).contains("Anniversary celebration"));
        assertEquals("Old post 1", text(row(rows, 22), R.id.title));
    }
}
