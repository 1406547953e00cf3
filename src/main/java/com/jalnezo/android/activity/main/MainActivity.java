package com.jalnezo.android.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.assessment.AssessmentActivity;
import com.jalnezo.android.activity.details.PhotoDetailsActivity;
import com.jalnezo.android.activity.reminder.ReminderReceiver;
import com.jalnezo.android.activity.uv.UvActivity;
import com.jalnezo.android.auth.GoogleSignInUtil;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.util.LocationPermissionsDelegate;
import com.google.android.material.button.MaterialButton;

/**
 * The gallery of the signed-in user's photos, with the navigation drawer and the new-photo button.
 * Also opens what a notification asks for: a photo's details or the UV forecast.
 */
public class MainActivity extends AppCompatActivity {

    private PhotosAdapter adapter;
    private Drawer drawer;
    private DataExporter dataExporter;
    private PhotoHandler photoHandler;
    private UVInquiryDialog uvInquiryDialog;
    private View emptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        GoogleSignInUtil googleSignInUtil = new GoogleSignInUtil(this, null, null);
        dataExporter = new DataExporter(this);
        drawer = new Drawer(this, googleSignInUtil, dataExporter);
        toolbar.setNavigationOnClickListener(v -> drawer.open());

        photoHandler = new PhotoHandler(this, savedInstanceState);
        MaterialButton newPhotoButton = findViewById(R.id.new_photo_button);
        newPhotoButton.setOnClickListener(v -> photoHandler.takePhoto());
        newPhotoButton.setTransformationMethod(null);

        emptyTextView = findViewById(R.id.empty_text_view);
        adapter = new PhotosAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.photos_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        updateEmptyView();

        uvInquiryDialog = new UVInquiryDialog(this);
        uvInquiryDialog.showDialog();

        // A recreated gallery has already opened what its notification asked for.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        photoHandler.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens what a notification of ReminderReceiver asks for.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra(ReminderReceiver.EXTRA_PHOTO_ID)) {
            PhotoDetailsActivity.start(this, intent.getLongExtra(ReminderReceiver.EXTRA_PHOTO_ID, -1), true);
        } else if (intent.hasExtra(UvActivity.UV_INDEXES)) {
            UvActivity.start(this, intent.getFloatArrayExtra(UvActivity.UV_INDEXES));
        }
    }

    private void updateEmptyView() {
        emptyTextView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void enterActionMode() {
        drawer.disable();
    }

    public void exitActionMode() {
        drawer.enable();
        updateEmptyView();
    }

    @Override
    public void onBackPressed() {
        if (!drawer.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        drawer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        drawer.onActivityResult(requestCode, resultCode, data);

        // Both results, gallery and new picture, carry the photo's id: its card is refreshed first.
        if (requestCode == AssessmentActivity.ASSESSMENT_ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                adapter.updateCard(getPhoto(AssessmentActivity.getActivityIdResult(data)));
            }
            if (resultCode == AssessmentActivity.ASSESSMENT_ACTIVITY_NEW_PHOTO_RESULT_CODE) {
                photoHandler.takePhoto();
            }
        } else if (requestCode == PhotoDetailsActivity.DETAILS_REQUEST_CODE) {
            adapter.updateCard(getPhoto(PhotoDetailsActivity.getParam(data)));
            if (resultCode == PhotoDetailsActivity.NEW_PHOTO_RESULT_CODE) {
                photoHandler.takePhoto();
            }
        } else {
            PhotoMedicalRecord photo = photoHandler.handleActivityResult(requestCode, resultCode, data);
            if (photo != null) {
                adapter.addPhoto(photo);
                updateEmptyView();
            }
        }
    }

    private PhotoMedicalRecord getPhoto(long id) {
        return JalneZoApplication.getDatabase().photoMedicalRecordDao().get(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dataExporter.handleRequestPermissionResult(requestCode, grantResults);
        // Asked for by the UV inquiry; once granted, asking again switches UV alerts on.
        if (requestCode == LocationPermissionsDelegate.COARSE_LOCATION_REQUEST_CODE
                && new LocationPermissionsDelegate(this).hasLocationPermission()) {
            uvInquiryDialog.showRequestPermissionDialog();
        }
    }
}
