/*
 * Signs the user in either with an email/password form or through a single-account MSAL session,
 * then loads the customer profile and opens the home screen. onCreate builds the MSAL app
 * asynchronously and stores it in GlobalData. Once it exists, loadAccount either reuses a cached
 * account's username or starts interactive sign-in, whose callback reads the user from Microsoft
 * Graph; both routes end in performMicrosoftLogin. Both login paths POST to the backend, pass the
 * returned token to the request helper, GET customer/me into GlobalData.profileData, save the
 * username in shared preferences and finish. mSending and the button and indicator visibility
 * carry the in-flight state across the nested Volley callbacks.
 */
package com.belriren.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /* Azure AD Constants */
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Tenant-independent authority passed only to the silent token request; being package-private,
     * other classes in this package can read it too.
     */
    static final String AUTHORITY = "https://login.microsoftonline.com/common";
    /**
     * Scopes sent with every sign-in and token request in this class, so changing them changes
     * what every access token obtained here covers.
     */
    private static final String[] SCOPES = {"Files.Read"};

    /* UI & Debugging Variables */

    protected TextView mEmailView = null;
    protected TextView mPasswordView = null;
    protected Button mLoginButton = null;
    protected ProgressBar mIndicator = null;
    /**
     * True while a form-login request is pending, so performLogin ignores repeated taps; the
     * Volley handlers set it back to false.
     */
    protected boolean mSending = false;
    /**
     * Filled at the end of onCreate and only read inside Volley response handlers, which run after
     * their requests return.
     */
    protected SharedPreferences mSharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mLoginButton = findViewById(R.id.login_button);
        mIndicator = findViewById(R.id.indicator);

        // Creation is asynchronous: GlobalData.mSingleAccountApp is only assigned when onCreated
        // runs, which is why every MSAL helper below checks it for null first. Settings come from
        // the raw resource auth_config_single_account.
        PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(),
                R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        // Kept in a static GlobalData field so the single MSAL instance can be
                        // reached beyond this activity.
                        GlobalData.mSingleAccountApp = application;
                        // The cached-account check starts here, because the app object does not
                        // exist before this callback.
                        loadAccount();
                    }

                    @Override
                    public void onError(MsalException exception) {
                        // A creation failure is only logged; no MSAL flow starts and the form
                        // login remains the only way in.
                        displayError(exception);
                    }
                });

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Receives the clicked view, which is not used, and starts the form login.
     */
    public void buttonOnClick(View view) {
        this.performLogin();
    }

    /**
     * Send authentication request to the API endpoint.
     */

    public void performLogin() {

        // Check if it's not already sending
        if (mSending) {
            // A tap while a request is pending is dropped, so at most one form login runs at a
            // time.
            return;
        }
        // Sending ...
        mSending = true;

        // Show indicator and hide login button
        mLoginButton.setVisibility(View.INVISIBLE);
        // Hiding the button also blocks further taps until a handler makes it visible again.
        mIndicator.setVisibility(View.VISIBLE);

        // Get login field values
        final String email = mEmailView.getText().toString();
        // Both values are final because the nested callbacks read them later: email for
        // preferences, password for encryption.
        final String password = mPasswordView.getText().toString();

        // Prepare request
        Map<String, String> params = new HashMap<String, String>();
        // The backend reads form fields named username and password; empty inputs are sent as
        // empty strings and the server decides.
        params.put("username", email);
        params.put("password", password);

        // Send request
        this.startHttpPostRequest(
                GlobalData.configuredApiEndpointBaseUrl + "authenticate",
                params,

                // Success handler
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Validate response
                        LoginActivity.this.mIndicator.setVisibility(View.INVISIBLE);
                        // Reset before branching so each outcome starts from a not-sending state;
                        // the profile request below sets it again.
                        LoginActivity.this.mSending = false;

                        // optBoolean yields false when validation is missing or not a boolean, so
                        // a malformed body takes the same branch as rejected credentials.
                        if (response.optBoolean("validation")) {

                            // Authentication token received, authorize request library
                            String token = response.optString("token");
                            // The token goes to the request helper before the next call so
                            // customer/me is sent authorized.
                            LoginActivity.this.setHttpRequestToken(token);

                            // Try to load user profile data (result stored in profileData global object)
                            LoginActivity.this.mSending = true;
                            // A second round trip begins, so sending state and indicator are
                            // restored while the login button stays hidden.
                            LoginActivity.this.mIndicator.setVisibility(View.VISIBLE);
                            LoginActivity.this.startHttpGetRequest(
                                    GlobalData.configuredApiEndpointBaseUrl + "customer/me", null,

                                    // Success handler
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {

                                            // Validate response and retrieve profile data
                                            LoginActivity.this.mSending = false;
                                            LoginActivity.this.mIndicator.setVisibility(View.INVISIBLE);
                                            // Success needs statusCode 200 inside the JSON body,
                                            // apart from the HTTP status Volley already accepted;
                                            // a missing field reads as 0 and fails.
                                            if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                                                // Stored globally before the check; optJSONObject
                                                // returns null when item is missing or not an
                                                // object, which leaves profileData null and goes to
                                                // the else branch.
                                                GlobalData.profileData = response.optJSONObject("item");
                                                if (GlobalData.profileData != null) {

                                                    // Profile data loaded, encrypt user password and store in shared prefs
                                                    String base64EncryptedPassword = Crypto.getBase64EncryptedStringWithAES(password, "<AES_KEY_PLACEHOLDER>");
                                                    mSharedPreferences.edit()
                                                            .putString("username", email)
                                                            .putString("password", base64EncryptedPassword)
                                                            .apply();

                                                    // Setup Firebase Cloud Messaging
                                                    if (GlobalData.firebaseService == null) {
                                                        // Created once; later logins in the same process
                                                        // reuse the existing instance.
                                                        GlobalData.firebaseService = new ComerFirebaseInstanceIdService();
                                                    }

                                                    // Start main activity and quit
                                                    LoginActivity.this.startHomeActivity();
                                                    LoginActivity.this.finish();

                                                } else {
                                                    // The button comes back so the user can retry after
                                                    // the malformed-profile alert.
                                                    LoginActivity.this.mLoginButton.setVisibility(View.VISIBLE);
                                                    LoginActivity.this.malformedResponseAlert();
                                                }
                                            } else {
                                                LoginActivity.this.mLoginButton.setVisibility(View.VISIBLE);
                                                // The body's error text is shown as-is under the
                                                // generic error title.
                                                LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error), response.optString("error"), "OK", null, null, null);
                                            }
                                        }
                                    },

                                    // Error handler
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            // Network failure on the profile request; the token
                                            // set above stays on the request helper.
                                            LoginActivity.this.mSending = false;
                                            LoginActivity.this.mIndicator.setVisibility(View.INVISIBLE);
                                            LoginActivity.this.mLoginButton.setVisibility(View.VISIBLE);
                                            LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error), LoginActivity.this.getString(R.string.generic_network_error), "OK", null, null, null);
                                        }
                                    }
                            );
                        } else {

                            // Wrong credentials alert
                            mIndicator.setVisibility(View.INVISIBLE);
                            // Rejected credentials: the indicator hides, the button returns, and
                            // the server's error text is shown under a Login title.
                            mLoginButton.setVisibility(View.VISIBLE);
                            String error = response.optString("error");
                            LoginActivity.this.showAlertDialog("Login", error, "OK", null, null, null);
                        }
                    }
                },

                // Error handler
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failure on the authenticate request restores the form so the
                        // user can try again.
                        mSending = false;
                        mIndicator.setVisibility(View.INVISIBLE);
                        mLoginButton.setVisibility(View.VISIBLE);
                        LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error), LoginActivity.this.getString(R.string.generic_network_error), "OK", null, null, null);
                    }
                }
        );
    }

    /**
     * Exchanges an already verified Microsoft username for a backend token through authenticate2,
     * with a constant in the password field instead of user input, then follows the same profile,
     * home and finish steps as performLogin. It never sets mSending to true and does not touch the
     * button or indicator, so it runs straight from MSAL or Graph callbacks. loadAccount calls it
     * with the cached account's username, callGraphAPI with the Graph userPrincipalName.
     */
    public void performMicrosoftLogin(final String email) {

        // Prepare request
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", email);
        params.put("password", "<SERVICE_PASSWORD_PLACEHOLDER>");

        // Send request
        this.startHttpPostRequest(
                GlobalData.configuredApiEndpointBaseUrl + "authenticate2",
                params,

                // Success handler
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Validate response
                        if (response.optBoolean("validation")) {

                            // Authentication token received, authorize request library
                            String token = response.optString("token");
                            // As in performLogin, the token must be on the request helper before
                            // customer/me is requested.
                            LoginActivity.this.setHttpRequestToken(token);

                            // Try to load user profile data (result stored in profileData global object)
                            LoginActivity.this.startHttpGetRequest(
                                    GlobalData.configuredApiEndpointBaseUrl + "customer/me", null,

                                    // Success handler
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {

                                            // Validate response and retrieve profile data

                                            if (HttpURLConnection.HTTP_OK == response.optInt("statusCode")) {
                                                // The same body statusCode and item checks as the
                                                // form path decide success here.
                                                GlobalData.profileData = response.optJSONObject("item");
                                                if (GlobalData.profileData != null) {

                                                    // Setup Firebase Cloud Messaging
                                                    if (GlobalData.firebaseService == null) {
                                                        GlobalData.firebaseService = new ComerFirebaseInstanceIdService();
                                                    }

                                                    // Only the username is saved on this path; the
                                                    // stored password entry is neither written nor
                                                    // removed.
                                                    mSharedPreferences.edit()
                                                            .putString("username", email)
                                                            .apply();

                                                    // Start main activity and quit
                                                    LoginActivity.this.startHomeActivity();
                                                    // Finishing removes the login screen from the back
                                                    // stack once home is started.
                                                    LoginActivity.this.finish();

                                                } else {
                                                    // Failures here only clear the flag and alert,
                                                    // leaving the user on the login screen with the form
                                                    // visible.
                                                    LoginActivity.this.mSending = false;
                                                    LoginActivity.this.malformedResponseAlert();
                                                }
                                            } else {
                                                LoginActivity.this.mSending = false;
                                                LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error), response.optString("error"), "OK", null, null, null);
                                            }
                                        }
                                    },

                                    // Error handler
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            LoginActivity.this.mSending = false;
                                            LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error), LoginActivity.this.getString(R.string.generic_network_error), "OK", null, null, null);
                                        }
                                    }
                            );
                        } else {
                            // Wrong credentials alert
                            mSending = false;
                            String error = response.optString("error");
                            LoginActivity.this.showAlertDialog("Login", error, "OK", null, null, null);
                        }
                    }
                },

                // Error handler
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSending = false;
                        // Network failure on authenticate2 shows the generic network error; no
                        // MSAL state is changed.
                        LoginActivity.this.showAlertDialog(LoginActivity.this.getString(R.string.error), LoginActivity.this.getString(R.string.generic_network_error), "OK", null, null, null);
                    }
                }
        );
    }

    /**
     * Open the contacts page
     *
     * @param view
     */
    public void openContactsPage(View view) {
        // Opens the contacts screen on top of this one without finishing it, so Back returns here.
        startActivity(new Intent(LoginActivity.this, ContactsActivity.class));
    }

    /**
     * Activity Result Handler
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adds nothing beyond the base class handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Load the currently signed-in account, if there's any.
     */
    private void loadAccount() {
        // Quietly does nothing if the MSAL app was not created.
        if (GlobalData.mSingleAccountApp == null) {
            return;
        }

        // The result arrives asynchronously: a cached account goes straight to the backend with
        // its username, with no prompt; otherwise interactive sign-in starts.
        GlobalData.mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                updateUI(activeAccount);

                if (activeAccount != null) {
                    LoginActivity.this.performMicrosoftLogin(activeAccount.getUsername());
                } else {
                    signInUser();
                }
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                // Only a sign-out, where currentAccount is null, triggers the cleanup toast;
                // switching to another account does nothing here.
                if (currentAccount == null) {
                    // Perform a cleanup task as the signed-in account changed.
                    performOperationOnSignOut();
                }
            }

            @Override
            public void onError(MsalException exception) {
                displayError(exception);
            }
        });
    }

    /**
     * Interactive sign in acquiring access token calling MS Graph user rest call
     */
    private void signInUser() {
        if (GlobalData.mSingleAccountApp == null) {
            return;
        }

        // With a null login hint the user picks or types the account; success runs
        // getAuthInteractiveCallback, which reads Graph /me.
        GlobalData.mSingleAccountApp.signIn(this, null, SCOPES, getAuthInteractiveCallback());
    }

    /**
     * Remove the account from the application's database.
     */
    private void signOutUser() {
        if (GlobalData.mSingleAccountApp == null) {
            return;
        }

        // On success the account is logged as null and a Signed Out toast appears; stored
        // preferences and GlobalData are left as they are.
        GlobalData.mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                updateUI(null);
                performOperationOnSignOut();
            }

            @Override
            public void onError(MsalException exception) {
                displayError(exception);
            }
        });
    }

    /**
     * Interactive sign in acquiring access token calling MS Graph user rest call
     */
    private void callGraphApiInteractively() {
        if (GlobalData.mSingleAccountApp == null) {
            return;
        }

        // Prompts for a token for the current account and shares the interactive callback, so
        // success also ends in the Graph call.
        GlobalData.mSingleAccountApp.acquireToken(this, SCOPES, getAuthInteractiveCallback());
    }

    /**
     * Silently sign in acquiring access token calling MS Graph user rest call
     */
    private void callGraphApiSilently() {
        if (GlobalData.mSingleAccountApp == null) {
            return;
        }

        // Asks for a token without UI against AUTHORITY; success goes to callGraphAPI without
        // logging the account first.
        GlobalData.mSingleAccountApp.acquireTokenSilentAsync(SCOPES, AUTHORITY, getAuthSilentCallback());
    }

    /**
     * Callback used for interactive request. If succeeds we get the account.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token, use it to call a protected resource - MSGraph */
                Log.d(TAG, "Successfully authenticated");
                // Logs the account, then uses the fresh access token to read the user from Graph.
                updateUI(authenticationResult.getAccount());
                callGraphAPI(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                Log.d(TAG, "Authentication failed: " + exception.toString());
                displayError(exception);
            }

            // Cancelling only logs; the form login stays available.
            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
            }
        };
    }

    /**
     * Callback used in for silent acquireToken calls.
     */
    private SilentAuthenticationCallback getAuthSilentCallback() {
        return new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d(TAG, "Successfully authenticated");
                callGraphAPI(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                Log.d(TAG, "Authentication failed: " + exception.toString());
                displayError(exception);
            }
        };
    }

    /**
     * Make an HTTP request to obtain MSGraph data
     */
    private void callGraphAPI(IAuthenticationResult authenticationResult) {
        // Captured as final so the provider below can attach it to every request the Graph client
        // sends.
        final String accessToken = authenticationResult.getAccessToken();
        final IGraphServiceClient graphClient =
                GraphServiceClient
                        .builder()
                        .authenticationProvider(new IAuthenticationProvider() {
                            @Override
                            public void authenticateRequest(IHttpRequest request) {

                                Log.d(TAG, "Authenticating request," + request.getRequestUrl());
                                // Each Graph request carries the MSAL access token as a Bearer
                                // Authorization header.
                                request.addHeader("Authorization", "Bearer " + accessToken);
                            }
                        })
                        .buildClient();

        // /me is fetched asynchronously; its userPrincipalName becomes the username for
        // performMicrosoftLogin, and a failure is only logged, leaving the user on this screen.
        graphClient
                .me()
                .buildRequest()
                .get(new ICallback<User>() {
                    @Override
                    public void success(final User user) {
                        LoginActivity.this.performMicrosoftLogin(user.userPrincipalName);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        Log.e("callGraphAPI", String.valueOf(ex.getLocalizedMessage()));
                    }
                });
    }

    /**
     * Callback to update UI. Shows current account.
     *
     * @param account Current account used.
     */
    private void updateUI(final IAccount account) {
        // Nothing is drawn on screen; only the username or null is logged.
        if (account != null) {
            Log.d(TAG, account.getUsername());
        } else {
            Log.d(TAG, "null account");
        }
    }

    /**
     * Logs the given error.
     */
    private void displayError(final Exception exception) {
        // Errors are only written to the log, not shown to the user.
        Log.e(TAG, exception.toString());
    }

    /**
     * Logs the graph response.
     *
     * @param graphResponse JsonObject containing the graph response.
     */
    private void displayGraphResult(final JsonObject graphResponse) {
        // Writes the whole Graph JSON response to the debug log.
        Log.d(TAG, graphResponse.toString());
    }

    /**
     * Performs action when user signs out of the application.
     */
    private void performOperationOnSignOut() {
        // Uses the application context so the toast does not depend on this activity.
        Toast.makeText(getApplicationContext(), "Signed Out.", Toast.LENGTH_SHORT)
                .show();
    }

}
