/*
 * Checks the UV forecast screen. With a cached location it shows the info text, a title and colour
 * for the day's highest value, and one bar for each hour above zero. Without location permission,
 * with a 400 or 503 answer, or with no reachable server, it shows the matching message.
 * cacheLocation writes the position the screen asks about, and message reads its message view.
 * awaitMessage polls until that view no longer shows the waiting text. Server changes go through
 * the address preference and the backend client's init().
 */
package com.jalnezo.android.activity.uv;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.main.MainActivity;
import com.jalnezo.android.dao.LocationCacheEntry;
import com.jalnezo.android.util.UvUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UvActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void cacheLocation(double lat, double lon) {
        JalneZoApplication.getDatabase().locationCacheDao().update(new LocationCacheEntry(lat, lon));
    }

    private static String message(AppDriver driver) {
        return ((TextView) driver.activity().findViewById(R.id.message)).getText().toString();
    }

    /** Settles until the screen's message is no longer the one shown before the answer. */
    private static String awaitMessage(AppDriver driver) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // The loop also stops when the UV screen is no longer in front or after 20,000 ms; in
        // either case the current message is returned for the caller to check.
        while (driver.activity() instanceof UvActivity && message(driver).equals(driver.activity().getString(R.string.no_uv_index_data_yet))
                && System.currentTimeMillis() < deadline) {
            driver.settle(50);
        }
        return message(driver);
    }

    @Test
    public void drawerItemShowsTheForecastForTheCachedLocation() throws Exception {
        cacheLocation(1.29, 103.85); // Singapore: the sun is high on every day
        AppDriver driver = new AppDriver().start(new Intent(app, MainActivity.class)).menu("menu_uv");
        String info = awaitMessage(driver);

        // The expected values come from the same backend request, so the test holds for whatever
        // forecast comes back.
        List<Float> answer = JalneZoApplication.getBackendClient().getBackendInterface().getUvIndexes(1.29, 103.85).execute().body();
        float max = UvUtil.getMaxUv(UvUtil.listToArray(answer));
        UvActivity screen = driver.activity(UvActivity.class);
        assertEquals(UvUtil.getInfoText(app, UvUtil.listToArray(answer)), info);
        TextView title = screen.findViewById(R.id.toolbar_header).findViewById(R.id.text_view);
        // The title carries the risk level text in upper case, in the colour for the maximum
        // value.
        assertEquals(app.getString(R.string.uv_activity_title, UvUtil.getUvRiskLevelText(app, max).toUpperCase()), title.getText().toString());
        assertEquals(UvUtil.getUvColor(max), title.getCurrentTextColor());

        BarDataSet bars = ((BarChart) screen.findViewById(R.id.idBarChart)).getData().getDataSets().get(0);
        int bar = 0;
        // Hours at 0 or below get no bar, so the bar index lags the hour. With values 0, 0, 2.5,
        // 4, entries 0 and 1 sit at x = 2 and x = 3.
        for (int hour = 0; hour < answer.size(); hour++) {
            if (answer.get(hour) > 0) {
                BarEntry entry = bars.getEntryForIndex(bar);
                assertEquals(hour, entry.getX(), 0);
                assertEquals(answer.get(hour), entry.getY(), 0);
                assertEquals(UvUtil.getUvColor(answer.get(hour)), bars.getColor(bar++));
            }
        }
        // Every entry has been matched in order, and none is left over.
        assertEquals(bar, bars.getEntryCount());
    }

    @Test
    public void screenTellsOfDenialBadRequestServerErrorAndNoAnswer() throws Exception {
        FirebaseAnalytics.getInstance(app); // made by the gallery before UvActivity's field initializer asks for it
        AppDriver driver = new AppDriver();
        // Permission is withheld only for the first start; the later starts grant it again.
        driver.grantPermissions = false;
        driver.start(new Intent(app, UvActivity.class));
        assertEquals(app.getString(R.string.request_location_permission), message(driver));

        driver.grantPermissions = true;
        cacheLocation(100, 19); // the stand-in answers 400 for a latitude out of range
        driver.start(new Intent(app, UvActivity.class));
        // This message needs awaitMessage because it depends on the backend's answer, unlike the
        // permission message, which is read at once.
        assertEquals(app.getString(R.string.uv_forecast_not_available_text), awaitMessage(driver));

        // A local server on a free port answers every request with 503 and no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.server_address_key), "http://127.0.0.1:" + failing.getAddress().getPort()).commit();
            // init() makes the client use the address just written.
            JalneZoApplication.getBackendClient().init();
            driver.start(new Intent(app, UvActivity.class));
            assertEquals(app.getString(R.string.uv_forecast_could_not_connected), awaitMessage(driver));
        } finally {
            failing.stop(0);
        }

        // Port 1 on the loopback address gives a call with no answer, which must lead to the
        // failed-call message rather than the server-error message.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.server_address_key), "https://127.0.0.1:1").commit();
        JalneZoApplication.getBackendClient().init();
        driver.start(new Intent(app, UvActivity.class));
        assertEquals(app.getString(R.string.uv_forecast_failed), awaitMessage(driver));
    }
}
