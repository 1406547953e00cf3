/*
 * Shows a UV index forecast as a coloured bar chart with a severity-based header, and lets the
 * user share an image for the peak level. The values come from an intent extra when the caller
 * passes them. Otherwise they are fetched through UvUtil once location permission is held, and if
 * it is not held, permission is requested and the fetch starts in onRequestPermissionsResult. The
 * extra path and every fetch outcome end in updateView, which stores the array in the uvIndexes
 * field, sets the share button and message, and draws the header and chart when there is data. The
 * share button later reads that stored array, and share-dialog results reach the callback manager
 * through onActivityResult.
 */
package com.jalnezo.android.activity.uv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;
import com.jalnezo.android.util.LocationPermissionsDelegate;
import com.jalnezo.android.util.LocationUtil;
import com.jalnezo.android.util.UvUtil;
import com.facebook.CallbackManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pixplicity.sharp.Sharp;

import java.util.ArrayList;
import java.util.List;

public class UvActivity extends AppCompatActivity {

    private static final String TAG = UvActivity.class.getCanonicalName();
    /**
     * Passed to startActivityForResult by both start overloads, so a parent can recognise this
     * screen in its own onActivityResult.
     */
    public static final int UV_REQUEST_CODE = 0;
    /**
     * Intent extra key for a float array of UV indexes; when present, onCreate uses it and skips
     * the permission check and the fetch.
     */
    public static final String UV_INDEXES = "UV_INDEXES";
    private LocationPermissionsDelegate permissionsDelegate = new LocationPermissionsDelegate(this);
    /**
     * Holds the values currently shown, with one bar per positive value at its array index; null
     * while no data is available.
     */
    private float[] uvIndexes;
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    private MaterialButton shareButton;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Opens the screen without data, so onCreate either fetches the forecast or first asks for
     * location permission.
     */
    public static void start(final Activity parent) {
        Intent intent = new Intent(parent, UvActivity.class);
        parent.startActivityForResult(intent, UV_REQUEST_CODE);
    }

