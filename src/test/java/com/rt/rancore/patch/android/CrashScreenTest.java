/*
 * Drives PatchActivity under Robolectric through three crash paths: a crash code passed in the
 * launch intent, a native game crash found in the ActivityManager exit records, and a second Java
 * crash soon after a first. State passes between launches through the rt_crash shared preferences
 * (game_pid, game_ms, java_crash_ms, pending) and through files such as crash/last.txt and
 * safe_gfx.txt. The launch, await, click and file helpers, and the site and game fields, are
 * inherited from ActivityRun.
 */
package com.rt.rancore.patch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest extends ActivityRun {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("rt_crash", Context.MODE_PRIVATE);
    }

    private Intent crashed(String code) {
        return new Intent(app, PatchActivity.class).putExtra("crash_code", code);
    }

    /** One protobuf field: a varint ( Integer ) or length-delimited ( String, byte[] ). */
    private static byte[] pb(int field, Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (parts[0] instanceof Integer) {
            varint(o, field << 3);
            varint(o, (Integer) parts[0]);
            return o.toByteArray();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object p : parts) body.writeBytes(p instanceof String ? ((String) p).getBytes(StandardCharsets.UTF_8) : (byte[]) p);
        varint(o, field << 3 | 2);
        varint(o, body.size());
        o.writeBytes(body.toByteArray());
        return o.toByteArray();
    }

    private static void varint(ByteArrayOutputStream o, int v) {
        // Writes seven bits per byte, low bits first. For example, 0x1234 (4660) becomes B4 24.
        for (; v >= 0x80; v >>>= 7) o.write(v & 0x7f | 0x80);
        o.write(v);
    }

    @Test
    public void crashCodeScreenSendsReport() throws Exception {
        // The code arrives in the crash_code extra, and the sent report must carry it as a JSON
        // code field. Once a release is published, Continue leads on to the normal download
        // screen.
        launch(crashed("J-1A2B"));
        await("Something went wrong.");
        click("Send report");
        await("Report sent. Thank you.");
        assertEquals(1, site.crashReports.size());
        assertTrue(site.crashReports.get(0).contains("\"code\":\"J-1A2B\""));
        put(new File(game, "a.pak"), "a");
        publish(1, null, null);
        click("Continue");
        await("to download");
    }

    @Test
    public void gameCrashInVulkanRaisesSafeGraphics() throws Exception {
        // Records a game run started 5 s ago with pid 4242. The exit record below is given the
        // same pid, a time 3 s after that start, native-crash reason and status 11.
        long start = System.currentTimeMillis() - 5000;
        prefs().edit().putInt("game_pid", 4242).putLong("game_ms", start).commit();
        ByteArrayOutputStream tomb = new ByteArrayOutputStream();
        // The tombstone holds only field 6 = 7 and thread 7, named RenderThread, with one frame in
        // libvulkan.so. That is enough for the GPU case to set safe_gfx.txt to "1 1".
        tomb.writeBytes(pb(6, 7));
        tomb.writeBytes(pb(16, pb(1, 7), pb(2, pb(1, 7), pb(2, "RenderThread"),
                pb(4, pb(1, 0x1234), pb(6, "/vendor/lib64/hw/libvulkan.so")))));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setPid(4242)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11).setTimestamp(start + 3000)
                .setTraceInputStream(new ByteArrayInputStream(tomb.toByteArray())).build());
        launch(null);
        await("The game stopped last time.");
        // The shown code ends in the exit status 11 given above.
        await("Code G5-11.");
        assertEquals("1 1", read(files("safe_gfx.txt")).trim());
        assertTrue(read(files("crash/last.txt")).contains("#00 pc 00001234  libvulkan.so"));
    }

    @Test
    public void secondJavaCrashWithin15sGoesToPreviousHandler() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        prefs().edit().putLong("java_crash_ms", System.currentTimeMillis()).commit();
        launch(crashed("J-0001"));
        RuntimeException boom = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        // The exception must reach the previous handler unchanged, and it must not be handled only
        // by the activity's own handler.
        assertEquals(List.of(boom), passedOn);
        String code = prefs().getString("pending", "");
        // The pending code must be a new J- code, not the J-0001 passed in the intent. The same
        // code must appear in crash/last.txt and on the next launch's screen.
        assertTrue(code, code.startsWith("J-") && !code.equals("J-0001"));
        assertTrue(read(files("crash/last.txt")).contains("crash report " + code));
        launch(null);
        await("Code " + code + ".");
    }
}
