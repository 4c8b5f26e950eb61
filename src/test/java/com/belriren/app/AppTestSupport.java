package com.belriren.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.microsoft.identity.client.PublicClientApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.intranet.IntranetServer;

/**
 * Runs the app as its users do: the intranet stand-in on a free port with its seed data, the API
 * base URL preference pointed at it, the sign-in stand-in's account set to the data's user.
 * Activities that the app starts are taken from Robolectric's record and created here, the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String USER = "mario.rossi@company.example";

    protected IntranetServer server;

    @Before
    public void startStandIns() throws Exception {
        server = IntranetServer.start(0, Paths.get("stubs/intranet/data.json"));
        // The app's static state lives as long as its process: each test starts a new one.
        for (Field field : GlobalData.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        GlobalData.configuredApiEndpointBaseUrl = "";
        Field queue = RequestQueueSingleton.class.getDeclaredField("mInstance");
        queue.setAccessible(true);
        queue.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(SplashActivity.PREF_API_ENDPOINT_BASE_URL, server.baseUrl()).commit();
        System.setProperty(PublicClientApplication.ACCOUNT_PROPERTY, USER);
    }

    @After
    public void stopStandIns() {
        System.clearProperty(PublicClientApplication.ACCOUNT_PROPERTY);
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, letting the network answer, until the condition holds (10 s at most).
     * The looper's clock moves on with the time waited, as a device's does, so delayed posts run.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits (10 s at most) until something, such as an answer, is queued on the main looper, without running it. */
    protected static void waitForQueuedAnswer() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /** The next activity the app started (waiting for it), without creating it. */
    protected static Intent nextStartedIntent() {
        ShadowApplication application = shadowOf(app());
        waitUntil("an activity to be started", () -> application.peekNextStartedActivity() != null);
        return application.getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the next activity the app started, which must be of the expected type. */
    protected static <T extends Activity> T openNext(Class<T> expected) {
        Intent intent = nextStartedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** The launcher's start: SplashActivity, then the sign-in screen it hands on to. */
    protected static LoginActivity launch() {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return openNext(LoginActivity.class);
    }

    /** Launches the app and lets the Microsoft sign-in run through to the home screen, loaded. */
    protected static HomeActivity signIn() {
        launch();
        HomeActivity home = openNext(HomeActivity.class);
        ListView stream = home.findViewById(R.id.home_stream);
        waitUntil("the home feed", () -> stream.getAdapter() != null && stream.getAdapter().getCount() > 0);
        return home;
    }

    /** Clicks a list row as the user's tap does. */
    protected static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }
}
