/*
 * Robolectric tests for RtSafety's report, block-list and account dialogs, driven by tapping the
 * latest AlertDialog and idling the main looper. A local Site stub on a free port records what is
 * posted, so tests read back the JSON the client sent. RtSafety keeps static state, a queue of
 * block commands read through takeBlock and the open-dialog count sOpen, so setUp empties the
 * queue and zeroes the count before each test. Report flows reach their result dialog later, which
 * until() waits for by polling.
 */
package com.rt.rancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.rt.rancore.stubs.Site;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RtSafetyTest {
    Activity a;
    Site site;
    String url;

    @Before public void setUp() throws Exception {
        // Drains block commands a previous test left queued; takeBlock returns null once the queue
        // is empty.
        while (RtSafety.takeBlock() != null) { }
        // sOpen is static and shared across tests; resetting it keeps the until(sOpen == 0) wait
        // in blockedListUnblocks from starting at a leftover count.
        RtSafety.sOpen = 0;
        a = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the stub pick a free port, so the address is built from site.port()
        // afterwards.
        site = Site.start(0, new File("target"));
        url = "https://127.0.0.1:" + site.port() + "/api/report";
    }

    @After public void tearDown() { site.stop(); }

    static void until(BooleanSupplier c) throws Exception {
        // Polls every 20 ms for up to 30 s, idling the main looper each round so work posted back
        // to the main thread runs; fails with "timed out" once the deadline passes.
        for (long end = System.currentTimeMillis() + 30000; !c.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Dialogs stack up in Robolectric; the latest one is the one the flow just opened.
     */
    static AlertDialog last() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Drives one report: picks item 2 in the reason list, which the title check shows is "Cheating
     * or bots", types the note, presses send, then waits until another dialog replaces the note
     * dialog and returns that result dialog.
     */
    AlertDialog report(String target, String to, String note, String lines) throws Exception {
        RtSafety.report(a, target, "Hero", "acc1", lines, "rancore/1.0", to, false);
        shadowOf(last()).clickOnItem(2);
        AlertDialog d = last();
        assertEquals("Cheating or bots", shadowOf(d).getTitle());
        ((EditText) shadowOf(d).getView()).setText(note);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lambda compares against the d captured here, so it ends as soon as any newer dialog
        // is shown.
        until(() -> last() != d);
        return last();
    }

    @Test public void reportSendsAndOffersBlock() throws Exception {
        String lines = "\n";
        for (int i = 1; i <= 12; i++) lines += "Bot: line " + i + "\n\n";
        // A 400-character note is entered; the assertion below expects it cut to 300 characters.
        AlertDialog d = report("Bot", url, "x".repeat(400), lines);
        JSONObject r = new JSONObject(site.reports.get(0));
        assertEquals("Bot", r.getString("target"));
        // Item 2, "Cheating or bots", is sent as the reason "cheat".
        assertEquals("cheat", r.getString("reason"));
        assertEquals(300, r.getString("note").length());
        assertEquals(10, r.getJSONArray("lines").length());
        assertEquals("Bot: line 10", r.getJSONArray("lines").getString(9));
        assertEquals("Report sent", shadowOf(d).getTitle());
        // The positive button on "Report sent" blocks the player; after idling, exactly one
        // command "1Bot" is queued, as the second takeBlock returning null confirms.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1Bot", RtSafety.takeBlock());
        assertNull(RtSafety.takeBlock());
    }

    @Test public void refusedOrNoAddress() throws Exception {
        // An empty target is refused by the site, so the dialog says not sent, the message ends
        // "no player named" and no block button is shown.
        AlertDialog d = report("", url, "hi", "a");
        assertEquals("Report not sent", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().endsWith("not accepted: no player named"));
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // A null or empty address gives a message beginning "Test build"; the request count of 1
        // below shows these two sent nothing and only the empty-target report reached the stub.
        for (String none : new String[] { null, "" }) {
            d = report("Bot", none, "hi", "a");
            assertTrue(shadowOf(d).getMessage().toString().startsWith("Test build"));
        }
        assertEquals(1, site.requests.size());
    }

    @Test public void blockedListUnblocks() throws Exception {
        assertFalse(RtSafety.busy());
        // Names come one per line; the trailing newline adds no empty item.
        RtSafety.blocked(a, "Ann\nBob\n");
        assertTrue(RtSafety.busy());
        assertArrayEquals(new CharSequence[] { "Ann", "Bob" }, shadowOf(last()).getItems());
        // Item 1 is Bob; confirming with the positive button unblocks him.
        shadowOf(last()).clickOnItem(1);
        last().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog count to fall to 0; busy() still reports true while the unblock
        // command "0Bob" is queued and turns false once takeBlock removes it.
        until(() -> RtSafety.sOpen == 0);
        assertTrue(RtSafety.busy());
        assertEquals("0Bob", RtSafety.takeBlock());
        assertFalse(RtSafety.busy());
        // A list of only whitespace shows the "You have blocked nobody" message instead of items.
        RtSafety.blocked(a, " \n");
        assertTrue(shadowOf(last()).getMessage().toString().startsWith("You have blocked nobody"));
    }

    @Test public void accountPages() throws Exception {
        // Expected paths by item index, each appended to RtSafety.SITE.
        String[] want = { "/account/delete?via=app", "/data-deletion", "/privacy" };
        for (int i = 0; i < 3; i++) {
            RtSafety.account(a);
            shadowOf(last()).clickOnItem(i);
            // Only item 0, account deletion, asks for confirmation before opening its page.
            if (i == 0) last().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each choice starts an activity whose data is the full address of the page.
            assertEquals(RtSafety.SITE + want[i],
                shadowOf(a).getNextStartedActivity().getData().toString());
        }
    }
}
