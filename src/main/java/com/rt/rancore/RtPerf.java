/*
 * Picks and applies a display mode matching a wanted frame rate, turns on sustained performance
 * when asked and supported, and mirrors display and thermal state into volatile static fields for
 * polling. start stores the activity and hands the work to its UI thread, so results appear in the
 * fields later, with sEvent summing up the outcome or the failure. A display listener, registered
 * once, and poll both refresh the current rate and mode id through read.
 */
package com.rt.rancore;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

// Display refresh rate, display mode, sustained performance, thermal level.
public final class RtPerf {

	private static Activity act;
	private static boolean bListen;

	public static volatile float sRefresh   = 0;
	public static volatile int   sModeId    = 0;
	public static volatile int   sPrefMode  = 0;
	public static volatile float sPrefHz    = 0;
	public static volatile int   sModes     = 0;
	/**
	 * Stays -1 until apply reaches the power manager; then 1 means enabled, 2 supported but not
	 * asked for, 0 unsupported.
	 */
	public static volatile int   sSustained = -1;
	public static volatile int   sThermal   = -1;
	public static volatile int   sChanges   = 0;
	public static volatile String sEvent    = "";

	/**
	 * The decor view gives the display the window is actually on; before the view is attached it
	 * has none, so the window manager's default display is used.
	 */
	private static Display display() {
		Display d = null;
		try { d = act.getWindow().getDecorView().getDisplay(); } catch (Throwable t) {}
		if (d == null) d = act.getWindowManager().getDefaultDisplay();
		return d;
	}

	private static void read() {
		Display d = display();
		if (d == null) return;
		Display.Mode m = d.getMode();
		sRefresh = d.getRefreshRate();
		sModeId = (m != null) ? m.getModeId() : 0;
	}

	public static int start(Activity a, float wantHz, int sustain) {
		act = a;
		a.runOnUiThread(new Runnable() {
			@Override public void run() { apply(wantHz, sustain); }
		});
		return 0;
	}

	private static void apply(float wantHz, int sustain) {
		try {
			Window win = act.getWindow();
			Display d = display();
			// A wantHz of 0 or less leaves the display mode alone and only runs the power and
			// listener steps.
			if (d != null && wantHz > 0) {
				Display.Mode cur = d.getMode();
				Display.Mode[] modes = d.getSupportedModes();
				sModes = modes.length;
				Display.Mode best = null;
				for (Display.Mode m : modes) {
					// Only modes with the current physical resolution are considered, so the
					// chosen mode never changes resolution.
					if (m.getPhysicalWidth() != cur.getPhysicalWidth()
						|| m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
					// A rate counts as a whole multiple when its ratio to wantHz is within 0.02 of
					// an integer and it is not below wantHz minus 0.5. Example: with wantHz 60 and
					// modes 60, 90, 120 the ratios are 1, 1.5 and 2, so 60 and 120 qualify and 60
					// wins as the lowest. With wantHz 48 none qualify (1.25, 1.875, 2.5) and 60
					// wins as closest.
					boolean bInt = m.getRefreshRate() >= wantHz - 0.5f
						&& Math.abs(m.getRefreshRate() / wantHz - Math.round(m.getRefreshRate() / wantHz)) < 0.02f;
					// The first matching mode becomes the starting best even if it is not a
					// multiple; any later multiple replaces it.
					if (best == null) { best = m; continue; }
					boolean bBestInt = best.getRefreshRate() >= wantHz - 0.5f
						&& Math.abs(best.getRefreshRate() / wantHz - Math.round(best.getRefreshRate() / wantHz)) < 0.02f;
					// A whole multiple of the wanted rate wins, the lowest such; else the closest rate.
					if (bInt && (!bBestInt || m.getRefreshRate() < best.getRefreshRate())) best = m;
						else if (!bInt && !bBestInt && Math.abs(m.getRefreshRate() - wantHz) < Math.abs(best.getRefreshRate() - wantHz))
							best = m;
				}
				if (best != null) {
					// Both the mode id and its rate go into the window attributes as preferences;
					// the mode actually in use shows up afterwards through read.
					WindowManager.LayoutParams lp = win.getAttributes();
					lp.preferredDisplayModeId = best.getModeId();
					lp.preferredRefreshRate = best.getRefreshRate();
					win.setAttributes(lp);
					sPrefMode = best.getModeId();
					sPrefHz = best.getRefreshRate();
				}
			}
			PowerManager pm = (PowerManager) act.getSystemService(Activity.POWER_SERVICE);
			if (pm != null) {
				boolean bSupport = pm.isSustainedPerformanceModeSupported();
				if (bSupport && sustain != 0) {
					win.setSustainedPerformanceMode(true);
					sSustained = 1;
				} else {
					sSustained = bSupport ? 2 : 0;
				}
				sThermal = pm.getCurrentThermalStatus();
				// Added once, like the display listener below.
				if (!bListen) pm.addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {
					@Override public void onThermalStatusChanged(int status) {
						sThermal = status;
					}
				});
			}
			// bListen keeps repeated start calls from stacking display listeners; the main-looper
			// handler delivers changes, and so the read calls, on the UI thread.
			if (!bListen) {
				DisplayManager dm = (DisplayManager) act.getSystemService(Activity.DISPLAY_SERVICE);
				if (dm != null) {
					dm.registerDisplayListener(new DisplayManager.DisplayListener() {
						@Override public void onDisplayChanged(int displayId) {
							sChanges++;
							read();
						}
						@Override public void onDisplayAdded(int displayId) {}
						@Override public void onDisplayRemoved(int displayId) {}
					}, new Handler(Looper.getMainLooper()));
					bListen = true;
				}
			}
			read();
			// Built after read, so it puts the requested mode next to the one the display reports
			// right now.
			sEvent = "applied: modes " + sModes + ", asked mode " + sPrefMode
				+ " ( " + sPrefHz + " Hz ), now mode " + sModeId + " ( " + sRefresh
				+ " Hz ), sustained " + sSustained;
		} catch (Throwable t) {
			sEvent = "apply failed: " + t;
		}
	}

	/**
	 * Returns -1 when start never ran; otherwise the refresh happens later on the UI thread and
	 * any error there is dropped.
	 */
	public static int poll() {
		if (act == null) return -1;
		act.runOnUiThread(new Runnable() {
			@Override public void run() {
				try { read(); } catch (Throwable t) {}
			}
		});
		return 0;
	}
}
