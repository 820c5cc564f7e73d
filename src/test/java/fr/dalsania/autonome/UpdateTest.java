/*
 * Tests the app's update check, download and install against a local HTTPS server. Before each
 * test, one PKCS12 store gives both key and trust to a TLS context used by the server and by every
 * default HttpsURLConnection. The server answers each path from the channel map, which publish
 * fills with a manifest and an APK. The installed package gets release.apk's signers, and install
 * permission starts refused. Each test then drives the app through dialogs and checks the texts,
 * the started intents and the update cache folder.
 */
package fr.dalsania.autonome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.provider.Settings;
import android.util.apk.ApkSignatureVerifier;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Update check, download and install, against the release channel served on this
 * machine (its host name is pointed at 127.0.0.1 by the hosts file that surefire gives the JVM).
 * The APKs in update/ were built by aapt and signed by apksigner (v2 and v3, two keys).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.ArchiveSigners.class)
public class UpdateTest {
    /**
     * Every failing check or download must end in exactly this message, compared as the whole
     * dialog text.
     */
    static final String FAILURE = "Mise à jour impossible. Vérifiez la connexion Internet et réessayez.";
    static final String APK = "/android/test-hybride/0.3.256/niamapp-standard-test-hybride-0.3.256.apk";
    /**
     * Request path to response body, read by the server's handler thread and written by publish. A
     * later publish replaces latest.json, but earlier APK paths keep being served.
     */
    final Map<String, byte[]> channel = new HashMap<>();
    HttpsServer server;

