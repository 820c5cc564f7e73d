package fr.dalsania.autonome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part that Android does and Robolectric does not: the launcher starts MainActivity,
 * a service that the app started is created (once, as Android does), and the main looper runs.
 */
final class Host {
    static ServiceController<StationService> service;

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class))
                .setup().get();
    }

    /** Starts the app and answers the notification request as the user does. */
    static MainActivity launch() {
        MainActivity activity = start();
        answerPermissions(activity, true);
        return activity;
    }

    /** Creates or restarts the started service, then runs the main looper for that long. */
    static void run(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(StationService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Taps the view that shows this text. */
    static void click(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the latest dialog's button; the dialog hands the tap on through the looper. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started for a result, past the permission requests. */
    static Intent nextStarted(MainActivity activity) {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && isPermissionRequest(started));
        return started;
    }

    private static boolean isPermissionRequest(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    /** Answers the last permission request as the user does in Android's dialog. */
    static void answerPermissions(MainActivity activity, boolean granted) {
        Intent request = null;
        for (Intent started; (started = shadowOf(activity).peekNextStartedActivity()) != null
                && isPermissionRequest(started); ) {
            request = shadowOf(activity).getNextStartedActivity();
        }
        if (request == null) return;
        String[] names = request.getStringArrayExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Every view below root, hidden ones included, in layout order. */
    static ArrayList<View> views(View root) {
        ArrayList<View> all = new ArrayList<>();
        all.add(root);
        for (int index = 0; root instanceof ViewGroup
                && index < ((ViewGroup) root).getChildCount(); index++) {
            all.addAll(views(((ViewGroup) root).getChildAt(index)));
        }
        return all;
    }

    /** Types the QR into the "Saisir le contenu du QR" dialog and confirms it. */
    static void typeQr(MainActivity activity, String content) {
        click(activity, "Saisir le contenu du QR");
        ((EditText) shadowOf(dialog()).getView()).setText(content);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Calls a JavaScript bridge as the page does, then runs what it posted. */
    static Object bridge(WebView web, String name, String method, Object... args)
            throws Exception {
        Object target = shadowOf(web).getJavascriptInterface(name);
        for (Method candidate : target.getClass().getMethods()) {
            if (!candidate.getName().equals(method)) continue;
            candidate.setAccessible(true);
            Object result = candidate.invoke(target, args);
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits for the work queued on the activity's workers, then runs what they posted. */
    static void settle(MainActivity activity) throws Exception {
        Object update = field(activity, "androidUpdate");
        for (Object worker : new Object[]{field(activity, "shortcutExecutor"),
                field(update, "executor")}) {
            ((ExecutorService) worker).submit(() -> { }).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static WebView web(MainActivity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof WebView ? (WebView) content : null;
    }

    /** What the screen shows: the page's URL or the texts of its views, then a showing dialog. */
    static String screen(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        WebView web = web(activity);
        if (web != null) text.append(web.getUrl()).append('\n');
        else texts(activity.findViewById(android.R.id.content), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            text.append("[dialog] ").append(shadowOf((AlertDialog) dialog).getTitle()).append(' ')
                    .append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                texts(((ViewGroup) view).getChildAt(index), text);
            }
        }
    }
}
