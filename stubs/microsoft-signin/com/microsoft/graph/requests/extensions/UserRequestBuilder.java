/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.requests.extensions;

import android.os.Handler;
import android.os.Looper;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.PublicClientApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The "me" request: the authentication provider adds its Authorization header, and the user is the
 * one the sign-in stand-in issued that bearer token to.
 */
public class UserRequestBuilder {
    private final IAuthenticationProvider mAuthenticationProvider;

    UserRequestBuilder(IAuthenticationProvider authenticationProvider) {
        mAuthenticationProvider = authenticationProvider;
    }

    public UserRequestBuilder buildRequest() {
        return this;
    }

    public void get(final ICallback<User> callback) {
        final Map<String, String> headers = new HashMap<>();
        mAuthenticationProvider.authenticateRequest(new IHttpRequest() {
            @Override
            public URL getRequestUrl() {
                try {
                    return new URL("https://graph.microsoft.com/v1.0/me");
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void addHeader(String header, String value) {
                headers.put(header, value);
            }
        });
        String authorization = headers.get("Authorization");
        String username = (authorization != null && authorization.startsWith("Bearer "))
                ? PublicClientApplication.usernameForToken(authorization.substring("Bearer ".length())) : null;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (username == null) {
            mainHandler.post(() -> callback.failure(new ClientException("401 Unauthorized: unknown access token", null)));
            return;
        }
        final User user = new User();
        user.userPrincipalName = username;
        mainHandler.post(() -> callback.success(user));
    }
}