    /**
     * The host's archive parser: Robolectric at SDK 35 reads no signers from an archive, so the
     * platform's own verifier reads them from the real file, beside the real parse of the rest.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        /**
         * Parses with flags 0 whatever the caller asks, then attaches the signers read from the
         * same file. A null parse stays null, with no signers read.
         */
        @Implementation @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info != null) info.signingInfo = signers(path);
            return info;
        }
    }

    /**
     * Takes the certificates without checking them, accepting any scheme from JAR upward. The path
     * must name a real file, which is why setup writes release.apk to a temporary file first.
     */
    static SigningInfo signers(String path) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(ApkSignatureVerifier.unsafeGetCertsWithoutVerification(
                ParseTypeImpl.forDefaultParsing(), path,
                SigningDetails.SignatureSchemeVersion.JAR).getResult().getSignatures());
        return info;
    }

    /**
     * A missing resource makes the stream null, so readAllBytes throws instead of returning empty
     * bytes.
     */
    static byte[] resource(String name) throws Exception {
        try (InputStream input = UpdateTest.class.getResourceAsStream("/update/" + name)) {
            return input.readAllBytes();
        }
    }

    /**
     * Lowercase hex, two digits per byte, so 64 characters. The mask turns a byte of -1 into 255,
     * giving "ff" instead of a sign-extended value.
     */
    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", item & 255));
        }
        return hex.toString();
    }

    @Before public void serveTheChannel() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = UpdateTest.class.getResourceAsStream("/update/channel.p12")) {
            store.load(input, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Process-wide, so the app's own connections trust the server's certificate, which comes
        // from the same store.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // One context for "/" catches every path. An unknown path gets 404 with length -1, meaning
        // no body is sent.
        server.createContext("/", exchange -> {
            byte[] body = channel.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // The installed app is signed as release.apk is, as on a device.
        File installed = File.createTempFile("installed", ".apk");
        Files.write(installed.toPath(), resource("release.apk"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("fr.dalsania.autonome").signingInfo =
                signers(installed.getPath());
        installed.delete();
        // Starting refused makes the first install attempt go through the permission settings
        // screen.
        setInstallAllowed(false);
    }

    @After public void stopTheChannel() {
        // Zero delay frees the port right away for the next test's bind.
        server.stop(0);
    }

    void publish(String version, int code, String filename, String sha, byte[] apk) {
        // Built by concatenation with no escaping. For example, ("0.3.256", 237, …) yields version
        // "0.3.256", version_code 237 and apks.standard with filename and sha256. The APK goes
        // under /android/test-hybride/0.3.256/ plus that filename.
        channel.put("/android/test-hybride/latest.json", ("{\"version\":\"" + version
                + "\",\"version_code\":" + code + ",\"apks\":{\"standard\":{\"filename\":\""
                + filename + "\",\"sha256\":\"" + sha + "\"}}}").getBytes());
        channel.put("/android/test-hybride/" + version + "/" + filename, apk);
    }

    void publish(String version, int code, byte[] apk) throws Exception {
        // Derives the expected file name and the true hash, so only the version and code vary.
        publish(version, code, "niamapp-standard-test-hybride-" + version + ".apk", sha256(apk),
                apk);
    }

    static String check(MainActivity activity) throws Exception {
        Host.click(activity, "Rechercher une mise à jour");
        Host.settle(activity);
        AlertDialog dialog = Host.dialog();
        // Title and message are joined by one space, so callers compare both at once.
        return shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    static File[] updateFolder(MainActivity activity) {
        File[] files = new File(activity.getCacheDir(), "niamapp-update").listFiles();
        // listFiles gives null when the folder does not exist, so "never created" and "emptied"
        // both count as zero files.
        return files == null ? new File[0] : files;
    }

    static void setInstallAllowed(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(allowed);
    }

    @Test public void updateCheckAnswers() throws Exception {
        MainActivity activity = Host.launch();
        // Code 236 must get the up-to-date reply and code 237 an offer, each for the same APK.
        publish("0.3.255", 236, resource("release.apk"));
        assertEquals("Mise à jour NiamApp 0.3.255 est à jour.", check(activity));
        publish("0.3.256", 237, resource("release.apk"));
        assertTrue(check(activity).startsWith("NiamApp 0.3.256 disponible "));
    }

    @Test public void badManifestOrReplyFails() throws Exception {
        MainActivity activity = Host.launch();
        byte[] apk = resource("release.apk");
        String sha = sha256(apk);
        // A two-part version, code 0, the "borne" instead of "standard" file name, and an
        // uppercase hash. Each case keeps the APK served at its named path.
        String[][] manifests = {  // version, code, filename, sha
                {"0.3", "237", "niamapp-standard-test-hybride-0.3.apk", sha},
                {"0.3.256", "0", "niamapp-standard-test-hybride-0.3.256.apk", sha},
                {"0.3.256", "237", "niamapp-borne-test-hybride-0.3.256.apk", sha},
                {"0.3.256", "237", "niamapp-standard-test-hybride-0.3.256.apk", sha.toUpperCase()},
        };
        for (String[] item : manifests) {
            publish(item[0], Integer.parseInt(item[1]), item[2], item[3], apk);
            // The label joins version, code and file name to show which case failed.
            assertEquals(item[0] + item[1] + item[2], "Mise à jour " + FAILURE, check(activity));
        }
        // With the map empty, latest.json gets a 404, which must give the same failure.
        channel.clear();
        assertEquals("Mise à jour " + FAILURE, check(activity));
    }

    /** Offers release.apk and taps its install button; without the permission, settings open. */
    Intent install(MainActivity activity) throws Exception {
        publish("0.3.256", 237, resource("release.apk"));
        check(activity);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);
        // Null when nothing was started. While permission is refused, it is the settings intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void downloadAsksForTheInstallPermissionThenInstalls() throws Exception {
        MainActivity activity = Host.launch();
        Intent settings = install(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:fr.dalsania.autonome", settings.getDataString());
        // Granting first and then delivering RESULT_OK makes the app download and start the
        // installer.
        setInstallAllowed(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Host.settle(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://fr.dalsania.autonome.update/update/NiamApp.apk",
                install.getDataString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File[] files = updateFolder(activity);
        assertEquals(1, files.length);
        // Exactly one file, byte for byte equal to the served APK.
        assertArrayEquals(resource("release.apk"), Files.readAllBytes(files[0].toPath()));
    }

    @Test public void installPermissionRefusedExplains() throws Exception {
        MainActivity activity = Host.launch();
        // A cancelled settings screen must explain how to allow the install.
        shadowOf(activity).receiveResult(install(activity), Activity.RESULT_CANCELED, null);
        assertEquals("Autorisez l’installation depuis NiamApp dans les réglages Android pour "
                + "continuer.", shadowOf(Host.dialog()).getMessage());
        setInstallAllowed(true);
        // Even with permission now granted and an OK result, the refused download must not resume,
        // and the folder must stay empty.
        activity.onActivityResult(AndroidUpdate.PERMISSION_REQUEST, Activity.RESULT_OK, null);
        Host.settle(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, updateFolder(activity).length);
    }

    @Test public void badDownloadsFailAndLeaveNothing() throws Exception {
        // Allowed up front, so each case goes straight to download after the positive answer.
        setInstallAllowed(true);
        MainActivity activity = Host.launch();
        byte[] apk = resource("release.apk");
        String[] cases = {"checksum", "version", "signer"};
        for (String item : cases) {
            if (item.equals("checksum")) {
                // The hash of one zero byte never matches release.apk.
                publish("0.3.256", 237, "niamapp-standard-test-hybride-0.3.256.apk",
                        sha256(new byte[1]), apk);
            } else if (item.equals("version")) {
                // The manifest names 0.3.257 and code 238 but serves the same release.apk as the
                // other cases.
                publish("0.3.257", 238, apk);
            } else {
                // The hash matches, but the APK is signed by another key than the installed app.
                publish("0.3.256", 237, resource("other-signer.apk"));
            }
            check(activity);
            Host.answer(AlertDialog.BUTTON_POSITIVE);
            Host.settle(activity);
            // Each case must show the failure message, leave the folder empty and start nothing.
            assertEquals(item, FAILURE, shadowOf(Host.dialog()).getMessage());
            assertEquals(item, 0, updateFolder(activity).length);
            assertNull(item, shadowOf(activity).getNextStartedActivity());
        }
    }
}
