/*
 * The app's start on this machine: Robolectric plays the phone, the stand-in site plays the game's
 * servers. It publishes a few game files, launches PatchActivity as Android would, prints every
 * screen the app shows, taps Download when asked ( the player's part ) and ends when the app starts
 * android.app.NativeActivity.  Run: mvn test -Dtest=AppStart
 */
package com.rt.rancore.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rt.rancore.patch.android.PatchActivity;
import com.rt.rancore.stubs.Phone;
import com.rt.rancore.stubs.Publisher;
import com.rt.rancore.stubs.Site;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The site.dir property, or "target/site", is used only for its parent folder, normally
        // "target", where the game and site folders are made.
        File target = new File(System.getProperty("site.dir", "target/site")).getParentFile();
        File game = new File(target, "appstart-game");
        File site = new File(target, "appstart-site");
        write(new File(game, "data/maps/town.map"), "the town map");
        write(new File(game, "data/chars/hero.chr"), "the hero");
        write(new File(game, "sounds/theme.ogg"), "a theme tune");
        Publisher.release(game, new File(site, "patch"), 1, Map.of("server", Map.of("phone_open", true)), null);
        File apk = write(new File(site, "android/rancore-1.apk"), "the installed app");
        // This writes site/android/version.json for the app at versionCode 1, the file that
        // UpdateFlags.VERSION_URL points at.
        Publisher.appRelease(apk, new File(site, "android/version.json"),
                Map.of("package", "com.rt.rancore", "versionCode", 1L, "versionName", "1.0"));

        Site server = Site.start(8443, site);
        try {
            Phone.standard();
            // setup takes the activity through create, start and resume, as a launch would.
            ActivityController<PatchActivity> app = Robolectric.buildActivity(PatchActivity.class).setup();
            File log = new File(app.get().getFilesDir(), "patch.log");
            // shown counts the log lines already handled, so each line is printed once while the
            // log keeps growing.
            int shown = 0;
            boolean tapped = false;
            for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
                // Each pass moves the main looper's clock 100 ms to run posted work, then sleeps
                // 50 ms of real time so background downloads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                // Until the app creates its log there are no lines, and the loop simply polls
                // again.
                String[] lines = log.isFile() ? new String(Files.readAllBytes(log.toPath()),
                        StandardCharsets.UTF_8).split("\n") : new String[0];
                for (; shown < lines.length; shown++) {
                    int at = lines[shown].indexOf("screen: ");
                    // Only lines containing "screen: " are printed, starting from that marker.
                    if (at >= 0) System.out.println(lines[shown].substring(at));
                }
                Button download = find(app.get().getWindow().getDecorView(), "Download");
                // tapped limits the tap to the first time Download appears, even if the button
                // stays on screen.
                if (download != null && !tapped) {
                    tapped = true;
                    System.out.println("-- the player taps Download");
                    download.performClick();
                }
                // This takes the next Intent the activity started. A non-null one means the app
                // has handed over to the game, so the client files are listed with their hashes
                // and the test ends.
                Intent started = shadowOf(app.get()).getNextStartedActivity();
                if (started != null) {
                    System.out.println("started: " + started);
                    File client = new File(app.get().getFilesDir(), "client");
                    try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(client.toPath())) {
                        for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) all.filter(Files::isRegularFile)::iterator) {
                            System.out.println("  files/client/" + client.toPath().relativize(f)
                                    + " sha256 " + com.rt.rancore.patch.Patcher.sha256(f.toFile()));
                        }
                    }
                    return;
                }
            }
            // Reaching the two-minute deadline without a started activity fails the test.
            throw new AssertionError("the app did not start the game in two minutes");
        } finally {
            // The site is stopped on success and on failure alike.
            server.stop();
        }
    }

    /**
     * This creates missing parent folders, replaces any existing file, and returns the file so the
     * apk can be passed on.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * This is a depth-first search that returns the first visible Button whose text equals label.
     * Only the button's own visibility is checked, not its parents'.
     */
    private static Button find(View v, String label) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE
                && label.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }
}
