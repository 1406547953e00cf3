/*
 * Displays one stored photo record, found by a long id in the launching intent, with its image,
 * title, date, risk assessment and reminder switch, and returns that id to the caller. start
 * launches it for a result; when it is opened from a notification, start first checks that the
 * record still exists. getPhoto reads the record from the database again on every call, so each
 * refresh and handler works with the current stored copy. Up and the gallery button finish with
 * the RESULT_OK set in onCreate, while the new-picture button finishes with NEW_PHOTO_RESULT_CODE
 * so the caller can tell these apart. Title editing goes through SetTitleDialog, and appointment
 * booking goes through AppointmentBookingDialog.
 */
package com.jalnezo.android.activity.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;
import com.jalnezo.android.activity.assessment.AssessmentActivity;
import com.jalnezo.android.activity.content.ContentActivity;
import com.jalnezo.android.comm.RiskLevelDto;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.util.PredictionUtil;
import com.jalnezo.android.util.ReminderSwitchHandler;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoDetailsActivity extends AppCompatActivity {
    /**
     * Request code that start passes to startActivityForResult.
     */
    public static final int DETAILS_REQUEST_CODE = 501;
    /**
     * Result code for the new-picture button. It differs from RESULT_OK (-1), so it is distinct
     * from the default result set in onCreate.
     */
    public static final int NEW_PHOTO_RESULT_CODE = 501;
    public static final String KEY_PHOTO_ID = "photoId";
    public static final String KEY_TRIGGERED_BY_NOTIFICATION = "triggeredByNotification";

    private static final String TAG = "PhotoDetailsActivity";

    private ImageView photoImageView;
    private Switch reminderSwitch;
    private TextView photoTitleTextView;
    private TextView photoDateTextView;
    private GenericActivityHeader toolbarHeader;
    private TextView riskTitle;
    private TextView riskDescription;
    private MaterialButton appointmentButton;

    private FirebaseAnalytics firebaseAnalytics;

    private ReminderSwitchHandler reminderSwitchHandler;
    private AppointmentBookingDialog appointmentBookingDialog;

    /**
     * If the activity was triggered by a notification and the record is gone, nothing is launched
     * and the caller gets no signal. Without a notification, the activity is launched without any
     * database lookup.
     */
    public static void start(Activity parent, Long id, boolean triggeredByNotification) {
        boolean shouldStart;
        if (triggeredByNotification) {
            // Skip if the photo no longer exists
            shouldStart = JalneZoApplication.getDatabase().photoMedicalRecordDao().get(id) != null;
        } else {
            shouldStart = true;
        }

        if (shouldStart) {
            Intent intent = new Intent(parent, PhotoDetailsActivity.class);
            intent.putExtra(KEY_PHOTO_ID, id);
            intent.putExtra(KEY_TRIGGERED_BY_NOTIFICATION, triggeredByNotification);
            parent.startActivityForResult(intent, DETAILS_REQUEST_CODE);
        }
    }

    /**
     * Reads the photo id back from a result intent, returning -1 when the intent is null or has no
     * id.
     */
    public static long getParam(Intent data) {
        if (data == null) {
            return -1;
        }
        return data.getLongExtra(KEY_PHOTO_ID, -1);
    }

    /**
     * -1 is the marker for a missing id and yields null without a query. Any other id hits the DAO
     * on every call, with no caching.
     */
    private PhotoMedicalRecord getPhoto() {
        long id = getIntent().getLongExtra(KEY_PHOTO_ID, -1);
        return id == -1 ? null : JalneZoApplication.getDatabase().photoMedicalRecordDao().get(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("photo_details_opened", null);

        reminderSwitchHandler = new ReminderSwitchHandler(this);
        appointmentBookingDialog = new AppointmentBookingDialog(this);

        setContentView(R.layout.activity_photo_details);

        MaterialButton newPictureButton = findViewById(R.id.new_picture_button);
        newPictureButton.setOnClickListener(this::onNewPictureButtonClicked);
        // Clearing the transformation method keeps the button text as written instead of the
        // button's default all-caps display.
        newPictureButton.setTransformationMethod(null);
        MaterialButton galleryButton = findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(this::onGalleryButtonClicked);
        galleryButton.setTransformationMethod(null);
        appointmentButton = findViewById(R.id.thank_you_button);
        appointmentButton.setOnClickListener(appointmentBookingDialog.onClickListener());
        // The appointment button is visible only when the device's default language is Hungarian
        // ("hu").
        appointmentButton.setVisibility("hu".equals(Locale.getDefault().getLanguage()) ? View.VISIBLE : View.GONE);
        appointmentButton.setTransformationMethod(null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        reminderSwitch = findViewById(R.id.reminderSwitch);
        // Both listeners are attached before loadContent runs. Checked-state changes go to
        // onReminderChecked, and taps also reach ReminderSwitchHandler.
        reminderSwitch.setOnCheckedChangeListener(this::onReminderChecked);
        reminderSwitch.setOnClickListener(reminderSwitchHandler.reminderSwitchOnClickListener());

        photoImageView = findViewById(R.id.photoImageView);
        toolbarHeader = findViewById(R.id.toolbar_header);
        TextView explainTextView = findViewById(R.id.explainTextView);
        explainTextView.setOnClickListener(this::onExplainTextClicked);
        photoTitleTextView = findViewById(R.id.photoTitleTextView);
        photoDateTextView = findViewById(R.id.photoDateTextView);
        riskTitle = findViewById(R.id.riskTitle);
        riskDescription = findViewById(R.id.riskDescription);

        // loadContent must run after all the findViewById calls above, because it writes into
        // those fields.
        loadContent();

        // A default result is set up front, so leaving through Up, back or the gallery button
        // still returns RESULT_OK with the id. finishWithResult later replaces it.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_PHOTO_ID, PhotoDetailsActivity.getParam(getIntent()));
        setResult(RESULT_OK, resultIntent);
    }

    private void onExplainTextClicked(View view) {
        ContentActivity.start(this, getPhoto().id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the activity came from a notification, the switch is turned off on every resume.
        // That fires the checked-change listener if the switch was on.
        if (getIntent().getBooleanExtra(KEY_TRIGGERED_BY_NOTIFICATION, false)) {
            reminderSwitch.setChecked(false);
        }
        // The handler gets a freshly read record on every resume, rather than a copy kept from
        // creation.
        reminderSwitchHandler.photo = getPhoto();

        FirebaseInAppMessaging.getInstance().triggerEvent("on_photo_details_opened");
    }

    private void loadContent() {
        // Each getPhoto call in this method is a separate database query.
        Glide.with(this).load(getPhoto().fileName).into(photoImageView);

        RiskLevelDto riskLevel = getPhoto().getRiskLevel();
        String predictionType = getPhoto().riskPrediction;
        // One color derived from the risk level is shared by the header and, when a prediction
        // exists, the risk title.
        int color = PredictionUtil.getPredictionColor(riskLevel);
        toolbarHeader.init(
                PredictionUtil.getPredictionTypeGuiString(this, predictionType),
                PredictionUtil.getPredictionIcon(riskLevel),
                color
        );

        // createdAtTimestamp is used as milliseconds since the epoch and formatted in the device
        // locale's medium date style.
        photoDateTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(getPhoto().createdAtTimestamp)));

        // A record with no prediction gets a fixed grey title, a prefiltered-gallery text and an
        // empty description instead of the risk texts.
        if (predictionType == null) {
            riskTitle.setTextColor(0xFF424242);
            riskTitle.setText(R.string.prefiltered_gallery_descr);
            riskDescription.setText("");
        } else {
            riskTitle.setTextColor(color);
            riskTitle.setText(PredictionUtil.getPredictionTitleResId(riskLevel));
            riskDescription.setText(PredictionUtil.getShortPredictionDescriptionResId(riskLevel));
        }
        updatePhotoTitle();
        // The change listener is already attached, so this call runs onReminderChecked whenever
        // the stored value differs from the switch's current state.
        reminderSwitch.setChecked(getPhoto().reminderOn);
    }

    /**
     * This is the callback given to SetTitleDialog. It re-reads the record, so it shows the title
     * just saved.
     */
    private void updatePhotoTitle() {
        photoTitleTextView.setText(getPhoto().title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the Up arrow set in onCreate. It finishes with the RESULT_OK result prepared
        // there.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_edit:
                showEditDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showEditDialog() {
        // The dialog receives a freshly read record, which it edits and saves.
        new SetTitleDialog(this, getPhoto(), this::updatePhotoTitle).show();
    }

    private void onReminderChecked(CompoundButton buttonView, boolean isChecked) {
        // Reminder handling is delegated to AssessmentActivity's static helper, together with the
        // current record.
        AssessmentActivity.onReminderChecked(this, buttonView, getPhoto(), isChecked);
    }

    void onGalleryButtonClicked(View view) {
        Log.d(TAG, "onGalleryButtonClicked");
        // Finishes with the RESULT_OK result set in onCreate.
        finish();
    }

    private void onNewPictureButtonClicked(View view) {
        Log.d(TAG, "onNewPictureButtonClicked");
        finishWithResult(NEW_PHOTO_RESULT_CODE);
    }

    private void onThankYouButtonClicked(View view) {
        Log.d(TAG, "onThankYouButtonClicked");
    }

    /**
     * Replaces the default result with the given code while keeping the same photo id (-1 if
     * absent).
     */
    private void finishWithResult(int result) {
        Intent intent = new Intent();
        intent.putExtra(KEY_PHOTO_ID, getIntent().getLongExtra(KEY_PHOTO_ID, -1));
        setResult(result, intent);
        finish();
    }
}
