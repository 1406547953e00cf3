/*
 * Shows the risk assessment for one stored skin photo and drives the upload, payment and reminder
 * steps around it. The activity takes the photo id from its launch intent and re-reads the record
 * from the database whenever it needs current state. onCreate binds the views, renders through
 * updateUi, and starts an upload when the record has no assessment. The upload marks the record in
 * progress and sends the image bytes through the backend client. The response handler then stores
 * the prediction, or on a payment-required 400 starts a billing flow whose purchase callback
 * uploads again.
 */
package com.jalnezo.android.activity.assessment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.ProductFlavor;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;
import com.jalnezo.android.activity.content.ContentActivity;
import com.jalnezo.android.activity.details.AppointmentBookingDialog;
import com.jalnezo.android.activity.reminder.ReminderReceiver;
import com.jalnezo.android.comm.BackendInterface;
import com.jalnezo.android.comm.ExceptionData;
import com.jalnezo.android.comm.ImagePredictionDto;
import com.jalnezo.android.comm.ImagePredictionResultTypeDto;
import com.jalnezo.android.comm.RiskLevelDto;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.dao.PhotoMedicalRecordDao;
import com.jalnezo.android.dao.PurchaseState;
import com.jalnezo.android.util.FileUtils;
import com.jalnezo.android.util.PredictionUtil;
import com.jalnezo.android.util.ReminderSwitchHandler;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callers open it through start and read the returned photo id with getActivityIdResult. The
 * result code tells them whether the user asked for a new picture or left through the gallery
 * button or back.
 */
public class AssessmentActivity extends AppCompatActivity {


    /**
     * Custom result code, distinct from RESULT_OK (-1), that tells the caller the user pressed the
     * new-picture button.
     */
    public static final int ASSESSMENT_ACTIVITY_NEW_PHOTO_RESULT_CODE = 302;
    /**
     * Request code passed to startActivityForResult in start, so the parent can recognise this
     * activity's result.
     */
    public static final int ASSESSMENT_ACTIVITY_REQUEST_CODE = 301;
    /**
     * Extra key under which finishWithResult returns the photo id; getActivityIdResult reads it
     * back.
     */
    public static final String ASSESSMENT_ACTIVITY_EXTRA_RESULT = "ASSESSMENT_ID_RESULT";
    private static final String TAG = "AssessmentActivity";
    /**
     * Intent extra key carrying the photo id from start to getPhotoId.
     */
    private static final String PARAM_ID = "id";
    /**
     * DAO that saves every change made to the record here. getPhoto reads through the application
     * database separately, so a local copy must be saved before another getPhoto call can see its
     * changes.
     */
    private PhotoMedicalRecordDao photoMedicalRecordDao;

    private ImageView photoImageView;

    private RelativeLayout progressContainerLayout;
    private RelativeLayout riskContainerLayout;
    private TextView paymentRequiredTextView;
    private TextView progressTextView;
    private TextView resubmitTextView;
    private TextView riskPredictionTextView;
    private CardView freeAssessmentsCard;
    private TextView freeAssessmentsTextView;

    private Switch reminderSwitch;
    /**
     * Supplies the switch's click listener; its photo field is refreshed in updateUiSkin after the
     * switch state is set.
     */
    private ReminderSwitchHandler reminderSwitchHandler;

    private AppointmentBookingDialog appointmentBookingDialog;
    private MaterialButton appointmentButton;

    private GenericActivityHeader headerView;
    private TextView descriptionTextView;
    private TextView explainTextView;
    private CardView assessmentCardView;

