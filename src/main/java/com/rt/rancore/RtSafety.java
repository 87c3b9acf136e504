/*
 * Shows the player-safety dialogs on the activity's UI thread: reporting a player, listing and
 * unblocking blocked players, and account deletion and privacy links. A report walks from a reason
 * list to a note box, then a network send on a worker thread, then a result dialog that may offer
 * to block. Block and unblock choices are not applied here: they go into a locked queue that
 * outside code drains with takeBlock, while busy tells it whether dialogs are still open or
 * entries wait. sOpen counts open dialogs, and sEvent, also logged, holds the last action.
 */
package com.rt.rancore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

// Safety sheets: report, block list, account deletion. The sheets run on the
// activity's UI thread; the block queue and the busy state are polled from outside.
public final class RtSafety {

	/**
	 * Base address for the account pages opened in the browser; report delivery uses the url
	 * passed to report instead.
	 */
	static final String SITE = "https://game-site.example";

	public static volatile int sReports = 0;   // reports delivered
	public static volatile int sOpen = 0;      // # dialogs open
	public static volatile String sEvent = ""; // last thing that happened

	/**
	 * Each entry is a name prefixed with "1" to block or "0" to unblock, kept in the order chosen
	 * and guarded by the deque's own monitor.
	 */
	private static final ArrayDeque<String> sBlockQ = new ArrayDeque<String>();

	// { reason shown to the user, short code sent to the server }
	static final String[][] REASONS = {
		{ "Offensive chat",      "chat" },
		{ "Harassment or threats", "harass" },
		{ "Cheating or bots",    "cheat" },
		{ "Spam or scam",        "spam" },
		{ "Something else",      "other" },
	};

	private RtSafety() {}

	private static void logEvent(String what) { sEvent = what; Log.i("RtSafety", what); }

	// ---- polled: one event at a time ----

	public static String takeBlock() {
		// Returns the oldest entry, or null when the queue is empty; "1" + name asks to block that
		// name, "0" + name to unblock it.
		synchronized (sBlockQ) { return sBlockQ.poll(); }
	}

	// True while a sheet is open or block changes wait to be taken.
	public static boolean busy() {
		// Lets a poller wait until the dialogs are closed and the queue is drained before treating
		// the safety flow as finished.
		synchronized (sBlockQ) { return sOpen > 0 || !sBlockQ.isEmpty(); }
	}

	private static void queueBlock(String name, boolean bAdd) {
		synchronized (sBlockQ) { sBlockQ.add((bAdd ? "1" : "0") + name); }
	}

	// ---- sheets ----

