/*
 * Shows a bundled HTML page in a WebView for one stored photo record, picked by that record's
 * category. A caller opens it through start with a record id, which travels as an intent extra.
 * getPhoto reads the id back and fetches the record from the database, and loadContent turns that
 * record into an asset path. onCreate sets RESULT_OK with the same id right away, so the caller
 * can read it with getParam however the screen is closed.
 */
package com.jalnezo.android.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ContentActivity extends AppCompatActivity {
    /**
     * Request code that start passes to startActivityForResult, so the caller can match this
     * screen's result in onActivityResult.
     */
    public static final int DETAILS_REQUEST_CODE = 501;
    private static final String PARAM_ID = "id";

    private WebView webView;

    public static void start(Activity parent, Long id) {
        Intent intent = new Intent(parent, ContentActivity.class);
        intent.putExtra(PARAM_ID, id);
        parent.startActivityForResult(intent, DETAILS_REQUEST_CODE);
    }

    /**
     * Reads the id extra from an intent and returns -1 when it is absent, the same sentinel that
     * getPhoto checks for.
     */
    public static long getParam(Intent data) {
        return data.getLongExtra(PARAM_ID, -1);
    }

    /**
     * Returns null when the launching intent has no id (sentinel -1); otherwise it returns the
     * record looked up by that id.
     */
    private PhotoMedicalRecord getPhoto() {
        long id = getIntent().getLongExtra(PARAM_ID, -1);
        if (id == -1)
            return null;
        return JalneZoApplication.getDatabase().photoMedicalRecordDao().get(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);
        setSupportActionBar(findViewById(R.id.toolbar));

        // show back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        webView = findViewById(R.id.webView);
        GenericActivityHeader headerView = findViewById(R.id.toolbar_header);
        headerView.init(R.string.title_activity_details);

        loadContent();

        // The result is set before any user action, so both the back button and up navigation
        // return the id; if no id was passed, -1 is copied through.
        Intent data = new Intent();
        data.putExtra(PARAM_ID, getParam(getIntent()));
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires the in-app messaging event each time the screen comes to the front, including on
        // return from another activity.
        FirebaseInAppMessaging.getInstance().triggerEvent("on_content_opened");
    }

    private void loadContent() {
        String category;

        // Prefiltered records use the fixed category "other" and the rest use their riskPrediction
        // text, lowercased with Locale.ROOT so the path does not change with the device language.
        if(getPhoto().isPrefiltered()) {
            category = "other";
        } else {
            category = getPhoto().riskPrediction;
        }

        String assetPath = getString(R.string.content_path, category.toLowerCase(Locale.ROOT));

        // If the primary asset is missing, the fallback format string is tried with the same
        // category; the fallback is loaded without its own existence check.
        if (!isAssetPathExists(assetPath)) {
            assetPath = getString(R.string.content_fallback_path, category.toLowerCase(Locale.ROOT));
        }

        webView.loadUrl("file:///android_asset/" + assetPath);
    }

    /**
     * Checks that an asset exists by opening it: success means it is present and IOException means
     * it is absent. The stream is closed at once so no handle stays open.
     */
    private boolean isAssetPathExists(String assetPath) {
        try {
            InputStream inputStream = getResources().getAssets().open(assetPath);
            if (inputStream != null) {
                inputStream.close();
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes the activity, because the result was already set in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
