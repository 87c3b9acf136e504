/*
 * End-to-end tests for Patcher against signed releases that the Publisher stub writes into a
 * folder the Site stub serves over HTTPS. Each test builds a release from files under game, runs
 * check() then apply() with a config aimed at its own folder, and inspects the resulting client
 * tree, the saved PatchState and the requests the site logged. The config uses a single zero retry
 * delay and no disk reserve, so failures surface at once. Cases cover incremental updates,
 * rejected manifests, space checks, cancelled and resumed downloads, corrupt data, selection rules
 * and state rebuilt from disk.
 */
package com.rt.rancore.patch;

import static org.junit.Assert.*;

import com.rt.rancore.patch.PatchException.Kind;
import com.rt.rancore.patch.android.ReleaseFlags;
import com.rt.rancore.stubs.Publisher;
import com.rt.rancore.stubs.Site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatcherTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Site site;
    private File game, route;

    /**
     * Like Runnable but allowed to throw, so fail() can wrap calls that raise PatchException.
     */
    interface Call { void run() throws Exception; }

    @Before public void up() throws Exception {
        File web = tmp.newFolder("site");
        // route is where Publisher writes each release; the fetcher reads it back under /patch.
        route = new File(web, "patch");
        game = tmp.newFolder("game");
        site = Site.start(0, web);
    }

    @After public void down() {
        site.stop();
    }

    /**
     * Config shared by the tests: test public key, client files under dir/client, scratch files
     * under dir/tmp, state in dir/patch-state.json, one retry delay of 0 ms, two tries per file
     * and no reserved disk space.
     */
    private Patcher.Config cfg(File dir) {
        Patcher.Config c = new Patcher.Config();
        c.fetcher = new HttpFetcher(List.of("https://127.0.0.1:" + site.port() + "/patch"), "test", 10000);
        c.pubKey = Ed25519.hex(ReleaseFlags.TEST_PUBKEY_HEX);
        c.root = new File(dir, "client");
        c.work = new File(dir, "tmp");
        c.stateFile = new File(dir, "patch-state.json");
        c.backoffMs = new long[]{0};
        c.triesPerFile = 2;
        c.reserveBytes = 0;
        return c;
    }

    /**
     * apply() is handed the Check that check() produced on the same Patcher.
     */
    private static Patcher.Check run(Patcher.Config c) throws PatchException {
        Patcher p = new Patcher(c);
        Patcher.Check k = p.check();
        p.apply(k);
        return k;
    }

    private void put(String rel, byte[] b) throws Exception {
        File f = new File(game, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha(byte[] b) throws Exception {
        return Patcher.toHex(Patcher.sha256().digest(b));
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Counts downloads of one content file, which the site stores by SHA-256 as files/<sha>.bin;
     * the list is locked while it is streamed.
     */
    private int gets(String sha) {
        synchronized (site.requests) {
            return (int) site.requests.stream().filter(r -> r.startsWith("GET /patch/files/" + sha + ".bin")).count();
        }
    }

    /**
     * Returns the kind of the PatchException thrown; returning normally fails the test.
     */
    private static Kind fail(Call r) throws Exception {
        try {
            r.run();
        } catch (PatchException e) {
            return e.kind;
        }
        throw new AssertionError("no PatchException");
    }

    /**
     * Relative paths of all regular files under root, with '/' separators on any platform.
     */
    private static Set<String> tree(File root) throws Exception {
        try (Stream<Path> s = Files.walk(root.toPath())) {
            return s.filter(Files::isRegularFile).map(p -> root.toPath().relativize(p).toString()
                    .replace(File.separatorChar, '/')).collect(Collectors.toSet());
        }
    }

    @Test
    public void releaseLandsThenUpdateChangesOnlyWhatDiffers() throws Exception {
        // b.txt and b2.txt share content, so one download serves both; cVer.bin is expected to be
        // written from the manifest's "cver" list rather than downloaded.
        put("a.txt", b("A1"));
        put("d/b.txt", b("same"));
        put("d/b2.txt", b("same"));
        put("c.txt", b("C"));
        put("old.txt", b("O"));
        put("cVer.bin", b("listed"));
        Publisher.release(game, route, 1, null, Map.of("cver", List.of(5L, 7L)));
        File dir = tmp.newFolder();
        Patcher.Config c = cfg(dir);
        run(c);
        assertEquals(Set.of("a.txt", "d/b.txt", "d/b2.txt", "c.txt", "old.txt", "cVer.bin"), tree(c.root));
        for (String r : List.of("a.txt", "d/b.txt", "d/b2.txt", "c.txt", "old.txt")) {
            assertEquals(r, Patcher.sha256(new File(game, r)), Patcher.sha256(new File(c.root, r)));
        }
        // A single GET covers the two files with identical content.
        assertEquals(1, gets(sha(b("same"))));
        assertEquals(0, gets(sha(b("listed"))));
        // The cver values 5 and 7, each as a little-endian 4-byte integer.
        assertArrayEquals(new byte[]{5, 0, 0, 0, 7, 0, 0, 0}, Files.readAllBytes(new File(c.root, "cVer.bin").toPath()));
        assertTrue(PatchState.load(c.stateFile).complete);

        put("a.txt", b("A2"));
        new File(game, "c.txt").delete();
        new File(game, "old.txt").delete();
        new File(game, "cVer.bin").delete();
        // Version 2: a.txt changes, c.txt, old.txt and cVer.bin leave the release, and old.txt is
        // also on the delete list.
        Publisher.release(game, route, 2, null, Map.of("delete", List.of("old.txt")));
        site.requests.clear();
        run(cfg(dir));
        // old.txt and c.txt are removed; cVer.bin stays on disk even though the new state does not
        // track it.
        assertEquals(Set.of("a.txt", "d/b.txt", "d/b2.txt", "cVer.bin"), tree(c.root));
        assertEquals("A2", text(new File(c.root, "a.txt")));
        assertEquals(1, gets(sha(b("A2"))));
        // Five requests in all for the second run, one of them the A2 download; the unchanged b
        // files are not fetched again.
        assertEquals(site.requests.toString(), 5, site.requests.size());
        PatchState st = PatchState.load(c.stateFile);
        assertTrue(st.complete);
        assertEquals(2, st.version);
        assertEquals(Set.of("a.txt", "d/b.txt", "d/b2.txt"), st.files.keySet());
    }

    @Test
    public void damagedListsAreRejected() throws Exception {
        put("a.txt", b("A"));
        Publisher.release(game, route, 1, null, null);
        File dir = tmp.newFolder();
        File mf = new File(route, "manifest.json");
        // Changing the version inside the signed manifest breaks its signature.
        Files.write(mf.toPath(), b(text(mf).replace("\"version\":1", "\"version\":9")));
        assertEquals(Kind.SIGNATURE, fail(() -> new Patcher(cfg(dir)).check()));
        // writeSigned signs whatever map it gets, so each following manifest passes the signature
        // and fails a later check: format 2 gives APP_TOO_OLD, a non-hex sha256 gives FORMAT and a
        // ".." path gives BAD_PATH.
        Publisher.writeSigned(mf, Map.of("format", 2L, "version", 1L, "files", Map.of()));
        assertEquals(Kind.APP_TOO_OLD, fail(() -> new Patcher(cfg(dir)).check()));
        Publisher.writeSigned(mf, Map.of("format", 1L, "files", Map.of("a.txt", Map.of("size", 1L, "sha256", "xyz"))));
        assertEquals(Kind.FORMAT, fail(() -> new Patcher(cfg(dir)).check()));
        Publisher.writeSigned(mf, Map.of("format", 1L, "files", Map.of("../x", Map.of("size", 1L, "sha256", sha(b("A"))))));
        assertEquals(Kind.BAD_PATH, fail(() -> new Patcher(cfg(dir)).check()));
        // None of the rejected checks created the client folder.
        assertFalse(new File(dir, "client").exists());
    }

    @Test
    public void downloadStopsResumesAndRecovers() throws Exception {
        // 1 MiB of seeded random data barely compresses, so the download is long enough to stop
        // midway.
        byte[] big = new byte[1 << 20];
        new Random(1).nextBytes(big);
        String bs = sha(big);
        put("big.bin", big);
        put("s.txt", b("B"));
        Publisher.release(game, route, 1, null, null);
        File packed = new File(route, "files/" + bs + ".bin");

        File dir = tmp.newFolder();
        Patcher.Config full = cfg(dir);
        // Reporting 10 bytes free makes the run fail with SPACE before the big file is fetched.
        full.space = f -> 10;
        assertEquals(Kind.SPACE, fail(() -> run(full)));
        assertEquals(0, gets(bs));

        Patcher.Config stop = cfg(dir);
        // Cancels once more than one byte is done; since s.txt alone is 1 byte, the big file is
        // then partly downloaded.
        stop.progress = (stage, done, total, df, tf) -> {
            if (stage.equals("download") && done > 1) stop.cancel.set(true);   // s.txt alone is 1 byte
        };
        assertEquals(Kind.CANCELLED, fail(() -> run(stop)));
        // The partial download is kept as <sha>.part in the work folder, longer than zero and
        // shorter than the packed file.
        File part = new File(stop.work, bs + ".part");
        long n = part.length();
        assertTrue(n + " of " + packed.length(), n > 0 && n < packed.length());
        site.requests.clear();
        Patcher.Config go = cfg(dir);
        run(go);
        // The resumed run asks for the rest with a range starting at the part's length, and
        // removes the .part file once the file is installed.
        assertTrue(site.requests.toString(), site.requests.contains("GET /patch/files/" + bs + ".bin bytes=" + n + "-"));
        assertEquals(bs, Patcher.sha256(new File(go.root, "big.bin")));
        assertFalse(part.exists());

        File dir2 = tmp.newFolder();
        Patcher.Config over = cfg(dir2);
        over.work.mkdirs();
        // A .part ten bytes longer than the packed file; the test expects a range request from
        // that length and still a correct big.bin and a complete state.
        byte[] longer = Files.readAllBytes(packed.toPath());
        longer = java.util.Arrays.copyOf(longer, longer.length + 10);
        Files.write(new File(over.work, bs + ".part").toPath(), longer);
        site.requests.clear();
        run(over);
        assertTrue(site.requests.contains("GET /patch/files/" + bs + ".bin bytes=" + longer.length + "-"));
        assertEquals(bs, Patcher.sha256(new File(over.root, "big.bin")));
        assertTrue(PatchState.load(over.stateFile).complete);

        // Replaces B's packed file with valid deflate data for "b", so it decompresses but its
        // hash does not match.
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(other)) {
            z.write(b("b"));
        }
        Files.write(new File(route, "files/" + sha(b("B")) + ".bin").toPath(), other.toByteArray());
        Patcher.Config bad = cfg(tmp.newFolder());
        bad.workers = 1;
        site.requests.clear();
        assertEquals(Kind.CORRUPT, fail(() -> run(bad)));
        // Two GETs, matching triesPerFile of 2, before CORRUPT is raised; big.bin still lands and
        // the state stays incomplete.
        assertEquals(2, gets(sha(b("B"))));
        assertEquals(Set.of("big.bin"), tree(bad.root));
        assertFalse(PatchState.load(bad.stateFile).complete);
    }

    @Test
    public void rulesPickTheFiles() throws Exception {
        put("keep.txt", b("K"));
        put("x.bak_2", b("X"));
        put("skip/a.txt", b("S"));
        put("snd/s.ogg", b("O"));
        // The exclude patterns drop x.bak_2 and skip/a.txt; files matching "later" are fetched
        // only when withSound is set.
        Map<String, Object> rules = Map.of("exclude", List.of("*.bak_*", "skip/*"), "later", List.of("snd/*"));
        // Index extras carry an os field; only the android entry is expected on the client.
        Map<String, Object> extra = Map.of(
                "win.txt", Map.of("size", 1L, "sha256", sha(b("K")), "os", "windows"),
                "and.txt", Map.of("size", 1L, "sha256", sha(b("K")), "os", "android"));
        // The manifest's delete list does not remove an index extra.
        Publisher.release(game, route, 1, Map.of("rules", rules, "extra", extra), Map.of("delete", List.of("and.txt")));
        File dir = tmp.newFolder();
        Patcher.Config c = cfg(dir);
        run(c);
        // and.txt is present with the content its sha256 names, taken from keep.txt's data.
        assertEquals(Set.of("keep.txt", "and.txt"), tree(c.root));
        assertEquals("K", text(new File(c.root, "and.txt")));
        Patcher.Config snd = cfg(dir);
        snd.withSound = true;
        // The run with sound adds snd/s.ogg and keeps the earlier files.
        run(snd);
        assertEquals(Set.of("keep.txt", "and.txt", "snd/s.ogg"), tree(c.root));
    }

    @Test
    public void damagedStateIsRebuiltFromTheDisk() throws Exception {
        put("a.txt", b("A"));
        put("b.txt", b("B"));
        Publisher.release(game, route, 1, null, null);
        File dir = tmp.newFolder();
        Patcher.Config c = cfg(dir);
        run(c);
        // Truncated JSON makes the state unreadable, and b.txt is changed on disk.
        Files.write(c.stateFile.toPath(), b("{\"version\":1,\"files\":{\"a.txt\":[1,"));
        Files.write(new File(c.root, "b.txt").toPath(), b("X"));
        Patcher p = new Patcher(cfg(dir));
        // Unreadable state loads as empty and incomplete.
        assertTrue(p.state().files.isEmpty());
        assertFalse(p.state().complete);
        // The files on disk are checked: a.txt still matches and is skipped, so only b.txt is to
        // be fetched.
        Patcher.Check k = p.check();
        assertEquals(List.of("b.txt"), k.todo.stream().map(f -> f.rel).collect(Collectors.toList()));
        p.apply(k);
        assertEquals("B", text(new File(c.root, "b.txt")));
        PatchState st = PatchState.load(c.stateFile);
        assertTrue(st.complete);
        assertEquals(Set.of("a.txt", "b.txt"), st.files.keySet());
    }
}
