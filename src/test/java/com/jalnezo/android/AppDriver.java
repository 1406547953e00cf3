package com.jalnezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app in Robolectric as a user and the phone would: starts the activities that the app
 * starts, hands results back, answers permission requests, supplies Play services' sign-in answer
 * and fires alarms. Used by the start class and the tests.
 */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answeredPermission;
    public boolean grantPermissions = true;
    public String signInAccountJson = account("1001", "Ada Lovelace", "ada@example.com", "id-token-ada");

    /** Installs the manifest's content providers, as the phone does when the app's process starts. */
    public AppDriver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // The manifest's normal permissions are granted at install; dangerous ones are asked for.
        shadowOf((Application) app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    public static String account(String id, String name, String email, String idToken) {
        return "{\"id\":\"" + id + "\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email
                + "\",\"displayName\":\"" + name + "\",\"givenName\":\"" + name.split(" ")[0]
                + "\",\"familyName\":\"" + name.substring(name.indexOf(' ') + 1)
                + "\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"" + id + "\"}";
    }

    /** Starts the manifest's launcher activity, as a launcher would. */
    public AppDriver launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public AppDriver start(Intent intent) throws Exception {
        push(intent, -1);
        return settle(200);
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) throws Exception {
        if (!stack.isEmpty()) {
            top().pause().stop();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(requestCode);
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity activity() {
        return top().get();
    }

    public <T extends Activity> T activity(Class<T> type) {
        return type.cast(activity());
    }

    /** Recreates the activity of this type in the stack, as the system does when the phone is turned. */
    public AppDriver recreate(Class<? extends Activity> type) throws Exception {
        for (ActivityController<? extends Activity> controller : stack) {
            if (type.isInstance(controller.get())) {
                controller.recreate();
            }
        }
        return settle(100);
    }

    /** Lets the app run, following what it starts and finishes, for at least the given time. */
    public AppDriver settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        boolean changed = true;
        while (changed || System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = step();
            if (!changed) {
                Thread.sleep(10);
                // The phone's clock runs on as well, so what the app posts with a delay falls due.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            }
        }
        return this;
    }

    private boolean step() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult started = stack.isEmpty() ? null : shadowOf(activity()).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadowOf(app).getNextStartedActivity();
        if (started != null) {
            // Robolectric logs each start in both lists: drop its twin so it starts only once.
            shadowOf(app).getNextStartedActivity();
        }
        if (intent != null) {
            int requestCode = started != null ? started.requestCode : -1;
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.startsWith(app.getPackageName())) {
                Activity current = stack.isEmpty() ? null : activity();
                if (current != null && current.getClass().getName().equals(name)
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                    top().newIntent(intent);
                } else {
                    push(intent, requestCode);
                }
            } else if (name.contains("SignInHubActivity")) {
                Intent answer = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(signInAccountJson));
                shadowOf(activity()).callOnActivityResult(requestCode, Activity.RESULT_OK, answer);
            } else {
                System.out.println("[outside the app] " + intent);
            }
            return true;
        }
        // Starts come first: an activity that starts another and finishes hands over to it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(i);
                int requestCode = requestCodes.remove(i);
                boolean wasTop = i == stack.size();
                done.pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    if (requestCode >= 0) {
                        shadowOf(activity()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                    top().restart().start().resume();
                }
                return true;
            }
        }
        ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(activity()).getLastRequestedPermission();
        if (request != null && request != answeredPermission) {
            answeredPermission = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grantPermissions) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        return false;
    }

    /** The window a user sees on top: the latest showing dialog, else the activity. */
    public View screen() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /** The latest dialog still showing, or null. */
    public static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    public View find(String idOrText) {
        int id = activity().getResources().getIdentifier(idOrText, "id", activity().getPackageName());
        View view = id != 0 ? screen().findViewById(id) : null;
        return view != null ? view : findText(screen(), idOrText);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        // An icon button is found by the label a screen reader speaks.
        if (view.isShown() && view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppDriver tap(String idOrText) throws Exception {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalStateException("Nothing to tap: " + idOrText);
        }
        // As a finger would, the tap lands on the nearest clickable view holding it (a list row).
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                view = v;
                break;
            }
        }
        view.performClick();
        return settle(100);
    }

    public AppDriver type(String id, String text) throws Exception {
        EditText editText = (EditText) find(id);
        editText.setText(text);
        return settle(50);
    }

    /** Picks an item of the drawer or of the toolbar's menu. */
    public AppDriver menu(String id) throws Exception {
        int itemId = activity().getResources().getIdentifier(id, "id", activity().getPackageName());
        NavigationView nav = activity().findViewById(R.id.nav_view);
        if (nav != null && nav.getMenu().findItem(itemId) != null) {
            nav.getMenu().performIdentifierAction(itemId, 0);
        } else {
            shadowOf(activity()).clickMenuItem(itemId);
        }
        return settle(100);
    }

    public AppDriver back() throws Exception {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.cancel();
        } else {
            activity().onBackPressed();
        }
        return settle(100);
    }

    /** Fires the next alarm that the app has set, as the phone would when it falls due. */
    public AppDriver fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // getNextScheduledAlarm() would remove it first
        return settle(200);
    }

    public List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Taps a notification: sends its content intent. */
    public AppDriver tapNotification(Notification notification) throws Exception {
        notification.contentIntent.send();
        return settle(200);
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof android.webkit.WebView) {
            out.add("[page] " + ((android.webkit.WebView) view).getUrl()); // the host draws no web pages
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    public List<String> texts() {
        return texts(screen(), new ArrayList<>());
    }

    public String describe() {
        StringBuilder sb = new StringBuilder("== " + activity().getClass().getSimpleName());
        for (String text : texts(activity().getWindow().getDecorView(), new ArrayList<>())) {
            sb.append("\n  ").append(text.replace('\n', ' '));
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("\n  [dialog]");
            for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                sb.append("\n    ").append(text.replace('\n', ' '));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            sb.append("\n  [latest toast] ").append(ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : notifications()) {
            sb.append("\n  [notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return sb.toString();
    }

    /** Saves what the screen shows as a PNG (with a dialog, the dialog's window). */
    public void screenshot(String path) throws Exception {
        View view = screen();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
