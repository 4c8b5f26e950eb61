/* Stand-in for the Microsoft sign-in library (MSAL), whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A single-account application: the account signed in is kept in the app's own preferences, so it
 * survives screens and restarts. Interactive sign-in signs in the account named by the system
 * property {@value #ACCOUNT_PROPERTY} (none set: the user cancelled). Each access token it issues
 * is remembered for the Graph stand-in, which answers the user it belongs to.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    public static final String ACCOUNT_PROPERTY = "msal.standin.account";

    private static final String PREFERENCES = "msal_standin";
    private static final String KEY_ACCOUNT = "account";
    private static final Map<String, String> sIssuedTokens = new ConcurrentHashMap<>();

    private final SharedPreferences mPreferences;

    private PublicClientApplication(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only client_id and account_mode are checked here; other settings in the file are
            // ignored, unlike the real library.
            if (config.optString("client_id").isEmpty() || !"SINGLE".equals(config.optString("account_mode"))) {
                throw new IllegalArgumentException("the configuration needs a client_id and account_mode SINGLE");
            }
            final PublicClientApplication application = new PublicClientApplication(context);
            onMainThread(() -> listener.onCreated(application));
        } catch (Exception e) {
            onMainThread(() -> listener.onError(new MsalException("invalid configuration: " + e.getMessage())));
        }
    }

    private static void onMainThread(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** The user name an access token was issued for, or null for a token this stand-in never issued. */
    public static String usernameForToken(String accessToken) {
        return accessToken == null ? null : sIssuedTokens.get(accessToken);
    }

    private IAccount currentAccount() {
        return account(mPreferences.getString(KEY_ACCOUNT, null));
    }

    private static IAccount account(final String username) {
        return username == null ? null : () -> username;
    }

    private static IAuthenticationResult issueToken(final IAccount account) {
        // Tokens here are random UUIDs that never expire.
        final String token = UUID.randomUUID().toString();
        sIssuedTokens.put(token, account.getUsername());
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }

    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        final IAccount account = currentAccount();
        // Only onAccountLoaded is ever called here; the real library calls onAccountChanged when
        // the signed-in account has changed.
        onMainThread(() -> callback.onAccountLoaded(account));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
        if (currentAccount() != null) {
            onMainThread(() -> callback.onError(new MsalException("an account is already signed in")));
            return;
        }
        acquireToken(activity, scopes, callback);
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        // No sign-in screen is shown and the scopes are ignored here; the real library runs
        // interactive sign-in in the given activity.
        String username = System.getProperty(ACCOUNT_PROPERTY);
        if (username == null || username.isEmpty()) {
            onMainThread(callback::onCancel);
            return;
        }
        mPreferences.edit().putString(KEY_ACCOUNT, username).commit();
        final IAuthenticationResult result = issueToken(account(username));
        onMainThread(() -> callback.onSuccess(result));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, final SilentAuthenticationCallback callback) {
        final IAccount account = currentAccount();
        if (account == null) {
            onMainThread(() -> callback.onError(new MsalException("no account is signed in")));
            return;
        }
        // The scopes and authority are ignored here, and each call issues a new token instead of
        // returning a cached one.
        final IAuthenticationResult result = issueToken(account);
        onMainThread(() -> callback.onSuccess(result));
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        if (currentAccount() == null) {
            onMainThread(() -> callback.onError(new MsalException("no account is signed in")));
            return;
        }
        final String username = mPreferences.getString(KEY_ACCOUNT, null);
        sIssuedTokens.values().removeIf(username::equals);
        mPreferences.edit().remove(KEY_ACCOUNT).commit();
        onMainThread(callback::onSignOut);
    }
}
