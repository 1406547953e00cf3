/*
 * Classifies UV index values into five bands, 0–3, 3–6, 6–8, 8–11 and 11 and above. Each band is
 * mapped to info text, a label, a colour, an icon and a share image. It also fetches a UV forecast
 * list for the cached location from the backend and reports the result through a listener. Bands
 * include their lower bound and exclude their upper bound in every mapping method. Negative values
 * and NaN reach each method's fallback. Typical flow: fetchUvForecast, listener receives the list,
 * listToArray, getMaxUv, then the band methods.
 */
package com.jalnezo.android.util;

import android.content.Context;
import android.util.Log;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.dao.LocationCacheEntry;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UvUtil {
    private static final String TAG = UvUtil.class.getName();

    /**
     * Equals the lower bound of the high band used by the mapping methods.
     */
    public static final float UV_LEVEL_HIGH = 6f;

    public static String getInfoText(Context ctx, float[] uvIndexes) {
        if (uvIndexes == null) return null;

        // Only the maximum counts: a single 7.2 among lower values selects the high text.
        float uvLevel = getMaxUv(uvIndexes);

        if (0 <= uvLevel && uvLevel<3) {
            return ctx.getString(R.string.uv_info_low);
        } else if (3 <= uvLevel && uvLevel<6) {
            return ctx.getString(R.string.uv_info_moderate);
        } else if (6 <= uvLevel && uvLevel<8) {
            return ctx.getString(R.string.uv_info_high);
        } else if (8 <= uvLevel && uvLevel<11) {
            return ctx.getString(R.string.uv_info_very_high);
        } else if (11 <= uvLevel) {
            return ctx.getString(R.string.uv_info_extreme);
        }

        // Reached for negative or NaN levels, including the -1 that getMaxUv returns for an empty
        // array.
        return null;
    }

    public static String getUvRiskLevelText(Context ctx, float uvLevel) {
        return ctx.getString(getUvRiskLevelResId(uvLevel));
    }

    public static float getMaxUv(float[] uvIndexArray) {
        // -1 is a sentinel below every band, so a null or empty array gives -1; NaN elements never
        // pass the comparison and are skipped.
        float m = -1;

        if (uvIndexArray != null) {
            for (int i = 0; i< uvIndexArray.length; i++) {
                if (m < uvIndexArray[i]) m = uvIndexArray[i];
            }
        }

        return m;
    }

    public static float[] listToArray(List<Float> uvIndexes) {
        // Each element is unboxed, so a null element throws NullPointerException.
        float[] uvIndexArray = new float[uvIndexes.size()];
        for (int i=0; i<uvIndexes.size(); i++) {
            uvIndexArray[i] = uvIndexes.get(i);
        }

        return uvIndexArray;
    }

    public interface UvForecastListener {
        void onUvForecastReceived(List<Float> uvIndexes);

        /**
         * The request got an response from the service, which wasn't successful.
         */
        void onNoService();

        /**
         * The remote service answered with a server error (5xx).
         */
        void onServerError();

        /**
         * The request failed without a response.
         */
        void onFailure();
    }

    public static boolean fetchUvForecast(Context context, UvForecastListener listener) {
        Log.d(TAG, "fetchUvForecast");

        LocationUtil lu = new LocationUtil(context);

        // Cached or default coordinates, never null, so the request can always be built.
        LocationCacheEntry loc = lu.get();
        Call<List<Float>> req = JalneZoApplication.getBackendClient().getBackendInterface().getUvIndexes(loc.lat, loc.lon);
        // The call is asynchronous, and exactly one listener method runs later on a result, if
        // any.
        req.enqueue(new Callback<List<Float>>() {
            @Override
            public void onResponse(Call<List<Float>> call, Response<List<Float>> response) {
                Log.d(TAG, "UV query response --> "+response.toString()+", "+response.body());
                // Only exactly 200 counts as success; other 2xx and 3xx codes call no listener
                // method.
                if (response.code() == 200) {
                    listener.onUvForecastReceived(response.body());
                } else if (400<=response.code() && response.code()<500) {
                    listener.onNoService();
                } else if (500<=response.code()) {
                    listener.onServerError();
                }
            }

            @Override
            public void onFailure(Call<List<Float>> call, Throwable t) {
                Log.d(TAG, "UV query failure --> "+t.toString());
                listener.onFailure();
            }
        });

        // Always returns true, before the request completes, whatever its outcome.
        return true;
    }

    public static int getUvColor(float uvLevel) {
        if (0 <= uvLevel && uvLevel<3) {
            return 0xff00ff00;
        } else if (3 <= uvLevel && uvLevel<6) {
            return 0xffdbdb00; // dark yellow
        } else if (6 <= uvLevel && uvLevel<8) {
            return 0xffFF7F00;
        } else if (8 <= uvLevel && uvLevel<11) {
            return 0xffff0000;
        } else  if (11 <= uvLevel) {
            return 0xffAA00FF; // violet
        }

        // Fallback dark grey for negative or NaN levels.
        return 0xff212121;
    }

    public static int getUvIcon(float uvLevel) {
        if (0 <= uvLevel && uvLevel<3) {
            return R.drawable.ic_check_symbol;
        } else if (3 <= uvLevel && uvLevel<6) {
            return R.drawable.ic_moderate_warning_symbol;
        } else if (6 <= uvLevel && uvLevel<8) {
            return R.drawable.ic_moderate_warning_symbol;
        } else if (8 <= uvLevel && uvLevel<11) {
            return R.drawable.ic_highrisk_warning_symbol;
        } else if (11 <= uvLevel) {
            return R.drawable.ic_highrisk_warning_symbol;
        }

        // Fallback icon for negative or NaN levels.
        return R.drawable.ic_uv_unknown_24;
    }

    public static int getUvPostImageResId(float uvLevel) {
        if (0 <= uvLevel && uvLevel<3) {
            return R.drawable.low_uv_fb_post;
        } else if (3 <= uvLevel && uvLevel<6) {
            return R.drawable.moderate_uv_fb_post;
        } else if (6 <= uvLevel && uvLevel<8) {
            return R.drawable.high_uv_fb_post;
        } else if (8 <= uvLevel && uvLevel<11) {
            return R.drawable.very_high_uv_fb_post;
        } else if (11 <= uvLevel) {
            return R.drawable.extreme_uv_fb_post;
        }

        // -1 is not a resource id, so callers must check for it before loading an image.
        return -1;
    }

    public static int getUvRiskLevelResId(float uvLevel) {
        if (0 <= uvLevel && uvLevel<3) {
            return R.string.uv_low;
        } else if (3 <= uvLevel && uvLevel<6) {
            return R.string.uv_moderate;
        } else if (6 <= uvLevel && uvLevel<8) {
            return R.string.uv_high;
        } else if (8 <= uvLevel && uvLevel<11) {
            return R.string.uv_very_high;
        } else if (11 <= uvLevel) {
            return R.string.uv_extreme;
        }

        // Fallback label for negative or NaN levels.
        return R.string.uv_unknown;
    }

}