	private static AlertDialog.Builder builder(Activity a) {
		return new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert);
	}

	private static void show(final Activity a, AlertDialog.Builder b) {
		// Counted before the dialog is built and released in the dismiss listener, which runs
		// however the dialog closes; the floor at 0 keeps the count from going negative.
		sOpen++;
		AlertDialog dlg = b.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface d) { sOpen = Math.max(0, sOpen - 1); }
		});
		dlg.show();
	}

	// Report sheet: pick a reason, then add a note.
	public static void report(final Activity a, final String targetName,
		final String reporter, final String account, final String lines,
		final String app, final String url, final boolean bBlocked)
	{
		a.runOnUiThread(new Runnable() { @Override public void run() {
			// The list shows REASONS in table order, so the tapped index is also the row whose
			// short code is later sent.
			String[] items = new String[REASONS.length];
			for (int i = 0; i < items.length; i++) items[i] = REASONS[i][0];
			show(a, builder(a)
				.setTitle("Report " + targetName)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface d, int which) {
						askNote(a, targetName, reporter, account, lines, app, url, bBlocked, which);
					}
				})
				.setNegativeButton("Cancel", null));
			logEvent("report sheet shown");
		}});
	}

	private static void askNote(final Activity a, final String targetName, final String reporter,
		final String account, final String lines, final String app, final String url,
		final boolean bBlocked, int reason)
	{
		final EditText box = new EditText(a);
		box.setHint("What happened, where ( optional )");
		box.setInputType(InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Caps typing at 300 characters; send cuts the note to 300 again before it goes out.
		box.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
		final String code = REASONS[reason][1];
		show(a, builder(a)
			.setTitle(REASONS[reason][0])
			.setMessage("A game master reads every report. Sent with it: your account name, your "
				+ "character, " + targetName + "'s name and " + targetName + "'s last lines in your "
				+ "chat. Never write your password.")
			.setView(box)
			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					send(a, targetName, reporter, account, lines, app, url, bBlocked,
						code, box.getText().toString());
				}
			})
			.setNegativeButton("Cancel", null));
	}

	private static void send(final Activity a, final String targetName, final String reporter,
		final String account, final String lines, final String app, final String url,
		final boolean bBlocked, final String reason, final String note)
	{
		// A null or empty url sends nothing; the result dialog is shown at once, since this runs
		// from a dialog click on the UI thread.
		if (url == null || url.isEmpty()) {
			logEvent("report: no report address in this build: nothing sent");
			done(a, targetName, bBlocked, false,
				"Test build: no report server is set, so nothing was sent.");
			return;
		}
		// Network I/O runs on its own named thread; the result dialog is posted back to the UI
		// thread at the end.
		new Thread(new Runnable() { @Override public void run() {
			int code = 0;
			String err = null;
			JSONObject ans = null;
			try {
				JSONArray arr = new JSONArray();
				int n = 0;
				// Keeps the first 10 non-empty chat lines, each cut to 200 characters; blank lines
				// do not use up any of the 10 places.
				for (String ln : lines.split("\n")) {
					if (ln.isEmpty() || n >= 10) continue;
					if (ln.length() > 200) ln = ln.substring(0, 200);
					arr.put(ln);
					n++;
				}
				JSONObject body = new JSONObject();
				body.put("v", 1);
				body.put("platform", "android");
				body.put("app", app);
				body.put("account", account);
				body.put("reporter", reporter);
				body.put("target", targetName);
				body.put("reason", reason);
				body.put("note", note.length() > 300 ? note.substring(0, 300) : note);
				body.put("lines", arr);
				byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);

				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// 15 seconds to connect and 20 to read; running past either lands in the catch and
				// shows the connection message.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				try (OutputStream os = conn.getOutputStream()) { os.write(out); }
				code = conn.getResponseCode();
				// The body carries why a report was refused: read it on error too.
				InputStream in = (code >= 400 ? conn.getErrorStream() : conn.getInputStream());
				if (in != null) {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int r;
					while ((r = in.read(b)) > 0 && bo.size() < 64 * 1024) bo.write(b, 0, r);
					in.close();
					try {
						ans = new JSONObject(bo.toString("UTF-8"));
					} catch (Exception ignored) {}
				}
				conn.disconnect();
			} catch (Exception e) { err = e.getClass().getSimpleName(); }

			// A report counts as delivered only on HTTP 200 with a JSON body whose ok is true; a
			// 200 without that is treated as not sent.
			final boolean got = (code == 200 && ans != null && ans.optBoolean("ok", false));
			logEvent("report: answer " + code + (err != null ? " " + err : ""));
			if (got) sReports++;
			final String words;
			// Messages are tried in order: success, then connection failure, then the server's
			// error text, then the bare status. Example: a 403 answering {"error":"too many
			// reports"} shows "The report was not accepted: too many reports".
			if (got) words = "Thank you. Your report was sent. A game master looks at it, "
				+ "usually within 24 hours.";
			else if (err != null) words = "The report could not be sent. Check your "
				+ "connection and try again later.";
			else if (ans != null && ans.optString("error", "").length() > 0)
				words = "The report was not accepted: " + ans.optString("error");
			else words = "The report could not be sent ( answer " + code + " ). Try again later.";
			a.runOnUiThread(new Runnable() { @Override public void run() {
				done(a, targetName, bBlocked, got, words);
			}});
		}}, "RtSafety-report").start();
	}

	// Blocking is offered only after a delivered report, and only if the player
	// is not blocked yet.
	private static void done(final Activity a, final String targetName, final boolean bBlocked,
		final boolean got, String words)
	{
		AlertDialog.Builder b = builder(a)
			.setTitle(got ? "Report sent" : "Report not sent")
			.setMessage(words + (got && !bBlocked
				? "\n\nYou can also block " + targetName + ": you will no longer see their chat "
					+ "or whispers." : ""))
			.setNegativeButton("Done", null);
		if (got && !bBlocked) {
			b.setPositiveButton("Block " + targetName, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					// Only queues the name; the block list itself changes when outside code takes
					// the entry.
					queueBlock(targetName, true);
					logEvent("block after report");
				}
			});
		}
		show(a, b);
	}

	// Lists the blocked players; tapping one offers to unblock.
	public static void blocked(final Activity a, final String listed) {
		a.runOnUiThread(new Runnable() { @Override public void run() {
			// listed holds one name per line; null or blank text gives an empty array, and the
			// hint message replaces the list.
			final String[] names = (listed == null || listed.trim().isEmpty())
				? new String[0] : listed.trim().split("\n");
			AlertDialog.Builder b = builder(a)
				.setTitle("Blocked players")
				.setNegativeButton("Close", null);
			if (names.length == 0) {
				b.setMessage("You have blocked nobody. Hold a player, then press BLOCK.");
			} else {
				b.setItems(names, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface d, int which) {
						// names is captured by the listener, so the tapped index maps back to the
						// name that was shown.
						confirmUnblock(a, names[which]);
					}
				});
			}
			show(a, b);
			logEvent("blocked list shown ( " + names.length + " )");
		}});
	}

	private static void confirmUnblock(final Activity a, final String name) {
		show(a, builder(a)
			.setTitle("Unblock " + name + "?")
			.setMessage("You will see " + name + "'s chat and whispers again.")
			.setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					queueBlock(name, false);
					logEvent("unblock from list");
				}
			})
			.setNegativeButton("Cancel", null));
	}

	public static void account(final Activity a) {
		a.runOnUiThread(new Runnable() { @Override public void run() {
			String[] items = { "Delete my account", "How account deletion works", "Privacy policy" };
			show(a, builder(a)
				.setTitle("Account")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface d, int which) {
						// Index 0 asks to confirm deletion, 1 opens the deletion info page and 2
						// the privacy page.
						if (which == 0) confirmDelete(a);
						else open(a, SITE + (which == 1 ? "/data-deletion" : "/privacy"));
					}
				})
				.setNegativeButton("Close", null));
			logEvent("account sheet shown");
		}});
	}

	private static void confirmDelete(final Activity a) {
		show(a, builder(a)
			.setTitle("Delete my account")
			.setMessage("The deletion page of game-site.example opens in your browser. Sign in "
				+ "there with your game account and confirm.\n\nSign-in stops at once. Your "
				+ "characters, items and Dessert Coin are deleted after 30 days and cannot be "
				+ "restored. Until then, support can cancel the deletion.")
			.setPositiveButton("Open the deletion page", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					open(a, SITE + "/account/delete?via=app");
				}
			})
			.setNegativeButton("Cancel", null));
	}

	// Opens the page in the browser.
	private static void open(Activity a, String url) {
		try {
			// The catch covers devices with no app to handle the link; only the page path is
			// logged, never the full address.
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			logEvent("opened " + Uri.parse(url).getPath());
		} catch (Exception e) {
			logEvent("no browser for " + Uri.parse(url).getPath());
		}
	}
}
