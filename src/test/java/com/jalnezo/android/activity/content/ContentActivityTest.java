/*
 * Checks which bundled HTML page the content screen loads for a stored photo. Predictions C43, L82
 * and D22 each open their own lower-case page, while BLURRY and NOT_SKIN results and a prediction
 * with no page fall back to content/other.html.
 */
package com.jalnezo.android.activity.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.dao.PhotoMedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    private static String pageFor(String resultType, String prediction) {
        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.predictionResultType = resultType;
        photo.riskPrediction = prediction;
        long id = JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("id", id);
        WebView webView = Robolectric.buildActivity(ContentActivity.class, intent).setup().get().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl().replace("file:///android_asset/", "");
    }

    @Test
    public void eachAssessedPhotoOpensAPage() {
        // Every prediction the stand-in answers has its own page.
        for (String prediction : new String[]{"C43", "L82", "D22"}) {
            assertEquals("content/" + prediction.toLowerCase() + ".html", pageFor("SKIN", prediction));
        }
        assertEquals("content/other.html", pageFor("BLURRY", null));
        assertEquals("content/other.html", pageFor("NOT_SKIN", null));
        // A prediction without a page of its own falls back to "other".
        assertEquals("content/other.html", pageFor("SKIN", "BCC"));
    }
}
