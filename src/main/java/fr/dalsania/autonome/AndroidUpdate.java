/*
 * Checks a release channel for a newer build of this app, downloads its APK and hands it to the
 * system installer only after the file passes a size cap, a SHA-256 match against the manifest,
 * and a package name, version and signing-certificate match against the running app. Network and
 * file work runs on one background executor through run, while dialogs and every change to busy
 * are posted back to the UI thread. The flow goes check, then latest, then a confirmation dialog,
 * then requestInstall. When install permission is missing, the release waits in pendingPermission
 * until permissionResult resumes it, and download then verifies the file and launches the
 * installer.
 */
package fr.dalsania.autonome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Manual update from the release channel, checked against checksum, version and signature. */
final class AndroidUpdate {
    private static final String CHANNEL = "https://updates.example/android/test-hybride/";

    /**
     * Request code that requestInstall passes to startActivityForResult when it opens the
     * unknown-sources settings screen.
     */
    static final int PERMISSION_REQUEST = 4786;

    /**
     * Upper bound for the APK stream in copy: 150 × 1024 × 1024 = 157,286,400 bytes. One more byte
     * aborts the download.
     */
    private static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    private final Activity activity;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Release waiting for install permission. It is set before the settings screen opens and
     * cleared once permissionResult reads it.
     */
    private Release pendingPermission;

    /**
     * True from the moment run shows its progress dialog until the UI thread processes the posted
     * reset, so check and download ignore calls while an operation is in flight.
     */
    private boolean busy;

    AndroidUpdate(Activity owner) {

        activity = owner;
    }

    void check() {

        // Ignores a second check while a check or download is still in progress.
        if (busy) return;

        run("Recherche de mise à jour…", () -> {

            Release update = latest();

            show(() -> {

                // 236 is the version code of this build
                if (update.code <= 236) {

                    message("NiamApp 0.3.255 est à jour.");

                    return;
                }

                new AlertDialog.Builder(activity)
                        .setTitle("NiamApp " + update.version + " disponible")
                        .setMessage("L’installation redémarrera "
                                + "l’application. Les réglages et les données "
                                + "locales sont conservés.")
                        .setNegativeButton("Annuler", null)
                        .setPositiveButton(
                                "Télécharger et installer",
                                (dialog, which) -> requestInstall(update)
                        ).show();

            });

        });
    }

    private Release latest() throws Exception {

        HttpsURLConnection connection = connect(CHANNEL + "latest.json");

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream input = connection.getInputStream()) {

                // The manifest is capped at 16 KiB and is not hashed. A larger body throws, and
                // run turns that into the generic failure message.
                copy(input, bytes, 16L * 1024L, null);
            }

            JSONObject manifest = new JSONObject(bytes.toString(
                    StandardCharsets.UTF_8.name()
            ));

            String edition = "borne";
            // With edition set as shown, the comparison yields "standard". That value selects
            // apks.standard and builds a name such as niamapp-standard-test-hybride-1.2.3.apk.
            String flavor = edition.equals("station") ? "borne" : "standard";

            String version = manifest.getString("version");
            int code = manifest.getInt("version_code");

            JSONObject apk = manifest.getJSONObject("apks").getJSONObject(flavor);

            String sha = apk.getString("sha256");
            String filename = "niamapp-" + flavor
                    + "-test-hybride-" + version
                    + ".apk";

            // Rejects the manifest unless the version is three dotted numbers, the code is
            // positive, the filename matches the expected one and the hash is 64 lowercase hex
            // characters. This also keeps the hex parsing below from failing.
            if (!version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
                    || code < 1
                    || !filename.equals(apk.getString("filename"))
                    || !sha.matches("[0-9a-f]{64}")) {

                throw new IOException("Invalid Android release manifest");
            }

            byte[] checksum = new byte[32];

