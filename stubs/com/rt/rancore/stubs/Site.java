/*
 * Stand-in for the game's web servers: the patch and update site, the crash report endpoint and the
 * player report endpoint, as one HTTPS server on 127.0.0.1 (JDK com.sun.net.httpserver). Its
 * certificate is made at build time by keytool (target/tls/server.p12) and trusted by the test JVM.
 */
package com.rt.rancore.stubs;

import com.rt.rancore.patch.MiniJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Site {

    /** Every request, as "GET /patch/files/x.bin bytes=10-" ( the Range header, if any ). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Bodies POSTed to /api/app/crash. */
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<>());
    /** Accepted bodies POSTed to /api/report. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** When set, file answers wait until it is counted down. */
    public volatile CountDownLatch hold;

    private final File root;
    private final HttpsServer server;

    private Site(File root, HttpsServer server) {
        this.root = root;
        this.server = server;
    }

    /** Serves the files under root on https://127.0.0.1:port/ ( 0 = a free port ). */
    public static Site start(int port, File root) throws Exception {
        String dir = System.getProperty("tls.dir", "target/tls");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool());
        Site site = new Site(root, s);
        s.createContext("/", site::handle);
        s.start();
        return site;
    }

    /** The port it listens on ( start with 0 for a free one ). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String range = x.getRequestHeaders().getFirst("Range");
            requests.add(x.getRequestMethod() + " " + path + (range != null ? " " + range : ""));
            if ("POST".equals(x.getRequestMethod())) {
                post(x, path, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if ("GET".equals(x.getRequestMethod())) {
                get(x, path, range);
            } else {
                answer(x, 405, new byte[0]);
            }
        } finally {
            x.close();
        }
    }

    private void post(HttpExchange x, String path, String body) throws IOException {
        if (path.equals("/api/app/crash")) {
            crashReports.add(body);
            answer(x, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!path.equals("/api/report")) {
            answer(x, 404, new byte[0]);
            return;
        }
        String error;
        try {
            Map<String, Object> r = MiniJson.parseObject(body);
            error = !(r.get("target") instanceof String) || ((String) r.get("target")).isEmpty()
                    ? "no player named" : !(r.get("reason") instanceof String) ? "no reason given" : null;
        } catch (IllegalArgumentException e) {
            error = "not a JSON report";
        }
        if (error == null) {
            reports.add(body);
        }
        x.getResponseHeaders().set("Content-Type", "application/json");
        answer(x, error == null ? 200 : 400, (error == null ? "{\"ok\":true}"
                : "{\"error\":" + MiniJson.write(error) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void get(HttpExchange x, String path, String range) throws IOException {
        File f = new File(root, path);
        if (path.contains("..") || !f.isFile()) {
            answer(x, 404, new byte[0]);
            return;
        }
        long len = f.length();
        long start = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= len) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                answer(x, 416, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (len - 1) + "/" + len);
        }
        try {
            if (hold != null) hold.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        x.sendResponseHeaders(start > 0 || range != null ? 206 : 200, len - start);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void answer(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
