/*
 * Builds plain-text crash reports, keeps only the latest one in a file under the app's files
 * directory, and lets the user upload it to the website or share it. Three paths feed report():
 * the Guard default handler and caught() for Java throwables, and gameCrash(), which matches the
 * pid saved by markGameStart() against Android exit records and decodes native tombstones with the
 * Tomb protobuf reader. SharedPreferences hold the game pid and start time, the pending crash code
 * and the last Java crash time. A small file holds the safe graphics level tied to the app version
 * code. gameCrash() finds nothing unless markGameStart() ran first, and send() and share() read
 * whatever write() stored last.
 */
package com.rt.rancore.patch.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Crash recorder for the Android patch app.
 *
 * Records Java crashes, the Android exit record of the game process and decoded native
 * tombstones into one text report, which can be sent to the website or shared.
 * A Java code holds no timestamp, so the same crash prints the same code.
 * Log lines that may hold passwords, account info, tokens or e-mail are never saved.
 */
final class CrashReport {
    /**
     * Preferences file used by every method here for the game pid, start time, pending code and
     * Java crash time.
     */
    private static final String PREFS = "rt_crash";
    /**
     * Character cap on a finished report, applied after report() assembles everything.
     */
    private static final int MAX_REPORT = 56000;
    /**
     * Most filtered lines logTail keeps from the end of a log; the deques drop their oldest line
     * once this is exceeded.
     */
    private static final int MAX_LOG_LINES = 110;
    /**
     * Character budget for trace text; trace() and Tomb.text check it after appending, so a result
     * can run past it before trace() cuts it.
     */
    private static final int MAX_TRACE = 14000;

    private CrashReport() {}

