/*
 * Exercises the profile screen and its settings editor against the test server: showing the
 * signed-in user's details, saving edits, changing and deleting the photo, and a refused save.
 * Tests reach the profile from the home top bar or from the menu. They wait for
 * GlobalData.profileData and the screen's link field, then drive dialogs, permission answers and
 * activity results by hand through Robolectric shadows. After each change, me() fetches
 * customer/me directly with the app's own bearer token, so assertions check what the server stored
 * and not only what the screen shows. Pictures are real files written by write and returned as
 * picker and crop results.
 */
package com.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ProfileTest extends AppTestSupport {

    @Test
    public void homeTopBarOpensTheProfileWithItsRowsAndLinks() {
        signIn().findViewById(R.id.topbar_profile_img).performClick();
        ProfileActivity profile = openNext(ProfileActivity.class);
        // Waiting for both the shared profile data and the screen's link field ensures the rows
        // are bound before they are read.
        waitUntil("the profile", () -> GlobalData.profileData != null && profile.mLinkedinUrl != null);

        assertEquals("Mario Rossi", text(profile, R.id.profileName));
        assertEquals("In the office today", text(profile, R.id.profileStatus));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileImage).getVisibility());
        assertEquals("+39 02 5550 1001", text(profile, R.id.officeNumber));
        assertEquals("+39 333 555 0101", text(profile, R.id.mobileNumber));
        assertEquals("mario.rossi@company.example", text(profile, R.id.emailAddress));
        // This account has no private phone, so that row is gone and not just empty.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_row_private).getVisibility());

        // Each social row opens its stored link as an ACTION_VIEW intent. The Instagram value is
        // kept as a bare handle, as the settings field shows, and the profile turns it into a full
        // profile URL.
        profile.findViewById(R.id.profile_row_facebook).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.facebook.com/mario.rossi.example");
        profile.findViewById(R.id.profile_row_instagram).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.instagram.com/mario.rossi.example");
        profile.findViewById(R.id.profile_row_linkedin).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.linkedin.com/in/mario-rossi-example");
    }

    @Test
    public void settingsFromTheProfileSaveAndTheProfileShowsThem() throws Exception {
        ProfileActivity profile = profileFromMenu();
        profile.findViewById(R.id.profileSettingsButton).performClick();
        // Settings is started for a result, and the returned record keeps the exact intent later
        // needed to deliver that result back to the profile.
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ProfileSettingsActivity settings = open(started.intent);

        assertEquals("In the office today", field(settings, R.id.statusEditText).getText().toString());
        // The private phone field is empty because this account has no private number.
        assertEquals("", field(settings, R.id.privatePhoneField).getText().toString());
        assertEquals("https://www.facebook.com/mario.rossi.example", field(settings, R.id.facebookField).getText().toString());
        assertEquals("mario.rossi.example", field(settings, R.id.instagramField).getText().toString());
        assertEquals("https://www.linkedin.com/in/mario-rossi-example", field(settings, R.id.linkedinField).getText().toString());
        Switch notify = settings.findViewById(R.id.notificationSwitch);
        assertTrue(notify.isChecked());

        field(settings, R.id.statusEditText).setText("Visiting a client");
        field(settings, R.id.privatePhoneField).setText("340 111 2223");
        field(settings, R.id.instagramField).setText("mario.new");
        // Clicking the switch turns notifications off, which the server stores as global_notify 0.
        notify.performClick();
        settings.findViewById(R.id.topbar_save).performClick();
        // The screen finishes only after the server accepts the save, so waiting for isFinishing
        // waits for the request.
        waitUntil("the save", settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not deliver results by itself. Handing the profile the same intent with
        // RESULT_OK is what makes it show the saved values.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, null);

        assertEquals("Visiting a client", text(profile, R.id.profileStatus));
        assertEquals("340 111 2223", text(profile, R.id.privateNumber));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_row_private).getVisibility());
        JsonObject me = me();
        assertEquals("Visiting a client", me.get("status").getAsString());
        assertEquals("340 111 2223", me.get("personal_mobile").getAsString());
        // The Instagram handle is sent to the server under the key "ist".
        assertEquals("mario.new", me.get("ist").getAsString());
        assertEquals(0, me.get("global_notify").getAsInt());
    }

    @Test
    public void settingsHideAndStripALeadingPlusThenOneLeading00() throws Exception {
        // Switches sign-in to a second account whose stored private number is shown without its
        // leading prefix. This must be set before settingsFromProfile signs in.
        System.setProperty(com.microsoft.identity.client.PublicClientApplication.ACCOUNT_PROPERTY,
                "giulia.bianchi@company.example");
        ProfileSettingsActivity settings = settingsFromProfile();
        assertEquals("39 347 555 0202", field(settings, R.id.privatePhoneField).getText().toString());

        // On save, a leading "+" is removed, then one leading "00". For example, "+0000 12 34"
        // becomes "0000 12 34" and then "00 12 34"; only the first "00" goes.
        field(settings, R.id.privatePhoneField).setText("+0000 12 34");
        settings.findViewById(R.id.topbar_save).performClick();
        waitUntil("the save", settings::isFinishing);
        assertEquals("00 12 34", me().get("personal_mobile").getAsString());
    }

    @Test
    public void aRefusedSaveShowsTheServersErrorAndKeepsTheEdits() throws Exception {
        ProfileSettingsActivity settings = settingsFromProfile();
        // Ending the session on the server makes the app's next authenticated request fail with
        // its expired-session error.
        call("POST", "logout");     // the session ends elsewhere: the token no longer works

        field(settings, R.id.statusEditText).setText("Never saved");
        settings.findViewById(R.id.topbar_save).performClick();
        // A ProgressDialog is also an AlertDialog, so the wait skips it to reach the error dialog
        // itself.
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals("Session expired: please sign in again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays open with the typed text, so a refused save loses nothing.
        assertFalse(settings.isFinishing());
        assertEquals("Never saved", field(settings, R.id.statusEditText).getText().toString());
    }

    @Test
    public void changingThePhotoPicksCropsAndUploadsIt() throws Exception {
        ProfileActivity profile = profileFromMenu();
        // Keeps the current preview URL, to tell when the upload has replaced it.
        String before = GlobalData.profileData.getString("image_preview");
        profile.findViewById(R.id.profileImage).performClick();
        // Item 0 of the photo dialog starts a change, which first asks for permission to read
        // storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests. The grant is recorded on the shadow,
        // and the result is delivered to the activity by hand.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = startedForResult(profile, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("image/jpeg", picker.getType());

        // A 60x40 picture is not square, so a square result further on shows that cropping
        // happened.
        Uri picked = Uri.fromFile(write(Bitmap.CompressFormat.PNG, 60, 40, null));
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop intent carries the picked Uri and a 1:1 aspect through its aspect_x and
        // aspect_y extras.
        Intent crop = startedForResult(profile, null);
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));

        // The crop screen writes its square result where the app asked and answers with that Uri.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(Bitmap.CompressFormat.JPEG, 40, 40, new File(output.getPath()));
        // Robolectric's MediaStore.Images.Media.getBitmap does not read the file: it makes a
        // bitmap of the size hinted for the Uri (100x100 without a hint).
        ShadowBitmapFactory.provideWidthAndHeightHints(output, 40, 40);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The upload replaces image_preview in the shared profile data, so the wait ends when it
        // differs from the kept value.
        waitUntil("the upload", () -> !before.equals(GlobalData.profileData.optString("image_preview")));
        ImageView photo = profile.findViewById(R.id.profileImage);
        waitUntil("the new photo", () -> photo.getDrawable() != null);
        assertEquals(View.VISIBLE, photo.getVisibility());

        String url = me().get("image_preview").getAsString();
        assertNotEquals(before, url);
        // Downloading the image from the new URL shows that the 40x40 crop was uploaded, not the
        // 60x40 pick.
        Bitmap served = BitmapFactory.decodeStream(new URL(url).openStream());
        assertEquals(40, served.getWidth());
        assertEquals(40, served.getHeight());
    }

    @Test
    public void deletingThePhotoBringsBackTheInitials() throws Exception {
        ProfileActivity profile = profileFromMenu();
        profile.findViewById(R.id.profileImage).performClick();
        // Item 1 of the photo dialog is delete, which asks for confirmation with its own dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.delete_photo_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With no photo, the profile shows initials taken from the name, and the image view turns
        // invisible rather than gone.
        waitUntil("the initials", () -> profile.findViewById(R.id.profileLetters).getVisibility() == View.VISIBLE);
        assertEquals("MR", text(profile, R.id.profileLetters));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profileImage).getVisibility());
        // The server stores an empty preview string, not a missing key.
        assertEquals("", me().get("image_preview").getAsString());
    }

    @Test
    public void thePhotoStaysWhenPermissionPickerCropOrDeleteIsCancelled() throws Exception {
        ProfileActivity profile = profileFromMenu();
        profile.findViewById(R.id.profileImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        // A denied permission starts no picker, so nothing is recorded for ACTION_OPEN_DOCUMENT.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(startedForResult(profile, Intent.ACTION_OPEN_DOCUMENT));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.profileImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = startedForResult(profile, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(profile).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled picker starts no crop screen.
        assertNull(startedForResult(profile, null));

        profile.findViewById(R.id.profileImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        picker = startedForResult(profile, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(write(Bitmap.CompressFormat.PNG, 20, 20, null))));
        // A cancelled crop uploads nothing.
        shadowOf(profile).receiveResult(startedForResult(profile, null), Activity.RESULT_CANCELED, null);

        profile.findViewById(R.id.profileImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The negative button on the delete confirmation keeps the photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // After all four cancelled paths, the server still holds the account's original preview.
        assertEquals(server.baseUrl() + "images/blue.png", me().get("image_preview").getAsString());
    }

    private static ProfileActivity profileFromMenu() {
        HomeActivity home = signIn();
        home.findViewById(R.id.topbar_menu).performClick();
        Intent menuIntent = nextStartedIntent();
        MenuActivity menu = open(menuIntent);
        // The menu row at index 6 opens the profile. The menu finishes with a result code, and
        // home acts on it only once that result is delivered by hand on the next line.
        clickRow((ListView) menu.findViewById(R.id.menu_list), 6);
        assertTrue(menu.isFinishing());
        shadowOf(home).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
        ProfileActivity profile = openNext(ProfileActivity.class);
        waitUntil("the profile", () -> GlobalData.profileData != null && profile.mLinkedinUrl != null);
        return profile;
    }

    private static ProfileSettingsActivity settingsFromProfile() {
        ProfileActivity profile = profileFromMenu();
        profile.findViewById(R.id.profileSettingsButton).performClick();
        // Unlike the test that saves from the profile, this one opens settings from the plain
        // start queue and never sends a result back.
        return openNext(ProfileSettingsActivity.class);
    }

    /** The next activity started for a result with this action (any when null), skipping permission requests. */
    private static Intent startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult next;
        // Drains the queue of for-result starts, so skipped entries are consumed and a later call
        // sees only newer starts. Permission requests are recorded in the same queue with
        // ACTION_REQUEST_PERMISSIONS, which is why they are skipped. The method returns null once
        // the queue is empty.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())
                    && (action == null || action.equals(next.intent.getAction()))) {
                return next.intent;
            }
        }
        return null;
    }

    /** A picture written as the gallery or the crop screen would (to a new temp file when null). */
    private static File write(Bitmap.CompressFormat format, int width, int height, File file) throws Exception {
        if (file == null) {
            file = File.createTempFile("picked", ".png");
            // A created temp file is removed when the JVM exits. A file passed in belongs to the
            // caller.
            file.deleteOnExit();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, while JPEG output uses 90.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** customer/me as the server now answers it to the app's token. */
    private static JsonObject me() throws Exception {
        // Decodes the body as UTF-8 and returns only the "item" object of the answer.
        return JsonParser.parseString(new String(call("GET", "customer/me"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("item");
    }

    private static byte[] call(String method, String path) throws Exception {
        // The request goes to the app's configured API base, so it follows any base URL a test has
        // swapped in.
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalData.configuredApiEndpointBaseUrl + path).openConnection();
        c.setRequestMethod(method);
        // Sending the app's current token lets the server answer for the same session the app
        // uses.
        c.setRequestProperty("Authorization", "Bearer " + RequestQueueSingleton.getInstance(app()).getRequestToken());
        // getInputStream throws an IOException on an error status, so a refused call fails the
        // test instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertStarted(String action, String data) {
        // Reads from the application shadow, so it sees starts made by any activity, in order, and
        // consumes each one it checks.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
