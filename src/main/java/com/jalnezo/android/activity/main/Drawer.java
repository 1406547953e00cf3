/*
 * Runs the main screen's navigation drawer: it finds the drawer, menu and header views in
 * MainActivity, keeps the header's user name and email in step with stored preferences, and turns
 * menu taps into screen launches, the data export or an app-sharing dialog. The constructor
 * subscribes to email changes, so the owner must call destroy when the activity goes away. The
 * activity also has to route back presses through handleBackPressed and activity results through
 * onActivityResult for the drawer and the sharing callbacks to work.
 */
package com.jalnezo.android.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.ProductFlavor;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.aiperformance.AiPerformance;
import com.jalnezo.android.activity.privacypolicy.PrivacyPolicyActivity;
import com.jalnezo.android.activity.settings.SettingsActivity;
import com.jalnezo.android.activity.splash.SplashActivity;
import com.jalnezo.android.activity.uv.UvActivity;
import com.jalnezo.android.auth.GoogleSignInUtil;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.disposables.Disposable;

public class Drawer implements NavigationView.OnNavigationItemSelectedListener {

    private final GoogleSignInUtil googleSignInUtil;
    private final DataExporter dataExporter;
    private final Disposable subscription;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private FirebaseAnalytics firebaseAnalytics;

    private TextView navigationHeaderUserNameView;
    private TextView navigationHeaderUserEmailView;
    private ImageButton changeAccountButton;

    private TextView versionTextView;

    private Activity activity;

    /**
     * Order matters: every view must be looked up before initMenu and userChanged write to them,
     * and the first userChanged call fills the header before the subscription delivers later
     * changes.
     */
    public Drawer(MainActivity mainActivity, GoogleSignInUtil googleSignInUtil, DataExporter dataExporter) {
        this.activity = mainActivity;
        this.googleSignInUtil = googleSignInUtil;
        this.dataExporter = dataExporter;

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(mainActivity);
        firebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity);

        drawerLayout = mainActivity.findViewById(R.id.drawer_layout);
        navigationView = mainActivity.findViewById(R.id.nav_view);

        versionTextView = mainActivity.findViewById(R.id.versionTextView);

        View headerView = navigationView.getHeaderView(0);
        navigationHeaderUserNameView = headerView.findViewById(R.id.user_name_text_view);
        navigationHeaderUserEmailView = headerView.findViewById(R.id.user_email_address_text_view);
        changeAccountButton = headerView.findViewById(R.id.change_account_button);
        changeAccountButton.setOnClickListener(this::changeAccountButtonPressed);

        initMenu();

        navigationView.setNavigationItemSelectedListener(this);

        // The argument is ignored; userChanged re-reads both values from preferences.
        userChanged(null);

        subscription = JalneZoApplication.getPreferences().getUserEmailAddress().asObservable().subscribe(this::userChanged);

        setVersion();
    }

    /**
     * Stops the header updates, so a destroyed activity's views are let go.
     */
    public void destroy() {
        subscription.dispose();
    }

    private void setVersion() {
        String version = "emdee skin";
        try {
            // Shows the name with versionName and versionCode in brackets; if the package lookup
            // fails, the plain name set above stays.
            version = "emdee skin - " + activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName + " (" + activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionTextView.setText(version);
    }

    /**
     * Signing out sends the user back to the splash screen and finishes this activity, so the
     * drawer's views are gone afterwards.
     */
    private void changeAccountButtonPressed(View view) {
        close();
        googleSignInUtil.signOut();
        Intent i = new Intent(activity, SplashActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    private void userChanged(String emailAddress) {
        // Both header fields come from preferences, not from the emitted address, so the display
        // name refreshes only when the email preference emits.
        String displayName = JalneZoApplication.getPreferences().getUserDisplayName().get();
        navigationHeaderUserNameView.setText(displayName);
        navigationHeaderUserEmailView.setText(JalneZoApplication.getPreferences().getUserEmailAddress().get());

    }

    public void enable() {
        // Together with the lock mode, keeps the drawer from opening by swipe while disabled;
        // enable reverses both steps.
        drawerLayout.requestDisallowInterceptTouchEvent(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void disable() {
        drawerLayout.requestDisallowInterceptTouchEvent(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void open() {
        drawerLayout.openDrawer(Gravity.START);
    }

    public void close() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    public void initMenu() {
        navigationView.getMenu().setGroupVisible(R.id.menu_group_settings, true);
        // The promote group appears only when the share dialog can show link content, matching the
        // check in promoteApp.
        navigationView.getMenu().setGroupVisible(R.id.menu_group_promote, ShareDialog.canShow(ShareLinkContent.class));
    }

    /**
     * Returns true when the back press only closed the open drawer, so the caller must not also
     * handle it.
     */
    public boolean handleBackPressed() {
        if (drawerLayout.isDrawerVisible(Gravity.START)) {
            close();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            Intent intent = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);
        } else if (id == R.id.menu_terms_and_conditions) {
            PrivacyPolicyActivity.start(activity, R.string.terms_and_conditions, R.string.terms_and_conditions_text);
        } else if (id == R.id.menu_privacy_policy) {
            PrivacyPolicyActivity.start(activity, R.string.privacy_policy, R.string.privacy_policy_text);
        } else if (id == R.id.menu_export) {
            dataExporter.export();
        } else if (id == R.id.menu_uv) {
            UvActivity.start(activity);
        }
        else if (id == R.id.menu_promote_app) {
            promoteApp();
        }
        else if (id == R.id.menu_ai_performance) {
            AiPerformance.start(activity);
        }

        // Every tap closes the drawer, unknown ids included; returning false leaves no item shown
        // as selected.
        close();

        return false;
    }

    private void promoteApp() {
        firebaseAnalytics.logEvent("promote_app", null);
        // Checked again at tap time; when sharing is unavailable only a failure event is logged,
        // and the user sees nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // The shared link is the store page for the free or commercial build, picked by the
            // product flavor.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(activity.getString(ProductFlavor.isFree() ? R.string.app_store_free_url : R.string.app_store_comm_url)))
                    .build();
            shareDialog.show(content);
        } else {
            firebaseAnalytics.logEvent("promote_app_failed", null);
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Facebook share results arrive here only if the host activity forwards its own
        // onActivityResult.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
