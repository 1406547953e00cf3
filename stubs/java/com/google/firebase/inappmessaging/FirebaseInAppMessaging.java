/*
 * Stand-in for com.google.firebase.inappmessaging, which no registry serves: there are no
 * campaigns here, so triggerEvent only logs the event.
 */
package com.google.firebase.inappmessaging;

import android.util.Log;

public final class FirebaseInAppMessaging {

    private static final String TAG = "FirebaseInAppMessaging";
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private FirebaseInAppMessaging() {
    }

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.i(TAG, "triggerEvent: " + eventName);
    }
}
