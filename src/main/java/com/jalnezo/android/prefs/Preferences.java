/*
 * Wraps the app's default SharedPreferences. The four account strings are exposed as reactive
 * Preference objects. The server address and the dermoscope switch are read directly under keys
 * taken from string resources. Sign-in state depends only on whether the user id key is stored, so
 * saveUserAccountInfo and clearUserAccountInfo keep the four account keys written and removed
 * together.
 */
package com.jalnezo.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnezo.android.R;
import com.f2prateek.rx.preferences2.Preference;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

@SuppressWarnings("CanBeFinal")
public class Preferences {
    private final Context context;
    private final SharedPreferences preferences;
    private final RxSharedPreferences rxPreferences;

    private final Preference<String> userId;
    private final Preference<String> userDisplayName;
    private final Preference<String> userEmailAddress;
    private final Preference<String> userServerToken;

    private final int MAX_NUMBER_OF_HIGH_RISK_DETECTIONS_WITHIN_TIMEFRAME = 5;
    private final int HIGH_RISK_DETECTION_LIMIT_TIMEFRAME_HOURS = 7 * 24;

    public Preferences(Context context){
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.rxPreferences = RxSharedPreferences.create(preferences);

        // These key names are the storage contract: renaming one orphans values already saved on
        // devices.
        userId = rxPreferences.getString("USER_ID");
        userDisplayName = rxPreferences.getString("USER_DISPLAY_NAME");
        userEmailAddress = rxPreferences.getString("USER_EMAIL_ADDRESS");
        userServerToken = rxPreferences.getString("USER_SERVER_TOKEN");
    }

    public void saveUserAccountInfo(String userId, String displayName, String emailAddress, String token) {
        this.userId.set(userId);
        // Only the display name is normalised: null is stored as an empty string, while the other
        // three values are passed through as given.
        this.userDisplayName.set(displayName==null ? "" : displayName);
        this.userEmailAddress.set(emailAddress);
        this.userServerToken.set(token);
    }

    public void clearUserAccountInfo() {
        // delete removes each key, so isSet on the user id reports false afterwards and isSignedIn
        // turns false.
        userId.delete();
        userDisplayName.delete();
        userEmailAddress.delete();
        userServerToken.delete();
    }

    public boolean isSignedIn() {
        // Only the presence of USER_ID is checked; the token and other fields are not consulted.
        return userId.isSet();
    }

    public Preference<String> getUserDisplayName() {
        return userDisplayName;
    }

    public Preference<String> getUserEmailAddress() {
        return userEmailAddress;
    }

    public Preference<String> getUserId() {
        return userId;
    }

    public Preference<String> getUserServerToken() { return userServerToken; }

    public String getServerAddress() {
        // Falls back to the resource default when the settings key has never been written.
        return preferences.getString(context.getString(R.string.server_address_key),
            context.getString(R.string.server_address_default)
        );
    }

    public boolean isDermoscopeOn() {
        return preferences.getBoolean(context.getString(R.string.dermoscope_switch_key), false);
    }

}
