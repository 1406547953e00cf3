/*
 * Declares an activity that adds nothing to AppCompatActivity.
 */
package com.jalnezo.android.activity.result;

import androidx.appcompat.app.AppCompatActivity;

public class PredictionResultActivity extends AppCompatActivity {
}