    /**
     * Created in onCreate and destroyed in onDestroy; startPurchaseIfNeeded returns early once it
     * reports being destroyed.
     */
    private BillingHandler billingHandler;

    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Launches for a result, passing the photo id as the extra that getPhotoId reads back.
     */
    public static void start(Activity parent, Long photoId) {
        Intent intent = new Intent(parent, AssessmentActivity.class);
        intent.putExtra(PARAM_ID, photoId);
        parent.startActivityForResult(intent, ASSESSMENT_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Returns -1 when the launch intent carries no id extra.
     */
    private long getPhotoId() {
        return getIntent().getLongExtra(PARAM_ID, -1);
    }

    /**
     * Queries the database on every call instead of caching, so each caller sees the last saved
     * fields.
     */
    PhotoMedicalRecord getPhoto() {
        return JalneZoApplication.getDatabase().photoMedicalRecordDao().get(this.getPhotoId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment);
        // The helpers are built before the views because the listeners wired below come from them.
        reminderSwitchHandler = new ReminderSwitchHandler(this);
        appointmentBookingDialog = new AppointmentBookingDialog(this);
        photoMedicalRecordDao = JalneZoApplication.getDatabase().photoMedicalRecordDao();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        reminderSwitch = findViewById(R.id.reminderSwitch);
        // This listener saves the switch state and schedules or cancels the alarm; the handler's
        // click listener also sees user taps.
        reminderSwitch.setOnCheckedChangeListener(this::onReminderChecked);
        reminderSwitch.setOnClickListener(reminderSwitchHandler.reminderSwitchOnClickListener());


        appointmentButton = findViewById(R.id.book_appointment);
        appointmentButton.setOnClickListener(appointmentBookingDialog.onClickListener());
        // The booking button is shown only when the device's default language code is "hu";
        // otherwise it takes no layout space.
        appointmentButton.setVisibility("hu".equals(Locale.getDefault().getLanguage()) ? View.VISIBLE : View.GONE);
        // A null transformation method shows the label exactly as written rather than transformed
        // by the button's style.
        appointmentButton.setTransformationMethod(null);

        photoImageView = findViewById(R.id.photoImageView);
        // Loads the image from the file path stored in the record.
        Glide.with(this).load(this.getPhoto().fileName).into(photoImageView);

        headerView = findViewById(R.id.header_view);
        descriptionTextView = findViewById(R.id.descriptionText);
        explainTextView = findViewById(R.id.explainTextView);
        explainTextView.setOnClickListener(this::onExplainTextClicked);
        assessmentCardView = findViewById(R.id.assessmentCardView);
        // Both the explain text and the whole card go to onExplainTextClicked, which opens content
        // or retries depending on purchase state.
        assessmentCardView.setOnClickListener(this::onExplainTextClicked);
        progressContainerLayout = findViewById(R.id.progressContainerLayout);
        riskContainerLayout = findViewById(R.id.riskContainerLayout);
        paymentRequiredTextView = findViewById(R.id.paymentRequiredTextView);
        resubmitTextView = findViewById(R.id.resubmitTextView);
        progressTextView = findViewById(R.id.progressTextView);
        MaterialButton newPictureButton = findViewById(R.id.new_picture_button);
        newPictureButton.setOnClickListener(this::onNewPictureButtonClicked);
        newPictureButton.setTransformationMethod(null);
        MaterialButton galleryButton = findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(this::onGalleryButtonClicked);
        galleryButton.setTransformationMethod(null);
        riskPredictionTextView = findViewById(R.id.riskPredictionTextView);
        freeAssessmentsCard = findViewById(R.id.freeAssessmentsCard);
        freeAssessmentsTextView = findViewById(R.id.freeAssessmentsText);

        // Created after all views are bound, because updateUi and the upload below touch them.
        this.billingHandler = new BillingHandler(this);

        this.updateUi();
        // Passing true makes the first upload keep the in-progress screen for at least two
        // seconds; the call does nothing if the record already has an assessment.
        this.uploadPhotoIfNeeded(true);
    }

    @Override
    protected void onDestroy() {
        // Releases billing; the isDestroyed check in startPurchaseIfNeeded keeps a late
        // payment-required response from starting a flow afterwards.
        billingHandler.destroy();
        super.onDestroy();
    }

    /**
     * The gallery button returns RESULT_OK and the new-picture button returns the custom code, so
     * the caller can tell them apart.
     */
    private void onGalleryButtonClicked(View view) {
        this.finishWithResult(RESULT_OK);
    }

    private void onNewPictureButtonClicked(View view) {
        this.finishWithResult(ASSESSMENT_ACTIVITY_NEW_PHOTO_RESULT_CODE);
    }

    /**
     * Every exit goes through here, so the caller receives the photo id whatever the result code.
     */
    private void finishWithResult(int result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ASSESSMENT_ACTIVITY_EXTRA_RESULT, this.getPhotoId());
        setResult(result, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling runs, so the parent gets RESULT_OK
        // with the id.
        this.finishWithResult(RESULT_OK);
        super.onBackPressed();
    }

    private void onExplainTextClicked(View view) {
        // Purchased records open the content screen for this photo. Not purchased or cancelled
        // records retry the upload at once, without the two-second delay, and reach the payment
        // flow again if the server asks for payment. PENDING matches no case, so the tap does
        // nothing.
        switch (this.getPhoto().getPurchaseState()) {
            case PURCHASED:
                ContentActivity.start(this, this.getPhotoId());
                break;
            case NOT_PURCHASED:
            case CANCELLED:
                this.uploadPhotoIfNeeded(false);
                break;
        }
    }

    /**
     * Reads the photo id returned by finishWithResult, or -1 if the intent lacks it.
     */
    public static long getActivityIdResult(Intent resultIntent) {
        return resultIntent.getLongExtra(ASSESSMENT_ACTIVITY_EXTRA_RESULT, -1);
    }

    /**
     * Does nothing when the record already has an assessment. A file read failure shows a toast
     * and leaves the record unchanged, because the in-progress flag is set only later in
     * uploadPhoto.
     */
    private void uploadPhotoIfNeeded(boolean delayed) {
        PhotoMedicalRecord photo = this.getPhoto();

        if (!photo.hasAssessment()) {
            try {
                byte[] bytes = FileUtils.fullyReadFileToBytes(new File(photo.fileName));
                this.uploadPhoto(photo, bytes, delayed);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_during_photo_upload, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void uploadPhoto(PhotoMedicalRecord photo, byte[] bytes, boolean delayed) {
        // kind 1: dermoscopic photo, kind 0: plain phone photo
        photo.kind = JalneZoApplication.getPreferences().isDermoscopeOn() ? PhotoMedicalRecord.KIND_MICRO : PhotoMedicalRecord.KIND_MACRO;
        // The flag is saved before rendering because updateUi re-reads the record from the
        // database and would otherwise not show the progress layout.
        photo.inProgress = true;
        photoMedicalRecordDao.update(photo);
        this.updateUi();
        // The kind chosen above decides the upload endpoint and, later, which product
        // startPurchaseIfNeeded buys.
        this.startAssessment(photo, bytes, delayed);
    }

    private void startAssessment(PhotoMedicalRecord photo, byte[] bytes, final boolean delayed) {
        // Disabled while the request runs; only updateUiSkin enables it again, once a result with
        // an assessment is shown.
        this.reminderSwitch.setEnabled(false);
        // The start time lets onResponse pad the wait to a two-second minimum.
        final Long startTime = System.currentTimeMillis();

        // The raw image bytes go out as an untyped binary body.
        RequestBody reqFile = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);

        Call<ImagePredictionDto> uploadCall;
        // There are four endpoint variants. The free flavor sends only the user server token,
        // while the other flavor also sends the photo's purchase token. Dermoscopic photos add the
        // DERMOSCOPIC marker in both.
        if (ProductFlavor.isFree()) {
            if (photo.kind == PhotoMedicalRecord.KIND_MICRO) {
                uploadCall = JalneZoApplication.getBackendClient().getBackendInterface()
                        .uploadDermoscopicImage(reqFile, JalneZoApplication.getPreferences().getUserServerToken().get(), BackendInterface.DERMOSCOPIC);
            } else {
                uploadCall = JalneZoApplication.getBackendClient().getBackendInterface()
                        .uploadImage(reqFile, JalneZoApplication.getPreferences().getUserServerToken().get());
            }
        } else {
            if (photo.kind == PhotoMedicalRecord.KIND_MICRO) {
                uploadCall = JalneZoApplication.getBackendClient().getBackendInterface()
                        .uploadImagesV3(reqFile, photo.purchaseToken, JalneZoApplication.getPreferences().getUserServerToken().get(), BackendInterface.DERMOSCOPIC);
            } else {
                uploadCall = JalneZoApplication.getBackendClient().getBackendInterface().uploadImagesV3(reqFile, photo.purchaseToken, JalneZoApplication.getPreferences().getUserServerToken().get());
            }
        }
        // enqueue returns at once; the callbacks below finish the flow.
        uploadCall.enqueue(new Callback<ImagePredictionDto>() {

            @Override
            public void onResponse(Call<ImagePredictionDto> call, Response<ImagePredictionDto> response) {
                // With delayed set, handling waits until 2000 ms after the request started. A
                // reply after 500 ms waits another 1500 ms; a reply after 2600 ms gives max(-600,
                // 0) = 0 and is handled at once.
                final long delay = delayed ? Math.max(2000 - (System.currentTimeMillis() - startTime), 0) : 0;

                // The no-argument Handler posts to the looper of the thread running this callback.
                new Handler().postDelayed(() -> handlePredictionResponse(response, photo), delay);
            }

            @Override
            public void onFailure(Call<ImagePredictionDto> call, Throwable t) {
                // A transport failure clears the in-progress flag and re-renders before the toast.
                // The record still has no assessment, so a later tap or launch can retry it.
                photo.inProgress = false;
                photoMedicalRecordDao.update(photo);
                AssessmentActivity.this.updateUi();

                t.printStackTrace();
                showNetworkError(t);
            }
        });
    }

    /**
     * The in-progress flag is cleared and saved first. Whichever branch follows then sees it
     * cleared, including the purchase check that rejects records still in progress. The finally
     * block re-renders in every case, even after an unexpected exception.
     */
    private void handlePredictionResponse(Response<ImagePredictionDto> response, PhotoMedicalRecord photo) {
        try {
            Log.d(TAG, response.toString());
            photo.inProgress = false;
            photoMedicalRecordDao.update(photo);
            if (response.isSuccessful()) {
                // A header that parses to a positive number shows the remaining free count with a
                // plural string; for example "3" shows the card with quantity 3. Zero or below
                // leaves the card as it was, and a non-numeric value is ignored.
                String headerValue = response.headers().get("X-Available-Predictions");
                if (headerValue != null) {
                    try {
                        int freePredictionsLeft = Integer.parseInt(headerValue);

                        if (freePredictionsLeft > 0) {
                            freeAssessmentsCard.setVisibility(View.VISIBLE);

                            freeAssessmentsTextView.setText(
                                    getResources().getQuantityString(R.plurals.assessment_free_predictionsLeft, freePredictionsLeft, freePredictionsLeft));
                        }
                    } catch (NumberFormatException ignored) {

                    }
                }
                mFirebaseAnalytics.logEvent("prediction_success", null);
                ImagePredictionDto predictionDto = response.body();
                if (predictionDto != null) {
                    // The risk enum is stored by its name, or null when the response has none.
                    photo.risk = predictionDto.riskLevel == null ? null : predictionDto.riskLevel.name();
                    photo.riskPrediction = predictionDto.riskPrediction;
                    photo.riskConfidence = predictionDto.riskConfidence;
                    // Any non-null body marks the record purchased, including BLURRY and NOT_SKIN
                    // results, which updateUi then shows with their own texts.
                    photo.setPurchaseState(PurchaseState.PURCHASED);
                    photo.setPredictionResultType(predictionDto.resultType);
                    photoMedicalRecordDao.update(photo);
                    mFirebaseAnalytics.logEvent("prediction_shown", null);
                } else {
                    mFirebaseAnalytics.logEvent("prediction_failed", null);
                    showNetworkError(null);
                }
            } else {
                // Not a successful response.
                if (response.code() == 400) {
                    // Only a 400 whose JSON error body carries the PAYMENT_REQUIRED code leads to
                    // a purchase. Any other 400, an unreadable body or malformed JSON shows the
                    // generic error toast.
                    try {
                        // Unsuccessful response - reason: 400.
                        Gson gson = new Gson();
                        ExceptionData exceptionData = gson.fromJson(response.errorBody().string(), ExceptionData.class);

                        if (exceptionData != null && ExceptionData.PAYMENT_REQUIRED.equals(exceptionData.errorCode)) {
                            mFirebaseAnalytics.logEvent("prediction_payment_required", null);
                            // startPurchaseIfNeeded re-reads the record, so it depends on the
                            // in-progress flag already saved as false above.
                            this.startPurchaseIfNeeded();
                        } else {
                            showNetworkError(null);
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                        showNetworkError(null);
                    }
                } else {
                    showNetworkError(null);
                }
            }
        } finally {
            updateUi();
        }
    }

    /**
     * Logs only when a throwable is given; transport and server errors show the same toast.
     */
    private void showNetworkError(Throwable t) {
        if (t != null) {
            Log.e(TAG, "Communication error.", t);
        }
        Toast.makeText(this, R.string.communication_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a flow only for a live billing handler and a record that is idle, has no assessment
     * and is neither purchased nor pending. It saves NOT_PURCHASED before launching, so the screen
     * shows the payment-required state while billing runs. Micro photos buy MICRO_DETECTION; every
     * other kind buys MACRO_DETECTION.
     */
    void startPurchaseIfNeeded() {
        if (billingHandler.isDestroyed()) {
            return;
        }

        PhotoMedicalRecord photo = this.getPhoto();

        if (photo.inProgress || photo.hasAssessment() || photo.getPurchaseState() == PurchaseState.PURCHASED || photo.getPurchaseState() == PurchaseState.PENDING) {
            return;
        }

        photo.setPurchaseState(PurchaseState.NOT_PURCHASED);
        photoMedicalRecordDao.update(photo);

        if (photo.kind == PhotoMedicalRecord.KIND_MICRO) {
            billingHandler.initiatePurchaseFlow(BillingHandler.MICRO_DETECTION);
        } else {
            billingHandler.initiatePurchaseFlow(BillingHandler.MACRO_DETECTION);
        }

        this.updateUi();
    }

    /**
     * Saves the purchase before posting to the UI thread, where updateUi and the upload both read
     * the record from the database. The upload is skipped if the record already has an assessment.
     */
    void photoPurchased(PhotoMedicalRecord photo) {
        photo.setPurchaseState(PurchaseState.PURCHASED);
        photoMedicalRecordDao.update(photo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUi();
                uploadPhotoIfNeeded(false);
            }
        });
    }

    /**
     * Picks one layout from the saved record. In progress wins over any purchase state, and
     * purchased records split into prefiltered results (BLURRY, NOT_SKIN) and skin results.
     * PENDING reuses the progress layout with payment texts, while CANCELLED and NOT_PURCHASED
     * show the payment-required text.
     */
    void updateUi() {
        PhotoMedicalRecord photo = this.getPhoto();
        // Logs the fields that decide the layout below.
        Log.i(TAG, "update: " + photo.inProgress + "::" + photo.getPurchaseState() + " ~ " + photo.getRiskLevel() + " - " + photo.riskConfidence + " / " + photo.riskPrediction + " -- " + photo.purchaseToken);
        if (photo.inProgress) {
            headerView.init(R.string.assessment_in_progress_title, R.drawable.ic_check_symbol);
            descriptionTextView.setText(R.string.assessment_in_progress_description);
            progressTextView.setText(R.string.assessment_in_progress_card);
            explainTextView.setVisibility(View.INVISIBLE);
            progressContainerLayout.setVisibility(View.VISIBLE);
            riskContainerLayout.setVisibility(View.GONE);
            paymentRequiredTextView.setVisibility(View.GONE);
            resubmitTextView.setVisibility(View.GONE);
        } else {
            progressContainerLayout.setVisibility(View.GONE);
            switch (photo.getPurchaseState()) {
                case PURCHASED:
                    // BLURRY and NOT_SKIN get dedicated texts; every other result type, including
                    // none, goes to updateUiSkin.
                    if (photo.getPredictionResultType() == ImagePredictionResultTypeDto.BLURRY || photo.getPredictionResultType() == ImagePredictionResultTypeDto.NOT_SKIN) {
                        this.updateUiPrefilteredOther(photo.getPredictionResultType());
                    } else {
                        this.updateUiSkin(photo);
                    }
                    break;
                case PENDING:
                    progressContainerLayout.setVisibility(View.VISIBLE);
                    riskContainerLayout.setVisibility(View.GONE);
                    paymentRequiredTextView.setVisibility(View.GONE);
                    resubmitTextView.setVisibility(View.GONE);
                    explainTextView.setVisibility(View.INVISIBLE);
                    headerView.init(R.string.assessment_payment_required);
                    descriptionTextView.setText(R.string.assessment_payment_in_progress_description);
                    progressTextView.setText(R.string.assessment_payment_in_progress_card);
                    break;
                case CANCELLED:
                case NOT_PURCHASED:
                    riskContainerLayout.setVisibility(View.GONE);
                    progressContainerLayout.setVisibility(View.GONE);
                    paymentRequiredTextView.setVisibility(View.VISIBLE);
                    resubmitTextView.setVisibility(View.GONE);
                    explainTextView.setVisibility(View.INVISIBLE);
                    headerView.init(R.string.assessment_payment_required);
                    descriptionTextView.setText(R.string.assessment_payment_required_description);
                    break;
            }
        }
    }

    /**
     * Reuses the risk card for the message, with the explain text hidden. A result type other than
     * the two checked leaves the card, header and description texts unchanged.
     */
    private void updateUiPrefilteredOther(ImagePredictionResultTypeDto predictionResultType) {
        riskContainerLayout.setVisibility(View.VISIBLE);
        progressContainerLayout.setVisibility(View.GONE);
        paymentRequiredTextView.setVisibility(View.GONE);
        resubmitTextView.setVisibility(View.GONE);
        explainTextView.setVisibility(View.INVISIBLE);

        if (predictionResultType == ImagePredictionResultTypeDto.NOT_SKIN) {
            riskPredictionTextView.setText(R.string.assessment_not_skin_card);
            headerView.init(R.string.assessment_not_skin_header);
            descriptionTextView.setText(R.string.assessment_not_skin_description);
        } else if (predictionResultType == ImagePredictionResultTypeDto.BLURRY) {
            riskPredictionTextView.setText(R.string.assessment_blurry_card);
            headerView.init(R.string.assessment_blurry_header);
            descriptionTextView.setText(R.string.assessment_blurry_description);
        }
    }

    /**
     * A purchased record without an assessment falls back to the payment-required view.
     */
    private void updateUiSkin(PhotoMedicalRecord photo) {
        if (!photo.hasAssessment()) {
            riskContainerLayout.setVisibility(View.GONE);
            progressContainerLayout.setVisibility(View.GONE);
            paymentRequiredTextView.setVisibility(View.VISIBLE);
            resubmitTextView.setVisibility(View.GONE);
            explainTextView.setVisibility(View.INVISIBLE);
            headerView.init(R.string.assessment_payment_required);
            descriptionTextView.setText(R.string.assessment_payment_required_description);
        } else {
            riskContainerLayout.setVisibility(View.VISIBLE);
            progressContainerLayout.setVisibility(View.GONE);
            paymentRequiredTextView.setVisibility(View.GONE);
            resubmitTextView.setVisibility(View.GONE);
            explainTextView.setVisibility(View.VISIBLE);
            assessmentCardView.setVisibility(View.VISIBLE);
            riskPredictionTextView.setText(PredictionUtil.getPredictionTypeGuiString(this, photo.riskPrediction));
            reminderSwitch.setEnabled(true);
            // setChecked fires onReminderChecked only when the checked state actually changes.
            // These calls therefore also store reminderOn and schedule or cancel the alarm.
            // Showing a MODERATE or HIGH result switches the reminder on, replacing any earlier
            // choice. Any other result shows the stored choice.
            reminderSwitch.setChecked(photo.reminderOn);
            // Refreshes the handler's copy after the setChecked above may have saved a new
            // reminderOn value.
            reminderSwitchHandler.photo = this.getPhoto();
            RiskLevelDto riskLevel = photo.getRiskLevel();
            // The title, description, text colour and icon all come from PredictionUtil by risk
            // level; only MODERATE and HIGH override colours below.
            int riskTextId = PredictionUtil.getPredictionTitleResId(riskLevel);
            int descriptionId = PredictionUtil.getPredictionDescriptionResId(riskLevel);
            int riskTextColor = PredictionUtil.getPredictionColor(riskLevel);
            int icon = PredictionUtil.getPredictionIcon(riskLevel);
            // The default is near-white, and HIGH switches it to red.
            int cardBackgroundColor = 0xFFFAFAFA;
            if (riskLevel != null) {
                switch (riskLevel) {
                    case MODERATE:
                        reminderSwitch.setChecked(true);
                        riskTextColor = 0xFF212121;
                        break;
                    case HIGH:
                        cardBackgroundColor = 0xFFFF0000;
                        reminderSwitch.setChecked(true);
                        riskTextColor = 0xFFFAFAFA;
                        break;
                    default:
                        break;
                }
            }
            headerView.init(riskTextId, icon, 0xFF212121);
            descriptionTextView.setText(descriptionId);
            // Tinting the background changes the card's colour and keeps its shape.
            assessmentCardView.setBackgroundTintList(ColorStateList.valueOf(cardBackgroundColor));
            riskPredictionTextView.setTextColor(riskTextColor);
        }
    }

    /**
     * Bridges the switch listener to the static version with a freshly read record.
     */
    private void onReminderChecked(CompoundButton compoundButton, boolean on) {
        onReminderChecked(this, compoundButton, this.getPhoto(), on);
    }

    /**
     * Saves only when the value changes, but schedules or cancels on every call. Scheduling again
     * replaces the existing alarm, because getAlarmSender builds an equal PendingIntent for the
     * same photo.
     */
    public static void onReminderChecked(Context ctx, CompoundButton compoundButton, PhotoMedicalRecord photo, boolean on) {
        if (on != photo.reminderOn) {
            photo.reminderOn = on;
            JalneZoApplication.getDatabase().photoMedicalRecordDao().update(photo);
        }

        if (on) {
            scheduleReminder(ctx, photo);
        } else {
            cancelReminder(ctx, photo);
        }
    }

    /**
     * A null risk level schedules nothing. Any level other than the three cases leaves the delay
     * at 0, so the alarm is set for the current time.
     */
    public static void scheduleReminder(Context ctx, PhotoMedicalRecord photo) {
        Log.d(TAG, "schedule: " + photo);
        RiskLevelDto riskLevel = photo.getRiskLevel();

        if (riskLevel == null) {
            return;
        }

        long delay = 0;

        switch (riskLevel) {
            case MODERATE:
                // 14 × 86,400,000 ms = 1,209,600,000, which still fits in int arithmetic before
                // widening to long.
                delay = 14 * 24 * 60 * 60 * 1000;
                break;
            case HIGH:
                delay = 7 * 24 * 60 * 60 * 1000;
                break;
            case LOW:
                // half a year
                delay = 15768000000L;
                break;
        }

        PendingIntent sender = getAlarmSender(ctx, photo);
        // Schedule the alarm!
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);

        // RTC_WAKEUP measures the trigger against wall-clock time and wakes the device when it
        // fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, sender);
    }

    public static void cancelReminder(Context ctx, PhotoMedicalRecord photo) {
        Log.d(TAG, "schedule: " + photo);

        // Cancelling needs a PendingIntent equal to the scheduled one, so it uses the same builder
        // as scheduleReminder.
        PendingIntent sender = getAlarmSender(ctx, photo);
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);

        am.cancel(sender);
    }

    /**
     * The photo-specific data URI keeps each photo's intent distinct, so alarms for different
     * photos do not replace each other. The id, narrowed to int, is also the request code, and
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    private static PendingIntent getAlarmSender(Context ctx, PhotoMedicalRecord photo) {
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.setData(Uri.fromParts("emdee", "photo", String.valueOf(photo.id)));
        intent.putExtra(ReminderReceiver.EXTRA_PHOTO_ID, photo.id);
        return PendingIntent.getBroadcast(ctx, (int) photo.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
