package fr.dalsania.autonome;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part that Android does and Robolectric does not: the launcher starts MainActivity,
 * a service that the app started is created (once, as Android does), and the main looper runs.
 */
final class Host {
    static ServiceController<StationService> service;

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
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
            AlertDialog alert = (AlertDialog) dialog;
            text.append("[dialog] ").append(shadowOf(alert).getTitle()).append(' ')
                    .append(shadowOf(alert).getMessage()).append('\n');
            if (alert.getListView() != null) {
                for (CharSequence item : shadowOf(alert).getItems()) {
                    text.append("  - ").append(item).append('\n');
                }
            }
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
