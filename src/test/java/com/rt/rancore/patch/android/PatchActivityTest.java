/*
 * Runs PatchActivity end to end under Robolectric against the site served by ActivityRun. The
 * scenarios cover the device check, copying bundled files, first install, an update on mobile
 * data, low space, the site being down, and app version rules from the index. Each one writes game
 * files with put, publishes a release, launches, then waits on screen text and clicks buttons.
 * fetched and bin read the site's request log to show which patch files were downloaded, and each
 * successful run ends by starting NativeActivity.
 */
package com.rt.rancore.patch.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.rt.rancore.patch.PatchState;
import com.rt.rancore.patch.Patcher;
import com.rt.rancore.stubs.Phone;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchActivityTest extends ActivityRun {

    private static final String FIRST = "The game files must be downloaded once.";

    /** Patch files fetched from the site. */
    private List<String> fetched() {
        // Keeps only patch file downloads from the request log; index, manifest and other requests
        // are left out.
        return site.requests.stream().filter(r -> r.startsWith("GET /patch/files/")).collect(Collectors.toList());
    }

    private String bin(String rel) throws Exception {
        // Patch files are named by the SHA-256 of their content, so two files with the same bytes
        // map to the same request.
        return "GET /patch/files/" + Patcher.sha256(new File(game, rel)) + ".bin";
    }

    /**
     * hero.chr and twin.chr hold the same text, so the four files need only three fetches, as
     * checked right after install. The index sets server.phone_open to true.
     */
    private void install() throws Exception {
        put(new File(game, "data/maps/town.map"), "the town map");
        put(new File(game, "data/chars/hero.chr"), "the hero");
        put(new File(game, "data/chars/twin.chr"), "the hero");
        put(new File(game, "sounds/old.ogg"), "an old tune");
        publish(1, Map.of("server", Map.of("phone_open", true)), null);
        launch(null);
        await(FIRST);
        click("Download");
        await("Ready.");
        assertEquals("android.app.NativeActivity", started().getComponent().getClassName());
    }

    @Test
    public void phoneCheckStopsOrNotes() throws Exception {
        put(new File(game, "a.pak"), "a");
        publish(1, null, null);
        // A Vulkan value of 0 means no Vulkan feature at all. Closing must finish the activity
        // before any /patch/ request is made.
        Phone.set(0, 8L << 30, true, 64L << 30);
        launch(null);
        await("needs Vulkan 1.3");
        click("Close");
        assertTrue(ctl.get().isFinishing());
        assertFalse(site.requests.toString(), site.requests.toString().contains("/patch/"));

        // 4 000 000 000 bytes is below 4 GiB, so the RAM note is shown. The first-download screen
        // still follows.
        Phone.set(Phone.VULKAN_1_3, 4_000_000_000L, true, 64L << 30);
        launch(null);
        await("This phone has 4 GB of RAM");
        await(FIRST);
    }

    @Test
    public void bundledFilesCopiedOncePerAppVersion() throws Exception {
        // The first launch copies data/bundled.txt into client/ and writes apk-files.version as 1.
        // A changed copy is kept while that marker still reads 1, and setting the marker to 0
        // makes the next launch copy the file again.
        String bundled = "bundled with the app\n";
        put(new File(game, "data/bundled.txt"), bundled);
        put(new File(game, "data/other.pak"), "other");
        publish(1, null, null);
        File copy = files("client/data/bundled.txt");
        launch(null);
        await("(1 files)");
        assertEquals(bundled, read(copy));
        assertEquals("1", read(files("apk-files.version")));

        put(copy, "changed");
        launch(null);
        await("to download");
        assertEquals("changed", read(copy));

        put(files("apk-files.version"), "0");
        launch(null);
        await("to download");
        assertEquals(bundled, read(copy));
    }

    @Test
    public void firstInstallThenUpdateOnMobileData() throws Exception {
        install();
        assertEquals(3, fetched().size());
        // twin.chr is checked in place of hero.chr; both come from the same blob, since they share
        // one hash.
        for (String rel : new String[] {"data/maps/town.map", "data/chars/twin.chr", "sounds/old.ogg"}) {
            assertEquals(Patcher.sha256(new File(game, rel)), Patcher.sha256(files("client/" + rel)));
        }
        assertTrue(PatchState.load(files("patch-state.json")).complete);
        // The game's pid is stored under rt_crash before the game is started. The crash screen
        // later matches exit records against it.
        assertEquals(Process.myPid(), app.getSharedPreferences("rt_crash", 0).getInt("game_pid", 0));

        // The update changes town.map, deletes old.ogg and adds a 53 000 000 byte big.pak, and the
        // manifest adds cver [5, 7]. Passing wifi false makes the network mobile data.
        put(new File(game, "data/maps/town.map"), "the new town map");
        new File(game, "sounds/old.ogg").delete();
        try (RandomAccessFile big = new RandomAccessFile(new File(game, "data/big.pak"), "rw")) {
            big.setLength(53_000_000);
        }
        publish(2, null, Map.of("cver", List.of(5L, 7L)));
        site.requests.clear();
        Phone.set(Phone.VULKAN_1_3, 8L << 30, false, 64L << 30);
        launch(null);
        await("An update is ready.");
        await("You are on mobile data");
        click("Download");
        await("Ready.");
        assertEquals("android.app.NativeActivity", started().getComponent().getClassName());
        // Only the two new or changed files are fetched. The unchanged ones are not downloaded
        // again, and the removed file is deleted from client/.
        assertEquals(List.of(bin("data/big.pak"), bin("data/maps/town.map")).stream().sorted().collect(Collectors.toList()),
                fetched().stream().sorted().collect(Collectors.toList()));
        assertEquals("the new town map", read(files("client/data/maps/town.map")));
        assertFalse(files("client/sounds/old.ogg").exists());
        // cVer.bin holds each cver value as a 4-byte little-endian int: 5 then 7.
        assertArrayEquals(new byte[] {5, 0, 0, 0, 7, 0, 0, 0}, java.nio.file.Files.readAllBytes(files("client/cVer.bin").toPath()));
    }

    @Test
    public void notEnoughSpaceBeforeAnyDownload() throws Exception {
        put(new File(game, "a.pak"), "a");
        publish(1, null, null);
        // With 100 000 000 bytes free, the space check fails before any patch file is fetched.
        Phone.set(Phone.VULKAN_1_3, 8L << 30, true, 100_000_000L);
        launch(null);
        await("Not enough free space.");
        assertTrue(fetched().isEmpty());
    }

    @Test
    public void siteDownAfterInstallStillPlays() throws Exception {
        install();
        // With the site stopped after a full install, the update check fails, but Play still
        // starts the game from the local files.
        site.stop();
        launch(null);
        await("Could not check for updates.");
        click("Play");
        assertEquals("android.app.NativeActivity", started().getComponent().getClassName());
    }

    @Test
    public void appVersionNamedByTheIndex() throws Exception {
        put(new File(game, "a.pak"), "a");
        // With min_required 2, the app is refused and offered an Update button. With only a newer
        // versionCode and versionName, the download goes ahead and the new version is offered
        // afterwards with Later.
        publish(1, Map.of("app", Map.of("versionCode", 2L, "min_required", 2L)), null);
        launch(null);
        await("This app version is too old to play.");
        assertNotNull(button("Update"));
        click("Close");
        assertTrue(ctl.get().isFinishing());

        publish(1, Map.of("app", Map.of("versionCode", 2L, "versionName", "1.1")), null);
        launch(null);
        await(FIRST);
        click("Download");
        await("A new app version (1.1) is ready.");
        click("Later");
        await("Ready.");
    }
}
