/*
 * The native game's calls to the helpers, on an activity under Robolectric, with the stand-in site
 * as the game's servers: audio focus, display rate, a player report ( the player picks the reason,
 * types a note, presses Send, then Block ), the item shop opened and closed. Prints the polled
 * fields as the game reads them.  Run: mvn test -Dtest=GameHelpers
 */
package com.rt.rancore.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Display;
import android.widget.EditText;

import com.rt.rancore.RtAudioFocus;
import com.rt.rancore.RtPerf;
import com.rt.rancore.RtSafety;
import com.rt.rancore.RtShop;
import com.rt.rancore.stubs.Site;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class GameHelpers {

    @Test
    public void game() throws Exception {
        // The site folder sits next to site.dir's parent, as in AppStart, and is created empty.
        File folder = new File(new File(System.getProperty("site.dir", "target/site")).getParentFile(), "gamehelpers-site");
        folder.mkdirs();
        // The site is started with port 0, and the actual port is read back through site.port() to
        // build base.
        Site site = Site.start(0, folder);
        try {
            String base = "https://127.0.0.1:" + site.port();
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            Display.Mode m = a.getWindowManager().getDefaultDisplay().getMode(); // the phone: 60, 90, 120 Hz
            // All three modes keep the current physical size and differ only in rate, so only the
            // rate decides which one RtPerf picks.
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, m.getPhysicalWidth(),
                m.getPhysicalHeight(), 60f), new Display.Mode(2, m.getPhysicalWidth(), m.getPhysicalHeight(), 90f),
                new Display.Mode(3, m.getPhysicalWidth(), m.getPhysicalHeight(), 120f));

            RtAudioFocus.start(a);
            System.out.println("RtAudioFocus.request " + RtAudioFocus.request() + ", outputs " + RtAudioFocus.outputs()
                + ", sFocus " + RtAudioFocus.sFocus + ", sFocusSeq " + RtAudioFocus.sFocusSeq);

            // This asks for 60 Hz with sustain 1. RtPerfTest shows these fields take effect only
            // after the main looper runs, hence the idle calls around poll.
            RtPerf.start(a, 60f, 1);
            idle();
            RtPerf.poll();
            idle();
            System.out.println("RtPerf sRefresh " + RtPerf.sRefresh + ", sModeId " + RtPerf.sModeId + ", sModes " + RtPerf.sModes
                + ", sPrefMode " + RtPerf.sPrefMode + ", sPrefHz " + RtPerf.sPrefHz + ", sSustained " + RtPerf.sSustained + ", sThermal " + RtPerf.sThermal);
            System.out.println("RtPerf sEvent: " + RtPerf.sEvent);

            // The reporter, character, account, chat excerpt, user agent and report URL go into
            // RtSafety.report, which opens the reason list as a dialog.
            RtSafety.report(a, "Griefer", "Hero", "hero01", "Griefer: give me your gold\n\nGriefer: or else",
                "rancore/1.0", base + "/api/report", false);
            System.out.println("RtSafety sEvent: " + RtSafety.sEvent + ", busy " + RtSafety.busy());
            System.out.println("-- the player picks \"Harassment or threats\", types a note and presses Send");
            // Item 1 is the second entry in the reason list, named in the line printed just above.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(note).getView()).setText("Threatens me in town every day");
            note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The note dialog stays the latest until the report's answer opens a new one. This
            // waits up to 30 s, idling the main looper so a reply posted from another thread can
            // show.
            for (long end = System.currentTimeMillis() + 30_000; ShadowAlertDialog.getLatestAlertDialog() == note; ) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no answer to the report");
                idle();
                Thread.sleep(20);
            }
            AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(result).getTitle() + ": " + shadowOf(result).getMessage());
            System.out.println("RtSafety sEvent: " + RtSafety.sEvent + ", sReports " + RtSafety.sReports);
            // site.reports shows what the server side recorded, to compare with sReports.
            System.out.println("site received: " + site.reports);
            System.out.println("-- the player presses " + result.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // takeBlock is called twice in a row, so the output shows the first result and what a
            // second call returns right after.
            System.out.println("RtSafety.takeBlock " + RtSafety.takeBlock() + ", then " + RtSafety.takeBlock()
                + ", busy " + RtSafety.busy());

            // The shop page comes from the same local site, with the last two arguments null.
            System.out.println("RtShop.open " + RtShop.open(a, base + "/game", null, null));
            idle();
            System.out.println("RtShop sState " + RtShop.sState + ", sOpenSeq " + RtShop.sOpenSeq + ", sEvent: " + RtShop.sEvent);
            RtShop.close();
            idle();
            System.out.println("RtShop sState " + RtShop.sState + ", sCloseSeq " + RtShop.sCloseSeq + ", sEvent: " + RtShop.sEvent);
        } finally {
            site.stop();
        }
    }

    /**
     * This runs the main-looper tasks that are due now without moving its clock, unlike idleFor in
     * AppStart.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
