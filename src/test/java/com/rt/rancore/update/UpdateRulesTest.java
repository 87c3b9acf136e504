/*
 * Tests updating the app itself: VersionInfo.verify checking a signed version.json, and
 * ApkDownloader fetching the apk with resume from a .part file. info writes a 200 000 byte apk and
 * a version.json signed by Publisher.appRelease, then verifies it against a key, base URL, package
 * and last seen seq; refused expects a given UpdateException kind. odd runs a small plain http
 * server that misbehaves in one named way. It records the Range header of each request, so the
 * test can see whether the downloader resumed or started over.
 */
package com.rt.rancore.update;

import static org.junit.Assert.*;

import com.rt.rancore.stubs.Publisher;
import com.rt.rancore.stubs.Site;
import com.rt.rancore.update.UpdateException.Kind;
import com.rt.rancore.update.android.UpdateFlags;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by the apk file info writes, the body odd serves and the byte comparisons after
     * download. Keeping them the same makes the signed sha256 and size match what is served.
     */
    private final byte[] apkBytes = new byte[200_000];
    /**
     * Synchronized because the server's handler threads add to this list while the test thread
     * reads it.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    private VersionInfo info(String base, Map<String, Object> extra, PublicKey key, long lastSeq) throws Exception {
        File apk = new File(tmp.getRoot(), "site/android/app.apk");
        apk.getParentFile().mkdirs();
        Arrays.fill(apkBytes, (byte) 7);
        apkBytes[5] = 1;
        Files.write(apk.toPath(), apkBytes);
        // The base fields are package, versionCode 2 and seq 5, and extra can override them. They
        // are copied into a HashMap because Map.of is immutable.
        Map<String, Object> s = new HashMap<>(Map.of("package", "com.rt.rancore", "versionCode", 2L, "seq", 5L));
        s.putAll(extra);
        File vj = new File(apk.getParentFile(), "version.json");
        Publisher.appRelease(apk, vj, s);
        // The last argument is true only for an http base. The odd servers use one, while below an
        // http apk url under the https base is refused.
        return VersionInfo.verify(Files.readAllBytes(vj.toPath()), key, URI.create(base + "android/version.json"),
                "com.rt.rancore", lastSeq, base.startsWith("http:"));
    }

    private VersionInfo info(Map<String, Object> extra) throws Exception {
        // lastSeq 5 equals the published seq 5 and is accepted. Further down, lastSeq 6 is refused
        // as FORMAT.
        return info("https://127.0.0.1:8443/", extra, VersionInfo.publicKey(UpdateFlags.PUBKEY_B64), 5);
    }

    private void refused(Kind kind, Map<String, Object> extra, PublicKey key, long lastSeq) throws Exception {
        try {
            info("https://127.0.0.1:8443/", extra, key, lastSeq);
            fail("accepted " + extra);
        } catch (UpdateException e) {
            assertEquals(extra.toString(), kind, e.kind);
        }
    }

    @Test
    public void versionJsonRules() throws Exception {
        PublicKey ours = VersionInfo.publicKey(UpdateFlags.PUBKEY_B64);
        // appRelease puts the bare file name in the url, and it resolves against the version.json
        // URL to android/app.apk. A size of exactly MAX_APK is accepted, while MAX_APK + 1 is
        // refused below.
        assertEquals("https://127.0.0.1:8443/android/app.apk", info(Map.of()).apkUrl);
        assertEquals(VersionInfo.MAX_APK, info(Map.of("apk", Map.of("size", VersionInfo.MAX_APK))).apkSize);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        // A key made here cannot match the signature, so the kind is SIGNATURE, not FORMAT.
        refused(Kind.SIGNATURE, Map.of(), g.generateKeyPair().getPublic(), 5);
        refused(Kind.FORMAT, Map.of(), ours, 6);
        // Each entry must be refused as FORMAT: another package; an apk url with another host,
        // port or scheme than version.json; a two-character sha256; and a size of 0 or over
        // MAX_APK.
        for (Map<String, Object> bad : List.<Map<String, Object>>of(Map.of("package", "com.other"),
                Map.of("apk", Map.of("url", "https://127.0.0.2:8443/android/app.apk")),
                Map.of("apk", Map.of("url", "https://127.0.0.1:9443/android/app.apk")),
                Map.of("apk", Map.of("url", "http://127.0.0.1:8443/android/app.apk")),
                Map.of("apk", Map.of("sha256", "ab")),
                Map.of("apk", Map.of("size", 0L)),
                Map.of("apk", Map.of("size", VersionInfo.MAX_APK + 1)))) {
            refused(Kind.FORMAT, bad, ours, 5);
        }
    }

    @Test
    public void downloadResumesFromThePart() throws Exception {
        Site site = Site.start(0, new File(tmp.getRoot(), "site"));
        try {
            VersionInfo v = info("https://127.0.0.1:" + site.port() + "/", Map.of(),
                    VersionInfo.publicKey(UpdateFlags.PUBKEY_B64), 0);
            File dir = tmp.newFolder("dl");
            // A part file holding the first 1000 correct bytes makes the downloader send a single
            // request for bytes=1000-. It then joins the part and the rest into the full apk.
            Files.write(ApkDownloader.partFile(dir, v).toPath(), Arrays.copyOf(apkBytes, 1000));
            File done = download(v, dir, -1);
            assertArrayEquals(apkBytes, Files.readAllBytes(done.toPath()));
            assertEquals(List.of("GET /android/app.apk bytes=1000-"), site.requests);
        } finally {
            site.stop();
        }
    }

    @Test
    public void oddServers() throws Exception {
        // ignore answers a range request with 200 and the whole body, which is accepted in one
        // request. badrange answers 206 with a Content-Range starting at 0, not 1000, so a second
        // request without Range follows. damaged fails as DAMAGED after both tries. space fails
        // before any request.
        assertEquals(List.of("bytes=1000-"), odd("ignore", null));
        assertEquals(Arrays.asList("bytes=1000-", null), odd("badrange", null));
        assertEquals(Arrays.asList("bytes=1000-", null), odd("damaged", Kind.DAMAGED));
        assertEquals(List.of(), odd("space", Kind.SPACE));
    }

    /** A plain http server that serves the apk its way; returns the Range headers it got. */
    private List<String> odd(String mode, Kind fails) throws Exception {
        asked.clear();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        s.createContext("/", x -> {
            String r = x.getRequestHeaders().getFirst("Range");
            asked.add(r);
            byte[] body = apkBytes.clone();
            if (mode.equals("damaged")) body[9] = 9;
            if (r != null && mode.equals("badrange")) {
                x.getResponseHeaders().set("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
                x.sendResponseHeaders(206, body.length);
            } else {
                x.sendResponseHeaders(200, body.length);
            }
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        s.start();
        try {
            VersionInfo v = info("http://127.0.0.1:" + s.getAddress().getPort() + "/", Map.of(),
                    VersionInfo.publicKey(UpdateFlags.PUBKEY_B64), 0);
            File dir = tmp.newFolder(mode);
            File part = ApkDownloader.partFile(dir, v);
            Files.write(part.toPath(), new byte[1000]);
            try {
                // Free space is 50 MiB plus the 199 000 bytes still missing, minus one: 52 428 800
                // + 200 000 - 1001 = 52 627 799. That leaves it one byte short of that sum.
                File done = download(v, dir, mode.equals("space") ? (50L << 20) + v.apkSize - 1001 : -1);
                // Reaching this line means download returned, so this mode must not expect a
                // failure. The AssertionError is not caught by the UpdateException handler below.
                assertNull(mode, fails);
                assertArrayEquals(apkBytes, Files.readAllBytes(done.toPath()));
                // A finished download must leave no part file behind.
                assertFalse(part.exists());
            } catch (UpdateException e) {
                assertEquals(mode, fails, e.kind);
            }
            return asked;
        } finally {
            s.stop(0);
        }
    }

    private static File download(VersionInfo v, File dir, long free) throws UpdateException {
        ApkDownloader d = new ApkDownloader("test", 5000, null);
        d.waitScale = 0;
        return d.download(v, dir, free, null, null);
    }
}