    public static void start(final Activity parent, final float[] uvIndexes) {
        Intent intent = new Intent(parent, UvActivity.class);
        intent.putExtra(UV_INDEXES, uvIndexes);
        parent.startActivityForResult(intent, UV_REQUEST_CODE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Only logged for analytics here; updateView repeats the same check to decide whether the
        // share button is shown.
        if (!ShareDialog.canShow(SharePhotoContent.class)) {
            firebaseAnalytics.logEvent("uv_level_cannot_be_shared", null);
        }
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        // Update the location cache
        final LocationUtil locationUtil = new LocationUtil(this);
        locationUtil.updateCache();

        // The extra takes precedence, so no permission request or network fetch happens when the
        // caller already supplied values.
        if (getIntent().hasExtra(UV_INDEXES)) {
            uvIndexes = getIntent().getFloatArrayExtra(UV_INDEXES);
        } else if (permissionsDelegate.hasLocationPermission()) {
            fetchUvIndexes();
        } else {
            permissionsDelegate.requestLocationPermission();
        }

        setContentView(R.layout.activity_uv);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // Add info table image
        final ImageView infoTable = findViewById(R.id.uv_info_table);
        Sharp.loadResource(getResources(), R.raw.uv_table).into(infoTable);

        // Add share button
        shareButton = findViewById(R.id.share_uv_button);
        // Hidden until updateView decides whether there is something that can be shared.
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(v -> shareUvPost());
        // A null transformation method removes the button's default all-caps transformation, so
        // the label shows exactly as written.
        shareButton.setTransformationMethod(null);

        // Non-null here only when the extra supplied data; otherwise a placeholder message stays
        // until a fetch outcome or permission result replaces it.
        if (uvIndexes == null) {
            updateView(uvIndexes, getString(R.string.no_uv_index_data_yet));
        } else {
            updateView(uvIndexes);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        firebaseAnalytics.logEvent("uv_activity", null);
    }

    /**
     * Every listener outcome calls updateView; only success passes values, and the three error
     * cases clear the stored array and show their own message.
     */
    private void fetchUvIndexes() {
        UvUtil.fetchUvForecast(this, new UvUtil.UvForecastListener() {
            @Override
            public void onUvForecastReceived(final List<Float> uvIndexes) {
                updateView(UvUtil.listToArray(uvIndexes));
            }

            @Override
            public void onNoService() {
                updateView(null, getString(R.string.uv_forecast_not_available_text));
            }

            @Override
            public void onServerError() {
                updateView(null, getString(R.string.uv_forecast_could_not_connected));
            }

            @Override
            public void onFailure() {
                updateView(null, getString(R.string.uv_forecast_failed));
            }
        });
    }

    /**
     * Null hides the message view; any other string, including an empty one, makes it visible with
     * that text.
     */
    private void showMessage(final String message) {
        final TextView msgView = findViewById(R.id.message);
        if (message == null) {
            msgView.setVisibility(View.GONE);
        } else {
            msgView.setVisibility(View.VISIBLE);
            msgView.setText(message);
        }
    }

    /**
     * The message text comes from UvUtil for these values; a null text hides both the message view
     * and the share button.
     */
    private void updateView(final float[] uvIndexes) {
        updateView(uvIndexes, UvUtil.getInfoText(this, uvIndexes));
    }

    private void updateView(final float[] uvIndexes, final String infoText) {
        this.uvIndexes = uvIndexes;
        // The button appears only when there is a text to show and the share dialog can post photo
        // content.
        shareButton.setVisibility(infoText == null || !ShareDialog.canShow(SharePhotoContent.class) ? View.GONE : View.VISIBLE);

        showMessage(infoText);
        // Ends after the message, so error states leave the header and chart as they were last
        // drawn.
        if (uvIndexes == null) {
            return;
        }
        // This single value drives the header's title text, icon and colour.
        final float maxUv = UvUtil.getMaxUv(uvIndexes);

        // Set the title according to the severity of the highest UV index
        final String riskLvl = UvUtil.getUvRiskLevelText(this, maxUv).toUpperCase();
        ((GenericActivityHeader) findViewById(R.id.toolbar_header)).init(
                getString(R.string.uv_activity_title, riskLvl), UvUtil.getUvIcon(maxUv),
                UvUtil.getUvColor(maxUv));

        createBarChart(uvIndexes);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Zero and negative values are skipped, but each kept entry keeps its array index as x, so
     * gaps stay visible: [0, 2.5, 0, 4] gives entries (1, 2.5) and (3, 4).
     */
    private ArrayList getBarEntries(final float[] uvIndexes) {
        final ArrayList<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < uvIndexes.length; i++) {
            if (uvIndexes[i] > 0) {
                entries.add(new BarEntry(i, uvIndexes[i]));
            }
        }
        return entries;
    }

    /**
     * Uses the same > 0 filter as getBarEntries so the n-th colour matches the n-th bar; [0, 2.5,
     * 0, 4] yields colours for 2.5 and 4 only.
     */
    private List<Integer> getBarColors(final float[] uvIndexes) {
        final List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < uvIndexes.length; i++) {
            if (uvIndexes[i] > 0) {
                colors.add(UvUtil.getUvColor(uvIndexes[i]));
            }
        }
        return colors;
    }

    private void createBarChart(final float[] uvIndexes) {
        final BarChart chart = findViewById(R.id.idBarChart);
        // The data set label is null; the legend that would show it is disabled below.
        final BarDataSet dataSet = new BarDataSet(getBarEntries(uvIndexes), null);
        final BarData data = new BarData(dataSet);
        chart.setData(data);
        dataSet.setColors(getBarColors(uvIndexes));
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setValueTextSize(14f);
        dataSet.setDrawValues(false); // do not draw value above each bar

        final Description description = chart.getDescription();
        description.setEnabled(false);

        // Only the size of this list is read below, in setLabelCount, and it always equals
        // uvIndexes.length.
        final ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < uvIndexes.length; i++) {
            labels.add(i, Integer.toString(i + 1));
        }

        final XAxis xAxis = chart.getXAxis();
        // Each axis label is the x value truncated to an int, which is the array index of the bar,
        // so the bar at x=3 is labelled "3".
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(final float value, final AxisBase axis) {
                return Integer.toString((int) value);
            }
        });
        xAxis.setDrawLabels(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setGranularity(1.0f); // minimum axis-step (interval) is 1
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawGridLines(false);
        // Asks for one label per array slot; passing false lets the chart place labels itself
        // instead of forcing exactly that count.
        xAxis.setLabelCount(labels.size(), false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setXOffset(0);
        xAxis.setYOffset(0);
        xAxis.setCenterAxisLabels(true);

        final Legend legend = chart.getLegend();
        legend.setEnabled(false);

        // Called after the data and axis settings are in place so the chart recomputes its ranges
        // before the redraw.
        chart.notifyDataSetChanged(); // let the chart know its data has changed
        chart.invalidate(); // refresh
        // Disabling touch makes the chart display-only, with no highlighting, dragging or zooming.
        chart.setTouchEnabled(false);
    }

    /**
     * The image is chosen from the peak of the stored values; a negative resource id means there
     * is no image for that level, and nothing is shared.
     */
    private void shareUvPost() {
        firebaseAnalytics.logEvent("share_uv_level", null);

        float maxUv = UvUtil.getMaxUv(uvIndexes);
        final int imageResId = UvUtil.getUvPostImageResId(maxUv);
        if (imageResId < 0) {
            return;
        }

        // Checked again at click time, even though updateView already hides the button when photos
        // cannot be shared.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            final Bitmap image = BitmapFactory.decodeResource(getResources(), imageResId);
            final SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();

            final SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(content);
        } else {
            firebaseAnalytics.logEvent("could_not_share_uv_level", null);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the coarse-location request is handled; a grant starts the fetch, and a denial
        // shows a message while the header and chart stay empty.
        if (requestCode == LocationPermissionsDelegate.COARSE_LOCATION_REQUEST_CODE) {
            if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
                fetchUvIndexes();
            } else {
                showMessage(getString(R.string.request_location_permission));
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the callback manager so the share dialog can receive the
        // outcome of its share activity.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
