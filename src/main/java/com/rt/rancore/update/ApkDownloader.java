package com.rt.rancore.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * apk 내려받기 — 이어받기(Range), 빈 공간 미리 확인, sha256 검사.
 *
 * <h2>sha 망가짐 규칙</h2>
 * sha256 불일치 = 이어붙이기가 아니라 <b>다 버리고 새로 받기</b>. 두 번 불일치면
 * {@code DAMAGED}로 멈춘다.
 */
public final class ApkDownloader {

    /** 더 받은 것 없이 연속 실패가 이 수에 이르면 멈춘다. */
    public static final int MAX_IDLE_TRIES = 6;

    /** 진행 콜백. 블록을 쓸 때마다 부른다. */
    public interface Progress {
        void at(long doneBytes, long totalBytes);
    }

    /** 로그 한 줄. */
    public interface Log {
        void line(String what);
    }

    private final String userAgent;
    private final int timeoutMs;
    private final Log log;

    /** 다시 기다릴 때 기다림 시간에 곱하는 값. 기본 1. */
    public double waitScale = 1.0;

    public ApkDownloader(final String userAgent, final int timeoutMs, final Log log) {
        this.userAgent = userAgent;
        this.timeoutMs = timeoutMs;
        // A null log becomes a no-op, so every log.line call works without a null check.
        this.log = log != null ? log : line -> { };
    }

