/*
 * Turns scheduled and system broadcasts into notifications. After a reboot or an update of the
 * app, it re-arms the daily UV alarm and the reassessment reminder of each record listed for the
 * current user. An intent with action "UV" fetches the UV forecast, posts an alert when
 * UvUtil.getMaxUv is not below UvUtil.UV_LEVEL_HIGH, and arms the next day's alarm. Every other
 * action is taken as a reassessment reminder for the record whose id is in EXTRA_PHOTO_ID.
 * createUvAlarm and retryUvQuery build the same broadcast PendingIntent, so whichever sets last
 * replaces the other's alarm.
 */
package com.jalnezo.android.activity.reminder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.assessment.AssessmentActivity;
import com.jalnezo.android.activity.main.MainActivity;
import com.jalnezo.android.activity.uv.UvActivity;
import com.jalnezo.android.dao.HealthRecordDatabase;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.util.PredictionUtil;
import com.jalnezo.android.util.UvUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ReminderReceiver extends BroadcastReceiver {

    private final static String TAG = ReminderReceiver.class.getName();

    /**
     * Intent extra key for the record id, read by showNotification(Context, Intent) and written
     * into the intent that a reminder notification opens.
     */
    public final static String EXTRA_PHOTO_ID = "photoId";

    /**
     * Shared by reminder and UV notifications and their summaries, so the system can bundle them
     * under one group entry.
     */
    private static final String GROUP_KEY_NOTIFICATIONS = "reassess.notifications.group";

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, @NonNull Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };



    // region Firebase events

    private void logAnalyticsEvent(@NonNull Context context, @NonNull String event){
        // Each notification outcome logs a fixed event name with no parameters.
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    // endregion


    // region Miscellaneous

    private void showNotification(@NonNull Context context, @NonNull Intent intent){
        // A broadcast without the extra yields id 0. If no record comes back for the id, nothing
        // is shown and no event is logged.
        long photoId = intent.getLongExtra(EXTRA_PHOTO_ID, 0);

        PhotoMedicalRecord photoMedicalRecord = JalneZoApplication.getDatabase().photoMedicalRecordDao().get(photoId);

        if (photoMedicalRecord == null) {
            return;
        }

        Log.d(TAG, "photo: "+photoMedicalRecord.toString());
        showNotification(context, photoMedicalRecord);
    }

    private void showNotification(@NonNull Context context, @NonNull PhotoMedicalRecord photo) {
        Log.d(TAG, "showNotification, " + photo);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String NOTIFICATION_CHANNEL_ID = "reassessChannel";
        final String NOTIFICATION_CHANNEL_NAME = "name";

        // Channels exist only from API 26. Re-creating an existing channel on each call changes at
        // most its name, never an importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_MIN
            );

            // Push the notification channel into the notification manager
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent photoDetailActivityIntent = new Intent(context, MainActivity.class);
        photoDetailActivityIntent.setAction("uv");
        // Same key as the one read in showNotification(Context, Intent), so the opened activity
        // gets the record id back.
        photoDetailActivityIntent.putExtra(EXTRA_PHOTO_ID, photo.id);
        // Using the record id as request code gives each record its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces one left by an earlier reminder for the same record so its
        // extras are current. The cast keeps only the low 32 bits of the id; the same truncated
        // value is the notification id below.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, (int)photo.id, photoDetailActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Notification Builder
        final Notification.Builder notificationBuilder = new Notification.Builder(context);

        // Tapping removes the notification. The title below fills the risk level and prediction
        // type into a string resource. The text shows the record's creation time, read as epoch
        // milliseconds by Date, as a short date in the default locale.
        notificationBuilder.setAutoCancel(true);

        // Notification Title
        notificationBuilder.setContentTitle(context.getString(R.string.recheck_lesion_notification_title,
                PredictionUtil.getPredictionRiskLevel(context, photo.getRiskLevel()),
                PredictionUtil.getPredictionTypeGuiString(context, photo.riskPrediction)
                ));

        // Notification Text
        notificationBuilder.setContentText(context.getString(R.string.recheck_lesion_notification_description,
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(photo.createdAtTimestamp))
        ));

        // Lesion title
        notificationBuilder.setSubText(photo.title);

        // Notification Icon
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_icon);

        // Notification Pending Intent
        notificationBuilder.setContentIntent(pendingIntent);

        // Notification grouping
        notificationBuilder.setGroup(GROUP_KEY_NOTIFICATIONS);

        // The group summary has no sound, so posting it along with each reminder stays silent. It
        // is what lets the system collapse several reminders of the group into one entry.
        final Notification.Builder summaryNotification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setGroup(GROUP_KEY_NOTIFICATIONS)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setSound(null);

        // Notification builder channel attachment for SDK >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a notification without a channel is not shown, so both builders
            // get the channel here.
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            summaryNotification.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        // Notifying again with the same record id replaces that record's earlier reminder instead
        // of stacking a second one.
        notificationManager.notify((int) photo.id, notificationBuilder.build());

        // -1 is neither a photo id nor the 0 of the UV notifications, so the summary replaces none.
        notificationManager.notify(-1, summaryNotification.build());

        logAnalyticsEvent(context, "reassess_notification_shown");
    }

    private void showUvNotification(@NonNull final Context context) {
        Log.d(TAG, "showUvNotification");

        // After a server error or no answer, the query is retried within the hour. If the service
        // is unavailable, the user is told instead.
        UvUtil.fetchUvForecast(context, new UvUtil.UvForecastListener() {

            @Override
            public void onUvForecastReceived(@Nullable List<Float> uvIndexes) {
                // uvIndexes may be null; submitUvNotification turns null into the no-service
                // notice.
                submitUvNotification(context, uvIndexes);
            }

            @Override
            public void onNoService() {
                submitNoServiceUvNotification(context);
            }

            @Override
            public void onServerError() {
                retryUvQuery(context);
            }

            @Override
            public void onFailure() {
                retryUvQuery(context);
            }
        });
    }

    /**
     * Posts under id 0, the id of the UV alert, so this notice and the alert replace each other.
     * The summary built below is not posted here.
     */
    private void submitNoServiceUvNotification(Context context){
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String NOTIFICATION_CHANNEL_ID = "uvChannel";
        final String NOTIFICATION_CHANNEL_NAME = "name";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_MIN
            );

            // Push the notification channel into the notification manager
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Request code 0 with a plain MainActivity intent matches the PendingIntent of
        // submitUvNotification, since extras don't count when intents are matched.
        // FLAG_CANCEL_CURRENT therefore cancels whichever of the two was issued before.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Notification Builder
        final Notification.Builder notificationBuilder = new Notification.Builder(context);

        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setContentTitle(context.getString(R.string.uv_alert_title));

        notificationBuilder.setContentText(context.getString(R.string.uv_alert_service_not_available_text));

        notificationBuilder.setSubText(context.getString(R.string.uv_alert_service_not_available_subtext));

        // Notification Icon
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_icon);

        // Notification Pending Intent
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setGroup(GROUP_KEY_NOTIFICATIONS);

        final Notification.Builder summaryNotification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setGroup(GROUP_KEY_NOTIFICATIONS)
                .setGroupSummary(true)
                .setAutoCancel(true).setSound(null);

        // Notification builder channel attachment for SDK >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            summaryNotification.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        notificationManager.notify(0, notificationBuilder.build());

        logAnalyticsEvent(context, "uv_notification_no_service");
    }

    private void submitUvNotification(Context context, List<Float> uvIndexes){
        // A null forecast is handled like an unavailable service, not like a low UV level.
        if (uvIndexes == null){
            Log.d(TAG, "uvIndexes is null --> no service");
            submitNoServiceUvNotification(context);
            return;
        }

        // The list becomes an array so it can travel in the MainActivity intent as a float[] extra
        // under UvActivity.UV_INDEXES.
        float[] uvForecast = UvUtil.listToArray(uvIndexes);

        float uvLevel = UvUtil.getMaxUv(uvForecast);
        Log.d(TAG, "uvLevel == "+uvLevel);
        // Below the high level, nothing is posted and no retry is armed. The next daily alarm
        // comes from onReceive.
        if (uvLevel < UvUtil.UV_LEVEL_HIGH){
            Log.d(TAG, "uvLevel is not high enough");
            return;
        }

        final NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        final String NOTIFICATION_CHANNEL_ID = "uvChannel";
        final String NOTIFICATION_CHANNEL_NAME = "name";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_MIN
            );

            // Push the notification channel into the notification manager
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.putExtra(UvActivity.UV_INDEXES, uvForecast);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Decoded from the drawable on each alert and used as the large icon.
        final Bitmap notificationLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_uv_24);

        // Notification Builder
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        // NotificationCompat.Builder already has the channel id from its constructor. The
        // risk-level text of the peak value is filled into both the content text and the subtext.
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setContentTitle(context.getString(R.string.uv_alert_title));

        notificationBuilder.setContentText(context.getString(R.string.uv_alert_text, UvUtil.getUvRiskLevelText(context, uvLevel)));

        notificationBuilder.setSubText(context.getString(R.string.uv_alert_subtext, UvUtil.getUvRiskLevelText(context, uvLevel)));

        // Notification Icon
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_icon);

        // Notification Large Icon
        notificationBuilder.setLargeIcon(notificationLargeIcon);

        // Notification Pending Intent
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setGroup(GROUP_KEY_NOTIFICATIONS);

        final Notification.Builder summaryNotification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setGroup(GROUP_KEY_NOTIFICATIONS)
                .setGroupSummary(true)
                .setAutoCancel(true).setSound(null);

        // Notification builder channel attachment for SDK >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            summaryNotification.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        // Id 0 is shared with the no-service notice, so a fresh alert replaces it.
        notificationManager.notify(0, notificationBuilder.build());

        logAnalyticsEvent(context, "uv_notification_shown");
    }

    // endregion

    // region Broadcast Receiver Methods

    @Override
    public void onReceive(@NonNull final Context context, @NonNull Intent intent) {
        Log.d(TAG, "onReceive(" + context + "," + intent + ")");

        // Pending alarms do not survive a reboot, so after boot or an update of the app both the
        // UV alarm and the reminders are armed again.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) ||
                Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            createUvAlarm(context);

            // Only records returned for the user id stored in the preferences are re-armed; each
            // goes to AssessmentActivity.scheduleReminder.
            for (final PhotoMedicalRecord photoMedicalRecord :
                    HealthRecordDatabase.getInstance(context).photoMedicalRecordDao()
                            .getAllWithNotification(JalneZoApplication.getPreferences()
                                    .getUserId().get())) {
                AssessmentActivity.scheduleReminder(context, photoMedicalRecord);
            }
        } else {
            Log.d(TAG, "ReminderReceiver#onReceive / Action: " + intent.getAction());

            // "UV" is the action set by createUvAlarm and retryUvQuery.
            if ("UV".equals(intent.getAction())) {
                showUvNotification(context);
                // If a retry is armed after this call, it shares this PendingIntent and replaces
                // tomorrow's alarm. The retry broadcast comes back through this branch, which arms
                // the next day again.
                createUvAlarm(context);
            } else {
                // Any other action, including none, is treated as a reassessment reminder.
                showNotification(context, intent);
            }
        }
    }

    // endregion

    private void retryUvQuery(Context context){
        Log.d(TAG, "retryUvQuery");
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Random r = new Random();
        // nextInt gives 0 to 3,599,999 ms, so the retry falls within the next hour.
        int randomMillis = r.nextInt(60*60*1000);  // 60 min
        long alarmTime = System.currentTimeMillis() + randomMillis;  // retry after 60 min maximum

        final Intent fireIntent = new Intent(context, ReminderReceiver.class);
        fireIntent.setAction("UV");

        // Same request code 123 and action as createUvAlarm, so FLAG_UPDATE_CURRENT yields the
        // same PendingIntent and set replaces any pending daily alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                123,
                fireIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference counts as on, as in createUvAlarm.
        if (preferences.getBoolean(context.getString(R.string.uv_alert_key), true)) {
            Log.d(TAG, "UV alert is still requested");
            // RTC, unlike the daily RTC_WAKEUP, does not wake the device; while it sleeps, the
            // retry waits until the device wakes.
            alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
        } else {
            Log.d(TAG, "UV alert canceled during retry");
            // Cancelling with this PendingIntent also clears the daily alarm when UV alerts have
            // been switched off.
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void createUvAlarm(@NonNull Context context){
        Log.d(TAG, "createUvAlarm");
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar timeNow = Calendar.getInstance();
        // Hour and minute are zeroed in the local time zone, but seconds and milliseconds are
        // kept, so the base is today's midnight plus the current seconds.
        timeNow.set(Calendar.HOUR_OF_DAY, 0);
        timeNow.set(Calendar.MINUTE, 0);

        Random r = new Random();
        int randomMillis = r.nextInt(3*60*60*1000);  // 3 hours
        // randomMoment runs from 1 h to just under 4 h. With randomMillis 5,400,000 it is
        // 9,000,000 ms, so the alarm lands about 02:30 the next day.
        int randomMoment = 60*60*1000 + randomMillis; // at least 1 hour

        // INTERVAL_DAY is a fixed 24 h, so on a daylight-saving change the 01:00–04:00 window
        // shifts by an hour.
        long alarmTime = timeNow.getTimeInMillis() + AlarmManager.INTERVAL_DAY + randomMoment;

        Log.d(TAG, "alarm scheduled at:"+alarmTime);

        final Intent fireIntent = new Intent(context, ReminderReceiver.class);
        fireIntent.setAction("UV");

        // Request code 123 and action "UV" make this the single PendingIntent shared with
        // retryUvQuery, so setting or cancelling it affects both.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                123,
                fireIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference counts as on, so UV alerts are armed by default.
        if (preferences.getBoolean(context.getString(R.string.uv_alert_key), true)) {
            Log.d(TAG, "UV alert requested");
            // RTC_WAKEUP wakes the device at alarmTime, though set lets the system deliver
            // somewhat late.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            Log.d(TAG, "UV alert not requested");
            alarmManager.cancel(pendingIntent);
        }
    }
}
