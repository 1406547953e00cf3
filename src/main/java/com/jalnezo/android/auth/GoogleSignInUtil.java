/*
 * Runs a Google sign-in followed by a backend login for a FragmentActivity. signIn shows a
 * progress dialog and launches the account picker, and the host must pass its onActivityResult
 * arguments to the public handleSignInResult. After a Google success, the user must accept a
 * privacy-policy dialog before the Google ID token is sent to the backend with Retrofit. A
 * successful response stores the account details and server token in the app preferences and runs
 * the success handler. Each failure path, including cancelling the dialog, runs the failure
 * handler and hides the progress dialog; the host should call onActivityStop to dismiss it.
 */
package com.jalnezo.android.auth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.privacypolicy.PrivacyPolicyActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GoogleSignInUtil {

    private static final String TAG = "GoogleSignInUtil";

    // Important: this is a web-oauth-2.0-client-id that shall be used by the backend for
    // authentication.
    private static final String GOOGLE_OAUTH2_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Request code for the account picker; results with any other code are ignored, so the host
     * can forward all of its results.
     */
    private static final int RC_SIGN_IN = 9001;
    private FragmentActivity activity;
    /**
     * Both handlers are optional; a null handler is simply not run.
     */
    private Runnable signInSuccessHandler;
    private Runnable signInFailureHandler;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ProgressDialog progressDialog;
    private GoogleApiClient gac;
    /**
     * Set only after a successful Google sign-in, and read later by sendLoginRequest and
     * handleSuccessfulLogin, which only run after that success.
     */
    private GoogleSignInAccount googleSignInAccount;

    /**
     * Requesting an ID token for the web client ID is what gives the account a token the backend
     * can verify. enableAutoManage ties the API client's connection to the activity's lifecycle
     * and sends connection failures to onConnectionFailed.
     */
    public GoogleSignInUtil(final FragmentActivity activity, final Runnable signInSuccessHandler,
                            final Runnable signInFailureHandler) {
        this.activity = activity;
        this.signInSuccessHandler = signInSuccessHandler;
        this.signInFailureHandler = signInFailureHandler;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder().
                requestEmail().
                requestProfile().
                requestId().
                requestIdToken(GOOGLE_OAUTH2_WEB_CLIENT_ID).
                build();
        gac = new GoogleApiClient.Builder(activity).
                enableAutoManage(activity, this::onConnectionFailed).
                addApi(Auth.GOOGLE_SIGN_IN_API, gso).
                build();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    private void onConnectionFailed(final ConnectionResult connectionResult) {
        // An unresolvable error has occurred within the SignIn API calls
    }

    /**
     * Created lazily on first use and then reused; it is not cancelable, so it stays up until it
     * is hidden or onActivityStop dismisses it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.login_in_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // hide() keeps the dialog instance, so the next showProgressDialog call shows it again.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
    }

    private void handleSignInResult(final GoogleSignInResult result) {
        // Log the result of the sign-in event, and present relevant UI (login-page).
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", result.isSuccess());
        mFirebaseAnalytics.logEvent("sign_in", bundle);

        if (result.isSuccess()) {
            googleSignInAccount = result.getSignInAccount();
            Log.i("SIGNIN", "success");
            Log.i("INFO", googleSignInAccount.getFamilyName() + " " + googleSignInAccount.getGivenName());
            Log.i("INFO", "" + googleSignInAccount.getEmail());
            Log.i("INFO", "" + googleSignInAccount.getId());  // user id
            // The progress dialog stays up here; it is hidden once the policy dialog is cancelled
            // or the backend login finishes.
            showPrivacyPolicyDialog();
        } else {
            Log.i("SIGNIN", "failed");
            runFailureHandler();
            Toast.makeText(activity, R.string.google_sign_in_failed, Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        }
    }

    private void showPrivacyPolicyDialog() {
        mFirebaseAnalytics.logEvent("terms_shown", null);

        // There is no negative button, so the user either accepts, which sends the backend login,
        // or cancels with back or an outside tap, which signs out.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.startup_data_protection)
                .setMessage(Html.fromHtml(activity.getString(R.string.startup_read_privacy_policy)))
                .setCancelable(true)
                .setPositiveButton(R.string.startup_accept, (dialog, which) -> sendLoginRequest())
                .setOnCancelListener(dialog -> handlePrivacyPolicyCanceled())
                .show();

        // The message view only exists once show() has run, which is why this lookup comes after
        // the dialog is shown.
        TextView textView = alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);

        // A tap on any link in the message opens the terms screen; the tapped URL is not used.
        textView.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(final String url) {
                PrivacyPolicyActivity.
                        start(activity, R.string.terms_and_conditions, R.string.terms_and_conditions_text);
            }
        });
    }

    /**
     * signOut also clears the stored account info and runs the failure handler before the progress
     * dialog is hidden here.
     */
    private void handlePrivacyPolicyCanceled() {
        JalneZoApplication.getPreferences().clearUserAccountInfo();
        signOut();
        hideProgressDialog();
    }

    /**
     * Sends the ID token from the earlier Google sign-in; enqueue runs the call asynchronously,
     * and the response body is taken as the server token.
     */
    private void sendLoginRequest() {
        Call<String> call = JalneZoApplication.getBackendClient().getBackendInterface()
                .auth(googleSignInAccount.getIdToken());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Call<String> call, final Response<String> response) {
                if (response.isSuccessful()) {
                    handleSuccessfulLogin(response.body());
                } else {
                    // A non-2xx response becomes an exception so its status, such as "Status:
                    // 401", ends up in the failed_login analytics event.
                    handleFailedLogin(new RuntimeException("Status: " + response.code()));
                }
            }

            @Override
            public void onFailure(final Call<String> call, final Throwable throwable) {
                // Network failures are logged as sign_in_error here and again as failed_login by
                // handleFailedLogin.
                Bundle bundle = new Bundle();
                bundle.putString("message", throwable.getMessage());
                mFirebaseAnalytics.logEvent("sign_in_error", bundle);

                throwable.printStackTrace();

                handleFailedLogin((Exception) throwable);
            }
        });
    }

    private void handleFailedLogin(final Exception exception) {
        Log.d(TAG, "handleFailedLogin");
        Bundle bundle = new Bundle();
        bundle.putString("message", exception.getMessage());
        mFirebaseAnalytics.logEvent("failed_login", bundle);

        JalneZoApplication.getPreferences().clearUserAccountInfo();
        // The Google account is signed out only while the client is connected; the stored account
        // info is cleared either way.
        if (gac.isConnected()) {
            Auth.GoogleSignInApi.signOut(gac);
        }
        runFailureHandler();
        hideProgressDialog();
        Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    private void handleSuccessfulLogin(final String serverToken) {
        // Stores the Google user id, display name and email together with the backend token from
        // the response body.
        JalneZoApplication.getPreferences().saveUserAccountInfo(googleSignInAccount.getId(),
                googleSignInAccount.getDisplayName(), googleSignInAccount.getEmail(), serverToken);
        hideProgressDialog();
        if (signInSuccessHandler != null) {
            signInSuccessHandler.run();
        }
    }

    /**
     * Prompts the user to select a Google-account to sign-in with.
     */
    public void signIn() {
        mFirebaseAnalytics.logEvent("sign_in_shown", null);
        showProgressDialog();
        // The result comes back through the host's onActivityResult, which must call
        // handleSignInResult with the same arguments.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(gac);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Callback that shall be invoked with the result of the sign-in activity.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    public void handleSignInResult(final int requestCode, final int resultCode, final Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // resultCode is not checked; success or failure is read from the result object the
            // intent carries.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Sign out current user
     */
    public void signOut() {
        // Always ends by running the failure handler, even when called directly. As in
        // handleFailedLogin, the Google account is signed out only while the client is connected.
        if (gac.isConnected()) {
            Auth.GoogleSignInApi.signOut(gac);
        }
        JalneZoApplication.getPreferences().clearUserAccountInfo();
        runFailureHandler();
    }

    private void runFailureHandler() {
        if (signInFailureHandler != null) {
            signInFailureHandler.run();
        }
    }

    /**
     * Dismisses rather than hides the dialog, so its window does not outlive a stopped activity;
     * the field keeps the instance for the next showProgressDialog.
     */
    public void onActivityStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
