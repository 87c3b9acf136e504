/*
 * Checks two helpers of CrashReport: turning a native tombstone protobuf into readable text, and
 * reading a log tail with some lines dropped. The pb and var helpers write protobuf wire bytes by
 * hand, so the tests need no protobuf library. thread and tomb build on them to make a tombstone
 * with two threads, where the crashed one is encoded second. The assertions pin the text layout
 * and show that gpuCrash looks at the library in the crashing thread, not in any thread.
 */
package com.rt.rancore.patch.android;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashReportTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Protobuf fields: Long = varint, String or byte[] = length-delimited. */
    private static byte[] pb(Object... numAndValue) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < numAndValue.length; i += 2) {
            Object v = numAndValue[i + 1];
            boolean varint = v instanceof Long;
            // The tag is the field number shifted left three bits, ORed with wire type 0 for a
            // Long varint or 2 for length-delimited data. For example, field 16 with nested bytes
            // gives (16<<3)|2 = 130, which var writes as the two bytes 0x82 0x01.
            var(o, ((Integer) numAndValue[i] << 3) | (varint ? 0 : 2));
            // A value that is not a Long must be a String, written as UTF-8, or a byte[]; anything
            // else fails the cast. Nested messages come in as byte[] from an inner pb call.
            byte[] b = varint ? null : v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
            if (varint) var(o, (Long) v);
            else { var(o, b.length); o.writeBytes(b); }
        }
        return o.toByteArray();
    }

    /**
     * Writes an unsigned base-128 varint: seven bits per byte, low bits first, with the high bit
     * set on every byte but the last. For example, 0xdead (57005) becomes AD BD 03.
     */
    private static void var(ByteArrayOutputStream o, long v) {
        for (; (v & ~0x7fL) != 0; v >>>= 7) o.write((int) (v & 0x7f) | 0x80);
        o.write((int) v);
    }

    /**
     * Wraps the id in field 1 around a thread message holding the id, the name and two frames in
     * field 4. Frame #00 has pc 0x1234 in libc.so with function crashHere at offset 8, and frame
     * #01 has pc 0x5678 in lib.
     */
    private static byte[] thread(long id, String name, String lib) {
        return pb(1, id, 2, pb(1, id, 2, name,
                4, pb(1, 0x1234L, 4, "crashHere", 5, 8L, 6, "/system/lib64/libc.so"),
                4, pb(1, 0x5678L, 6, lib)));
    }

    /**
     * Field 10 holds the signal (number 11, name, code and fault address 0xdead). Field 16 is
     * repeated for threads 7 and 42, and field 6 holds 42, the thread the text reports as
     * crashing.
     */
    private static String tomb(String crashedLib, String otherLib) {
        byte[] b = pb(1, 3L, 2, "google/phone:15/AB1", 6, 42L,
                10, pb(1, 11L, 2, "SIGSEGV", 4, "SEGV_MAPERR", 9, 0xdeadL),
                16, thread(7, "main", otherLib), 16, thread(42, "RenderThread", crashedLib),
                17, pb(1, 5L));
        return CrashReport.Tomb.text(b, b.length);
    }

    @Test
    public void tombstoneNamesSignalAndCrashingThreadFirst() {
        String t = tomb("/vendor/lib64/libvulkan.so", "/system/lib64/libutils.so");
        // Thread 42 is printed first as CRASHING even though it was encoded after thread 7. Each
        // pc shows as 8 hex digits, each library path is cut to its file name, and the function
        // and offset go in parentheses.
        assertTrue(t, t.startsWith("native crash: SIGSEGV SEGV_MAPERR, fault address 0xdead\n"
                + "fingerprint: google/phone:15/AB1\n"
                + "CRASHING thread 42 \"RenderThread\" ( 2 frames )\n"
                + "  #00 pc 00001234  libc.so (crashHere+8)\n  #01 pc 00005678  libvulkan.so\n"
                + "thread 7 \"main\""));
        assertTrue(CrashReport.gpuCrash(t));
        // Swapping the libraries puts libvulkan.so only in the thread that did not crash, and
        // gpuCrash then answers false.
        assertFalse(CrashReport.gpuCrash(tomb("/system/lib64/libutils.so", "/vendor/lib64/libvulkan.so")));
    }

    @Test
    public void logTailDropsPrivateLines() throws Exception {
        File log = tmp.newFile("patch.log");
        // Only start, rtsnd ok and done survive. The lines with pass=, UserName, Account, TOKEN,
        // an @ address, Email, and upper-case RTSND are all dropped. The output ends with a
        // newline even though the input's last line has none.
        Files.write(log.toPath(), String.join("\n", "start", "login pass=x", "UserName bob", "Account 9",
                "got TOKEN", "from a@b.c", "Email sent", "RTSND ch=3", "rtsnd ok", "done").getBytes(StandardCharsets.UTF_8));
        assertEquals("start\nrtsnd ok\ndone\n", CrashReport.logTail(log));
    }
}
