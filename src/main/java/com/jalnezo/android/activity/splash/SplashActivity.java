/*
 * Start screen that routes the user to MainActivity. A user already marked signed in goes there
 * after a 1.3 s delay with the sign-in controls hidden. Otherwise the button starts a Google
 * sign-in through GoogleSignInUtil, whose result arrives via onActivityResult. Success and failure
 * are each logged as a "login" analytics event carrying a success flag. Success opens
 * MainActivity; failure re-enables the button.
 */
package com.jalnezo.android.activity.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.main.MainActivity;
import com.jalnezo.android.auth.GoogleSignInUtil;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SplashActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    private GoogleSignInUtil googleSignInUtil;

    private MaterialButton signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        signInButton = findViewById(R.id.login_button);

        signInButton.setOnClickListener(this::onSignInButtonClicked);
        // A null transformation method shows the button label exactly as written rather than
        // transformed, for example into capitals.
        signInButton.setTransformationMethod(null);

        if (JalneZoApplication.getPreferences().isSignedIn()) {
            // The Handler binds to the main thread's looper, where onCreate runs, so
            // startMainActivity runs on the UI thread.
            new Handler().postDelayed(this::startMainActivity, 1300L);

            // Hide sign-in controls
            findViewById(R.id.login_text).setVisibility(View.INVISIBLE);
            signInButton.setVisibility(View.INVISIBLE);
        }

        // Created even for signed-in users, because onStop and onActivityResult call it without a
        // null check.
        googleSignInUtil = new GoogleSignInUtil(this, this::handleSuccessfulLogin, this::handleLoginFailure);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.primary_button_color));
    }


    @Override protected void onStop() {
        super.onStop();
        googleSignInUtil.onActivityStop();
    }

    private void handleSuccessfulLogin() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", true);
        mFirebaseAnalytics.logEvent("login", bundle);

        startMainActivity();
    }

    private void handleLoginFailure() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", false);
        mFirebaseAnalytics.logEvent("login", bundle);

        // Re-enabled here because the click handler disabled it for the duration of the attempt.
        signInButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        googleSignInUtil.handleSignInResult(requestCode, resultCode, data);
    }

    private void onSignInButtonClicked(final View v) {
        // Disabled to stop repeated taps from starting overlapping sign-ins until a failure
        // re-enables it.
        signInButton.setEnabled(false);
        googleSignInUtil.signIn();
    }

    private void startMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // finish removes the splash screen, so Back from MainActivity does not return here.
        finish();
    }
}