            for (int at = 0; at < checksum.length; at++) {

                // Turns each pair of hex digits into one byte. For example, "ff" parses to 255 and
                // the cast stores it as -1, giving the 32 raw digest bytes.
                int index = at * 2;
                checksum[at] = (byte) Integer.parseInt(
                        sha.substring(index, index + 2),
                        16
                );
            }

            return new Release(version, code, filename, checksum);

        } finally {

            connection.disconnect();
        }
    }

    private void requestInstall(Release update) {

        // When the app may already request package installs, the download starts at once and no
        // settings screen is shown.
        if (activity.getPackageManager().canRequestPackageInstalls()) {

            download(update);
            return;
        }

        pendingPermission = update;

        try {

            activity.startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", activity.getPackageName(), null)
            ), PERMISSION_REQUEST);

        } catch (ActivityNotFoundException ignored) {

            // Clears the pending release so a later permissionResult does nothing.
            pendingPermission = null;

            message("Cet appareil ne permet pas d’autoriser "
                    + "l’installation depuis NiamApp.");
        }
    }

    void permissionResult() {

        // Takes the pending release and clears it, so repeated calls act only once. A null value
        // means no request was pending.
        Release update = pendingPermission;
        pendingPermission = null;

        if (update == null) return;

        if (activity.getPackageManager().canRequestPackageInstalls()) {

            download(update);

        } else {

            message("Autorisez l’installation depuis NiamApp dans les "
                    + "réglages Android pour continuer.");
        }
    }

    private void download(Release update) {

        if (busy) return;

        run(
                "Téléchargement de NiamApp " + update.version + "…",
                () -> {

                    File directory = new File(activity.getCacheDir(), "niamapp-update");

                    Files.createDirectories(directory.toPath());

                    // Downloads go to a uniquely named temp file, so NiamApp.apk is replaced only
                    // after every check has passed.
                    File temp = File.createTempFile("download-", ".apk", directory);
                    File target = new File(directory, "NiamApp.apk");

                    try {

                        HttpsURLConnection connection = connect(CHANNEL
                                + update.version + "/" + update.filename);

                        MessageDigest digest;

                        try {

                            digest = MessageDigest.getInstance("SHA-256");

                            try (InputStream input = connection.getInputStream();
                                 OutputStream output = Files.newOutputStream(temp.toPath())) {

                                copy(input, output, MAX_APK_BYTES, digest);
                            }

                        } finally {

                            connection.disconnect();
                        }

                        // Compares the hash in constant time before the package is parsed. A file
                        // with the wrong bytes never reaches verifyPackage or the installer.
                        if (!MessageDigest.isEqual(update.checksum, digest.digest())) {

                            throw new IOException("Invalid Android APK checksum");
                        }

                        verifyPackage(temp, update);

                        Files.move(
                                temp.toPath(),
                                target.toPath(),
                                StandardCopyOption.REPLACE_EXISTING
                        );

                    } finally {

                        // After a successful move the temp path no longer exists, so this only
                        // removes partial or rejected downloads.
                        Files.deleteIfExists(temp.toPath());
                    }

                    show(() -> {

                        // The authority must match a FileProvider declared for this package whose
                        // paths cover the cache subdirectory. Otherwise getUriForFile throws on
                        // the UI thread, outside run's error handling.
                        Uri uri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".update",
                                target
                        );

                        Intent install = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                        uri,
                                        "application/vnd.android.package-archive"
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {

                            activity.startActivity(install);

                        } catch (ActivityNotFoundException ignored) {

                            message("L’installateur Android n’est pas disponible "
                                    + "sur cet appareil.");
                        }
                    });
                }
        );
    }

    private void verifyPackage(File archive, Release update) throws Exception {

        PackageManager packages = activity.getPackageManager();
        // Android 9 (P) and later use GET_SIGNING_CERTIFICATES and signingInfo. Older releases
        // fall back to the deprecated signatures field.
        boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

        @SuppressWarnings("deprecation")
        int flags = modern
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;

        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo downloaded = packages.getPackageArchiveInfo(
                archive.getAbsolutePath(),
                flags
        );

        // The archive must parse, keep this app's package name, and carry exactly the version name
        // and code the manifest announced.
        if (downloaded == null
                || !current.packageName.equals(downloaded.packageName)
                || !update.version.equals(downloaded.versionName)
                || (modern ? downloaded.getLongVersionCode() : downloaded.versionCode)
                != update.code) {

            throw new IOException("APK edition or version mismatch");
        }

        Signature[] currentSignatures = modern
                ? current.signingInfo.getApkContentsSigners()
                : current.signatures;

        // If the archive has no signingInfo, this falls back to signatures, which may be null.
        // Arrays.equals against a non-empty array then fails.
        Signature[] downloadedSignatures = modern && downloaded.signingInfo != null
                ? downloaded.signingInfo.getApkContentsSigners()
                : downloaded.signatures;

        // An empty current signer list is rejected outright, because two empty arrays would
        // otherwise compare equal.
        if (currentSignatures == null
                || currentSignatures.length == 0
                || !Arrays.equals(currentSignatures, downloadedSignatures)) {

            throw new IOException("APK signature mismatch");
        }
    }

    private static HttpsURLConnection connect(String address) throws IOException {

        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(address).openConnection();

        // Redirects are not followed, so any 3xx status fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);

        try {

            if (connection.getResponseCode()
                    != HttpURLConnection.HTTP_OK) {

                throw new IOException("Android release unavailable");
            }

        } catch (IOException error) {

            // Closes the connection here, because the caller receives no connection to close when
            // this method throws.
            connection.disconnect();
            throw error;
        }

        return connection;
    }

    private static void copy(
            InputStream input,
            OutputStream output,
            long limit,
            MessageDigest digest
    ) throws IOException {

        byte[] buffer = new byte[32 * 1024];
        long copied = 0L;
        int read;

        while ((read = input.read(buffer)) != -1) {

            copied += read;

            // The limit is checked before hashing or writing, so at most limit bytes ever reach
            // the output.
            if (copied > limit) {

                throw new IOException("Android update exceeds download limit");
            }

            if (digest != null) digest.update(buffer, 0, read);

            output.write(buffer, 0, read);
        }
    }

    private interface Operation {

        void run() throws Exception;
    }

    private void run(String message, Operation operation) {

        // This must run on the UI thread, because the progress dialog is built here and busy is
        // reset by a task posted to the UI thread.
        busy = true;

        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .show();

        executor.execute(() -> {

            try {

                operation.run();

            } catch (Exception error) {

                // Every failure, whether network, manifest, size, hash or signature, produces this
                // one message. The message is posted before the dismissal posted in finally.
                show(() -> message("Mise à jour impossible. Vérifiez la "
                        + "connexion Internet et réessayez."));

            } finally {

                activity.runOnUiThread(() -> {

                    // Skips dismissal when the activity is already destroyed, but still clears
                    // busy.
                    if (!activity.isDestroyed()) progress.dismiss();

                    busy = false;
                });
            }
        });
    }

    private void show(Runnable action) {

        activity.runOnUiThread(() -> {

            // Drops the action when the activity is finishing or destroyed, so late results from
            // the executor are discarded without a dialog.
            if (!activity.isFinishing() && !activity.isDestroyed()) {

                action.run();
            }
        });
    }

    private void message(String text) {

        new AlertDialog.Builder(activity)
                .setTitle("Mise à jour")
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }

    void close() {

        // Running work may finish, but new tasks are rejected, so check and download must not be
        // called after this.
        executor.shutdown();
    }

    /**
     * Holds the checksum as the 32 raw SHA-256 bytes parsed in latest, compared directly with the
     * digest in download.
     */
    private record Release(
            String version,
            int code,
            String filename,
            byte[] checksum
    ) {}
}
