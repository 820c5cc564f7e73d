/*
 * Tests the start screen and the local station server on port 4783. They check the start texts and
 * the notification permission request, and that station.json holds a lowercase hex owner token and
 * the fingerprint of the certificate the server really presents over TLS. The identity must stay
 * the same when the service is destroyed and started again. When the port is already taken, the
 * failure dialog must appear only after MainActivity stops waiting.
 */
package fr.dalsania.autonome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start and the local station server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After public void stopServer() {
        Host.stop();
    }

    /**
     * Host.start leaves the notification request unanswered, so it can still be read here.
     */
    @Test public void startShowsEnrollmentAndAsksForNotifications() {
        MainActivity activity = Host.start();
        String screen = Host.screen(activity);
        for (String text : new String[]{"Enrôlement rapide", "Scanner mon QR NiamApp",
                "Saisir le contenu du QR", "Associer à la caisse sur le réseau local",
                "Configuration avancée", "Rechercher une mise à jour"}) {
            assertTrue(text, screen.contains(text));
        }
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    /**
     * The smallest saved state that relaunches as a primary cashier, so that launch starts the
     * station service.
     */
    static void savePrimary() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pairing", Context.MODE_PRIVATE)
                .edit().putString("deployment_mode", "primary")
                .putString("station_type", "cashier").apply();
    }

    @Test public void stationServerPublishesItsIdentityAndThePageOpens() throws Exception {
        savePrimary();
        MainActivity activity = Host.launch();
        Host.run(2_000);
        assertNotNull(shadowOf(Host.service.get()).getLastForegroundNotification());
        File file = new File(activity.getFilesDir(), "station/station.json");
        String first = new String(Files.readAllBytes(file.toPath()));
        JSONObject info = new JSONObject(first);
        // The owner token must be 64 lowercase hex characters.
        assertTrue(info.getString("owner_token").matches("[a-f0-9]{64}"));
        assertEquals(info.getString("fingerprint"), presentedFingerprint());
        assertEquals("https://localhost:4783/?screen=auto#setup=" + info.getString("owner_token")
                        + "&station_type=cashier&deployment=primary&kitchen_station=&kiosk_number=",
                Host.web(activity).getUrl());

        // A fresh service after destroy must reuse the stored identity: station.json stays byte
        // for byte the same and the same certificate is presented.
        Host.stop();
        activity.startForegroundService(new android.content.Intent(activity, StationService.class));
        Host.run(0);
        assertEquals(first, new String(Files.readAllBytes(file.toPath())));
        assertEquals(info.getString("fingerprint"), presentedFingerprint());
    }

    @Test public void serverThatCannotStartEndsInTheFailureDialog() throws Exception {
        savePrimary();
        // Holding the port makes the server's start fail; after 9 s of looper time there is no
        // failure dialog yet, and by 11 s there is.
        try (ServerSocket taken = new ServerSocket(4783)) {
            MainActivity activity = Host.launch();
            Host.run(9_000);
            assertFalse(Host.screen(activity).contains("Échec du démarrage du serveur"));
            Host.run(2_000);
            assertTrue(Host.screen(activity).contains("Échec du démarrage du serveur"));
        }
    }

    /** SHA-256 of the certificate that https://localhost:4783 really presents. */
    static String presentedFingerprint() throws Exception {
        // Hashes the DER encoding of the leaf certificate, in the format station.json uses for its
        // fingerprint.
        return UpdateTest.sha256(presentedCertificate().getEncoded());
    }

    static X509Certificate presentedCertificate() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Accepts any chain so the handshake completes with the station's own certificate, which
        // is then only read, not checked.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory()
                .createSocket("localhost", 4783)) {
            socket.startHandshake();
            // Index 0 of the peer chain is the server's own certificate.
            return (X509Certificate) socket.getSession().getPeerCertificates()[0];
        }
    }
}
