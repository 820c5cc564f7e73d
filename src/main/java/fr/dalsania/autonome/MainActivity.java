/*
 * Runs a restaurant station on Android. At startup it reads the "pairing" preferences and takes
 * one of three paths: start the local StationService and wait for its station.json, connect to a
 * remote station over HTTPS, or show enrollment screens built in code. Enrollment by scanned QR,
 * typed QR or the advanced form writes those preferences and then follows the same path into open.
 * open hosts the station page in a WebView limited to one origin and one pinned certificate. The
 * page calls back through two JavaScript bridges, which post to the main thread and act only if
 * their WebView is still the current one and on an allowed path. The fields web, cloudScreen,
 * lanScannerEnabled and the pending values are shared by all these callbacks.
 */
package fr.dalsania.autonome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Single activity whose content view is swapped between the setup screens, the station WebView and
 * an optional cloud screen WebView. Every swap goes through setup, open or openCloudScreen, and
 * the old WebView is destroyed by whoever replaces it.
 */
public class MainActivity extends Activity {

    /**
     * Fixed shortcut ID, used both to find an already pinned shortcut and to build the new one, so
     * repeated syncs update a single launcher entry instead of adding more.
     */
    private static final String RESTAURANT_SHORTCUT = "niamapp-restaurant";
    /**
     * Current page WebView, or null between screens; the bridges compare their own WebView with it
     * to ignore calls from a replaced page.
     */
    private WebView web;
    /**
     * Main-thread handler through which every bridge call, retry timer and delayed open runs; its
     * queue is cleared in onDestroy so nothing fires after the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so shortcut updates run off the main thread and strictly in the order
     * they were queued.
     */
    private final ExecutorService shortcutExecutor = Executors.newSingleThreadExecutor();
    /**
     * Enrollment QR JSON held until the next open appends it to the page fragment; open clears it,
     * so the payload is handed over at most once.
     */
    private String pendingEnrollmentPayload = "";
    /**
     * Set by open only for the "lan" deployment; it gates the scanner bridge and
     * isLocalAssociationView.
     */
    private boolean lanScannerEnabled;
    /**
     * True while the openCloudScreen WebView is shown, which makes the back action open the
     * station menu instead of offering a return to setup.
     */
    private boolean cloudScreen;
    /**
     * Request code of a QR scan waiting for camera permission, or 0 when none; it is kept in the
     * instance state so a permission result that arrives after recreation can still be matched.
     */
    private int pendingCameraScan;
    private static final int ENROLLMENT_SCAN_REQUEST = 4785;
    private static final int LAN_SCAN_REQUEST = 4784;
    /**
     * Local pairing QR kept in memory only, until open passes it to the page as lan_qr and clears
     * it.
     */
    private String pendingLanQr = "";
    private final AndroidUpdate androidUpdate = new AndroidUpdate(this);

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The back dispatcher exists from API 33 on; older versions reach handleBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // FLAG_SECURE stops screenshots and screen capture of the station screens, and
        // KEEP_SCREEN_ON stops the display from sleeping while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE);
        ArrayList<String> missingPermissions = new ArrayList<>();
        // Notifications are a runtime permission only from API 33. Their request code 1 never
        // equals a scan request code, so onRequestPermissionsResult ignores this result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missingPermissions.isEmpty()) {
            requestPermissions(missingPermissions.toArray(new String[0]), 1);
        }
        // Restores the pending scan code, so a camera permission answer that arrives after the
        // activity is recreated still restarts the scan.
        if (bundle != null) {
            pendingCameraScan = bundle.getInt("camera_scan");
        }
        // Falls back to the setup screen only when no stored configuration can be started.
        if (!launchConfiguredStation()) {
            setup();
        }
    }

    /**
     * Returns true once it has started a station (a wait for the local server, or a remote page)
     * and false when the caller must show setup. It reads the saved preferences only. Missing or
     * invalid values end in false rather than an error, and a deployment mode that had to be
     * inferred is written back so later launches skip the inference.
     */
    private boolean launchConfiguredStation() {
        SharedPreferences prefs = getSharedPreferences("pairing", MODE_PRIVATE);
        boolean borneApp = "borne".equals("station");
        // A managed enrollment forces the "operation" type, whatever station_type holds.
        String type = prefs.getBoolean("managed_enrollment", false) ? "operation"
                : (borneApp ? "borne" : prefs.getString("station_type", ""));
        String kitchen = prefs.getString("kitchen_station", "");
        String kiosk = prefs.getString("kiosk_number", "");
        String mode = prefs.getString("deployment_mode", "");
        // The "lan" mode skips all further checks. An "operation" or empty type becomes "cashier"
        // before the local server wait is started with the "lan" deployment.
        if ("lan".equals(mode)) {
            startForegroundService(new Intent(this, StationService.class));
            if ("operation".equals(type) || type.isEmpty()) {
                type = "cashier";
            }
            if (borneApp) {
                type = "borne";
            }
            awaitServer(0, type, kitchen, kiosk, "lan");
            return true;
        }
        // Because && binds tighter than ||, this rejects an empty type, or a "borne" whose kiosk
        // number is not 1 to 999 with no leading zero: "42" passes, while "0", "042" and "1000"
        // fail.
        if (type.isEmpty() || "borne".equals(type) && !kiosk.matches("[1-9][0-9]{0,2}")) {
            return false;
        }
        File localIdentifier = new File(getFilesDir(), "station/station.json");
        // Older preferences may lack deployment_mode. An existing station.json means this device
        // already hosted the server, so the mode becomes primary; otherwise complete remote
        // credentials make it secondary.
        if (mode.isEmpty()) {
            if (localIdentifier.exists()) {
                mode = "primary";
            } else if (isValidStationUrl(prefs.getString("url", ""), prefs.getString("pin", ""),
                    prefs.getString("token", ""))) {
                mode = "secondary";
            }
        }
        if ("primary".equals(mode)) {
            prefs.edit().putString("deployment_mode", "primary").apply();
            startForegroundService(new Intent(this, StationService.class));
            awaitServer(0, type, kitchen, kiosk);
            return true;
        }
        // Any other mode, including one still empty after inference, sends the user to setup.
        if (!"secondary".equals(mode)) {
            return false;
        }
        String url = prefs.getString("url", "");
        String fingerprint = prefs.getString("pin", "");
        String token = prefs.getString("token", "");
        // The stored credentials are checked again, because they may have been saved while the
        // mode was set some other way.
        if (!isValidStationUrl(url, fingerprint, token)) {
            return false;
        }
        prefs.edit().putString("deployment_mode", "secondary").apply();
        open(url, fingerprint, token, type, "secondary", kitchen, kiosk);
        return true;
    }

    /**
     * Builds the first enrollment screen in code. It resets both flags so the back action and the
     * scanner bridge no longer treat the screen as a station page. It does not destroy the
     * WebView; callers do that before calling it.
     */
    private void setup() {
        lanScannerEnabled = false;
        cloudScreen = false;
        boolean borneApp = "borne".equals("station");
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setText((borneApp ? "NiamApp Borne" : "NiamApp") + "\n\nEnrôlement rapide");
        title.setTextSize(24); layout.addView(title);
        TextView description = new TextView(this);
        description.setText("Scannez le QR de « Postes & enrôlements » pour attribuer un usage au poste. Choisissez Cloud pour l’accès direct par Internet, ou rattachez l’appareil au serveur du restaurant.");
        description.setPadding(0, 20, 0, 20); layout.addView(description);

        Button scan = new Button(this); scan.setText("Scanner mon QR NiamApp"); scan.setTextSize(20);
        layout.addView(scan);
        // The scanner answer comes back through onActivityResult with this request code and is
        // routed to useSetupQr.
        scan.setOnClickListener(view -> startQrScan(ENROLLMENT_SCAN_REQUEST));
        Button manual = new Button(this); manual.setText("Saisir le contenu du QR");
        layout.addView(manual);
        manual.setOnClickListener(view -> showQrInput());
        TextView local = new TextView(this);
        local.setText("Pour utiliser le serveur du restaurant, scannez son QR d’association ou saisissez le code à 4 chiffres.");
        local.setPadding(0, 20, 0, 0); layout.addView(local);
        Button lan = new Button(this); lan.setText("Associer à la caisse sur le réseau local");
        layout.addView(lan);
        // Writes the "lan" mode before calling the dispatcher. Its lan branch always returns true,
        // so the wait for the local server replaces this screen.
        lan.setOnClickListener(view -> {
            getSharedPreferences("pairing", MODE_PRIVATE).edit()
                    .putString("deployment_mode", "lan").apply();
            launchConfiguredStation();
        });
        Button advanced = new Button(this); advanced.setText("Configuration avancée");
        layout.addView(advanced);
        advanced.setOnClickListener(view -> advancedSetup());
        Button updates = new Button(this); updates.setText("Rechercher une mise à jour");
        updates.setOnClickListener(view -> androidUpdate.check());
        layout.addView(updates);
        TextView support = new TextView(this);
        support.setText("Le QR est à usage unique. La configuration manuelle reste disponible pour un poste secondaire ou le dépannage.");
        support.setPadding(0, 20, 0, 0); layout.addView(support);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(layout);
        setContentView(scroller);
    }

    /**
     * Manual configuration form. The two buttons check their inputs before writing anything, so an
     * invalid entry leaves the saved configuration as it was. Each button then writes a full set
     * of preferences and starts a primary or secondary station with the same values it just saved.
     */
    private void advancedSetup() {
        SharedPreferences prefs = getSharedPreferences("pairing", MODE_PRIVATE);
        boolean borneApp = "borne".equals("station");
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText((borneApp ? "NiamApp Borne" : "NiamApp")
                + " — pilote expérimental\nUn seul serveur principal par restaurant. Ne pas utiliser pour les encaissements réels avant validation fiscale et matérielle.");
        layout.addView(title);

        TextView modeLabel = new TextView(this);
        modeLabel.setText("\n1. Choisissez le mode de cet appareil");
        layout.addView(modeLabel);
        RadioGroup modes = new RadioGroup(this);
        modes.setOrientation(RadioGroup.VERTICAL);
        layout.addView(modes);
        addMode(modes, "cashier", "Caisse — catalogue, panier et encaissement");
        addMode(modes, "kitchen", "Cuisine — préparation et suivi des commandes réglées");
        addMode(modes, "borne", "Borne — commande autonome sans encaissement local");
        // Preselects the stored type; an unknown stored value falls back to the first radio button
        // ("cashier") in selectMode.
        selectMode(modes, borneApp ? "borne" : prefs.getString("station_type", "cashier"));
        if (borneApp) {
            modeLabel.setVisibility(View.GONE);
            modes.setVisibility(View.GONE);
        }
        EditText kiosk = field(layout, "Numéro de borne (1 à 999)");
        kiosk.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        kiosk.setText(prefs.getString("kiosk_number", ""));
        // The kiosk number field matters only for a "borne"; the listener below keeps it visible
        // only while that mode is checked.
        if (!borneApp && !"borne".equals(selectedMode(modes))) {
            kiosk.setVisibility(View.GONE);
        }
        modes.setOnCheckedChangeListener((group, id) -> kiosk.setVisibility(
                "borne".equals(selectedMode(modes)) ? View.VISIBLE : View.GONE));

        TextView architecture = new TextView(this);
        architecture.setText("\n2. Choisissez l'architecture");
        layout.addView(architecture);

        Button primary = new Button(this); primary.setText("Local · Héberger le serveur");
        layout.addView(primary);
        // Primary setup asks for confirmation first. It then checks the kiosk number, saves the
        // configuration and starts the local server wait. Errors are shown in the title text
        // instead of a dialog.
        primary.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage("Cette caisse devient le serveur local. Elle doit rester allumée, alimentée et sur le même réseau que la cuisine. Continuer ?")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Démarrer", (dialog, which) -> {
                    String type = borneApp ? "borne" : selectedMode(modes);
                    String kitchen = prefs.getString("kitchen_station", "");
                    String kioskNumber = kiosk.getText().toString().trim();
                    if ("borne".equals(type) && !kioskNumber.matches("[1-9][0-9]{0,2}")) {
                        title.setText("Saisissez un numéro de borne entre 1 et 999.");
                        return;
                    }
                    // kitchen_station is written back with its stored value, because this form has
                    // no field for it.
                    prefs.edit().putString("deployment_mode", "primary")
                            .putBoolean("managed_enrollment", false)
                            .putString("station_type", type).putString("kitchen_station", kitchen)
                            .putString("kiosk_number", kioskNumber).apply();
                    startForegroundService(new Intent(this, StationService.class));
                    awaitServer(0, type, kitchen, kioskNumber);
                }).show());
        EditText url = field(layout, "Adresse HTTPS de la caisse, port 4783");
        EditText pin = field(layout, "Empreinte SHA-256 du certificat (64 caractères)");
        EditText token = field(layout, "Clé de cet appareil (64 caractères)");
        // Masks the device key like a password.
        token.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        url.setText(prefs.getString("url", "")); pin.setText(prefs.getString("pin", ""));
        token.setText(prefs.getString("token", ""));
        Button joinPrimary = new Button(this); joinPrimary.setText("Se connecter au serveur du restaurant");
        layout.addView(joinPrimary);
        joinPrimary.setOnClickListener(view -> {
            String address = url.getText().toString().trim();
            // The fingerprint is lowercased because isValidStationUrl accepts only lowercase hex.
            // The key is only trimmed, so a key typed in uppercase is rejected.
            String fingerprint = pin.getText().toString().trim().toLowerCase();
            String key = token.getText().toString().trim();
            if (!isValidStationUrl(address, fingerprint, key)) {
                title.setText("Adresse HTTPS :4783, empreinte et clé valides requises.");
                return;
            }
            String type = borneApp ? "borne" : selectedMode(modes);
            String kitchen = prefs.getString("kitchen_station", "");
            String kioskNumber = kiosk.getText().toString().trim();
            if ("borne".equals(type) && !kioskNumber.matches("[1-9][0-9]{0,2}")) {
                title.setText("Saisissez un numéro de borne entre 1 et 999.");
                return;
            }
            // Everything is written with one apply, and open receives the same local values
            // instead of reading them back from the preferences.
            prefs.edit().putString("deployment_mode", "secondary")
                    .putBoolean("managed_enrollment", false).putString("url", address)
                    .putString("pin", fingerprint).putString("token", key)
                    .putString("station_type", type).putString("kitchen_station", kitchen)
                    .putString("kiosk_number", kioskNumber).apply(); open(address, fingerprint, key, type, "secondary", kitchen, kioskNumber);
        });

        ScrollView scroller = new ScrollView(this); scroller.addView(layout); setContentView(scroller);
    }

    /**
     * The tag holds the mode value read back by selectedMode, and the generated ID lets
     * RadioGroup.check select the button.
     */
    private void addMode(RadioGroup group, String value, String label) {
        RadioButton button = new RadioButton(this);
        button.setId(View.generateViewId());
        button.setTag(value);
        button.setText(label);
        group.addView(button);
    }

    /**
     * Checks the button whose tag equals value; with no match it checks the first child, so the
     * group must hold at least one button.
     */
    private void selectMode(RadioGroup group, String value) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (value.equals(child.getTag())) {
                group.check(child.getId());
                return;
            }
        }
        group.check(group.getChildAt(0).getId());
    }

    /**
     * Returns "cashier" when no button is checked or the checked ID does not resolve to a child.
     */
    private String selectedMode(RadioGroup group) {
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        return checked == null ? "cashier" : String.valueOf(checked.getTag());
    }

    private EditText field(LinearLayout layout, String hint) {
        EditText field = new EditText(this); field.setHint(hint); field.setSingleLine(true);
        layout.addView(field); return field;
    }

    private boolean isValidStationUrl(String address, String fingerprint, String token) {
        Uri uri = Uri.parse(address);
        return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getPort() == 4783
                && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
                && ("".equals(uri.getPath()) || "/".equals(uri.getPath()))
                && fingerprint.matches("[a-f0-9]{64}") && token.matches("[a-f0-9]{64}");
    }

    /**
     * Looser than the station check: any port, path or query is allowed, as long as the scheme is
     * HTTPS, a host is present and there is no user info.
     */
    private boolean isValidEnrollmentUrl(String address) {
        Uri uri = Uri.parse(address);
        return "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null;
    }

    /**
     * Typed QR content goes through the same useSetupQr routing as a scanned QR.
     */
    private void showQrInput() {
        EditText field = new EditText(this); field.setHint("Contenu du QR NiamApp"); field.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle("Saisir le contenu du QR").setView(field)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Continuer", (dialog, which) -> useSetupQr(field.getText().toString()))
                .show();
    }

    /**
     * Without camera permission it saves the request code and uses it as the permission request
     * code, so onRequestPermissionsResult can match the answer and call this method again. With
     * permission, the zxing integrator starts a QR-only scanner whose result comes back to
     * onActivityResult under the same code.
     */
    private void startQrScan(int requestCode) {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCameraScan = requestCode;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            return;
        }
        new IntentIntegrator(this)
                .setRequestCode(requestCode)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt(requestCode == LAN_SCAN_REQUEST
                        ? "Scannez « Associer un poste » sur la caisse"
                        : "Scannez le QR d’enrôlement ou d’association NiamApp")
                .setOrientationLocked(false)
                .setBeepEnabled(false)
                .initiateScan();
    }


    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("camera_scan", pendingCameraScan);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restarts a scan that was waiting for camera permission, or explains the alternatives when
     * permission is refused.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Ignores unrelated requests, such as the notification request, and answers that come with
        // no scan pending; the code is cleared first so one grant restarts one scan.
        if (pendingCameraScan == 0 || requestCode != pendingCameraScan) return;
        pendingCameraScan = 0;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // A LAN scan restarts only if the local association page is still shown, since the
            // user may have left it while the permission dialog was open.
            if (requestCode != LAN_SCAN_REQUEST || isLocalAssociationView()) {
                startQrScan(requestCode);
            }
            return;
        }
        showQrMessage("Autorisez la caméra dans les réglages Android. Vous "
                + "pouvez aussi saisir le QR ou utiliser le code à 4 chiffres "
                + "pour l’association locale.");
    }

    private void showQrMessage(String text) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Accepts a fixed prefix and version 1, a dotted address of 7 to 15 digits and dots, a
     * 64-character lowercase hex value and a 32-character lowercase hex value, separated by
     * colons; anything else is not a local pairing QR.
     */
    private boolean isLocalPairingQr(String payload) {
        return payload.matches("niamapp-local:1:[0-9.]{7,15}:[a-f0-9]{64}:[a-f0-9]{32}");
    }

    /**
     * Sends a trimmed QR to one of three paths: a local pairing QR switches to the "lan" mode, an
     * HTTPS link only shows guidance, and anything else is parsed as express-enrollment JSON.
     */
    private void useSetupQr(String payload) {
        String content = payload.trim();
        if (isLocalPairingQr(content)) {
            /* Le QR du serveur reste en mémoire pour l'interface locale ; il
             * n'est pas enregistré dans les préférences du terminal. */
            pendingLanQr = content;
            getSharedPreferences("pairing", MODE_PRIVATE).edit()
                    .putString("deployment_mode", "lan").apply();
            launchConfiguredStation();
            return;
        }
        // A plain link is refused here because it is meant for a browser, not for enrollment.
        if (content.startsWith("https://")) {
            showQrMessage("Ce QR ouvre le navigateur. Dans l’application, "
                    + "scannez le QR « Associer un poste » affiché sur la caisse.");
            return;
        }
        completeExpressEnrollment(content);
    }

    /**
     * Checks express-enrollment JSON, derives the station type, kitchen and kiosk number, saves
     * them as a primary deployment and starts the local server wait. Every rejection throws. The
     * catch shows the exception message, including a raw JSON parse message, and nothing is saved.
     */
    private void completeExpressEnrollment(String payload) {
        try {
            JSONObject setup = new JSONObject(payload.trim());
            int version = setup.optInt("version", 0);
            String origin = setup.optString("url", "").trim();
            String token = setup.optString("enrollment_token", "").trim();
            // Only versions 2 and 3 are accepted, with an HTTPS enrollment URL and a 64-character
            // lowercase hex token.
            if ((version != 2 && version != 3) || !isValidEnrollmentUrl(origin)
                    || !token.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("QR NiamApp invalide ou expiré.");
            }
            JSONObject preset = setup.optJSONObject("preset");
            boolean borneApp = "borne".equals("station");
            // Version 2 without a preset is a managed enrollment, which uses the "operation" type.
            // Without a preset the type defaults to "cashier"; otherwise it comes from the
            // preset's role, which must be one of the four known values.
            boolean managed = version == 2 && preset == null;
            String type = managed ? "operation"
                    : (borneApp ? "borne" : preset == null
                    ? "cashier" : preset.optString("role", "cashier"));
            if (!"operation".equals(type) && !"cashier".equals(type)
                    && !"kitchen".equals(type) && !"borne".equals(type)) {
                throw new IllegalArgumentException("Ce QR n’est pas destiné à une caisse, cuisine ou borne.");
            }
            // The kitchen station is read only for the kitchen role. An unknown value becomes
            // "hot": for example, a role of "kitchen" with a kitchen_station of "grill" gives
            // "hot", while an empty value stays empty.
            String kitchen = "kitchen".equals(type) && preset != null
                    ? preset.optString("kitchen_station", "") : "";
            if (!"".equals(kitchen) && !"cold".equals(kitchen) && !"hot".equals(kitchen)
                    && !"drinks".equals(kitchen) && !"counter".equals(kitchen)) {
                kitchen = "hot";
            }
            // A kiosk_number of 12 gives "12", while 0, 1000 or a missing value give "", and a
            // borne with "" is then rejected.
            int kioskValue = preset == null ? 0 : preset.optInt("kiosk_number", 0);
            String kiosk = kioskValue >= 1 && kioskValue <= 999 ? String.valueOf(kioskValue) : "";
            if ("borne".equals(type) && kiosk.isEmpty()) {
                throw new IllegalArgumentException("Le QR de cette borne doit contenir son numéro.");
            }
            // Stored for open, which forwards it once to the page in the enrollment fragment.
            pendingEnrollmentPayload = payload.trim();
            // Express enrollment always makes this device the primary, so the wait below reads the
            // locally generated station.json.
            getSharedPreferences("pairing", MODE_PRIVATE).edit()
                    .putBoolean("managed_enrollment", managed)
                    .putString("deployment_mode", "primary")
                    .putString("station_type", type)
                    .putString("kitchen_station", kitchen)
                    .putString("kiosk_number", kiosk)
                    .apply();
            startForegroundService(new Intent(this, StationService.class));
            awaitServer(0, type, kitchen, kiosk);
        } catch (Exception error) {
            new AlertDialog.Builder(this).setMessage(error.getMessage() == null
                            ? "Impossible d’associer ce terminal." : error.getMessage())
                    .setPositiveButton("Réessayer", null).show();
        }
    }

    private boolean sameOrigin(Uri expected, Uri actual) {
        return actual != null && "https".equals(actual.getScheme())
                && expected.getHost().equals(actual.getHost())
                && expected.getPort() == actual.getPort();
    }

    private void awaitServer(int tries, String stationType, String kitchenStation,
            String kioskNumber) {
        awaitServer(tries, stationType, kitchenStation, kioskNumber, "primary");
    }

    private void awaitServer(int tries, String stationType, String kitchenStation,
            String kioskNumber, String deploymentMode) {
        try {
            File file = new File(getFilesDir(), "station/station.json");
            JSONObject info = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // After the file appears, the page opens 1.5 seconds later, which gives the server
            // time to start listening. A file without fingerprint or owner_token returns the user
            // to setup.
            handler.postDelayed(() -> {
                try {
                    open("https://localhost:4783",
                            info.getString("fingerprint"), info.getString("owner_token"),
                            stationType, deploymentMode, kitchenStation, kioskNumber);
                } catch (Exception ignored) {
                    setup();
                }
            }, 1500);
        } catch (Exception ignored) {
            if (tries < 20) {
                handler.postDelayed(() -> awaitServer(tries + 1, stationType, kitchenStation,
                        kioskNumber, deploymentMode), 500);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("Échec du démarrage du serveur. Ne désinstallez "
                                + "pas : les données locales doivent être conservées.")
                        .setPositiveButton("Fermer", null).show();
            }
        }
    }

    /**
     * Replaces the content view with a fresh WebView that can reach only the origin of url and
     * accepts only the pinned certificate. It passes the station parameters to the page in the URL
     * fragment. The old WebView is destroyed once the new one is shown.
     */
    private void open(String url, String pin, String token, String stationType,
            String deploymentMode, String kitchenStation, String kioskNumber) {
        final Uri origin = Uri.parse(url);
        cloudScreen = false;
        WebView previous = web;
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // No file or content URIs and no plain HTTP subresources; media may autoplay without a
        // tap.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(
                android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        lanScannerEnabled = "lan".equals(deploymentMode);
        // The scanner bridge is exposed only to LAN pages.
        if (lanScannerEnabled) {
            web.addJavascriptInterface(new LocalQrScanner(), "AndroidLanScanner");
        }
        // The branding bridge keeps this WebView as its source, so later calls can be ignored once
        // another WebView has replaced it.
        web.addJavascriptInterface(new StationBranding(web), "AndroidStationBranding");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                handler.post(() -> {
                    boolean cameraRequested = false;
                    for (String resource : request.getResources()) {
                        cameraRequested |= PermissionRequest.RESOURCE_VIDEO_CAPTURE
                                .equals(resource);
                    }
                    // Grants only video capture, only to the page's own origin and only when the
                    // app itself holds camera permission; every other request, including audio, is
                    // denied in full.
                    if (cameraRequested && sameOrigin(origin, request.getOrigin())
                            && checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        request.deny();
                    }
                });
            }
        });
        web.setWebViewClient(new WebViewClient() {
            private boolean same(Uri uri) {
                return sameOrigin(origin, uri);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true cancels the navigation, so links to other origins are simply not
                // followed.
                return !same(request.getUrl());
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Returning null lets the WebView load same-origin requests normally; every other
                // request gets an empty 403 response without any network access.
                if (same(request.getUrl())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403,
                        "Forbidden", null, new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onReceivedSslError(WebView view,
                    SslErrorHandler sslHandler, SslError error) {
                // Accepte uniquement le certificat dont l'empreinte SHA-256 est épinglée.
                try {
                    // The saved-state bundle holds the DER-encoded certificate under this key.
                    // Each digest byte becomes two hex digits, and the mask keeps negative bytes
                    // positive: for example, byte -1 gives 255, which formats as "ff".
                    byte[] encoded = SslCertificate.saveState(error.getCertificate())
                            .getByteArray("x509-certificate");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    StringBuilder hex = new StringBuilder();
                    for (byte item : digest.digest(encoded)) {
                        hex.append(String.format("%02x", item & 255));
                    }
                    // Both the host and port of the failing URL and the SHA-256 must match. Any
                    // exception falls through to cancel, so an unreadable certificate is always
                    // refused.
                    if (same(Uri.parse(error.getUrl())) && pin.equals(hex.toString())) {
                        sslHandler.proceed();
                        return;
                    }
                } catch (Exception ignored) {
                }
                sslHandler.cancel();
            }
            @Override public void onPageStarted(WebView view, String address, Bitmap favicon) {
                // A certificate that the system trusts raises no SSL error, so the pin is compared
                // here too, and a page of this origin under any other certificate is blanked.
                try {
                    byte[] encoded = SslCertificate.saveState(view.getCertificate())
                            .getByteArray("x509-certificate");
                    StringBuilder hex = new StringBuilder();
                    for (byte item : MessageDigest.getInstance("SHA-256").digest(encoded)) {
                        hex.append(String.format("%02x", item & 255));
                    }
                    if (pin.equals(hex.toString())) return;
                } catch (Exception ignored) {
                }
                if (same(Uri.parse(address))) view.loadUrl("about:blank");
            }
        });
        setContentView(web);
        if (previous != null) previous.destroy();
        String base = url.endsWith("/") ? url : url + "/";
        // The enrollment payload is taken and cleared in one step, so a later open does not send
        // it again.
        String enrollment = pendingEnrollmentPayload;
        pendingEnrollmentPayload = "";
        String fragment = "#setup=" + Uri.encode(token) + "&station_type="
                + Uri.encode(stationType) + "&deployment=" + Uri.encode(deploymentMode)
                + "&kitchen_station=" + Uri.encode(kitchenStation)
                + "&kiosk_number=" + Uri.encode(kioskNumber);
        if (!enrollment.isEmpty()) fragment += "&enrollment=" + Uri.encode(enrollment);
        // The pairing QR is forwarded only to a LAN page and is then cleared.
        if (lanScannerEnabled && !pendingLanQr.isEmpty()) {
            fragment += "&lan_qr=" + Uri.encode(pendingLanQr);
            pendingLanQr = "";
        }
        web.loadUrl(base + "?screen=auto" + fragment);
    }

    /**
     * Paths served as station screens, either directly or under /linked; the back action and the
     * bridges use this to allow the station menu and update checks.
     */
    private boolean isHybridScreen(String path) {
        return path != null
                && (path.startsWith("/screens/") || path.startsWith("/linked/screens/"));
    }

    private void openCloudScreen(Uri requested) {
        if (!"https".equals(requested.getScheme()) || requested.getHost() == null
                || requested.getUserInfo() != null || requested.getFragment() != null
                || !Arrays.asList("/caisse", "/borne", "/cuisine", "/salle", "/display")
                .contains(requested.getPath())) return;

        WebView screen = new WebView(this);
        screen.getSettings().setJavaScriptEnabled(true);
        screen.getSettings().setDomStorageEnabled(true);
        screen.getSettings().setAllowFileAccess(false);
        screen.getSettings().setAllowContentAccess(false);
        screen.getSettings().setMixedContentMode(
                android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        screen.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                return request.isForMainFrame()
                        && !sameOrigin(requested, request.getUrl());
            }
        });

        // The new view is set before the old one is destroyed, and web changes first, so pending
        // bridge calls from the old page fail their source check.
        WebView previous = web;
        web = screen;
        cloudScreen = true;
        setContentView(screen);
        if (previous != null) previous.destroy();
        screen.loadUrl(requested.toString());
    }

    /**
     * Holds the label and Base64 PNG sent by the page, and the last values applied to the
     * shortcut.
     */
    private SharedPreferences stationBranding() {
        return getSharedPreferences("station_branding", MODE_PRIVATE);
    }

    /**
     * Returns a bitmap only for a 128×128 PNG under 100,000 Base64 characters. The bounds-only
     * decode reads just the header, so other images are rejected without decoding their pixels.
     * Malformed Base64 throws IllegalArgumentException, which gives null.
     */
    private Bitmap decodeBrandIcon(String encoded) {
        if (encoded.isEmpty() || encoded.length() > 100_000) return null;
        try {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if ("image/png".equals(options.outMimeType) && options.outWidth == 128
                    && options.outHeight == 128) {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Builds the station menu from two parallel lists, where the tapped index picks the action.
     * The shortcut entry appears only if the launcher supports pinning and synchronize has stored
     * a label.
     */
    private void openStationMenu() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("Rechercher une mise à jour");
        actions.add(androidUpdate::check);
        labels.add("Relancer le poste");
        actions.add(() -> new AlertDialog.Builder(this)
                .setMessage("Terminez la commande en cours avant de relancer le poste. "
                        + "Le démarrage utilise le mode de connexion enregistré dans "
                        + "« Postes & enrôlements ».")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Relancer", (dialog, which) -> {
                    // Relaunch destroys the current page and replays the saved configuration,
                    // falling back to setup when none is valid.
                    if (web != null) web.destroy();
                    web = null; cloudScreen = false;
                    if (!launchConfiguredStation()) setup();
                }).show());
        labels.add("Modifier le mode ou la connexion");
        actions.add(() -> {
            if (web != null) web.destroy();
            web = null; setup();
        });
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts != null && shortcuts.isRequestPinShortcutSupported()
                && stationBranding().contains("label")) {
            labels.add("Ajouter le raccourci");
            actions.add(() -> {
                // Values are read on the main thread and handed to the worker; this menu path may
                // ask the launcher to pin a new shortcut.
                SharedPreferences prefs = stationBranding();
                String label = prefs.getString("label", "NiamApp");
                Bitmap icon = decodeBrandIcon(prefs.getString("png", ""));
                String png = prefs.getString("png", "");
                shortcutExecutor.execute(() -> applyShortcut(label, icon, png, true));
            });
        }
        new AlertDialog.Builder(this).setTitle("Paramètres Android · 0.3.255")
                .setItems(labels.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run())
                .setNegativeButton("Fermer", null).show();
    }

    /**
     * Updates the pinned shortcut when one with the fixed ID exists, or asks the launcher to pin
     * it only when allowLauncherPrompt is set, so the page sync path never shows a prompt. The
     * applied label and PNG are recorded only after a successful update, so a failed update is
     * retried by the next synchronize. Without a bitmap a system icon is used.
     */
    private void applyShortcut(String pageLabel, Bitmap pageIcon, String iconPng,
            boolean allowLauncherPrompt) {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts == null) return;
        // CLEAR_TOP with SINGLE_TOP brings back the running activity instead of stacking a new
        // one.
        Intent intent = new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, RESTAURANT_SHORTCUT)
                .setShortLabel(pageLabel).setIntent(intent)
                .setIcon(pageIcon == null
                        ? Icon.createWithResource(this, android.R.drawable.ic_menu_agenda)
                        : Icon.createWithBitmap(pageIcon)).build();
        try {
            boolean existing = shortcuts.getPinnedShortcuts().stream()
                    .anyMatch(item -> RESTAURANT_SHORTCUT.equals(item.getId()));
            if (existing) {
                if (shortcuts.updateShortcuts(Collections.singletonList(shortcut))) {
                    stationBranding().edit().putString("shortcut_label", pageLabel)
                            .putString("shortcut_png", iconPng).apply();
                }
            } else if (allowLauncherPrompt) {
                shortcuts.requestPinShortcut(shortcut, null);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private boolean isLocalAssociationView() {
        return lanScannerEnabled && web != null && web.getUrl() != null
                && sameOrigin(Uri.parse("https://localhost:4783"),
                        Uri.parse(web.getUrl()));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retour de la demande d'autorisation d'installation des mises à jour.
        if (requestCode == AndroidUpdate.PERMISSION_REQUEST) {
            androidUpdate.permissionResult();
            return;
        }
        // Only the two scan codes go on; a cancelled scan has no contents and is ignored.
        if (requestCode != ENROLLMENT_SCAN_REQUEST && requestCode != LAN_SCAN_REQUEST) return;
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
        if (result == null || result.getContents() == null) return;
        String payload = result.getContents().trim();
        if (requestCode == ENROLLMENT_SCAN_REQUEST) {
            useSetupQr(payload);
            return;
        }
        // The LAN view is checked again because the page may have changed while the scanner was
        // open. The payload has already matched the strict pattern, and JSONObject.quote turns it
        // into a JavaScript string literal. The script fills lan-qr and submits lan-connect only
        // if that field exists.
        if (!isLocalAssociationView()) return;
        if (!isLocalPairingQr(payload)) {
            showQrMessage("Scannez le QR « Associer un poste » affiché sur la caisse.");
            return;
        }
        web.evaluateJavascript("(function(){const field=document.getElementById('lan-qr');"
                + "if(field){field.value=" + JSONObject.quote(payload)
                + ";document.getElementById('lan-connect').requestSubmit();}})()", null);
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * On a cloud or station screen, back opens the station menu. Elsewhere it asks before
     * destroying the page and returning to setup. StationService is not stopped on this path.
     */
    private void handleBack() {
        String currentUrl = web == null ? null : web.getUrl();
        boolean hybrid = cloudScreen
                || (currentUrl != null && isHybridScreen(Uri.parse(currentUrl).getPath()));
        if (hybrid) {
            openStationMenu();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Retour à l'association ? Le serveur principal continue de fonctionner.")
                .setNegativeButton("Rester", null)
                .setPositiveButton("Retour", (dialog, which) -> {
                    if (web != null) { web.destroy(); web = null; }
                    setup();
                }).show();
    }

    /**
     * Pending callbacks are removed first, so a delayed awaitServer or open cannot run after
     * teardown; the WebView is destroyed last.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        shortcutExecutor.shutdown();
        androidUpdate.close();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /**
     * Bridge exposed as AndroidLanScanner only on LAN pages.
     */
    private final class LocalQrScanner {
        @JavascriptInterface
        public void scan() {
            handler.post(() -> {
                if (isLocalAssociationView()) startQrScan(LAN_SCAN_REQUEST);
            });
        }

        @JavascriptInterface
        public boolean isBorneEdition() {
            return "borne".equals("station");
        }
    }

    /**
     * Bridge exposed as AndroidStationBranding. Every action is posted to the main thread and
     * applies only while source is still the current WebView on an allowed path.
     */
    private final class StationBranding {
        private final WebView source;

        StationBranding(WebView source) {
            this.source = source;
        }

        @JavascriptInterface
        public void synchronize(String pageLabel, String iconPng) {
            if (pageLabel == null || iconPng == null || pageLabel.length() > 200
                    || iconPng.length() > 100_000) return;
            String cleanLabel = pageLabel.replaceAll("[\\p{Cntrl}]", "").trim();
            if (cleanLabel.isEmpty()) return;
            /* Seuls le libellé et l'icône de présentation sont conservés. */
            handler.post(() -> {
                if (source != web || source.getUrl() == null) return;
                String path = Uri.parse(source.getUrl()).getPath();
                if (path == null || !(path.startsWith("/screens/")
                        || path.startsWith("/linked/screens/"))) return;
                Bitmap icon = decodeBrandIcon(iconPng);
                if (!iconPng.isEmpty() && icon == null) return;
                SharedPreferences prefs = stationBranding();
                if (!cleanLabel.equals(prefs.getString("label", ""))
                        || !iconPng.equals(prefs.getString("png", ""))) {
                    prefs.edit().putString("label", cleanLabel)
                            .putString("png", iconPng).apply();
                }
                if (!cleanLabel.equals(prefs.getString("shortcut_label", ""))
                        || !iconPng.equals(prefs.getString("shortcut_png", ""))) {
                    shortcutExecutor.execute(() ->
                            applyShortcut(cleanLabel, icon, iconPng, false));
                }
            });
        }

        @JavascriptInterface
        public void openCloud(String value) {
            if (value == null || value.length() > 512) return;
            handler.post(() -> {
                if (source != web || source.getUrl() == null) return;
                String path = Uri.parse(source.getUrl()).getPath();
                if ("/".equals(path) || "/linked".equals(path)) {
                    openCloudScreen(Uri.parse(value));
                }
            });
        }

        @JavascriptInterface
        public void openSettings() {
            handler.post(() -> {
                if (source != web || source.getUrl() == null) return;
                String path = Uri.parse(source.getUrl()).getPath();
                if ("/".equals(path) || "/linked".equals(path)
                        || isHybridScreen(path)) openStationMenu();
            });
        }

        @JavascriptInterface
        public boolean checkForUpdate() {
            handler.post(() -> {
                if (source != web || source.getUrl() == null) return;
                String path = Uri.parse(source.getUrl()).getPath();
                if (isHybridScreen(path)) androidUpdate.check();
            });
            return true;
        }
    }
}
