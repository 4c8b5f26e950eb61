/* Stand-in for the Microsoft sign-in library (MSAL), whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
