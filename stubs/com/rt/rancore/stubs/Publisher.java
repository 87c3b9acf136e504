/*
 * Stand-in for the publisher's tool: from a folder of game files it writes a signed release under a
 * route folder of the stand-in site ( files/SHA.bin, android/android.json and manifest.json, each
 * json with its Ed25519 .sig ), and a signed version.json ( ES256 ) for an apk file beside it. The
 * keys are test keys made for this project; their public halves are in src/local/java.
 */
package com.rt.rancore.stubs;

import com.rt.rancore.patch.MiniJson;
import com.rt.rancore.patch.Patcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public final class Publisher {

    /** Ed25519 test key ( PKCS#8 ) that signs the update lists. */
    static final String ED25519_PKCS8 = "MC4CAQAwBQYDK2VwBCIEICaBK9a+0blkbxy7LOrHUvBu3rN8mqRzCtj/MZyu1rEf";
    /** EC P-256 test key ( PKCS#8 ) that signs version.json. */
    static final String EC_PKCS8 = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCACDrOLdB6Zgar3ibbMqqT3IUxZY/4eHdcvWPobve449Q==";

    private Publisher() {
    }

    /**
     * Publishes every file under game as release version into route. The index and manifest maps
     * add or replace top-level fields ( rules, extra, server, app; delete, cver ); each may be null.
     */
    public static void release(File game, File route, long version, Map<String, Object> index,
            Map<String, Object> manifest) throws Exception {
        Map<String, Object> files = new LinkedHashMap<>();
        List<File> all = new ArrayList<>();
        list(game, all);
        for (File f : all) {
            byte[] data = Files.readAllBytes(f.toPath());
            String sha = Patcher.sha256(f);
            File packed = new File(route, "files/" + sha + ".bin");
            packed.getParentFile().mkdirs();
            Files.write(packed.toPath(), deflate(data));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("size", (long) data.length);
            entry.put("sha256", sha);
            files.put(game.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), entry);
        }
        Map<String, Object> ix = new LinkedHashMap<>();
        ix.put("format", 1L);
        ix.put("kind", "ran-android-index");
        ix.put("version", version);
        ix.put("base", new LinkedHashMap<String, Object>());
        if (index != null) ix.putAll(index);
        writeSigned(new File(route, "android/android.json"), ix);
        Map<String, Object> mf = new LinkedHashMap<>();
        mf.put("format", 1L);
        mf.put("version", version);
        mf.put("files", files);
        if (manifest != null) mf.putAll(manifest);
        writeSigned(new File(route, "manifest.json"), mf);
    }

    /** Writes body as json and its .sig beside it ( Base64 of the Ed25519 signature ). */
    public static void writeSigned(File json, Map<String, Object> body) throws Exception {
        json.getParentFile().mkdirs();
        byte[] bytes = MiniJson.write(body).getBytes(StandardCharsets.UTF_8);
        Files.write(json.toPath(), bytes);
        String name = json.getName().replaceAll("\\.json$", ".sig");
        Files.write(new File(json.getParentFile(), name).toPath(),
                Base64.getEncoder().encode(sign("Ed25519", "Ed25519", ED25519_PKCS8, bytes)));
    }

    /**
     * Writes a signed version.json for apk ( package, versionCode and the other signed fields come
     * from signed; apk url, sha256 and size are filled from the file when not given ).
     */
    @SuppressWarnings("unchecked")
    public static void appRelease(File apk, File versionJson, Map<String, Object> signed) throws Exception {
        Map<String, Object> s = new LinkedHashMap<>(signed);
        s.putIfAbsent("kind", "ran-android-app");
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("url", apk.getName());
        a.put("sha256", Patcher.sha256(apk));
        a.put("size", apk.length());
        if (s.get("apk") instanceof Map) a.putAll((Map<String, Object>) s.get("apk"));
        s.put("apk", a);
        byte[] bytes = MiniJson.write(s).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("alg", "ES256");
        top.put("signed", Base64.getEncoder().encodeToString(bytes));
        top.put("sig", Base64.getEncoder().encodeToString(sign("EC", "SHA256withECDSA", EC_PKCS8, bytes)));
        versionJson.getParentFile().mkdirs();
        Files.write(versionJson.toPath(), MiniJson.write(top).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sign(String keyAlg, String sigAlg, String pkcs8, byte[] data) throws Exception {
        PrivateKey key = KeyFactory.getInstance(keyAlg)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pkcs8)));
        Signature s = Signature.getInstance(sigAlg);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    private static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    private static void list(File dir, List<File> out) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        java.util.Arrays.sort(kids);
        for (File k : kids) {
            if (k.isDirectory()) list(k, out);
            else out.add(k);
        }
    }
}
