/*
 * Checks that a plain launch through the splash loads the server settings, points GlobalData at
 * the stub server and ends on a visible sign-in form.
 */
package com.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestSupport {
    @Test
    public void splashLoadsTheSettingsAndOpensSignIn() {
        LoginActivity login = launch();

        assertEquals(server.baseUrl(), GlobalData.configuredApiEndpointBaseUrl);
        assertTrue(GlobalData.settingsLoaded);
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }
}
