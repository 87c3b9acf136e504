/*
 * Checks RtPerf against a display with four modes and a PowerManager shadow that reports sustained
 * performance as supported. A helper starts RtPerf, runs the main looper and confirms that the
 * chosen mode reached the window. The tests cover the mode chosen for a target rate, the sustained
 * flag, the thermal status and the refresh rate written by poll.
 */
package com.rt.rancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RtPerfTest.Sustainable.class)
public class RtPerfTest {

    /**
     * This shadow answers true to the sustained-performance question so the sustained path can run
     * under Robolectric.
     */
    @Implements(PowerManager.class)
    public static class Sustainable extends ShadowPowerManager {
        @Implementation protected boolean isSustainedPerformanceModeSupported() { return true; }
    }

    Activity a;

    @Before public void setUp() {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        Display.Mode m = a.getWindowManager().getDefaultDisplay().getMode();
        int w = m.getPhysicalWidth(), h = m.getPhysicalHeight();
        // Modes 10 to 12 share the display's size at 60, 90 and 120 Hz. Mode 13 is 48 Hz but one
        // pixel wider.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(10, w, h, 60f),
            new Display.Mode(11, w, h, 90f), new Display.Mode(12, w, h, 120f), new Display.Mode(13, w + 1, h, 48f));
    }

    /**
     * RtPerf applies its choice only when the main looper runs, so this idles before comparing
     * sPrefMode with the window's preferredDisplayModeId.
     */
    int start(float hz, int sustain) {
        assertEquals(0, RtPerf.start(a, hz, sustain));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RtPerf.sPrefMode, a.getWindow().getAttributes().preferredDisplayModeId);
        return RtPerf.sPrefMode;
    }

    @Test public void modeSustainThermalPoll() {
        // The thermal status is set before start so that sThermal is expected to read SEVERE right
        // after.
        shadowOf(a.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(10, start(60, 1));
        assertEquals(60f, RtPerf.sPrefHz, 0);
        // This counts all four listed modes, including the one whose width differs.
        assertEquals(4, RtPerf.sModes);
        assertEquals(1, RtPerf.sSustained);
        assertNotEquals(0, a.getWindow().getAttributes().privateFlags
            & WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, RtPerf.sThermal);
        // sRefresh is cleared so the next check proves that poll, after idle, wrote the display's
        // rate.
        RtPerf.sRefresh = 0;
        assertEquals(0, RtPerf.poll());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getWindowManager().getDefaultDisplay().getRefreshRate(), RtPerf.sRefresh, 0);
    }

    @Test public void modeRule() {
        // 120 Hz maps to mode 12. With sustain 0, sSustained is expected to be 2 rather than 1.
        assertEquals(12, start(120, 0));
        assertEquals(2, RtPerf.sSustained);
        // A 48 Hz target gets mode 10, not mode 13, whose 48 Hz comes with a different width.
        assertEquals(10, start(48, 0));
    }
}
