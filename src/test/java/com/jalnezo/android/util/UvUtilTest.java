/*
 * Checks UvUtil's banding. Each risk level, info text and colour must change exactly at its lower
 * edge, and the post image must switch between 5.99 and 6. An empty forecast must yield no info
 * text, the unknown level and icon, and -1 as the image.
 */
package com.jalnezo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.jalnezo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UvUtilTest {

    @Test
    public void bandsChangeAtTheirLowerEdgesAndAnEmptyForecastHasNone() {
        Application app = RuntimeEnvironment.getApplication();
        // Each band is probed at its lower edge and just below the next one, so 2.99 must still
        // give uv_low while 3 gives uv_moderate. The three arrays below line up with these edges
        // by index.
        float[] edges = {0f, 2.99f, 3f, 5.99f, 6f, 7.99f, 8f, 10.99f, 11f};
        int[] levels = {R.string.uv_low, R.string.uv_low, R.string.uv_moderate, R.string.uv_moderate, R.string.uv_high,
                R.string.uv_high, R.string.uv_very_high, R.string.uv_very_high, R.string.uv_extreme};
        int[] infos = {R.string.uv_info_low, R.string.uv_info_low, R.string.uv_info_moderate, R.string.uv_info_moderate,
                R.string.uv_info_high, R.string.uv_info_high, R.string.uv_info_very_high, R.string.uv_info_very_high, R.string.uv_info_extreme};
        int[] colors = {0xff00ff00, 0xff00ff00, 0xffdbdb00, 0xffdbdb00, 0xffFF7F00, 0xffFF7F00, 0xffff0000, 0xffff0000, 0xffAA00FF};
        for (int i = 0; i < edges.length; i++) {
            assertEquals("level at " + edges[i], levels[i], UvUtil.getUvRiskLevelResId(edges[i]));
            // The probe sits in the middle of an array next to 0 and 1, so the info text must
            // follow the array's largest value. For the probe 0 that maximum is 1, which is still
            // in the low band.
            assertEquals("info at " + edges[i], app.getString(infos[i]), UvUtil.getInfoText(app, new float[]{0f, edges[i], 1f}));
            assertEquals("colour at " + edges[i], colors[i], UvUtil.getUvColor(edges[i]));
        }
        assertEquals(R.drawable.high_uv_fb_post, UvUtil.getUvPostImageResId(6f));
        assertEquals(R.drawable.moderate_uv_fb_post, UvUtil.getUvPostImageResId(5.99f));

        // Whatever getMaxUv returns for an empty array is passed unchanged to the level, icon and
        // image lookups, which must each give their unknown result.
        float empty = UvUtil.getMaxUv(new float[0]);
        assertNull(UvUtil.getInfoText(app, new float[0]));
        assertEquals(R.string.uv_unknown, UvUtil.getUvRiskLevelResId(empty));
        assertEquals(R.drawable.ic_uv_unknown_24, UvUtil.getUvIcon(empty));
        assertEquals(-1, UvUtil.getUvPostImageResId(empty));
    }
}
