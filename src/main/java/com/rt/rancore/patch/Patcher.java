package com.rt.rancore.patch;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.SSLException;

/**
 * Checks the game files against the signed update lists and downloads what differs. All heavy
 * work in here is blocking, call it from a background thread.
 */
public final class Patcher {

    /** The Ed25519 public key the update lists are signed with, as hex. */
    public static final String LIVE_PUBKEY_HEX =
            "2ae414f3c13f8cb8eac1f85cc50d656493649b5c8bd88df60897c4f7e2495cd0";

    public static final class Config {
        public byte[] pubKey = Ed25519.hex(LIVE_PUBKEY_HEX);
        public Fetcher fetcher;
        public File root;
        public File stateFile;
        public File work;             // resumable .part downloads
        public boolean withSound = false;
        /** Parallel downloads; at least one is used. */
        public int workers = 3;
        /** Failed tries per file before the error reaches the user, who then has to press Retry */
        public int triesPerFile = 8;
        /**
         * Milliseconds per failed attempt. Attempts beyond the table reuse the last entry.
         */
        public long[] backoffMs = {1000, 2000, 5000, 10000, 20000, 40000};
        /** Free space kept in reserve on top of the download (300 MB) */
        public long reserveBytes = 300L * 1024 * 1024;
        public Space space = f -> f.getUsableSpace();
        public Progress progress = (stage, doneBytes, totalBytes, doneFiles, totalFiles) -> {};
        /**
         * apply sets this itself when a group fails, and nothing here clears it.
         */
        public AtomicBoolean cancel = new AtomicBoolean(false);
        public Consumer<String> log = s -> {};
    }

    public interface Progress {
        void update(String stage, long doneBytes, long totalBytes, int doneFiles, int totalFiles);
    }

    /** Free space of the volume containing the given folder */
    public interface Space {
        long free(File file);
    }

    private final Config cfg;
    private final PatchState state;

    public Patcher(Config cfg) {
        this.cfg = cfg;
        // The state is loaded once, when the Patcher is built.
        this.state = PatchState.load(cfg.stateFile);
    }

    public PatchState state() {
        return state;
    }

    // ---- Step 1: fetch and verify the index and the manifest --------------------------------

    /**
     * Verify raw bytes against their .sig before any field of the content is read: a payload
     * that fails verification never reaches the JSON parser, regardless of what it parses to.
     * Returns the parsed body of a trusted, format 1 file.
     */
    public static Map<String, Object> verifyAndParse(byte[] bytes, byte[] sigBytes, byte[] pubKey)
            throws PatchException {
        byte[] sig;
        try {
            // Whitespace around the Base64 text, such as a trailing newline, is trimmed before
            // decoding.
            sig = Base64.getDecoder().decode(new String(sigBytes,
                    StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException e) {
            // Bad encoding and a failed check share the SIGNATURE kind, so fetchSigned refetches
            // in both cases.
            throw new PatchException(PatchException.Kind.SIGNATURE,
                    "The update list has no valid signature. Nothing was installed.");
        }
        if (!Ed25519.verify(pubKey, bytes, sig)) {
            throw new PatchException(PatchException.Kind.SIGNATURE,
                    "The update list has no valid signature. Nothing was installed.");
        }
        Map<String, Object> json;
        try {
            json = MiniJson.parseObject(new String(bytes, StandardCharsets.UTF_8));
            Object format = json.get("format");
            // A missing, non-integer or different format means APP_TOO_OLD. This PatchException
            // passes the catch below unchanged.
            if (!(format instanceof Long) || (Long) format != 1L) {
                throw new PatchException(PatchException.Kind.APP_TOO_OLD,
                        "This app is too old for the update server. Please install the new RAN DESSERT app.");
            }
        } catch (IllegalArgumentException e) {
            // A parse error in signed content is FORMAT and is not refetched by fetchSigned.
            throw new PatchException(PatchException.Kind.FORMAT,
                    "The update list is damaged. Please try again later.");
        }
        return json;
    }

    /** Fetch entire raw bytes (index, manifest, sig). Metadata only, so it is safe to buffer. */
    private byte[] fetchBytes(String rel, long sizeLimit) throws PatchException {
        int attemptsThisRoute = 0;
        while (true) {
            checkCancel();
            try {
                Fetcher.Response resp = cfg.fetcher.get(rel, 0);
                try (InputStream in = resp.body) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(
                            resp.total > 0 && resp.total < sizeLimit ? (int) resp.total : 65536);
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Checked after each chunk, so up to one 64 KiB buffer past the limit is
                        // read first. This error is not an IOException and is not retried.
                        if (out.size() > sizeLimit) {
                            throw new PatchException(PatchException.Kind.FORMAT,
                                    "The update list is too big. Please try again later.");
                        }
                    }
                    // A negative total skips this check. A length other than the announced one
                    // counts as a network failure and is retried.
                    if (resp.total >= 0 && out.size() != resp.total) {
                        throw new IOException("short read " + out.size() + " of " + resp.total);
                    }
                    return out.toByteArray();
                }
            } catch (IOException e) {
                cfg.log.accept("fetch " + rel + " on " + cfg.fetcher.route() + ": " + e);
                attemptsThisRoute++;
                // The triesPerFile-th failure becomes the user's error. Each earlier failure
                // switches route and waits.
                if (attemptsThisRoute >= cfg.triesPerFile) {
                    throw netFail(e);
                }
                cfg.fetcher.nextRoute();
                sleep(attemptsThisRoute);
            }
        }
    }

