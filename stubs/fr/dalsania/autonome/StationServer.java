/*
 * Stand-in for the station server, the restaurant's own server program that this repository does
 * not hold. It keeps one identity in the folder it is given (station/ under the app's files): a
 * self-signed certificate with its key, and an owner token of 64 lowercase hex characters, both
 * made on the first start and reused on later ones. Once it listens it writes station.json with
 * "fingerprint" (lowercase hex SHA-256 of the certificate's DER bytes) and "owner_token", and it
 * serves HTTPS on port 4783, answering every page request with a plain page.
 */
package fr.dalsania.autonome;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

final class StationServer extends NanoHTTPD {
    static final int PORT = 4783;
    private static final char[] SECRET = "station".toCharArray();
    private final File directory;
    private final String stationJson;

    StationServer(File directory) throws Exception {
        super(PORT);
        this.directory = directory;
        Files.createDirectories(directory.toPath());
        File identity = new File(directory, "identity.p12");
        File info = new File(directory, "station.json");
        KeyStore store = KeyStore.getInstance("PKCS12");
        String ownerToken;
        if (identity.exists() && info.exists()) {
            try (InputStream input = Files.newInputStream(identity.toPath())) {
                store.load(input, SECRET);
            }
            ownerToken = new JSONObject(new String(Files.readAllBytes(info.toPath()),
                    StandardCharsets.UTF_8)).getString("owner_token");
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                            new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L),
                            name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withECDSA")
                                    .build(pair.getPrivate())));
            store.load(null, null);
            store.setKeyEntry("station", pair.getPrivate(), SECRET,
                    new Certificate[]{certificate});
            try (OutputStream output = Files.newOutputStream(identity.toPath())) {
                store.store(output, SECRET);
            }
            byte[] token = new byte[32];
            new SecureRandom().nextBytes(token);
            ownerToken = hex(token);
        }
        stationJson = new JSONObject().put("fingerprint", hex(MessageDigest.getInstance("SHA-256")
                .digest(store.getCertificate("station").getEncoded())))
                .put("owner_token", ownerToken).toString();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, SECRET);
        makeSecure(makeSSLSocketFactory(store, keys), null);
    }

    /** Listens first, then writes station.json in one move, so a reader never sees half of it. */
    @Override public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        File temp = new File(directory, "station.json.tmp");
        Files.write(temp.toPath(), stationJson.getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), new File(directory, "station.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Override public Response serve(IHTTPSession session) {
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
                "<!doctype html><meta charset=\"utf-8\"><title>Poste</title>"
                        + "<p>Serveur du poste actif.</p>");
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte item : bytes) hex.append(String.format("%02x", item & 255));
        return hex.toString();
    }
}
