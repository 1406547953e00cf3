package com.jalnezo.android.activity.aiperformance;

import android.app.Activity;

import com.jalnezo.android.R;
import com.jalnezo.android.activity.privacypolicy.PrivacyPolicyActivity;

/**
 * The AI performance information, shown on the same text screen as the terms.
 */
public class AiPerformance {

    public static void start(Activity parent) {
        PrivacyPolicyActivity.start(parent, R.string.ai_performance, R.string.ai_performance_text);
    }
}