    private HttpURLConnection open(final String url) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 3xx answer is not followed. In fetchSmall it becomes NETWORK, and in fetchRange it
        // becomes an IOException that counts as a failed try.
        c.setInstanceFollowRedirects(false); // 리다이렉트는 따라가지 않는다
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", userAgent);
        // With no compression, Content-Length and Range offsets count the raw file bytes written
        // to part.
        c.setRequestProperty("Accept-Encoding", "identity"); // 압축 없이 받아 길이로 잰다
        return c;
    }

    /**
     * 작은 글을 다 읽어 돌린다(64 KB 넘으면 멈춘다).
     *
     * @param url 대상 주소
     * @return 본문 바이트(해석은 호출부가 한다)
     * @throws UpdateException 응답이 200이 아니거나, 닿지 않거나, 글이 너무 클 때
     */
    public byte[] fetchSmall(final String url) throws UpdateException {
        try {
            final HttpURLConnection c = open(url);
            c.setRequestProperty("Cache-Control", "no-cache"); // 캐시/중계를 뚫는다
            final int code = c.getResponseCode();
            if (code != 200) {
                c.disconnect();
                throw new UpdateException(UpdateException.Kind.NETWORK,
                        "The update server answered " + code + ".");
            }
            try (InputStream in = c.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // This is checked after each write. A body of exactly 65,536 bytes is
                    // accepted, and one byte more fails with FORMAT.
                    if (out.size() > (64 << 10)) {
                        throw new UpdateException(UpdateException.Kind.FORMAT,
                                "The update information is too big.");
                    }
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new UpdateException(UpdateException.Kind.NETWORK,
                    "Could not reach the update server.", e);
        }
    }

    /**
     * 받던 중인 파일 경로 — sha256 + {@code .apk.part}.
     *
     * @param dir 저장 폴더
     * @param v   버전 정보
     * @return 파일
     */
    public static File partFile(final File dir, final VersionInfo v) {
        // The name is keyed on the expected sha256, so a part from another version is never
        // resumed into this one.
        return new File(dir, v.apkSha256 + ".apk.part");
    }

    /**
     * 받기를 마치고 sha256을 확인한 뒤의 이름 — sha256 + {@code .apk}.
     *
     * @param dir 저장 폴더
     * @param v   버전 정보
     * @return 파일
     */
    public static File doneFile(final File dir, final VersionInfo v) {
        return new File(dir, v.apkSha256 + ".apk");
    }

    /**
     * 검사를 마친 {@code .apk}를 만들어 낸다.
     *
     * <ol><li>이미 done이 있고 맞으면 바로 반환, 안 맞으면 지운다</li>
     * <li>{@code .apk.part}가 apk보다 크면 지우고, 남은 공간이 모자라면 {@code SPACE}로 멈춘다</li>
     * <li>{@code .apk.part} 끝에서 {@code Range}로 이어 받는다</li>
     * <li>다 받았으면 sha256 검사 → 안 맞으면 지우고 다시, 두 번째면 {@code DAMAGED}</li>
     * <li>받다가 {@code IOException} → 더 받았으면 idle=0, 아니면 idle+1, {@link #MAX_IDLE_TRIES}에
     *     이르면 {@code NETWORK}로 멈춘다</li>
     * </ol>
     *
     * @param v          버전 정보
     * @param dir        저장 폴더
     * @param freeBytes  지금 남은 공간(바이트). 알 수 없으면 음수 → 미리 확인을 통과시킨다
     * @param prog       진행 콜백
     * @param cancelable 멈추라는 신호가 오면 true
     * @return 검사를 마친 apk 파일
     * @throws UpdateException 공간 부족, 연결 끊김, sha 두 번 불일치, 멈춤
     */
    public File download(final VersionInfo v, final File dir, final long freeBytes,
                         final Progress prog, final AtomicBoolean cancelable)
            throws UpdateException {
        dir.mkdirs();
        final File done = doneFile(dir, v);
        final File part = partFile(dir, v);

        // 이미 됐다
        if (done.isFile()) {
            if (matches(done, v)) {
                log.line("apk: already downloaded " + done.getName());
                return done;
            }
            // A done file that fails the check is deleted, and work continues from any existing
            // part.
            done.delete();
        }

        // The current part length is the resume point.
        long gotB = part.isFile() ? part.length() : 0;
        if (gotB > v.apkSize) {
            part.delete(); // apk보다 큰 이어받기는 쓸 수 없다
            gotB = 0;
        }
        // 남은 크기 + 50 MB 여유
        final long need = (v.apkSize - gotB) + (50L << 20);
        // A negative freeBytes skips this check.
        if (freeBytes >= 0 && freeBytes < need) {
            throw new UpdateException(UpdateException.Kind.SPACE,
                    String.format("Not enough free space for the update: it needs %.0f MB.",
                            need / 1_000_000.0));
        }

        int mismatches = 0;
        int idle = 0;

        // The loop leaves only by return, by throw, or when the cancel flag is seen here, which
        // ends in CANCELLED below.
        while (cancelable == null || !cancelable.get()) {
            // The length is read again on every pass, because fetchRange may have emptied part or
            // rewritten it from zero.
            final long have = part.isFile() ? part.length() : 0;

            // ---- 채우기 (이미 다 받았으면 건너뛰고 sha만 검사한다) ----
            if (have < v.apkSize) {
                try {
                    fetchRange(v, part, have, prog, cancelable);
                } catch (IOException e) {
                    final long after = part.isFile() ? part.length() : 0;
                    if (after > have) {
                        idle = 0; // 조금이라도 더 받았으면 다시 센다
                    } else {
                        idle++;
                    }
                    log.line("apk: try failed at " + after + " of " + v.apkSize + " ( "
                            + e.getClass().getSimpleName() + ": " + e.getMessage()
                            + " ), idle " + idle);
                    if (idle >= MAX_IDLE_TRIES) {
                        throw new UpdateException(UpdateException.Kind.NETWORK,
                                "The download stopped: no connection.", e);
                    }
                    // 백오프: 1, 2, 4, 8, 16초, 최대 20초
                    final long wait = Math.min(20_000L, 1000L << Math.max(0, Math.min(idle - 1, 5)));
                    sleep(wait, cancelable);
                    continue; // sha를 검사하지 않고 바로 다시
                }
            }

            // ---- 다 받았다: sha256을 검사한다 ----
            if (part.length() != v.apkSize) {
                // This is reached when fetchRange returned early after emptying part. The next
                // pass fetches from byte 0.
                continue;
            }
            if (matches(part, v)) {
                // A failed rename leaves the verified part in place and reports SPACE.
                if (!part.renameTo(done)) {
                    throw new UpdateException(UpdateException.Kind.SPACE,
                            "Could not save the update file.");
                }
                log.line("apk: complete, sha256 ok, " + v.apkSize + " bytes");
                return done;
            }

            // sha 불일치: 이어붙이지 않고 처음부터 다시 받는다
            part.delete();
            // The count covers only this call. A second mismatch stops with DAMAGED.
            mismatches++;
            log.line("apk: sha256 mismatch ( try " + mismatches + " )");
            if (mismatches >= 2) {
                throw new UpdateException(UpdateException.Kind.DAMAGED,
                        "The downloaded update was damaged twice. Nothing was installed.");
            }
        }
        throw new UpdateException(UpdateException.Kind.CANCELLED, "Stopped.");
    }

    /**
     * Range 이어받기 한 번. 200이 오면(서버가 Range를 안 받는다) 처음부터 받는다.
     * {@code Content-Range}가 이상하거나 416이면 part를 비우고 돌아간다.
     */
    private void fetchRange(final VersionInfo v, final File part, final long gotB,
                            final Progress prog, final AtomicBoolean cancelable)
            throws IOException, UpdateException {
        final HttpURLConnection c = open(v.apkUrl);
        // A fresh start sends no Range, so a 200 is expected.
        if (gotB > 0) {
            c.setRequestProperty("Range", "bytes=" + gotB + "-");
        }
        long b = gotB;
        final int code = c.getResponseCode();
        if (code == 206) {
            // 시작 위치와 전체 크기가 맞는 범위만 이어 붙인다
            final String range = c.getHeaderField("Content-Range");
            // With gotB 1000 and apkSize 100000, a header like "bytes 1000-99999/100000" passes.
            if (range == null || !range.startsWith("bytes " + gotB + "-")
                    || !range.endsWith("/" + v.apkSize)) {
                c.disconnect();
                log.line("apk: unexpected Content-Range " + range + ", starting again");
                // Opening without append truncates part to zero length.
                new FileOutputStream(part).close(); // part를 비운다
                return;
            }
        } else if (code == 416) {
            // 범위를 받을 수 없다 — part를 비우고 처음부터
            c.disconnect();
            new FileOutputStream(part).close();
            return;
        } else if (code == 200) {
            if (gotB > 0) log.line("apk: server ignored Range, starting again");
            // A 200 body starts at byte 0, so part is opened without append below and overwritten.
            b = 0;
            // 서버가 알린 크기가 다르면 받기 전에 멈춘다
            final long cl = c.getContentLengthLong();
            // A length of -1 means unknown and skips this check.
            if (cl >= 0 && cl != v.apkSize) {
                c.disconnect();
                throw new UpdateException(UpdateException.Kind.DAMAGED,
                        "The update file on the server has the wrong size. Nothing was installed.");
            }
        } else {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        if (b > 0) log.line("apk: resume at " + b + " ( Range )");

        try (InputStream in = c.getInputStream();
             FileOutputStream out = new FileOutputStream(part, b > 0)) {
            final byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                b += n;
                // The chunk that would pass apkSize is not written, so part never grows beyond the
                // expected size.
                if (b > v.apkSize) {
                    throw new IOException("more bytes than the signed size");
                }
                out.write(buf, 0, n);
                if (prog != null) prog.at(b, v.apkSize);
                if (cancelable != null && cancelable.get()) {
                    // The sync puts the bytes received so far on disk before stopping, so the next
                    // call resumes from them.
                    out.getFD().sync(); // 여기까지 받은 것을 남겨 다음 번에 이어받는다
                    throw new UpdateException(UpdateException.Kind.CANCELLED, "Stopped.");
                }
            }
            out.getFD().sync();
        } finally {
            c.disconnect();
        }
        // A stream that ends early is an IOException, which download counts as a failed try and
        // retries.
        if (b < v.apkSize) {
            throw new IOException("connection ended at " + b);
        }
    }

    /**
     * {@code ms}에 {@link #waitScale}을 곱한 만큼 기다린다. 200ms마다 멈춤 신호를 본다.
     */
    private void sleep(long ms, final AtomicBoolean cancelable) throws UpdateException {
        // The compound assignment truncates back to long. For example 0.5 × 4000 gives 2000, and a
        // waitScale of 0 means no wait.
        ms *= waitScale;
        final long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            if (cancelable != null && cancelable.get()) {
                throw new UpdateException(UpdateException.Kind.CANCELLED, "Stopped.");
            }
            try {
                // Each nap is at most 200 ms and at least 1 ms, so a cancel is seen within about
                // 200 ms.
                Thread.sleep(Math.min(200, Math.max(1, until - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the wait ends early without throwing
                // CANCELLED.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * 파일이 버전 정보와 같은가(바이트 수 · sha256).
     *
     * @param file 확인할 파일
     * @param v    버전 정보
     * @return 파일이 있고 크기와 sha256이 같으면 true
     * @throws UpdateException 파일을 읽을 수 없을 때
     */
    public static boolean matches(final File file, final VersionInfo v) throws UpdateException {
        try {
            // The size is checked first, so a wrong-size file is never hashed. The comparison is
            // case-sensitive, so apkSha256 must be lowercase hex.
            return file.isFile() && file.length() == v.apkSize && sha256(file).equals(v.apkSha256);
        } catch (IOException e) {
            throw new UpdateException(UpdateException.Kind.DAMAGED,
                    "Could not read the update file.", e);
        }
    }

    /**
     * 파일의 SHA-256을 구한다(64KB씩 읽는다).
     *
     * @param file 파일
     * @return 64자 소문자 16진수
     * @throws IOException 읽기 실패
     */
    public static String sha256(final File file) throws IOException {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                final byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            final StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) {
                // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in
                // all.
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
