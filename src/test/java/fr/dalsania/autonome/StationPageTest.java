package fr.dalsania.autonome;

import static fr.dalsania.autonome.EnrollmentTest.LAN_QR;
import static fr.dalsania.autonome.EnrollmentTest.PIN;
import static fr.dalsania.autonome.EnrollmentTest.REMOTE;
import static fr.dalsania.autonome.EnrollmentTest.TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The station page, its guard, its bridges and the station menu. */
@RunWith(RobolectricTestRunner.class)
public class StationPageTest {
    @After public void stopServer() {
        Host.stop();
    }

    /** A secondary station whose page is at path on the restaurant server. */
    static MainActivity remotePage(String path) {
        Host.prefs("pairing").edit().putString("deployment_mode", "secondary")
                .putString("url", REMOTE).putString("pin", PIN).putString("token", TOKEN)
                .putString("station_type", "cashier").apply();
        MainActivity activity = Host.launch();
        if (path != null) Host.web(activity).loadUrl(REMOTE + path);
        return activity;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test public void pageKeepsToItsOrigin() throws Exception {
        MainActivity activity = remotePage(null);
        WebView web = Host.web(activity);
        assertNull(shadowOf(web).getJavascriptInterface("AndroidLanScanner"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(REMOTE + "/screens/caisse")));
        assertNull(client.shouldInterceptRequest(web, request(REMOTE + "/app.js")));
        for (String other : new String[]{"https://other.example:4783/", "http://caisse.example:4783/",
                "https://caisse.example:4784/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(other)));
            WebResourceResponse refused = client.shouldInterceptRequest(web, request(other));
            assertEquals(403, refused.getStatusCode());
            assertEquals(0, refused.getData().available());
        }
    }

    static String sslAnswer(WebView web, X509Certificate certificate, String url) {
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(
                SslError.SSL_UNTRUSTED, certificate == null ? null
                : new SslCertificate(certificate), url));
        return String.join(",", answers);
    }

    /** The host's part: the certificate that the page was loaded with. */
    @Implements(WebView.class)
    public static class PresentedCertificate extends ShadowWebView {
        static X509Certificate presented;
        @Implementation protected SslCertificate getCertificate() {
            return new SslCertificate(presented);
        }
    }

    @Config(shadows = PresentedCertificate.class)
    @Test public void sslErrorProceedsOnlyForThePinnedCertificate() throws Exception {
        StartTest.savePrimary();
        MainActivity activity = Host.launch();
        Host.run(2_000);
        WebView web = Host.web(activity);
        X509Certificate station = StartTest.presentedCertificate();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        X509Certificate other = ((X509TrustManager) trust.getTrustManagers()[0])
                .getAcceptedIssuers()[0];
        assertEquals("proceed", sslAnswer(web, station, "https://localhost:4783/"));
        assertEquals("cancel", sslAnswer(web, station, "https://localhost:4784/"));
        assertEquals("cancel", sslAnswer(web, other, "https://localhost:4783/"));
        assertEquals("cancel", sslAnswer(web, null, "https://localhost:4783/"));

        String page = shadowOf(web).getLastLoadedUrl();
        PresentedCertificate.presented = station;
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        PresentedCertificate.presented = other;  // trusted by the system, not pinned
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    static String[] permission(WebView web, String origin, String... resources) {
        List<String[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add(granted); }
            public void deny() { answers.add(new String[0]); }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return answers.get(0);
    }

    @Test public void cameraIsGrantedOnlyForVideoAtTheOrigin() {
        MainActivity activity = remotePage(null);
        WebView web = Host.web(activity);
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        assertArrayEquals(new String[0], permission(web, REMOTE, video));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertArrayEquals(video, permission(web, REMOTE, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(new String[0], permission(web, REMOTE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(new String[0], permission(web, "https://other.example:4783", video));
    }

    static String png(int size, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(format, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    static ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void brandingUpdatesThePinnedShortcut() throws Exception {
        MainActivity activity = remotePage("/screens/caisse");
        WebView web = Host.web(activity);
        String icon = png(128, Bitmap.CompressFormat.PNG);
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Chez\u0007 Léa ", icon);
        Host.settle(activity);
        assertEquals("Chez Léa", Host.prefs("station_branding").getString("label", ""));
        assertEquals(icon, Host.prefs("station_branding").getString("png", ""));
        assertTrue(shortcuts().getPinnedShortcuts().isEmpty());

        shortcuts().requestPinShortcut(new ShortcutInfo.Builder(activity, "niamapp-restaurant")
                .setShortLabel("Ancien").setIntent(new Intent(Intent.ACTION_MAIN)).build(), null);
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Chez Léa", icon);
        Host.settle(activity);
        assertEquals("Chez Léa", shortcuts().getPinnedShortcuts().get(0).getShortLabel());
        assertEquals("Chez Léa", Host.prefs("station_branding").getString("shortcut_label", ""));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void brandingRules() throws Exception {
        MainActivity activity = remotePage("/");
        WebView web = Host.web(activity);
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Accueil", "");
        web.loadUrl(REMOTE + "/linked/screens/cuisine");
        Host.bridge(web, "AndroidStationBranding", "synchronize", "\u0001 ", "");
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Lea", png(64, Bitmap.CompressFormat.PNG));
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Lea", png(128, Bitmap.CompressFormat.JPEG));
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Lea", "%%%");
        assertTrue(Host.prefs("station_branding").getAll().isEmpty());
        Host.bridge(web, "AndroidStationBranding", "synchronize", "Lea", "");
        assertEquals("Lea", Host.prefs("station_branding").getString("label", ""));
    }

    @Test public void cloudScreenOpensInItsOwnView() throws Exception {
        MainActivity activity = remotePage("/screens/caisse");
        WebView station = Host.web(activity);
        Host.bridge(station, "AndroidStationBranding", "openCloud", "https://cloud.example/caisse");
        assertEquals(station, Host.web(activity));
        station.loadUrl(REMOTE + "/linked");
        for (String ignored : new String[]{"http://cloud.example/caisse", "https://cloud.example/admin",
                "https://cloud.example/caisse#x"}) {
            Host.bridge(station, "AndroidStationBranding", "openCloud", ignored);
            assertEquals(station, Host.web(activity));
        }
        Host.bridge(station, "AndroidStationBranding", "openCloud", "https://cloud.example/cuisine");
        WebView cloud = Host.web(activity);
        assertNotSame(station, cloud);
        assertTrue(shadowOf(station).wasDestroyCalled());
        assertEquals("https://cloud.example/cuisine", cloud.getUrl());
        WebViewClient client = shadowOf(cloud).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(cloud, request("https://cloud.example/salle")));
        assertTrue(client.shouldOverrideUrlLoading(cloud, request("https://other.example/")));
        activity.onBackPressed();
        assertEquals("Rechercher une mise à jour", shadowOf(Host.dialog()).getItems()[0]);
    }

    static CharSequence[] menuItems() {
        return shadowOf(Host.dialog()).getItems();
    }

    @Test public void stationMenuRelaunchesAndChangesMode() throws Exception {
        MainActivity activity = remotePage("/screens/caisse");
        WebView first = Host.web(activity);
        activity.onBackPressed();
        assertArrayEquals(new CharSequence[]{"Rechercher une mise à jour", "Relancer le poste",
                "Modifier le mode ou la connexion"}, menuItems());
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals(EnrollmentTest.page(REMOTE, TOKEN, "cashier", "secondary", "", ""),
                Host.web(activity).getUrl());

        Host.bridge(Host.web(activity), "AndroidStationBranding", "openSettings");
        shadowOf(Host.dialog()).clickOnItem(2);
        assertNull(Host.web(activity));
        assertTrue(Host.screen(activity).contains("Enrôlement rapide"));
    }

    @Test public void stationMenuAddsTheShortcut() throws Exception {
        Host.prefs("station_branding").edit().putString("label", "Chez Léa").apply();
        MainActivity activity = remotePage("/");
        Host.bridge(Host.web(activity), "AndroidStationBranding", "openSettings");
        assertEquals("Ajouter le raccourci", menuItems()[3]);
        shadowOf(Host.dialog()).clickOnItem(3);
        Host.settle(activity);
        assertEquals("Chez Léa", shortcuts().getPinnedShortcuts().get(0).getShortLabel());

        shadowOf(shortcuts()).setIsRequestPinShortcutSupported(false);
        Host.bridge(Host.web(activity), "AndroidStationBranding", "openSettings");
        assertEquals(3, menuItems().length);
    }

    @Test public void menuAndPageStartTheUpdateCheck() throws Exception {
        MainActivity activity = remotePage("/screens/caisse");
        activity.onBackPressed();
        shadowOf(Host.dialog()).clickOnItem(0);
        assertEquals("Recherche de mise à jour…", shadowOf(Host.dialog()).getMessage());
        Host.settle(activity);
        Host.dialog().dismiss();
        assertEquals(true, Host.bridge(Host.web(activity), "AndroidStationBranding",
                "checkForUpdate"));
        Host.settle(activity);
        assertTrue(Host.dialog().isShowing());
        assertEquals(UpdateTest.FAILURE, shadowOf(Host.dialog()).getMessage());
    }

    @Test public void lanScannerFillsThePairingQr() throws Exception {
        MainActivity activity = Host.launch();
        Host.click(activity, "Associer à la caisse sur le réseau local");
        Host.run(2_000);
        WebView web = Host.web(activity);
        assertEquals(false, Host.bridge(web, "AndroidLanScanner", "isBorneEdition"));
        Host.bridge(web, "AndroidLanScanner", "scan");
        Host.answerPermissions(activity, true);
        Intent scan = Host.nextStarted(activity);
        assertEquals("Scannez « Associer un poste » sur la caisse",
                scan.getStringExtra("PROMPT_MESSAGE"));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                EnrollmentTest.scanAnswer(LAN_QR));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("field.value=" + JSONObject.quote(LAN_QR) + ";"));

        Host.bridge(web, "AndroidLanScanner", "scan");
        shadowOf(activity).receiveResult(Host.nextStarted(activity), Activity.RESULT_OK,
                EnrollmentTest.scanAnswer(EnrollmentTest.qr(3, null)));
        assertTrue(String.valueOf(shadowOf(Host.dialog()).getMessage())
                .startsWith("Scannez le QR « Associer un poste »"));
    }

    @Test public void lanScannerOnlyOnTheLanPage() throws Exception {
        MainActivity activity = Host.launch();
        Host.click(activity, "Associer à la caisse sur le réseau local");
        Host.run(2_000);
        WebView web = Host.web(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.bridge(web, "AndroidLanScanner", "scan");
        Intent scan = Host.nextStarted(activity);
        activity.onBackPressed();
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                EnrollmentTest.scanAnswer(LAN_QR));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        Host.bridge(web, "AndroidLanScanner", "scan");
        assertNull(Host.nextStarted(activity));
    }
}
