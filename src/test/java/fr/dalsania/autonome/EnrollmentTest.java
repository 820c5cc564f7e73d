/*
 * Robolectric tests that drive MainActivity's setup screen and check what lands in the "pairing"
 * preferences and which URL the WebView opens. The setup paths covered are a scanned or typed
 * enrollment QR, the local pairing QR, the advanced form and relaunch from saved preferences. The
 * static helpers build QR payloads and expected page URLs, and Host launches the activity, answers
 * permission requests, creates the started StationService and runs the main looper. A test that
 * hosts the server calls Host.run before ownerToken, because station.json only exists once the
 * server has written it. Each test ends with Host.stop, so the static service controller does not
 * carry into the next test.
 */
package fr.dalsania.autonome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Enrollment, setup and relaunch. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    /**
     * TOKEN and PIN are 64 lowercase hex characters; the tests type them uppercased to check that
     * an uppercase token or device key is refused, while an uppercase PIN is accepted and stored
     * lowercase.
     */
    static final String TOKEN = "ab".repeat(32);
    static final String PIN = "cd".repeat(32);
    /**
     * The second colon-separated field is "1"; typedQrRoutes swaps it to ":2:" and expects nothing
     * to be saved.
     */
    static final String LAN_QR = "niamapp-local:1:127.0.0.1:" + "ef".repeat(32) + ":"
            + "01".repeat(16);
    /**
     * HTTPS with port 4783 and no path, which the advanced form requires; advancedFormChecks
     * refuses variants of it.
     */
    static final String REMOTE = "https://caisse.example:4783";

    /**
     * Host.service is static, so it must be destroyed and cleared or the next test would reuse
     * this test's server.
     */
    @After public void stopServer() {
        Host.stop();
    }

    static String qr(int version, String preset) {
        return "{\"version\":" + version + ",\"url\":\"https://cloud.example/enroll\","
                + "\"enrollment_token\":\"" + TOKEN + "\""
                + (preset == null ? "" : ",\"preset\":" + preset) + "}";
    }

    static String page(String origin, String setup, String type, String deployment,
            String kitchen, String kiosk) {
        return origin + "/?screen=auto#setup=" + setup + "&station_type=" + type
                + "&deployment=" + deployment + "&kitchen_station=" + kitchen
                + "&kiosk_number=" + kiosk;
    }

    /**
     * Reads the token that the hosted server wrote, and throws if the file is not there yet.
     */
    static String ownerToken(Activity activity) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(),
                "station/station.json").toPath()))).getString("owner_token");
    }

    /**
     * The result that the scanner activity returns, with the scanned text in SCAN_RESULT.
     */
    static Intent scanAnswer(String contents) {
        return new Intent().putExtra("SCAN_RESULT", contents);
    }

    /**
     * The scan button asks for the camera under request code 4785, and only after the grant does
     * it start the ZXing scan intent, limited to QR codes.
     */
    @Test public void scannedQrEnrollsThePrimaryStation() throws Exception {
        MainActivity activity = Host.launch();
        Host.click(activity, "Scanner mon QR NiamApp");
        assertEquals(4785, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);
        Intent scan = Host.nextStarted(activity);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));

        // A version 3 QR with a kitchen preset makes this device the primary host with
        // managed_enrollment cleared.
        String payload = qr(3, "{\"role\":\"kitchen\",\"kitchen_station\":\"cold\"}");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanAnswer(payload));
        SharedPreferences prefs = Host.prefs("pairing");
        assertEquals("primary", prefs.getString("deployment_mode", ""));
        assertEquals("kitchen", prefs.getString("station_type", ""));
        assertEquals("cold", prefs.getString("kitchen_station", ""));
        assertFalse(prefs.getBoolean("managed_enrollment", true));
        // Creates the started service and lets its server write station.json; the page then
        // carries the whole scanned payload, URL-encoded, after "&enrollment=".
        Host.run(2_000);
        assertEquals(page("https://localhost:4783", ownerToken(activity), "kitchen", "primary",
                "cold", "") + "&enrollment=" + Uri.encode(payload), Host.web(activity).getUrl());
    }

    /**
     * Every refused payload must show its message and leave the pairing preferences empty: version
     * 1, a plain-http URL, an uppercase token, a manager role, and kiosk number 1000, which is
     * outside 1–999.
     */
    @Test public void expressEnrollmentRules() {
        MainActivity activity = Host.launch();
        String[][] refused = {
                {qr(1, null), "QR NiamApp invalide ou expiré."},
                {qr(3, null).replace("https://", "http://"), "QR NiamApp invalide ou expiré."},
                {qr(3, null).replace(TOKEN, TOKEN.toUpperCase()), "QR NiamApp invalide ou expiré."},
                {qr(3, "{\"role\":\"manager\"}"), "Ce QR n’est pas destiné à une caisse, cuisine ou borne."},
                {qr(3, "{\"role\":\"borne\",\"kiosk_number\":1000}"), "Le QR de cette borne doit contenir son numéro."},
        };
        for (String[] item : refused) {
            Host.typeQr(activity, item[0]);
            assertEquals(item[1], shadowOf(Host.dialog()).getMessage());
            assertTrue(Host.prefs("pairing").getAll().isEmpty());
        }
        // Text that is not JSON still gets a message, and no service is started.
        Host.typeQr(activity, "{not json");
        assertNotNull(shadowOf(Host.dialog()).getMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Accepted payloads: version 2 without a preset gives "operation" with managed set,
        // version 3 gives "cashier" without it, the "grill" kitchen preset is stored as "hot", and
        // kiosk 12 is stored as the string "12"; the null defaults below make the "" cases prove
        // that the keys were written as empty strings.
        String[][] accepted = {  // payload, type, kitchen, kiosk, managed
                {qr(2, null), "operation", "", "", "true"},
                {qr(3, null), "cashier", "", "", "false"},
                {qr(2, "{\"role\":\"kitchen\",\"kitchen_station\":\"grill\"}"), "kitchen", "hot", "", "false"},
                {qr(3, "{\"role\":\"borne\",\"kiosk_number\":12}"), "borne", "", "12", "false"},
        };
        for (String[] item : accepted) {
            Host.typeQr(activity, item[0]);
            SharedPreferences prefs = Host.prefs("pairing");
            assertEquals(item[1], prefs.getString("station_type", null));
            assertEquals(item[2], prefs.getString("kitchen_station", null));
            assertEquals(item[3], prefs.getString("kiosk_number", null));
            assertEquals(Boolean.valueOf(item[4]), prefs.getBoolean("managed_enrollment", false));
        }
    }

    /**
     * Across a result under the unrelated request code 1, the real grant and a repeated 4785
     * result, exactly one scan may start.
     */
    @Test public void cameraPermissionAnswers() {
        MainActivity activity = Host.launch();
        Host.click(activity, "Scanner mon QR NiamApp");
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.answerPermissions(activity, true);
        activity.onRequestPermissionsResult(4785, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(Host.nextStarted(activity));
        assertNull(Host.nextStarted(activity));

        // Once the camera is denied, no scan starts and a dialog asks the user to allow the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Host.click(activity, "Scanner mon QR NiamApp");
        Host.answerPermissions(activity, false);
        assertNull(Host.nextStarted(activity));
        assertTrue(String.valueOf(shadowOf(Host.dialog()).getMessage())
                .startsWith("Autorisez la caméra"));
    }

    /**
     * A plain web link is not treated as an enrollment, and the dialog says it opens the browser;
     * a local QR of format version 2 saves nothing.
     */
    @Test public void typedQrRoutes() {
        MainActivity activity = Host.launch();
        Host.typeQr(activity, "https://cloud.example/poste");
        assertTrue(String.valueOf(shadowOf(Host.dialog()).getMessage())
                .startsWith("Ce QR ouvre le navigateur."));
        Host.typeQr(activity, LAN_QR.replace(":1:", ":2:"));
        assertTrue(Host.prefs("pairing").getAll().isEmpty());
    }

    /**
     * The local pairing QR sets mode "lan", appends it as lan_qr and exposes the AndroidLanScanner
     * bridge to the page.
     */
    @Test public void localPairingQrOpensTheLanPageOnce() throws Exception {
        Host.prefs("pairing").edit().putBoolean("managed_enrollment", true).apply();
        MainActivity activity = Host.launch();
        Host.typeQr(activity, LAN_QR);
        assertEquals("lan", Host.prefs("pairing").getString("deployment_mode", ""));
        Host.run(2_000);
        String lanPage = page("https://localhost:4783", ownerToken(activity), "cashier", "lan",
                "", "");
        assertEquals(lanPage + "&lan_qr=" + Uri.encode(LAN_QR), Host.web(activity).getUrl());
        assertNotNull(shadowOf(Host.web(activity)).getJavascriptInterface("AndroidLanScanner"));

        // After going back to setup, the local-network button opens the same LAN page without
        // lan_qr, so the scanned QR is handed to the page only once.
        activity.onBackPressed();
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.click(activity, "Associer à la caisse sur le réseau local");
        Host.run(2_000);
        assertEquals(lanPage, Host.web(activity).getUrl());
    }

    /**
     * Searches hidden views too through Host.views, which matters for the kiosk field while it is
     * GONE; throws with the hint when nothing matches.
     */
    static EditText field(MainActivity activity, String hint) {
        for (View view : Host.views(activity.findViewById(android.R.id.content))) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        throw new AssertionError(hint);
    }

    /**
     * First TextView in layout order, where these tests expect the form's error message to be
     * shown.
     */
    static String title(MainActivity activity) {
        for (View view : Host.views(activity.findViewById(android.R.id.content))) {
            if (view instanceof TextView) return ((TextView) view).getText().toString();
        }
        return null;
    }

    /**
     * The kiosk field appears only once the borne type is chosen; confirming local hosting saves
     * the primary mode and kiosk "42", and clears managed_enrollment.
     */
    @Test public void advancedSetupHostsTheServer() throws Exception {
        Host.prefs("pairing").edit().putBoolean("managed_enrollment", true).apply();
        MainActivity activity = Host.launch();
        Host.click(activity, "Configuration avancée");
        EditText kiosk = field(activity, "Numéro de borne (1 à 999)");
        assertEquals(View.GONE, kiosk.getVisibility());
        Host.click(activity, "Borne — commande autonome sans encaissement local");
        assertEquals(View.VISIBLE, kiosk.getVisibility());
        kiosk.setText("42");
        Host.click(activity, "Local · Héberger le serveur");
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("primary", Host.prefs("pairing").getString("deployment_mode", ""));
        assertEquals("42", Host.prefs("pairing").getString("kiosk_number", ""));
        assertFalse(Host.prefs("pairing").getBoolean("managed_enrollment", true));
        Host.run(2_000);
        assertEquals(page("https://localhost:4783", ownerToken(activity), "borne", "primary", "",
                "42"), Host.web(activity).getUrl());
    }

    /**
     * Joining saves mode "secondary" and the PIN in lowercase, and opens the remote origin with
     * the typed device key as setup; a new launch reopens the same URL from the preferences.
     */
    @Test public void advancedSetupJoinsTheRestaurantServer() {
        Host.prefs("pairing").edit().putBoolean("managed_enrollment", true).apply();
        MainActivity activity = Host.launch();
        Host.click(activity, "Configuration avancée");
        field(activity, "Adresse HTTPS de la caisse, port 4783").setText(REMOTE);
        field(activity, "Empreinte SHA-256 du certificat (64 caractères)")
                .setText(PIN.toUpperCase());
        field(activity, "Clé de cet appareil (64 caractères)").setText(TOKEN);
        Host.click(activity, "Se connecter au serveur du restaurant");
        SharedPreferences prefs = Host.prefs("pairing");
        assertEquals("secondary", prefs.getString("deployment_mode", ""));
        assertEquals(PIN, prefs.getString("pin", ""));
        assertEquals(page(REMOTE, TOKEN, "cashier", "secondary", "", ""),
                Host.web(activity).getUrl());
        assertEquals(page(REMOTE, TOKEN, "cashier", "secondary", "", ""),
                Host.web(Host.launch()).getUrl());
    }

    /**
     * Kiosk numbers 0, 042 (leading zero) and 1000 are all refused.
     */
    @Test public void advancedFormChecks() {
        MainActivity activity = Host.launch();
        Host.click(activity, "Configuration avancée");
        Host.click(activity, "Borne — commande autonome sans encaissement local");
        for (String number : new String[]{"0", "042", "1000"}) {
            field(activity, "Numéro de borne (1 à 999)").setText(number);
            Host.click(activity, "Local · Héberger le serveur");
            Host.answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Saisissez un numéro de borne entre 1 et 999.", title(activity));
        }
        // Each row breaks one rule: a path, a query, user info, a missing port, plain http, a
        // 63-character PIN, an uppercase key.
        String[][] joins = {  // url, pin, key
                {REMOTE + "/caisse", PIN, TOKEN}, {REMOTE + "/?a=1", PIN, TOKEN},
                {"https://user@caisse.example:4783", PIN, TOKEN}, {"https://caisse.example", PIN, TOKEN},
                {"http://caisse.example:4783", PIN, TOKEN}, {REMOTE, PIN.substring(1), TOKEN},
                {REMOTE, PIN, TOKEN.toUpperCase()},
        };
        for (String[] join : joins) {
            field(activity, "Adresse HTTPS de la caisse, port 4783").setText(join[0]);
            field(activity, "Empreinte SHA-256 du certificat (64 caractères)").setText(join[1]);
            field(activity, "Clé de cet appareil (64 caractères)").setText(join[2]);
            Host.click(activity, "Se connecter au serveur du restaurant");
            // join[0] is the assertion message, so a failure names the URL case that slipped
            // through.
            assertEquals(join[0], "Adresse HTTPS :4783, empreinte et clé valides requises.",
                    title(activity));
        }
        // Borne is still selected, so joining with an empty kiosk number is refused too; no
        // preference is saved and no service is started.
        field(activity, "Adresse HTTPS de la caisse, port 4783").setText(REMOTE);
        field(activity, "Clé de cet appareil (64 caractères)").setText(TOKEN);
        field(activity, "Numéro de borne (1 à 999)").setText("");
        Host.click(activity, "Se connecter au serveur du restaurant");
        assertEquals("Saisissez un numéro de borne entre 1 et 999.", title(activity));
        assertTrue(Host.prefs("pairing").getAll().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void relaunchResumesTheSavedConfiguration() {
        Host.prefs("pairing").edit().putString("deployment_mode", "secondary")
                .putString("url", REMOTE).putString("pin", PIN).putString("token", TOKEN)
                .putString("station_type", "kitchen").putString("kitchen_station", "hot").apply();
        MainActivity activity = Host.launch();
        assertEquals(page(REMOTE, TOKEN, "kitchen", "secondary", "hot", ""),
                Host.web(activity).getUrl());
    }

    /**
     * With no saved mode, a URL plus a valid PIN is read as secondary.
     */
    @Test public void relaunchInfersAMissingMode() throws Exception {
        SharedPreferences prefs = Host.prefs("pairing");
        prefs.edit().putString("url", REMOTE).putString("pin", PIN).putString("token", TOKEN)
                .putString("station_type", "cashier").apply();
        Host.launch();
        assertEquals("secondary", prefs.getString("deployment_mode", ""));

        // With an empty PIN but an existing station.json, even an empty one, the mode becomes
        // primary and the service is started.
        prefs.edit().remove("deployment_mode").putString("pin", "").apply();
        File station = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "station/station.json");
        station.getParentFile().mkdirs();
        Files.write(station.toPath(), new byte[0]);
        Host.launch();
        assertEquals("primary", prefs.getString("deployment_mode", ""));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void relaunchShowsSetupOtherwise() {
        SharedPreferences prefs = Host.prefs("pairing");
        // Each row must fall back to setup: no mode, a bad PIN, primary without a type, kiosk
        // "042", an unknown mode.
        String[][] saved = {  // mode, type, kiosk, pin
                {"", "cashier", "", ""}, {"secondary", "cashier", "", "bad"},
                {"primary", "", "", PIN}, {"primary", "borne", "042", PIN}, {"other", "cashier", "", PIN},
        };
        for (String[] item : saved) {
            prefs.edit().putString("deployment_mode", item[0]).putString("station_type", item[1])
                    .putString("kiosk_number", item[2]).putString("url", REMOTE)
                    .putString("pin", item[3]).putString("token", TOKEN).apply();
            MainActivity activity = Host.launch();
            assertNull(Host.web(activity));
            assertTrue(Host.screen(activity).contains("Enrôlement rapide"));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * The remote page here is still the setup URL and not a /screens path, so back offers a return
     * to setup; confirming destroys the WebView and shows the enrollment screen again.
     */
    @Test public void backOnANonStationPageReturnsToSetup() {
        MainActivity activity = StationPageTest.remotePage(null);
        android.webkit.WebView page = Host.web(activity);
        activity.onBackPressed();
        assertEquals("Retour à l'association ? Le serveur principal continue de fonctionner.",
                shadowOf(Host.dialog()).getMessage());
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(Host.web(activity));
        assertTrue(Host.screen(activity).contains("Enrôlement rapide"));
    }
}