    /**
     * Read one signed file of the server protocol (android/android or manifest): both the .json
     * and its .sig, verified before any field of the content is read. A failed signature makes
     * the whole pair worthless, so the pair is fetched again as one unit on the next route, up to
     * three times; any other error is passed on at once.
     */
    public Map<String, Object> fetchSigned(String base) throws PatchException {
        PatchException lastSigError = null;
        // Both files are fetched again each time, since a mismatch cannot show which of the two is
        // wrong.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Caps the list at 64 MiB and the signature at 4 KiB.
            byte[] jsonBytes = fetchBytes(base + ".json", 64L * 1024 * 1024);
            byte[] sigBytes = fetchBytes(base + ".sig", 4096);
            try {
                return verifyAndParse(jsonBytes, sigBytes, cfg.pubKey);
            } catch (PatchException e) {
                if (e.kind != PatchException.Kind.SIGNATURE) {
                    throw e;
                }
                lastSigError = e;
                cfg.fetcher.nextRoute();
                sleep(1);
            }
        }
        throw lastSigError;
    }

    // ---- Step 2: the target set --------------------------------------------------------------

    /**
     * Resolve a listed relative path under root. Empty, absolute, backslash and drive paths and
     * empty, "." or ".." parts are rejected, so a listed path cannot escape the game folder.
     */
    public static File safePath(File root, String rel) throws PatchException {
        // ":" rejects drive forms such as "C:x" and any other name that contains a colon.
        boolean bad = rel.isEmpty() || rel.startsWith("/") || rel.contains("\\") || rel.contains(":");
        if (!bad) {
            // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are rejected as well as
            // "a/../b".
            for (String seg : rel.split("/", -1)) {
                if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) {
                    bad = true;
                    break;
                }
            }
        }
        if (bad) {
            throw new PatchException(PatchException.Kind.BAD_PATH,
                    "The update list has a bad file name. Nothing was installed.");
        }
        // Listed paths use "/" only and get the platform separator here.
        return new File(root, rel.replace('/', File.separatorChar));
    }

    static void addAll(Map<String, FileEntry> dict, Object node, File root)
            throws PatchException {
        // An absent section adds nothing. A present section that is not an object is rejected.
        if (node == null) {
            return;
        }
        if (!(node instanceof Map)) {
            throw new PatchException(PatchException.Kind.FORMAT,
                    "The update list is damaged. Please try again later.");
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            String rel = (String) e.getKey();
            safePath(root, rel); // reject malformed paths before touching any file operations
            // A later put replaces an earlier one, so manifest files override index base entries
            // with the same path.
            dict.put(rel, FileEntry.from(rel, e.getValue()));
        }
    }

    /**
     * The target set: index base + manifest files - manifest delete + index extra, filtered by
     * the rules. The manifest deletes apply before the index extras are added, so an extra entry
     * is never removed by them.
     */
    public static Map<String, FileEntry> targetSet(Map<String, Object> index,
            Map<String, Object> manifest, Rules rules, File root) throws PatchException {
        // Sorted by path, so checking and downloading run in a fixed order.
        Map<String, FileEntry> t = new TreeMap<>();
        addAll(t, index.get("base"), root);
        addAll(t, manifest.get("files"), root);
        Object del = manifest.get("delete");
        if (del instanceof List) {
            for (Object d : (List<?>) del) {
                if (d instanceof String) {
                    // Only string entries remove anything. They act on base and files entries,
                    // never on extras.
                    t.remove(d);
                }
            }
        }
        addAll(t, index.get("extra"), root);
        Map<String, FileEntry> filtered = new TreeMap<>();
        for (FileEntry fe : t.values()) {
            if (rules.wanted(fe)) {
                filtered.put(fe.rel, fe);
            }
        }
        return filtered;
    }

    // ---- Step 3: check against the disk -----------------------------------------------------

    public static final class Check {
        public Map<String, Object> index;
        public Map<String, Object> manifest;
        public long indexVersion;
        public long manifestVersion;
        public Rules rules;
        public Map<String, FileEntry> target = new TreeMap<>();
        public long targetBytes;
        public List<FileEntry> todo = new ArrayList<>();
        public long todoBytes;
        public long[] cver;              // null = cVer.bin untouched
        public List<String> deletes = new ArrayList<>();
    }

    /**
     * Fetch and verify the index and the manifest and build the plan against the disk. Checked
     * files are remembered in PatchState.
     */
    public Check check() throws PatchException {
        Check c = new Check();
        c.index = fetchSigned("android/android");
        c.manifest = fetchSigned("manifest");
        return plan(c);
    }

    public Check plan(Check c) throws PatchException {
        // A missing or different kind is rejected as damaged.
        if (!"ran-android-index".equals(c.index.get("kind"))) {
            throw new PatchException(PatchException.Kind.FORMAT,
                    "The update list is damaged. Please try again later.");
        }
        // A missing or non-integer version counts as 0.
        c.indexVersion = c.index.get("version") instanceof Long ? (Long) c.index.get("version") : 0;
        c.manifestVersion = c.manifest.get("version") instanceof Long
                ? (Long) c.manifest.get("version") : 0;
        c.rules = Rules.fromIndex(c.index.get("rules"), cfg.withSound);
        c.target = targetSet(c.index, c.manifest, c.rules, cfg.root);

        // with a cver in the manifest, cVer.bin is written from it instead of downloaded
        Object cver = c.manifest.get("cver");
        if (cver instanceof List && ((List<?>) cver).size() == 2) {
            // cVer.bin leaves the target as soon as cver is a two-element list, so it is neither
            // checked nor downloaded.
            c.target.remove("cVer.bin");
        }

        Object del = c.manifest.get("delete");
        if (del instanceof List) {
            for (Object d : (List<?>) del) {
                if (d instanceof String) {
                    // Each delete path is validated here, so one bad entry fails the whole plan
                    // before anything is touched. A path still in the target ( an index extra )
                    // is kept.
                    safePath(cfg.root, (String) d);
                    if (!c.target.containsKey(d)) c.deletes.add((String) d);
                }
            }
        }

        // installed files that are no longer in the target set get deleted too
        synchronized (state) {
            for (String rel : new ArrayList<>(state.files.keySet())) {
                // Paths already listed are skipped, so each path is deleted once.
                if (!c.target.containsKey(rel) && !c.deletes.contains(rel)) {
                    c.deletes.add(rel);
                }
            }
        }

        cver = c.manifest.get("cver");
        if (cver instanceof List && ((List<?>) cver).size() == 2
                && ((List<?>) cver).get(0) instanceof Long && ((List<?>) cver).get(1) instanceof Long) {
            c.cver = new long[]{(Long) ((List<?>) cver).get(0), (Long) ((List<?>) cver).get(1)};
        }

        int i = 0;
        int n = c.target.size();
        for (FileEntry fe : c.target.values()) {
            checkCancel();
            c.targetBytes += fe.size;
            // Reports on every 64th file, starting with the first. The update after the loop
            // always reports n of n.
            if ((i & 63) == 0) {
                cfg.progress.update("check", i + 1, n, i + 1, n);
            }
            i++;
            File f = safePath(cfg.root, fe.rel);
            if (!f.isFile() || f.length() != fe.size) {
                c.todo.add(fe);
                c.todoBytes += fe.size;
                continue;
            }
            // Size, modification time and sha all match the recorded values, so the file is not
            // hashed again.
            if (state.known(fe.rel, fe.size, f.lastModified(), fe.sha256)) {
                continue;
            }
            String disk;
            try {
                disk = sha256(f);
            } catch (IOException e) {
                throw ioFail(e);
            }
            if (disk.equals(fe.sha256)) {
                // Recording the current modification time lets the next check skip this file.
                state.put(fe.rel, fe.size, f.lastModified(), disk);
            } else {
                c.todo.add(fe);
                c.todoBytes += fe.size;
            }
        }
        cfg.progress.update("check", n, n, n, n);
        try {
            state.save();
        } catch (IOException e) {
            throw ioFail(e);
        }
        return c;
    }

    // ---- Step 4: the update itself ----------------------------------------------------------

    /**
     * What the plan needs in free space: the changed bytes, twice the largest single file as
     * headroom, and the configured reserve.
     */
    public long spaceNeeded(Check c) {
        long maxFile = 0;
        for (FileEntry fe : c.todo) {
            maxFile = Math.max(maxFile, fe.size);
        }
        // Example: 1 GB to fetch, largest file 200 MB, default reserve: 1,000,000,000 +
        // 400,000,000 + 314,572,800 bytes. The doubling covers the time when a group's .part and
        // its .rdpart exist together.
        return c.todoBytes + maxFile * 2 + cfg.reserveBytes;
    }

    /**
     * Download the planned files, delete the listed files and write cVer.bin. PatchState stays
     * "complete=false" until the very end.
     * @throws PatchException SPACE with the amount to free, CORRUPT, CANCELLED, NETWORK, IO
     */
    public void apply(Check c) throws PatchException {
        // With nothing to download the space check is skipped, so deletes and cVer.bin still apply
        // on a full volume.
        if (!c.todo.isEmpty()) {
            cfg.root.mkdirs();
            long free = cfg.space.free(cfg.root);
            long need = spaceNeeded(c);
            if (free < need) {
                // GB here means 10^9 bytes, so a need of 1,500,000,000 prints as 1.5.
                throw new PatchException(PatchException.Kind.SPACE, String.format(
                        "Not enough free space on the phone. The game needs %.1f GB more; "
                        + "%.1f GB is free. Free some space and press Retry.",
                        need / 1e9, free / 1e9));
            }
        }
        // Cleared before any file changes. Only the final save below marks the state complete
        // again.
        state.complete = false;
        cfg.work.mkdirs();

        // group by content sha: each sha is downloaded once and copied to its other paths
        Map<String, List<FileEntry>> bySha = new LinkedHashMap<>();
        for (FileEntry fe : c.todo) {
            bySha.computeIfAbsent(fe.sha256, k -> new ArrayList<>()).add(fe);
        }
        long totalBytes = c.todoBytes;
        int totalFiles = c.todo.size();
        AtomicLong doneBytes = new AtomicLong();
        AtomicInteger doneFiles = new AtomicInteger();
        AtomicLong lastSave = new AtomicLong(System.currentTimeMillis());
        cfg.progress.update("download", 0, totalBytes, 0, totalFiles);

        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, cfg.workers));
        List<Future<?>> futures = new ArrayList<>();
        final AtomicBoolean failed = new AtomicBoolean(false);
        try {
            for (List<FileEntry> group : bySha.values()) {
                // Returning null makes the lambda a Callable. That lets the checked PatchException
                // and the IOException from save reach the Future.
                futures.add(pool.submit(() -> {
                    // Once a group fails or a cancel is set, queued groups end without doing any
                    // work.
                    if (failed.get() || cfg.cancel.get()) {
                        return null;
                    }
                    try {
                        fetchGroup(group, doneBytes, totalBytes, doneFiles, totalFiles);
                    } catch (PatchException e) {
                        failed.set(true);
                        throw e;
                    }
                    long now = System.currentTimeMillis();
                    // Saves at most about every 3 s across all workers, so files already verified
                    // outlive a crash.
                    if (now - lastSave.get() > 3000) {
                        lastSave.set(now);
                        state.save();
                    }
                    return null;
                }));
            }
            PatchException perror = null;
            for (Future<?> ff : futures) {
                try {
                    ff.get();
                } catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    // Only the first error is reported. Later ones are mostly the CANCELLED that
                    // follows it.
                    if (perror == null) {
                        // A cause that is not a PatchException, such as an IOException from save,
                        // is reported as an IO error.
                        perror = cause instanceof PatchException ? (PatchException) cause : ioFail(cause);
                    }
                    // Running groups stop at their next chunk or loop turn instead of finishing.
                    cfg.cancel.set(true);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    if (perror == null) {
                        perror = new PatchException(PatchException.Kind.CANCELLED, "The update was stopped.");
                    }
                }
            }
            if (perror != null) {
                throw perror;
            }
            // A cancel that raised no group error still stops here, before anything is deleted.
            checkCancel();
        } finally {
            // Interrupts workers that are still blocked. The state is saved even on failure, so
            // the next check does not hash verified files again.
            pool.shutdownNow();
            try {
                state.save();
            } catch (IOException e) { /* best effort */ }
        }
        cfg.progress.update("finish", totalBytes, totalBytes, totalFiles, totalFiles);

        // deletes and the cVer.bin write, after the downloads
        for (String rel : c.deletes) {
            File f = safePath(cfg.root, rel);
            // A failed delete is only logged. The path is forgotten in the state either way, and a
            // missing file is simply forgotten.
            if (f.isFile() && !f.delete()) {
                cfg.log.accept("could not delete " + rel);
            }
            state.forget(rel);
        }
        // Written after the deletes because cVer.bin leaves the target when cver is listed, so it
        // may be on the delete list. Writing it first would get it deleted.
        if (c.cver != null) {
            byte[] b = new byte[8];
            // Each value is cut to its low 32 bits and stored little-endian, 8 bytes in all.
            // Example: cver [5, 7] gives 05 00 00 00 07 00 00 00.
            putIntLe(b, 0, (int) c.cver[0]);
            putIntLe(b, 4, (int) c.cver[1]);
            try {
                Files.write(new File(cfg.root, "cVer.bin").toPath(), b);
            } catch (IOException e) {
                throw ioFail(e);
            }
        }
        state.version = c.manifestVersion;
        state.indexVersion = c.indexVersion;
        // Set only after the downloads, the deletes and cVer.bin have all succeeded.
        state.complete = true;
        try {
            state.save();
        } catch (IOException e) {
            throw ioFail(e);
        }
        cleanWork(c);
    }

    /**
     * Download one content group (files sharing a content sha): the packed file is fetched into a
     * resumable .part in the work folder, inflated and checked against its sha, then copied to
     * every path of the group. A body that fails its check is fetched again once; a second
     * failure is fatal. Byte progress advances proportionally as data arrives, then snaps to the
     * exact group size once it is done.
     */
    private void fetchGroup(List<FileEntry> group, AtomicLong doneBytes, long totalBytes,
            AtomicInteger doneFiles, int totalFiles) throws PatchException {
        FileEntry first = group.get(0);
        // The part is named by content sha. An interrupted download resumes across runs, and one
        // part serves every path of the group.
        File part = new File(cfg.work, first.sha256 + ".part");
        int corruptions = 0;
        int failures = 0;
        long credited = 0;
        while (true) {
            checkCancel();
            long beforeAttempt = 0;
            long written = 0;
            try {
                if (part.isFile()) {
                    beforeAttempt = part.length();
                }
                Fetcher.Response resp = cfg.fetcher.get(
                        "files/" + first.sha256 + ".bin", beforeAttempt);
                try (InputStream in = resp.body) {
                    // the range was not honoured: start the part over
                    if (resp.start != beforeAttempt) {
                        beforeAttempt = 0;
                    }
                    long done = beforeAttempt;
                    try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                        // Truncating to the start offset drops any bytes past it, including a
                        // whole stale part when the body starts over.
                        raf.setLength(beforeAttempt);
                        raf.seek(beforeAttempt);
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            // Checked per chunk, so a cancel stops a large body midway. The part
                            // is kept for a later resume.
                            if (cfg.cancel.get()) {
                                throw new PatchException(PatchException.Kind.CANCELLED,
                                        "The update was stopped. Press Retry to go on.");
                            }
                            raf.write(buf, 0, n);
                            written += n;
                            done += n;
                            if (resp.total > 0) {
                                // Maps packed bytes received onto the unpacked size the entry
                                // lists, since resp.total counts the packed body. Example: size 10
                                // MB, total 4 MB and 1 MB received credit 2.5 MB. The credit only
                                // ever rises, so a restarted body never moves the bar back.
                                long cap = Math.min(first.size, first.size * done / resp.total);
                                if (cap > credited) {
                                    doneBytes.addAndGet(cap - credited);
                                    credited = cap;
                                }
                                cfg.progress.update("download", doneBytes.get(), totalBytes, doneFiles.get(), totalFiles);
                            }
                        }
                        // a body that ended before the listed total is not a finished file
                        if (resp.total > 0 && done != resp.total) {
                            throw new IOException("connection ended at " + done + " of " + resp.total);
                        }
                    }
                }
                File dest = safePath(cfg.root, first.rel);
                // Inflating into a .rdpart beside dest means dest is only replaced, by a move
                // within its folder, with content whose sha has already matched.
                File staged = new File(dest.getPath() + ".rdpart");
                dest.getParentFile().mkdirs();
                String disk;
                try {
                    disk = inflateTo(part, staged, first.size);
                } catch (IOException | DataFormatException e) {
                    disk = "bad:" + e; // corrupted transfer, same treatment
                }
                // The "bad:" text contains a colon, so it never equals a hex sha and takes the
                // refetch path.
                if (!disk.equals(first.sha256)) {
                    staged.delete();
                    // The part goes too, so the next try fetches the body from byte 0 instead of
                    // resuming damaged data.
                    part.delete();
                    cfg.log.accept("corrupt " + first.rel + " (" + disk + "), fetching again");
                    if (++corruptions >= 2) {
                        throw new PatchException(PatchException.Kind.CORRUPT,
                                "A downloaded file was damaged twice (" + first.rel + "). Press Retry.");
                    }
                    // the part is gone, so take back the progress credited for it
                    if (credited > 0) {
                        doneBytes.addAndGet(-credited);
                        credited = 0;
                    }
                    continue;
                }
                Path stagedPath = staged.toPath();
                // copy the checked file to the group's other paths, then move it into place
                for (int gi = 1; gi < group.size(); gi++) {
                    File peer = safePath(cfg.root, group.get(gi).rel);
                    peer.getParentFile().mkdirs();
                    File peerStaged = new File(peer.getPath() + ".rdpart");
                    // Each peer is filled through its own .rdpart and a move, so a peer path never
                    // holds a half-copied file.
                    Files.copy(stagedPath, peerStaged.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(peerStaged.toPath(), peer.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    state.put(group.get(gi).rel, first.size, peer.lastModified(), first.sha256);
                }
                // The staged file is moved last because it is the source of the peer copies above.
                Files.move(stagedPath, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                state.put(first.rel, first.size, dest.lastModified(), first.sha256);
                part.delete();
                // Snap the whole group's progress to exact.
                doneBytes.addAndGet(group.size() * first.size - credited);
                doneFiles.addAndGet(group.size());
                cfg.progress.update("download", doneBytes.get(), totalBytes, doneFiles.get(), totalFiles);
                return;
            } catch (IOException e) {
                cfg.log.accept("download " + first.rel + " on " + cfg.fetcher.route() + ": "
                        + e + (written > 0 ? " (after " + written + " bytes, not counted)" : ""));
                // A 416 answer rejects the requested start offset. Dropping the part makes the
                // next try ask from byte 0.
                if (e instanceof HttpFetcher.HttpStatus && ((HttpFetcher.HttpStatus) e).code == 416) part.delete();
                // Data that arrived on this try does not count towards triesPerFile and keeps the
                // route. The next try resumes from the part's new length.
                if (written > 0) {
                    continue;       // data arrived on this try: go again without counting a failure
                }
                if (++failures >= cfg.triesPerFile) {
                    throw netFail(e);
                }
                cfg.fetcher.nextRoute();
                sleep(failures);
            }
        }
    }

    /** zlib-inflate a packed container file to dest, verifying the unpacked size. Returns sha256. */
    static String inflateTo(File packed, File dest, long expectedSize)
            throws IOException, DataFormatException {
        MessageDigest md = sha256();
        Inflater inflater = new Inflater();
        try (InputStream in = new FileInputStream(packed);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(dest), 65536)) {
            byte[] inBuf = new byte[65536];
            byte[] outBuf = new byte[65536];
            long total = 0;
            // The loop stops at the end of the zlib stream. Bytes after it in the packed file are
            // neither read nor checked.
            while (!inflater.finished()) {
                if (inflater.needsInput()) {
                    int n = in.read(inBuf);
                    // The packed file ended before the zlib stream did, which is treated as
                    // corrupt data.
                    if (n < 0) {
                        throw new DataFormatException("packed data ended early");
                    }
                    inflater.setInput(inBuf, 0, n);
                }
                int produced = inflater.inflate(outBuf);
                // A stream that asks for a preset dictionary cannot be inflated here.
                if (produced == 0 && inflater.needsDictionary()) {
                    throw new DataFormatException("dictionary");
                }
                total += produced;
                // Checked before the chunk is written, so dest never grows past expectedSize
                // however far the packed data expands.
                if (total > expectedSize) {
                    throw new DataFormatException("bigger than listed");
                }
                md.update(outBuf, 0, produced);
                out.write(outBuf, 0, produced);
            }
            if (total != expectedSize) {
                throw new DataFormatException("size " + total + " instead of " + expectedSize);
            }
            return toHex(md.digest());
        } finally {
            // Frees the inflater's native memory, also when inflating throws.
            inflater.end();
        }
    }

    private void cleanWork(Check c) {
        File[] files = cfg.work.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().endsWith(".part")) {            // leftovers from cancelled attempts
                f.delete();
            }
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    public static String sha256(File f) throws IOException {
        MessageDigest md = sha256();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return toHex(md.digest());
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Java platform has it
        }
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Lowercase hex with two digits per byte. The equals comparisons with listed shas are
            // case-sensitive.
            sb.append(Character.forDigit((x >> 4) & 0xF, 16))
                    .append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    private static void putIntLe(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private void checkCancel() throws PatchException {
        if (cfg.cancel.get()) {
            throw new PatchException(PatchException.Kind.CANCELLED,
                    "The update was stopped. Press Retry to go on.");
        }
    }

    private void sleep(int attempt) {
        // Attempt k waits backoffMs[k-1], capped at the last entry. With the defaults, attempt 1
        // waits 1 s and attempt 8 waits 40 s. An empty table means no wait.
        long ms = cfg.backoffMs.length == 0 ? 0
                : cfg.backoffMs[Math.max(0, Math.min(attempt, cfg.backoffMs.length) - 1)];
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and keeps the interrupt flag set.
            Thread.currentThread().interrupt();
        }
    }

    /** The network error for the user, naming the kind of failure that happened */
    static PatchException netFail(Throwable cause) {
        String text;
        if (cause instanceof UnknownHostException) {
            text = "The download stopped: the phone could not look up the update server. "
                    + "Check your internet connection and press Retry.";
        } else if (cause instanceof SocketTimeoutException) {
            text = "The download stopped: the update server did not answer in time. "
                    + "Check your internet connection and press Retry.";
        } else if (cause instanceof SSLException) {
            text = "The download stopped: the secure connection failed. Check that the date "
                    + "and time of the phone are right, then press Retry.";
        } else if (cause instanceof HttpFetcher.HttpStatus) {
            text = "The download stopped: the update server answered with an error (" +
                    ((HttpFetcher.HttpStatus) cause).code + "). Please try again later.";
        } else {
            text = "The download stopped: the update server could not be reached. "
                    + "Check your internet connection and press Retry.";
        }
        return new PatchException(PatchException.Kind.NETWORK, text, cause);
    }

    static PatchException ioFail(Throwable cause) {
        return new PatchException(PatchException.Kind.IO,
                "The game files could not be written on the phone. "
                        + "Check the free space and press Retry.", cause);
    }
}
