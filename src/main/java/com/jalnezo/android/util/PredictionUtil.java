/*
 * Maps prediction type codes and risk levels to user-facing strings, drawables and colours. Type
 * codes go through a static table of string resources. Risk-level methods branch on HIGH, then
 * MODERATE, then everything else. Null is handled differently across methods: title, level name
 * and descriptions treat null as no assessment or unknown. Icon, colour and reassessment time let
 * null fall through to their low-risk result.
 */
package com.jalnezo.android.util;

import android.content.Context;

import com.jalnezo.android.R;
import com.jalnezo.android.comm.RiskLevelDto;

import java.util.HashMap;
import java.util.Map;

public class PredictionUtil {
    /**
     * Keys are upper case because lookups upper-case their input, so "mel" and "MEL" resolve
     * alike.
     */
    static final Map<String, Integer> PREDICTION_GUI_STRING = new HashMap<>();
    static {
            PREDICTION_GUI_STRING.put("B07", R.string.pred_b07);
            PREDICTION_GUI_STRING.put("BCC", R.string.pred_bcc);
            PREDICTION_GUI_STRING.put("C43", R.string.pred_c43);
            PREDICTION_GUI_STRING.put("C44", R.string.pred_c44);
            PREDICTION_GUI_STRING.put("D03", R.string.pred_d03);
            PREDICTION_GUI_STRING.put("D04", R.string.pred_d04);
            PREDICTION_GUI_STRING.put("D18", R.string.pred_d18);
            PREDICTION_GUI_STRING.put("D22", R.string.pred_d22);
            PREDICTION_GUI_STRING.put("D23", R.string.pred_d23);
            PREDICTION_GUI_STRING.put("L57", R.string.pred_l57);
            PREDICTION_GUI_STRING.put("L82", R.string.pred_l82);
            PREDICTION_GUI_STRING.put("L30", R.string.pred_l30);
            PREDICTION_GUI_STRING.put("OTHER", R.string.pred_other);
            // These three short codes are aliases that reuse the resources of C43, D22 and L82.
            PREDICTION_GUI_STRING.put("MEL", R.string.pred_c43);
            PREDICTION_GUI_STRING.put("NV", R.string.pred_d22);
            PREDICTION_GUI_STRING.put("BKL", R.string.pred_l82);
    }

    public static String getPredictionTypeGuiString(Context ctx, String prediction_type_key) {
        // Null gives "N/A"; a code missing from the table is shown as passed in, e.g. "xyz"
        // displays "xyz" with its original case.
        if (prediction_type_key == null) return "N/A";

        Integer resId = PREDICTION_GUI_STRING.get(prediction_type_key.toUpperCase());
        if (resId == null) return prediction_type_key;
        return ctx.getResources().getString(resId);
    }

    public static String getPredictionValueGuiString(double prediction_value) {
        try {
            // The fraction is scaled to a whole percentage, e.g. 0.873 becomes 87.3 and is shown
            // as "87%"; NaN formats as "NaN%".
            return String.format("%.0f%%", prediction_value * 100.0);
        } catch (NumberFormatException nfex) {
            return "N/A";
        }
    }

    /**
     * Null, LOW or any other level gets the check symbol.
     */
    public static int getPredictionIcon(RiskLevelDto riskLevel) {
        if (riskLevel == RiskLevelDto.HIGH) {
            return R.drawable.ic_highrisk_warning_symbol;
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            return R.drawable.ic_moderate_warning_symbol;
        } else {
            return R.drawable.ic_check_symbol;
        }
    }

    public static int getPredictionColor(RiskLevelDto riskLevel) {
        if (riskLevel == RiskLevelDto.HIGH) {
            return 0xffff0000; // red
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            // Opaque orange for MODERATE; every other level, including null, gets the dark grey
            // below.
            return 0xffFF6A13;
        }
        return 0xff212121;
    }

    public static int getPredictionTitleResId(RiskLevelDto riskLevel) {
        if (riskLevel == null) {
            return R.string.no_assessment;
        } else if (riskLevel == RiskLevelDto.HIGH) {
            return R.string.assessment_high_title;
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            return R.string.assessment_increased_title;
        } else {
            return R.string.assessment_low_title;
        }
    }

    /**
     * HIGH gives one week, MODERATE formats many_weeks with 2, and anything else, null included,
     * gives half a year.
     */
    public static String getReassessTime(Context ctx, RiskLevelDto riskLevel) {
        if (riskLevel == RiskLevelDto.HIGH) {
            return ctx.getString(R.string.one_week);
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            return ctx.getString(R.string.many_weeks, 2);
        } else {
            return ctx.getString(R.string.half_year);
        }
    }

    public static String getPredictionRiskLevel(Context ctx, RiskLevelDto riskLevel) {
        if (riskLevel == null) {
            return ctx.getString(R.string.unknown);
        } else if (riskLevel == RiskLevelDto.HIGH) {
            return ctx.getString(R.string.high);
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            return ctx.getString(R.string.moderate);
        } else {
            return ctx.getString(R.string.low);
        }
    }

    public static int getPredictionDescriptionResId(RiskLevelDto riskLevel) {
        if (riskLevel == null) {
            return R.string.no_assessment;
        } else if (riskLevel == RiskLevelDto.HIGH) {
            return R.string.assessment_high_description;
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            return R.string.assessment_increased_description;
        } else {
            return R.string.assessment_low_description;
        }
    }

    public static int getShortPredictionDescriptionResId(RiskLevelDto riskLevel) {
        if (riskLevel == null) {
            return R.string.no_assessment;
        } else if (riskLevel == RiskLevelDto.HIGH) {
            return R.string.assessment_high_description_short;
        } else if (riskLevel == RiskLevelDto.MODERATE) {
            return R.string.assessment_increased_description_short;
        } else {
            return R.string.assessment_low_description_short;
        }
    }
}
