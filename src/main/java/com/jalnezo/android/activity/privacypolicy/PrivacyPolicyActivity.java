package com.jalnezo.android.activity.privacypolicy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;

/**
 * Shows a titled HTML text with its links, such as the terms and conditions.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    private static final String PARAM_TITLE = "title";
    private static final String PARAM_TEXT = "text";

    public static void start(Activity parent, int titleResId, int textResId) {
        Intent intent = new Intent(parent, PrivacyPolicyActivity.class);
        intent.putExtra(PARAM_TITLE, titleResId);
        intent.putExtra(PARAM_TEXT, textResId);
        parent.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        GenericActivityHeader headerView = findViewById(R.id.toolbar_header);
        headerView.init(getIntent().getIntExtra(PARAM_TITLE, 0));

        TextView textView = findViewById(R.id.policy_text);
        textView.setText(Html.fromHtml(getString(getIntent().getIntExtra(PARAM_TEXT, 0))));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