    /**
     * Creates the directory on each call; the mkdirs result is ignored, so a failure only shows
     * when a later write fails.
     */
    static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "crash");
        d.mkdirs();
        return d;
    }

    /**
     * One report file: each write() replaces the previous report, so only the latest crash is
     * kept.
     */
    static File last(Context ctx) {
        return new File(dir(ctx), "last.txt");
    }

    // Java crash catcher: opens the patch app instead of closing.
    static void installGuard(Context ctx) {
        // Holds the application context rather than the caller's, so the handler outlives any
        // Activity passed in.
        final Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Returns early when the current default is already a Guard, so a second call does not
        // wrap a Guard in another Guard.
        if (prev instanceof Guard) return;
        // The old handler is kept for the cases where the guard does not reopen the app.
        Thread.setDefaultUncaughtExceptionHandler(new Guard(app, prev));
    }

    /** Caught Java throwable: write the report only. */
    static String caught(Context ctx, String where, Throwable t) {
        // Writes the report but does not set the pending code, unlike Guard and gameCrash.
        String code = javaCode(t);
        write(ctx, report(ctx, code, "Java error caught in " + where, stack(t), false));
        return code;
    }

    /** Short code from the root cause's class and its top stack frame. */
    static String javaCode(Throwable t) {
        // Walks down the cause chain so t ends as the innermost cause; the c.getCause() != c test
        // stops on a cause that points to itself.
        for (Throwable c = t; c.getCause() != null && c.getCause() != c; c = c.getCause()) {
            t = c.getCause();
        }
        StackTraceElement[] st = t.getStackTrace();
        String top = "";
        if (st.length > 0) {
            // Class, method and line are joined with no separator and no file name or time, so the
            // same crash site always gives the same text.
            top = st[0].getClassName() + st[0].getMethodName() + st[0].getLineNumber();
        }
        // The mask keeps the low 16 bits of the hash, so the code always has four hex digits, even
        // for a negative hash: a hash of 0x1234ABCD gives "J-ABCD".
        return String.format(Locale.ROOT, "J-%04X",
                (t.getClass().getName() + top).hashCode() & 0xffff);
    }

    /**
     * Full printed stack, including the "Caused by" sections of the chain.
     */
    static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Call when the game launches: remembers the process id so a later death can be matched to it. */
    static void markGameStart(Context ctx) {
        // commit() writes synchronously, so the pid and start time are on disk before the game can
        // die; apply() would write later.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("game_pid", android.os.Process.myPid())
                .putLong("game_ms", System.currentTimeMillis())
                .commit();
    }

    /**
     * Looks up how the game process remembered by markGameStart() ended. Java and native
     * crashes, not responding and start failures always count; low memory, signals and
     * excessive resource use count only when the game was in the foreground. Returns the
     * code of a counted exit, else null.
     */
    static String gameCrash(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int pid = prefs.getInt("game_pid", 0);
        long sinceMs = prefs.getLong("game_ms", 0);
        // A safe graphics level recorded by another app version no longer applies.
        safeGfxVersionCheck(ctx);
        if (pid == 0) return null;
        // The keys are removed before the lookup, so each recorded start is examined at most once,
        // even if the lookup throws or finds nothing.
        prefs.edit().remove("game_pid").remove("game_ms").commit();
        // ApplicationExitInfo and getHistoricalProcessExitReasons need API 30; below that nothing
        // is reported.
        if (Build.VERSION.SDK_INT < 30) return null;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most three recent exit records of this package with that pid.
            List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(ctx.getPackageName(), pid, 3);
            for (ApplicationExitInfo e : list) {
                // Skips records of another pid or older than the recorded start, so an earlier
                // process that had the same pid is not matched.
                if (e.getPid() != pid || e.getTimestamp() < sinceMs) continue;
                int reason = e.getReason();
                boolean hardCrash = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
                boolean externalKill = (reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        || reason == ApplicationExitInfo.REASON_SIGNALED
                        || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE)
                        && e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                // The first matching record decides: a record that does not count returns null
                // without looking at later records.
                if (!hardCrash && !externalKill) return null;
                // Code from the raw reason and status numbers: reason 5 with status 11 gives
                // "G5-11".
                String code = String.format(Locale.ROOT,
                        "G%d-%d", reason, e.getStatus());
                StringBuilder sb = new StringBuilder();
                sb.append("reason ").append(reason)
                        .append(" ( ").append(reasonName(reason)).append(" )")
                        .append(", status ").append(e.getStatus())
                        .append(", importance ").append(e.getImportance())
                        .append(", pss ").append(e.getPss() / 1024).append(" MB")
                        .append(", rss ").append(e.getRss() / 1024).append(" MB")
                        .append(", ").append((e.getTimestamp() - sinceMs) / 1000).append(" s after the game start\n");
                if (e.getDescription() != null) sb.append("description: ").append(e.getDescription()).append('\n');
                String detail = trace(e);
                sb.append(detail);
                // The level rises only for a native crash whose crashing thread names a graphics
                // library; any other counted exit leaves it unchanged.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE && gpuCrash(detail)) {
                    // Only a native crash in the graphics stack raises the level.
                    int level = safeGfxBump(ctx);
                    sb.append("safe graphics: the crash was in the graphics driver / DXVK; "
                            + "the next start uses safe graphics level ").append(level).append('\n');
                } else {
                    // Other exits just report the current level, which safeGfxLevel reads from the
                    // file.
                    sb.append("safe graphics level now ").append(safeGfxLevel(ctx)).append('\n');
                }
                String body = report(ctx, code, "The game process ended ( Android exit record )",
                        sb.toString(), true);
                write(ctx, body);
                // Stored as pending, so pending() returns this code until clearPending() runs.
                prefs.edit().putString("pending", code).commit();
                return code;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Holds the safe graphics level and the version code of the app that set it. */
    static File safeGfxFile(Context ctx) {
        // File text is the level and the app version code separated by whitespace, as safeGfxBump
        // writes it.
        return new File(ctx.getFilesDir(), "safe_gfx.txt");
    }

    static long versionCode(Context ctx) {
        try {
            // Version code of the installed package; -1 when the lookup fails.
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return -1;
        }
    }

    static int safeGfxLevel(Context ctx) {
        try {
            String text = new String(Files.readAllBytes(
                    safeGfxFile(ctx).toPath()), StandardCharsets.US_ASCII).trim();
            // First token, clamped to 0..2: "5 42" gives 2, "-3 42" gives 0, and a missing or
            // unparseable file gives 0.
            return Math.max(0, Math.min(2, Integer.parseInt(text.split("\\s+")[0])));
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * A safe graphics level only holds for the app version that recorded it, which is
     * the second field of the record.
     */
    static void safeGfxVersionCheck(Context ctx) {
        File file = safeGfxFile(ctx);
        if (!file.isFile()) return;
        try {
            String[] parts = new String(
                    Files.readAllBytes(file.toPath()),
                    StandardCharsets.US_ASCII).trim().split("\\s+");
            // The file survives only when a second field exists, parses, and equals the current
            // version code; a single field, bad number or read error falls through to the delete.
            if (parts.length >= 2 && Long.parseLong(parts[1]) == versionCode(ctx)) return;
        } catch (IOException | RuntimeException ignored) {
        }
        file.delete();   // version unknown or different
    }

    static int safeGfxBump(Context ctx) {
        // Adds one and caps at 2: 0 becomes 1, 1 becomes 2, 2 stays 2.
        int level = Math.min(2, safeGfxLevel(ctx) + 1);
        try (OutputStream out = new FileOutputStream(safeGfxFile(ctx))) {
            // Writes text such as "1 42\n", which safeGfxLevel and safeGfxVersionCheck parse; a
            // write failure is ignored and the level is still returned.
            out.write((level + " " + versionCode(ctx) + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
        }
        return level;
    }

    /**
     * True when the crashing thread's section of the trace names a GPU driver,
     * Vulkan or DXVK library. Other threads do not count.
     */
    static boolean gpuCrash(String detail) {
        // Relies on the "CRASHING thread" heading that Tomb.thread writes; fallback text-run
        // traces lack it unless the raw bytes contain it, so they give false.
        int start = detail.indexOf("CRASHING thread");
        if (start < 0) return false;
        // The section ends at the next line starting "thread ", which is the heading of the next,
        // non-crashing thread.
        int end = detail.indexOf("\nthread ", start);
        String sect = (end < 0 ? detail.substring(start) : detail.substring(start, end))
                .toLowerCase(Locale.ROOT);
        // Matched against lower-cased text, so library names count regardless of case.
        return sect.contains("libgles_mali") || sect.contains("libvulkan")
                || sect.contains("vulkan.") || sect.contains("libdxvk_d3d9")
                || sect.contains("\"dxvk-");
    }

    /**
     * Readable name for the report line; reasons not listed give "other".
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
            case ApplicationExitInfo.REASON_ANR: return "not responding";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "resource use";
            case ApplicationExitInfo.REASON_SIGNALED: return "signal";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "start failure";
            default: return "other";
        }
    }

    /**
     * Trace of an exit record: the decoded tombstone for a native crash, otherwise the
     * readable text runs of the raw trace bytes.
     */
    private static String trace(ApplicationExitInfo e) {
        if (Build.VERSION.SDK_INT < 30) return "";
        // Reads at most 4 << 20 = 4194304 bytes; a longer trace is cut silently, and a cut
        // tombstone may fail to decode and fall back to text runs.
        byte[] buf = new byte[4 << 20];
        int n;
        try (InputStream in = e.getTraceInputStream()) {
            // Android may give no trace stream; a note replaces the trace.
            if (in == null) return "( no trace from Android )\n";
            n = 0;
            int r;
            // Stops when the stream ends (read returns -1) or the buffer is full.
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
        } catch (IOException | RuntimeException ex) {
            // On a read error no partial data is used, only a note with the exception's simple
            // class name.
            return "( trace not readable: " + ex.getClass().getSimpleName() + " )\n";
        }
        // A native crash trace is a tombstone protobuf; fall back to text runs if decoding fails.
        if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            try {
                String exact = Tomb.text(buf, n);
                // Decoded text of 60 characters or fewer counts as a failed decode, since the
                // fixed headings alone come to about 30, and falls through to the text runs.
                if (exact.length() > 60) {
                    // Cut at MAX_TRACE characters with a "( cut )" marker.
                    return exact.length() > MAX_TRACE
                            ? exact.substring(0, MAX_TRACE) + "\n( cut )\n" : exact;
                }
            } catch (RuntimeException ignored) {
            }
        }
        StringBuilder sb = new StringBuilder("trace:\n");
        int run = 0;
        int start = 0;
        // i runs to n inclusive; that last step uses c = 0 to flush a run reaching the end of the
        // data. The loop stops once the builder reaches MAX_TRACE.
        for (int i = 0; i <= n && sb.length() < MAX_TRACE; i++) {
            int c = i < n ? buf[i] & 0xff : 0;
            // Printable ASCII plus newline and tab count as readable bytes.
            if ((c >= 32 && c < 127) || c == '\n' || c == '\t') {
                if (run == 0) start = i;
                run++;
            } else {
                // Runs shorter than five bytes are dropped: the bytes "ab", 0, "hello", 0 keep
                // only "hello".
                if (run >= 5) {
                    sb.append(new String(buf, start, run, StandardCharsets.US_ASCII)).append('\n');
                }
                run = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Code stored by gameCrash or Guard; null when none is pending.
     */
    static String pending(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pending", null);
    }

    static void clearPending(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pending").commit();
    }

    /**
     * Returns "" when no report is saved or it cannot be read; send() and share() then use a
     * placeholder line.
     */
    static String read(Context ctx) {
        try {
            return new String(Files.readAllBytes(last(ctx).toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Replaces the saved report; write errors are ignored, so the previous file may be left empty
     * or partial.
     */
    private static void write(Context ctx, String body) {
        try (OutputStream out = new FileOutputStream(last(ctx))) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Assembles header lines about the app, phone, Vulkan support, memory and storage, then the
     * headline and body, then filtered log excerpts, all capped at MAX_REPORT.
     */
    static String report(Context ctx, String code, String headline, String body, boolean withGameLog) {
        StringBuilder sb = new StringBuilder();
        sb.append("RAN DESSERT Mobile crash report ").append(code).append('\n');
        // Local time with zone offset, such as "2000-01-02 03:04:05 +0100"; a new formatter per
        // call, since SimpleDateFormat is not thread-safe and Guard runs on any thread.
        sb.append("time ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                Locale.ROOT).format(new Date())).append('\n');
        sb.append("app ").append(ctx.getPackageName()).append(' ')
                .append(version(ctx)).append('\n');
        sb.append("phone ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" ( ").append(Build.DEVICE)
                .append(", board ").append(Build.BOARD)
                .append(", hardware ").append(Build.HARDWARE);
        // SoC identity helps with GPU driver crashes.
        if (Build.VERSION.SDK_INT >= 31) {
            // Build.SOC_MANUFACTURER and SOC_MODEL exist only from API 31.
            sb.append(", soc ").append(Build.SOC_MANUFACTURER)
                    .append(' ').append(Build.SOC_MODEL);
        }
        sb.append(" )\nandroid ").append(Build.VERSION.RELEASE)
                .append(" api ").append(Build.VERSION.SDK_INT)
                .append(", build ").append(Build.DISPLAY).append('\n');
        // Vulkan capability shows whether a driver crash happened on a supported Vulkan level.
        try {
            PackageManager pm = ctx.getPackageManager();
            // hasSystemFeature with a version is true when the device declares that feature at the
            // given version or higher.
            sb.append("vulkan 1.3 ").append(
                    pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                            DeviceCheck.VULKAN_1_3)).append(", 1.1 ").append(
                    pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                            0x401000)).append(", level 1 ").append(
                    pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL,
                            1)).append('\n');
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // A shift by 20 turns bytes into whole megabytes: 3221225472 >> 20 = 3072.
            sb.append("ram ").append(mi.totalMem >> 20).append(" MB, free ")
                    .append(mi.availMem >> 20).append(" MB, java heap max ")
                    .append(Runtime.getRuntime().maxMemory() >> 20).append(" MB, large heap ")
                    .append(am.getLargeMemoryClass()).append(" MB\n");
            sb.append("storage free ")
                    .append(ctx.getFilesDir().getUsableSpace() >> 20).append(" MB\n");
        } catch (RuntimeException ignored) {
        }
        sb.append('\n').append(headline).append('\n').append(body).append('\n');
        // Only game process exits include the game log; Java crashes of this app do not.
        if (withGameLog) {
            sb.append("--- end of the game log ( rancore.log ) ---\n");
            sb.append(logTail(new File(ctx.getFilesDir(), "rancore.log")));
        }
        sb.append("--- end of the download log ( patch.log ) ---\n");
        sb.append(logTail(new File(ctx.getFilesDir(), "patch.log")));
        String out = sb.toString();
        // The final cut can fall inside a log excerpt.
        return out.length() > MAX_REPORT ? out.substring(0, MAX_REPORT) + "\n( cut )\n" : out;
    }

    private static String version(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionName followed by the version code, for example "1.2 ( 42 )"; send() tightens
            // the spaces.
            return pi.versionName + " ( " + pi.getLongVersionCode() + " )";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "?";
        }
    }

    /** Filtered log excerpt: up to 70 lines from the start of the file, then the last 110 lines. */
    static String logTail(File f) {
        // A missing file gives "( none )".
        if (!f.isFile()) return "( none )\n";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            final int WINDOW = 96 << 10;   // both windows inspect at most 96 KiB
            final int FIRST_KEEP = 70;   // lines kept from the start of the file
            ArrayDeque<String> first = new ArrayDeque<>();
            // Head window is the first 96 KiB at most; the tail starts no earlier than where the
            // head ends, so the windows never overlap. A 150 KiB file gives tail 96–150 KiB, a 300
            // KiB file gives 204–300 KiB, and a file of 96 KiB or less gives no tail.
            byte[] head = new byte[(int) Math.min(len, WINDOW)];
            raf.readFully(head);
            long tailFrom = Math.max(head.length, len - WINDOW);
            int tlen = (int) (len - tailFrom);
            byte[] tail = new byte[tlen];
            raf.seek(tailFrom);
            raf.readFully(tail);
            // Each window is decoded separately, so a UTF-8 character split at a window edge turns
            // into a replacement character.
            String[] hl = new String(head, StandardCharsets.UTF_8).split("\n");
            String[] tl = tlen > 0 ? new String(tail, StandardCharsets.UTF_8).split("\n")
                    : new String[0];
            // Short logs ( no tail window ): the head lines go to the last-lines budget.
            ArrayDeque<String> last = new ArrayDeque<>();
            boolean headOnly = tl.length == 0;
            int kept = 0;
            for (String line : hl) {
                if (!keepLine(line)) continue;
                // With no tail, every kept head line passes through the rolling last-lines deque,
                // which keeps the newest 110, while kept counts all lines that passed the filter.
                if (headOnly) {
                    kept++;
                    last.addLast(cut(line));
                    if (last.size() > MAX_LOG_LINES) last.removeFirst();
                } else if (first.size() < FIRST_KEEP) {
                    first.addLast(cut(line));
                }
            }
            // A short log that filled the last-lines budget also shows its first lines, only those
            // that are not among the last lines.
            if (headOnly && last.size() >= MAX_LOG_LINES) {
                for (String line : hl) {
                    if (first.size() >= Math.min(FIRST_KEEP, kept - MAX_LOG_LINES)) break;
                    if (keepLine(line)) first.addLast(cut(line));
                }
            }
            // A tail window that starts past the head begins mid-line: skip that partial line.
            boolean partial = tailFrom > head.length;
            for (int i = partial ? 1 : 0; i < tl.length; i++) {
                if (!keepLine(tl[i])) continue;
                last.addLast(cut(tl[i]));
                if (last.size() > MAX_LOG_LINES) last.removeFirst();
            }
            StringBuilder sb = new StringBuilder();
            for (String s : first) sb.append(s).append('\n');
            // The "( ... )" separator appears only when head lines are shown.
            if (!first.isEmpty()) sb.append("( ... )\n");
            for (String s : last) sb.append(s).append('\n');
            return sb.toString();
        } catch (IOException | RuntimeException ignored) {
            // Any read or decode failure gives "( not readable )" instead of a partial excerpt.
            return "( not readable )\n";
        }
    }

    /** Crash upload address on the host of the first patch route, or "" if there is none. */
    static String sendUrl() {
        // First entry of ReleaseFlags.PATCH_ROUTES; an empty array gives "".
        String route = ReleaseFlags.PATCH_ROUTES.length > 0 ? ReleaseFlags.PATCH_ROUTES[0] : "";
        int scheme = route.indexOf("://");
        int slash = scheme < 0 ? -1 : route.indexOf('/', scheme + 3);
        return slash < 0 ? "" : route.substring(0, slash) + "/api/app/crash";
    }

    /**
     * Sends the saved report on a background thread. The callback gets null when the
     * website accepted it, else a message for the user.
     */
    static void send(Context ctx, String code, Consumer<String> settle) {
        final Context app = ctx.getApplicationContext();
        // The upload runs on its own thread, and settle is called on that same thread, not the UI
        // thread.
        new Thread(() -> {
            // The default message stays when any exception occurs before a response code arrives,
            // including a missing address.
            String answer = "No connection to the website. Check the internet, then try again, or use Share report.";
            try {
                String body = read(app);
                if (body.isEmpty()) body = "RAN DESSERT Mobile crash report " + code + " ( no details saved )";
                // Caps the saved text at 59000 characters before it goes into the JSON body.
                if (body.length() > 59000) {
                    body = body.substring(0, 59000) + "\n( cut )\n";
                }
                JSONObject payload = new JSONObject();
                payload.put("v", 1);
                payload.put("platform", "android");
                // Tightens "1.2 ( 42 )" into "1.2 (42)".
                payload.put("app", version(app).replace(" ( ", " (").replace(" )", ")"));
                payload.put("code", code);
                payload.put("report", body);
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                String url = sendUrl();
                if (url.isEmpty()) throw new IOException("no address");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15_000);
                c.setReadTimeout(20_000);
                c.setDoOutput(true);
                // Redirects are not followed, so a 3xx answer gives the generic status message.
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                // Content-Length comes from the UTF-8 byte count, not the character count; writing
                // any other number of bytes makes the stream throw.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
                // Waits for the answer within the 20 s read timeout; an exception here keeps the
                // connection message.
                int status = c.getResponseCode();
                c.disconnect();
                // Only 200 means received; 429 is the per-connection limit.
                answer = status == 200 ? null
                        : status == 429 ? "Too many reports from this connection. Try again in an hour, or use Share report."
                        : "The website answered " + status + ". Use Share report instead.";
            } catch (Exception ignored) {
            }
            // Called once per send: null after a 200 answer, otherwise a message for the user.
            settle.accept(answer);
        }, "crash-send").start();
    }

    /** Drops lines that may hold passwords, user names, account data, tokens or e-mail addresses. */
    private static boolean keepLine(String line) {
        // The word tests ignore case because they run on the lower-cased copy, but the RTSND
        // prefix test runs on the original line and is case-sensitive; any substring counts, so
        // "bypass" and "username" also drop a line.
        String l = line.toLowerCase(Locale.ROOT);
        return !line.startsWith("RTSND")
                && !l.contains("pass") && !l.contains("user") && !l.contains("account")
                && !l.contains("token") && !l.contains("@") && !l.contains("email");
    }

    private static String cut(String s) {
        // Each kept log line is limited to 300 characters.
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    /** Opens the system share sheet with the saved report as text. */
    static void share(Activity act, String code) {
        // Same placeholder text as send() when no report is saved.
        String body = read(act);
        if (body.isEmpty()) body = "RAN DESSERT Mobile crash report " + code + " ( no details saved )";
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "RAN DESSERT Mobile crash report " + code);
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // A RuntimeException such as no app to handle the chooser is ignored, so nothing is
            // shown.
            act.startActivity(Intent.createChooser(i, "Send the crash report"));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Default uncaught-exception handler: saves the report and pending code, then reopens
     * PatchActivity or passes the crash to the previous handler.
     */
    private static final class Guard implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler prev;

        Guard(Context app, Thread.UncaughtExceptionHandler prev) {
            this.app = app;
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread th, Throwable t) {
            try {
                SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                // A second crash within 15 s goes to the previous handler instead of reopening the app.
                boolean openActivity = now - prefs.getLong("java_crash_ms", 0) >= 15_000;
                String code = javaCode(t);
                write(app, report(app, code,
                        "Java crash on thread \"" + th.getName() + "\"", stack(t), false));
                // commit() writes synchronously, so the time and code are on disk before the
                // process is killed below.
                prefs.edit()
                        .putLong("java_crash_ms", now)
                        .putString("pending", code)
                        .commit();
                if (openActivity) {
                    Intent i = new Intent(app, PatchActivity.class);
                    // NEW_TASK is needed to start an activity from an application context;
                    // CLEAR_TASK removes the activities already in that task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("crash_code", code);
                    app.startActivity(i);
                    // The process ends right after asking for the activity; System.exit(10) runs
                    // if killProcess returns.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                    return;
                }
            } catch (Throwable ignored) {
            }
            // With no previous handler the process ends itself with exit status 10.
            if (prev != null) {
                prev.uncaughtException(th, t);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }

    /** Minimal protobuf reader for Android's native tombstone. */
    static final class Tomb {
        /**
         * Readers share one buffer; p is the read position and end the exclusive limit, and sub()
         * gives nested messages their own bounds.
         */
        final byte[] b;
        int p;
        final int end;

        Tomb(byte[] b, int p, int end) {
            this.b = b;
            this.p = p;
            this.end = end;
        }

        /**
         * Base-128 varint, low groups first: bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300. Throws
         * when data ends before a byte below 0x80, or after ten bytes.
         */
        long varint() {
            long result = 0;
            int shift = 0;
            while (p < end && shift <= 63) {
                int x = b[p++] & 0xff;
                result |= (long) (x & 0x7f) << shift;
                if (x < 0x80) return result;
                shift += 7;
            }
            throw new IllegalStateException("varint");
        }

        int tag() {
            // Returns -1 at the end of this reader's range; callers loop while the tag is not
            // negative.
            return p >= end ? -1 : (int) varint();
        }

        Tomb sub() {
            long len = varint();
            // The length is checked against this reader's end in long arithmetic; it is negative
            // only for a varint with the top bit set.
            if (len < 0 || p + len > end) throw new IllegalStateException("len");
            Tomb t = new Tomb(b, p, p + (int) len);
            // Moves the parent past the nested bytes, so parsing continues after the nested
            // message.
            p += len;
            return t;
        }

        String str() {
            Tomb s = sub();
            // Decodes the length-delimited bytes as UTF-8.
            return new String(s.b, s.p, s.end - s.p, StandardCharsets.UTF_8);
        }

        /**
         * Protobuf wire types: 0 varint, 1 eight fixed bytes, 2 length-delimited, 5 four fixed
         * bytes. Group types and unknown ones throw, which makes text() fail and trace() fall back
         * to text runs.
         */
        void skip(int wire) {
            if (wire == 0) {
                varint();
            } else if (wire == 1) {
                p += 8;
            } else if (wire == 2) {
                sub();
            } else if (wire == 5) {
                p += 4;
            } else {
                throw new IllegalStateException("wire " + wire);
            }
            // Fixed-size skips are only checked after advancing, so a skip past the end throws
            // here.
            if (p > end) throw new IllegalStateException("end");
        }

        /**
         * Reads top-level fields 2 (fingerprint), 6 (crashed thread id), 14 (abort message), 10
         * (signal message) and 16 (thread entries), skipping the rest, then writes a headline
         * followed by the threads.
         */
        static String text(byte[] buf, int len) {
            Tomb t = new Tomb(buf, 0, len);
            String fingerprint = "", abort = "", signal = "";
            long crashed = -1;
            List<Long> ids = new ArrayList<>();
            List<Tomb> threads = new ArrayList<>();
            int field;
            while ((field = t.tag()) >= 0) {
                int n = field >>> 3, wire = field & 7;
                if (n == 2 && wire == 2) {
                    fingerprint = t.str();
                } else if (n == 6 && wire == 0) {
                    crashed = t.varint();
                } else if (n == 14 && wire == 2) {
                    abort = t.str();
                } else if (n == 10 && wire == 2) {
                    signal = signal(t.sub());
                } else if (n == 16 && wire == 2) {
                    Tomb e = t.sub();
                    long id = -1;
                    Tomb body = null;
                    int ef;
                    while ((ef = e.tag()) >= 0) {
                        // Tag 8 is field 1 as a varint, the entry's thread id; tag 18 is field 2
                        // as length-delimited, the thread message.
                        if (ef == (1 << 3) + 0) id = e.varint();
                        else if (ef == (2 << 3) + 2) body = e.sub();
                        else e.skip(ef & 7);
                    }
                    // Entries without a thread message are dropped; an entry with no id keeps id
                    // -1.
                    if (body != null) {
                        ids.add(id);
                        threads.add(body);
                    }
                } else {
                    t.skip(wire);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("native crash: ").append(signal).append('\n');
            if (!abort.isEmpty()) sb.append("abort message: ").append(abort).append('\n');
            sb.append("fingerprint: ").append(fingerprint).append('\n');
            // Crashing thread first, then the others.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < threads.size(); i++) {
                    // ids.get(i) unboxes, so the ids are compared by value.
                    boolean isCrashed = ids.get(i) == crashed;
                    if (isCrashed != (pass == 0)) continue;
                    thread(threads.get(i), sb, isCrashed ? 64 : 6, isCrashed);
                    // Stops after the thread that pushes the text past MAX_TRACE; trace() then
                    // trims it to the limit.
                    if (sb.length() > MAX_TRACE) return sb.toString();
                }
            }
            return sb.toString();
        }

        /**
         * Reads fields 2, 4 and 9 and joins them, for example "SIGSEGV SEGV_MAPERR, fault address
         * 0x0"; an absent address prints 0x0.
         */
        static String signal(Tomb s) {
            String sig = "", name = "";
            long addr = 0;
            int f;
            while ((f = s.tag()) >= 0) {
                int n = f >>> 3, w = f & 7;
                if (n == 2 && w == 2) sig = s.str();
                else if (n == 4 && w == 2) name = s.str();
                else if (n == 9 && w == 0) addr = s.varint();
                else s.skip(w);
            }
            return sig + " " + name + ", fault address 0x" + Long.toHexString(addr);
        }

        /**
         * Reads field 1 (thread id), 2 (name) and each field 4 frame, whose fields 1, 4, 5, 6 and
         * 8 give pc, function, offset, mapping path and build id.
         */
        static void thread(Tomb t, StringBuilder sb, int frameCap, boolean crashed) {
            long tid = 0;
            String name = "";
            StringBuilder frames = new StringBuilder();
            int index = 0;
            int f;
            while ((f = t.tag()) >= 0) {
                int n = f >>> 3, w = f & 7;
                if (n == 1 && w == 0) {
                    tid = t.varint();
                } else if (n == 2 && w == 2) {
                    name = t.str();
                } else if (n == 4 && w == 2) {
                    Tomb fr = t.sub();
                    long pc = 0, off = 0;
                    String map = "", func = "", buildId = "";
                    int ff;
                    while ((ff = fr.tag()) >= 0) {
                        int fn = ff >>> 3, fw = ff & 7;
                        if (fn == 1 && fw == 0) pc = fr.varint();
                        else if (fn == 4 && fw == 2) func = fr.str();
                        else if (fn == 5 && fw == 0) off = fr.varint();
                        else if (fn == 6 && fw == 2) map = fr.str();
                        else if (fn == 8 && fw == 2) buildId = fr.str();
                        else fr.skip(fw);
                    }
                    // Frames past the cap are parsed but not printed; index counts all frames, so
                    // the heading shows the full count.
                    if (index < frameCap) {
                        int slash = map.lastIndexOf('/');
                        // Keeps the file name after the last slash: "/a/b/libfoo.so" becomes
                        // "libfoo.so".
                        if (slash >= 0) map = map.substring(slash + 1);
                        // %08x pads the pc to at least eight hex digits; longer addresses print in
                        // full.
                        frames.append(String.format(Locale.ROOT, "  #%02d pc %08x  %s",
                                index, pc, map));
                        // Function name is cut to 160 characters and the offset printed in
                        // decimal, as "(func+12)".
                        if (!func.isEmpty()) frames.append(" (").append(func.length() > 160
                                ? func.substring(0, 160) : func).append('+').append(off)
                                .append(')');
                        // Build ID of the DXVK and game libraries on the crashing thread.
                        if (crashed && (map.contains("libdxvk") || map.contains("librancore"))) {
                            // map is already cut to the file name here, so the test matches
                            // library file names only.
                            frames.append(" [").append(buildId).append(']');
                        }
                        frames.append('\n');
                    }
                    index++;
                } else {
                    t.skip(w);
                }
            }
            // The heading is written after the frames are parsed because it needs the frame count;
            // "CRASHING thread " is the text gpuCrash searches for.
            sb.append(crashed ? "CRASHING thread " : "thread ")
                    .append(tid).append(" \"").append(name).append("\" ( ")
                    .append(index).append(" frames )\n")
                    .append(frames);
        }
    }
}
