/*
 * Base class for the Robolectric PatchActivity tests. Each test gets fresh game and web folders,
 * the Site stub serving web on port 8443 and the Phone stub's standard setup; down() destroys any
 * launched activity, stops the site and restores the default uncaught-exception handler. Helpers
 * wait by repeatedly idling the looper and scanning either the "screen: " lines patch.log gained
 * since the last launch or the visible views, so tests check what a player would see.
 */
package com.rt.rancore.patch.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rt.rancore.stubs.Phone;
import com.rt.rancore.stubs.Publisher;
import com.rt.rancore.stubs.Site;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs PatchActivity as a player would: launch, wait for what the screen shows, tap buttons. */
abstract class ActivityRun {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Saved when the test object is built so down() can restore it if the run replaced it.
     */
    final Thread.UncaughtExceptionHandler handler0 = Thread.getDefaultUncaughtExceptionHandler();
    Application app;
    Site site;
    File game, web;
    ActivityController<PatchActivity> ctl;
    private long mark;

    @Before public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.standard();
        game = tmp.newFolder("game");
        web = tmp.newFolder("web");
        // Port 8443 is fixed here, unlike the free port other tests use.
        site = Site.start(8443, web);
    }

    @After public void down() {
        try {
            if (ctl != null) ctl.destroy();
        } finally {
            site.stop();
            Thread.setDefaultUncaughtExceptionHandler(handler0);
        }
    }

    File files(String rel) {
        return new File(app.getFilesDir(), rel);
    }

    static File put(File f, Object data) throws Exception {
        f.getParentFile().mkdirs();
        // byte[] data is written as is; anything else as the UTF-8 text of toString().
        Files.write(f.toPath(), data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    void publish(long version, Map<String, Object> index, Map<String, Object> manifest) throws Exception {
        Publisher.release(game, new File(web, "patch"), version, index, manifest);
    }

    PatchActivity launch(Intent intent) {
        File log = files("patch.log");
        // Records the log's length before launching so log() returns only what this launch wrote;
        // setup() creates, starts and resumes the activity.
        mark = log.length();
        ctl = Robolectric.buildActivity(PatchActivity.class, intent).setup();
        return ctl.get();
    }

    /** patch.log since the last launch. */
    String log() throws Exception {
        String all = files("patch.log").isFile() ? read(files("patch.log")) : "";
        // min guards against a log that became shorter than the mark.
        return all.substring((int) Math.min(mark, all.length()));
    }

    void idle() throws Exception {
        // Runs 100 ms of main-looper tasks, then sleeps briefly so background threads can
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(30);
    }

    /** Waits until a screen line of patch.log or a visible text holds s. */
    void await(String s) throws Exception {
        // Up to 200 s; each round idles first, so work the app posts to the main thread is seen.
        for (long end = System.currentTimeMillis() + 200_000; System.currentTimeMillis() < end; ) {
            idle();
            for (String line : log().split("\n")) {
                if (line.contains("screen: ") && line.contains(s)) return;
            }
            if (find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(s)) != null) return;
        }
        throw new AssertionError("never shown: " + s + "\n" + log());
    }

    Button button(String label) throws Exception {
        idle();
        // Returns null when no visible button has the label.
        return (Button) find(v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
    }

    void click(String label) throws Exception {
        Button b = null;
        // Up to 300 tries, each with an idle, since a button appears only after the screen
        // updates.
        for (int i = 0; i < 300 && (b = button(label)) == null; i++) { }
        assertNotNull("no button " + label, b);
        b.performClick();
        idle();
    }

    /** The next activity the app starts. */
    Intent started() throws Exception {
        // Polls up to 300 idles for an intent the activity started.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent it = shadowOf(ctl.get()).getNextStartedActivity();
            if (it != null) return it;
        }
        throw new AssertionError("nothing started\n" + log());
    }

    private View find(Predicate<View> p) {
        return find(ctl.get().getWindow().getDecorView(), p);
    }

    private static View find(View v, Predicate<View> p) {
        // Hidden views and their children are skipped, so only visible text and buttons count.
        if (!v.isShown()) return null;
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }
}
