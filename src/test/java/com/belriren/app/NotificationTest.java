/*
 * Checks how Firebase pushes become notifications, and how tapping one routes through the splash
 * and sign-in screens to the screen for its section. push builds a RemoteMessage from a Bundle and
 * hands it to a messaging service built per test instance. tap fires the notification's
 * PendingIntent and replays each started activity in turn, creating the home screen the way the
 * platform would. The tests then read what home started, and the notification logs and device
 * registrations the test server kept. One test sends a device token before sign-in and expects it
 * to be registered once afterwards.
 */
package com.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTestSupport {
    /**
     * setupService runs the service's onCreate, and JUnit makes a new test instance per test, so
     * each test gets a fresh service.
     */
    private final ComerFirebaseMessagingService service = Robolectric.setupService(ComerFirebaseMessagingService.class);

    @Test
    public void newsNotificationOpensTheNewsListAsNavigationRoot() throws Exception {
        signIn();
        push("news", "New post on the intranet");

        // Every push here is read back with id 1, so a later push replaces the earlier
        // notification instead of adding one.
        Notification notification = notifications().getNotification(1);
        assertEquals("New post on the intranet", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent targets the splash screen with the section as an extra, so a tap goes
        // through the normal launch path.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("news", tapped.getStringExtra("section"));

        HomeActivity home = tap(notification);
        // Home finishes itself when a section is pending and forwards to that section's screen.
        // The news list then opens as a navigation root at level 0.
        assertTrue(home.isFinishing());
        NewsListActivity news = openNext(NewsListActivity.class);
        assertEquals(0, news.mNavigationLevel);
    }

    @Test
    public void eachSectionOpensItsScreenOthersStayHomeAndAllAreLogged() throws Exception {
        signIn();
        // A message with neither section nor title posts no notification.
        push(null, "Nothing to open");
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Each pair is a section value and the class of the screen its tap must open.
        String[][] forwards = {
                {"events", EventListActivity.class.getName()},
                {"press", CommunicationListActivity.class.getName()},
                {"gallery", ArchiveActivity.class.getName()},
                {"hr_portal.workflow", HrPortalActivity.class.getName()}};
        for (String[] forward : forwards) {
            push(forward[0], null);
            Notification notification = notifications().getNotification(1);
            // Without a title in the message, the notification falls back to a fixed title.
            assertEquals("Belriren", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertTrue(forward[0], tap(notification).isFinishing());
            Intent next = nextStartedIntent();
            assertEquals(forward[0], forward[1], next.getComponent().getClassName());
            // open creates the forwarded screen, and level 0 means it starts as a navigation root
            // rather than as a child of home.
            assertEquals(forward[0], 0, ((BaseActivity) open(next)).mNavigationLevel);
        }

        push("social", "A colleague posted");
        HomeActivity home = tap(notifications().getNotification(1));
        // "social" has no forward, so home stays open.
        assertFalse(home.isFinishing());
        // There is one log per tap: four forwards plus social make five. The push that posted
        // nothing was never tapped and adds none.
        waitUntil("the notification logs", () -> server.kept("log/notification").size() == 5);
        List<Map<String, String>> logs = server.kept("log/notification");
        List<String> sections = new ArrayList<>();
        logs.forEach(log -> sections.add(log.get("section")));
        assertEquals(List.of("events", "press", "gallery", "hr_portal.workflow", "social"), sections);
        // The user id and platform in each log come from the signed-in account and the device
        // type.
        assertEquals("101", logs.get(4).get("user_id"));
        assertEquals("Android", logs.get(4).get("platform"));
    }

    @Test
    public void aSecondPushBeforeTheTapOpensItsOwnSection() throws Exception {
        signIn();
        push("events", null);
        push("press", null);
        tap(notifications().getNotification(1));
        assertEquals(CommunicationListActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void aForwardedOpenIsLoggedOnceForItsLaunch() throws Exception {
        signIn();
        push("news", null);
        tap(notifications().getNotification(1));
        NewsListActivity news = openNext(NewsListActivity.class);
        waitUntil("the notification log", () -> !server.kept("log/notification").isEmpty());

        // Going home from the forwarded screen creates a new home whose intent has no section. The
        // feed must load without a second notification log.
        news.findViewById(R.id.bottombar_home).performClick();
        ListView stream = createAsTheSystemDoes(HomeActivity.class, nextStartedIntent()).findViewById(R.id.home_stream);
        waitUntil("the home feed", () -> stream.getAdapter() != null && stream.getAdapter().getCount() > 0);
        assertEquals(1, server.kept("log/notification").size());
        assertEquals("news", server.kept("log/notification").get(0).get("section"));
    }

    @Test
    public void deviceTokenIsSentOnceTheServerAcceptsIt() {
        // A token that arrives before sign-in is refused at the sign-in screen and sent again later.
        service.onNewToken("device-token-1");
        HomeActivity home = signIn();

        // The flag is set once the registration request has been accepted. Exactly one
        // registration is then expected, with the token, the platform and the customer id.
        waitUntil("the device token", () -> GlobalData.firebaseTokenSentToServer);
        List<Map<String, String>> devices = server.kept("customer/device/addedit");
        assertEquals(1, devices.size());
        assertEquals("device-token-1", devices.get(0).get("notification_id"));
        assertEquals("Android", devices.get(0).get("notification_so"));
        assertEquals("101", devices.get(0).get("customer_id"));

        // Opening the profile after the token was sent must not register the device again.
        home.findViewById(R.id.topbar_profile_img).performClick();
        ProfileActivity profile = openNext(ProfileActivity.class);
        waitUntil("the profile", () -> profile.mFullnameView.length() > 0);
        assertEquals(1, server.kept("customer/device/addedit").size());
    }

    /**
     * The section is optional. A title adds the two keys that make the message carry a displayed
     * title, and a null title leaves both out.
     */
    private void push(String section, String title) {
        Bundle message = new Bundle();
        if (section != null) {
            message.putString("section", section);
        }
        if (title != null) {
            message.putString("gcm.n.e", "1");
            message.putString("gcm.n.title", title);
        }
        service.onMessageReceived(new RemoteMessage(message));
    }

    /**
     * The shadow of the system notification manager lets tests read posted notifications by id.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The user taps the notification: splash, sign-in with the kept account, then the home screen. */
    private static HomeActivity tap(Notification notification) throws Exception {
        // Sending the PendingIntent records the splash start on the application shadow. Each later
        // step opens the next recorded intent in order, so the order of these calls matters.
        notification.contentIntent.send();
        Intent splash = nextStartedIntent();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        open(splash);
        // The sign-in screen reuses the account kept from signIn and starts home without any
        // input.
        openNext(LoginActivity.class);
        Intent home = nextStartedIntent();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return createAsTheSystemDoes(HomeActivity.class, home);
    }

    /** An activity that calls finish() in onCreate is destroyed without being started or resumed. */
    private static <T extends Activity> T createAsTheSystemDoes(Class<T> type, Intent intent) {
        // Only create runs before the check, so a screen that forwards and finishes never gets
        // start or resume. Callers can still assert isFinishing on the destroyed instance.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        return controller.get().isFinishing()
                ? controller.destroy().get()
                : controller.start().postCreate(null).resume().visible().get();
    }
}
