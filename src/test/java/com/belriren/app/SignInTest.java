/*
 * Drives the sign-in screen through Robolectric against the stub intranet server from the shared
 * test support. It covers the Microsoft account path, the username and password form, server
 * errors, logout from several screens and crash reporting. Each test launches or signs in through
 * inherited helpers, then reads GlobalData, the default SharedPreferences and the next started
 * intent to see what the app did. The Microsoft step is steered by the system property named by
 * PublicClientApplication.ACCOUNT_PROPERTY: when set it names the account the interactive step
 * returns, and when cleared that step is cancelled. Tests that point GlobalData at a local
 * HttpServer stop it in a finally block.
 */
package com.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.microsoft.identity.client.PublicClientApplication;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTestSupport {
    /**
     * A second account, used only in the logout test to show that the next interactive sign-in
     * takes whatever account the property names rather than the one signed in before.
     */
    private static final String OTHER_USER = "giulia.bianchi@company.example";

    @Test
    public void firstMicrosoftSignInLoadsTheProfileAndOpensHome() {
        // Checks the premise: no profile is loaded yet, so the id and email read below can only
        // come from this sign-in.
        assertNull(GlobalData.profileData);
        signIn();

        // The stub's profile for USER is expected to carry id 101, and the username must also be
        // persisted in the default preferences.
        assertEquals(101, GlobalData.profileData.optInt("id"));
        assertEquals(USER, GlobalData.profileData.optString("email"));
        assertEquals(USER, prefs().getString("username", null));
    }

    @Test
    public void returningSignInUsesTheKeptAccountWithoutAnInteractiveStep() {
        signIn();
        System.clearProperty(PublicClientApplication.ACCOUNT_PROPERTY); // an interactive step would now be cancelled
        // With the property cleared, any interactive prompt would be cancelled, and with the
        // profile cleared, Home can only open after a fresh profile load, so reaching it proves
        // the silent path with the kept account.
        GlobalData.profileData = null;

        launch();
        openNext(HomeActivity.class);
        assertEquals(USER, GlobalData.profileData.optString("email"));
    }

    @Test
    public void passwordSignInStoresTheEncryptedPasswordAndOpensHome() throws Exception {
        // The helper returns only after the Microsoft attempt has given up, so the form is ready
        // for input.
        LoginActivity login = launchWithoutMicrosoftAccount();
        submit(login, USER, "Mario+2030");

        openNext(HomeActivity.class);
        assertEquals(101, GlobalData.profileData.optInt("id"));
        assertEquals(USER, prefs().getString("username", null));
        String stored = prefs().getString("password", null);
        // The stored value must not hold the plain text, yet decrypting it with the app's key
        // string must give the password back exactly.
        assertFalse(stored.contains("Mario"));
        assertEquals("Mario+2030", decrypt(stored, "<AES_KEY_PLACEHOLDER>"));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndTheFormAgain() {
        LoginActivity login = launchWithoutMicrosoftAccount();
        // This password differs from the accepted one only by a space in place of '+', so the
        // server refuses it.
        submit(login, USER, "Mario 2030");

        // The alert follows an asynchronous server answer, so the test waits for it instead of
        // reading it at once.
        waitUntil("the login alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(alert).getTitle().toString());
        assertEquals("Wrong username or password", shadowOf(alert).getMessage().toString());
        // After a refusal the form must be usable again: button shown, progress indicator hidden,
        // no password stored and no screen started.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.indicator).getVisibility());
        assertNull(prefs().getString("password", null));
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // Dismissing the alert and submitting the right password must still reach Home, showing
        // that the failed attempt left no blocking state.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        submit(login, USER, "Mario+2030");
        openNext(HomeActivity.class);
    }

    @Test
    public void aProfileThatFailsToLoadAfterThePasswordShowsTheFormAgain() throws Exception {
        LoginActivity login = launchWithoutMicrosoftAccount();
        // The answer passes validation and carries a token, but also a 500 status and an error
        // text, which the app must surface as the profile failure.
        HttpServer http = ArchiveAndSearchTest.answering("{\"validation\":true,\"token\":\"t\",\"statusCode\":500,\"error\":\"Profile unavailable\"}");
        try {
            // The base URL is switched after launch, so the splash settings are already loaded and
            // only the submit's requests reach the local server.
            GlobalData.configuredApiEndpointBaseUrl = ArchiveAndSearchTest.base(http);
            submit(login, USER, "Mario+2030");
            waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Profile unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        } finally {
            // stop(0) closes the server without waiting for open exchanges; it sits in finally so
            // a failed assertion does not leave it running.
            http.stop(0);
        }
    }

    @Test
    public void microsoftAccountUnknownToTheIntranetShowsTheServersError() {
        // An account the Microsoft step returns but the intranet does not know; the server's error
        // text names it.
        System.setProperty(PublicClientApplication.ACCOUNT_PROPERTY, "nobody@company.example");
        LoginActivity login = launch();

        waitUntil("the login alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(alert).getTitle().toString());
        assertEquals("Unknown user: nobody@company.example", shadowOf(alert).getMessage().toString());
        // The sign-in screen must stay open, with no profile loaded and no next screen started.
        assertFalse(login.isFinishing());
        assertNull(GlobalData.profileData);
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void contactsLinkOpensContactsWithABackButton() {
        LoginActivity login = launchWithoutMicrosoftAccount();
        ArrayList<View> links = new ArrayList<>();
        // The link is found by its visible text and the first match is clicked.
        login.getWindow().getDecorView().findViewsWithText(links, "Contacts", View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();

        ContactsActivity contacts = openNext(ContactsActivity.class);
        ArrayList<View> lines = new ArrayList<>();
        contacts.getWindow().getDecorView().findViewsWithText(lines, "intranet@company.example", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view on the contacts screen shows the contact address.
        assertEquals(1, lines.size());
        View back = contacts.findViewById(R.id.topbar_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToSignIn() {
        HomeActivity home = signIn();
        // The session token is kept now because logout clears it and the test later replays it.
        String oldToken = RequestQueueSingleton.getInstance(app()).getRequestToken();

        ProfileActivity profile = logOutFrom(home);
        // The profile screen must finish with RESULT_LOGOUT and clear both the profile and the
        // token; Home, once handed that result, must finish and start LoginActivity.
        assertEquals(BaseActivity.RESULT_LOGOUT, shadowOf(profile).getResultCode());
        assertNull(GlobalData.profileData);
        assertNull(RequestQueueSingleton.getInstance(app()).getRequestToken());
        assertTrue(home.isFinishing());
        Intent loginIntent = nextStartedIntent();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        // The server no longer answers the old token.
        RequestQueueSingleton.getInstance(app()).setRequestToken(oldToken);
        // Opening the profile with the stale token must make the server refuse it and the app show
        // the session-expired alert.
        open(new Intent(app(), ProfileActivity.class));
        waitUntil("the session error", () -> "Session expired: please sign in again".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The replayed token is cleared again so the next sign-in starts without it.
        RequestQueueSingleton.getInstance(app()).setRequestToken(null);

        // The Microsoft account is forgotten: the next start signs in interactively, whoever it names.
        System.setProperty(PublicClientApplication.ACCOUNT_PROPERTY, OTHER_USER);
        open(loginIntent);
        openNext(HomeActivity.class);
        // The profile now belongs to the newly named account, proving the earlier account was not
        // reused silently.
        assertEquals(OTHER_USER, GlobalData.profileData.optString("email"));
    }

    @Test
    public void logoutAfterAPasswordSignInReturnsToSignIn() {
        submit(launchWithoutMicrosoftAccount(), USER, "Mario+2030");
        HomeActivity home = openNext(HomeActivity.class);

        // The same unwinding holds when the session began with a password instead of a Microsoft
        // account.
        assertEquals(BaseActivity.RESULT_LOGOUT, shadowOf(logOutFrom(home)).getResultCode());
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void logoutFromADeeperScreenUnwindsEachScreenToSignIn() {
        HomeActivity home = signIn();
        home.findViewById(R.id.bottombar_news).performClick();
        Intent newsIntent = nextStartedIntent();
        NewsListActivity news = open(newsIntent);

        // Logout starts two screens deep, so RESULT_LOGOUT must travel from profile to news and
        // from news to Home, each one finishing on the way.
        logOutFrom(news);
        assertTrue(news.isFinishing());
        assertEquals(BaseActivity.RESULT_LOGOUT, shadowOf(news).getResultCode());
        // Robolectric does not deliver results by itself, so the news screen's result code is
        // handed to Home by hand.
        shadowOf(home).receiveResult(newsIntent, shadowOf(news).getResultCode(), null);
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void crashOnAnotherThreadIsReportedToTheServer() throws Exception {
        // The default handler is saved and restored because signing in may replace it, which would
        // otherwise carry over into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            signIn();
            Thread crashing = new Thread(() -> {
                // The message holds '%' and '&', which must reach the server unchanged after
                // encoding.
                throw new IllegalStateException("Total = 100% & rising");
            });
            crashing.start();
            // join returns only after the thread has ended, and by then its uncaught-exception
            // handler has run.
            crashing.join();

            // The report is sent asynchronously, so the test waits until the stub has kept one for
            // that path.
            waitUntil("the exception report", () -> !server.kept("log/add_exception").isEmpty());
            Map<String, String> report = server.kept("log/add_exception").get(0);
            assertEquals("java.lang.IllegalStateException: Total = 100% & rising", report.get("exception"));
            // customer_id is the signed-in profile's id, sent as text.
            assertEquals("101", report.get("customer_id"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Profile button, profile screen, logout, confirm; the profile's result goes back to the screen. */
    private static ProfileActivity logOutFrom(BaseActivity screen) {
        screen.findViewById(R.id.topbar_profile_img).performClick();
        Intent profileIntent = nextStartedIntent();
        ProfileActivity profile = open(profileIntent);
        TextView name = profile.findViewById(R.id.profileName);
        // Logout is pressed only after the profile has loaded, and the displayed name is the sign
        // of that.
        waitUntil("the profile", () -> "Mario Rossi".equals(name.getText().toString()));
        profile.findViewById(R.id.logoutButton).performClick();
        // The confirmation is the latest dialog; its positive button confirms the logout.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the profile screen to close", profile::isFinishing);
        // Results are not delivered automatically here, so the profile's result code is passed to
        // the calling screen to let it react as it would on a device.
        shadowOf(screen).receiveResult(profileIntent, shadowOf(profile).getResultCode(), null);
        return profile;
    }

    private static SharedPreferences prefs() {
        // The app keeps the username and the encrypted password in these default preferences.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The sign-in screen of a user with no Microsoft account: the interactive step is cancelled. */
    private static LoginActivity launchWithoutMicrosoftAccount() {
        System.clearProperty(PublicClientApplication.ACCOUNT_PROPERTY);
        LoginActivity login = launch();
        // The test takes a non-null mSingleAccountApp as the sign that the Microsoft client exists
        // and its cancelled attempt is over.
        waitUntil("the Microsoft sign-in to give up", () -> GlobalData.mSingleAccountApp != null);
        return login;
    }

    private static void submit(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.email)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The click only starts the request; callers wait for a dialog or the next screen.
        login.findViewById(R.id.login_button).performClick();
    }

    /** Reverses Crypto: Base64 of the IV followed by AES-CBC cipher text, key = SHA-256 of the key string. */
    private static String decrypt(String stored, String key) throws Exception {
        // The first 16 bytes are the IV, one AES block, and the rest is cipher text. A 10-byte
        // password such as the one used here pads to one 16-byte block, so the decoded value is 32
        // bytes.
        byte[] bytes = Base64.getDecoder().decode(stored);
        // SHA-256 always gives 32 bytes, so the key is AES-256 whatever the key string's length.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(bytes, 16)));
        // doFinal also strips the PKCS5 padding; with a wrong key it typically fails on that
        // padding.
        return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 16, bytes.length)), StandardCharsets.UTF_8);
    }
}
