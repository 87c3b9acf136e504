/*
 * Checks a signed version manifest for a newer build of this app and, when one is offered, shows
 * an in-app overlay that downloads, checks and installs the APK through PackageInstaller. begin
 * starts check on a background thread, and offer builds the dialog on the main thread from the
 * verified VersionInfo and its Need. startDownload runs ApkDownloader on a worker thread that
 * reports through progress, then verifyAndInstall checks the certificate and install commits a
 * session whose result comes back through onNewIntent. Network failures wait on a timer and a
 * default-network callback before resuming. done hands control to onContinue at most once per
 * begin, worker threads post view changes to ui, and onDestroy stops the download and the
 * callback.
 */
package com.rt.rancore.update.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rt.rancore.update.ApkDownloader;
import com.rt.rancore.update.UpdateException;
import com.rt.rancore.update.UpdateException.Kind;
import com.rt.rancore.update.VersionInfo;
import com.rt.rancore.update.VersionInfo.Need;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdater {

  /**
   * Sink for diagnostic lines; every line this class writes starts with "[upd]".
   */
  public interface Log { void line(String s); }

  /**
   * Action of the status intent handed to the install session; onNewIntent only handles intents
   * carrying it, so the host activity can pass each new intent through.
   */
  public static final String ACTION_STATUS = "com.rt.rancore.update.INSTALL_STATUS";
  /**
   * ARGB colours shared by build, button and barDrawable.
   */
  private static final int GLASS = 0xF2141C26, EDGE = 0xFF3A4A63, RIM = 0xFFF0CD84, RIM_DIM = 0x78F0CD84,
      TEXT = 0xFFFFF6E4, MUTED = 0xFFB9C2D0, HOT = 0xFFE8A838, GOLD_BTN = 0xFFA5711C,
      CYAN = 0xFF37C6F2, MAGENTA = 0xFFE83FB0, TRACK = 0xFF1A2638;
  /**
   * Delays before an automatic retry after a network failure, indexed by autoRetries; from the
   * third failure on, the last value is reused.
   */
  private static final long[] AUTO_RETRY_MS = {10_000, 20_000, 40_000};

  private final Activity activity;
  private final FrameLayout host;
  private final Log log;
  private final Runnable onContinue;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ApkDownloader dl;
  private final File dir;
  /**
   * Shared with the download thread, which stops when it is set. Each download gets a new one, so
   * a stopped download still sees its own flag set.
   */
  private AtomicBoolean cancel = new AtomicBoolean();
  /** The last download thread. The next download waits for it to end before it writes. */
  private Thread worker;
  private final Runnable autoRetry = this::autoRetryNow;

  private FrameLayout overlay;
  private TextView title, version, news, note, detail;
  private ScrollView newsBox;
  private ProgressBar bar;
  private Button primary, secondary;
  private VersionInfo info;
  private File apk;
  private Need need = Need.NONE;
  /**
   * Set on the check thread once a manifest has been fetched and verified; volatile so other
   * threads see it.
   */
  public volatile boolean checkedOk;
  /**
   * continued guards done; allowedAtCommit and autoReinstalled limit the automatic second install
   * to one; waitingForNet and netLost gate the automatic resume.
   */
  private boolean continued, installing, autoReinstalled, allowedAtCommit, waitingForNet, netLost;
  private int autoRetries;
  private long t0, lastUi, baseBytes;
  private Typeface fTitle, fText, fButton;
  private ConnectivityManager.NetworkCallback netCb;

  public AppUpdater(Activity a, FrameLayout h, Log l, Runnable onContinue) {
    this.activity = a;
    this.host = h;
    this.log = l;
    this.onContinue = onContinue;
    this.dir = new File(a.getFilesDir(), "app-update");
    // The user agent carries the installed version code, and every downloader message goes to the
    // same log with the "[upd]" prefix.
    this.dl = new ApkDownloader("RanDessertAndroid/" + myCode() + " updater", 20000,
        s -> l.line("[upd] " + s));
  }

  /**
   * continued is reset first so that done can hand control on again for this run.
   */
  public void begin() {
    continued = false;
    if (!enabled()) {
      log.line("[upd] no update key in this build: app update check off");
      done();
      return;
    }
    new Thread(this::check, "app-update").start();
  }

  /**
   * Runs on the "app-update" thread, and every path ends either in done or in posting offer to the
   * main thread.
   */
  private void check() {
    long code = myCode();
    try {
      URI vu = URI.create(UpdateFlags.VERSION_URL);
      // Only an https version address is accepted; anything else fails like a bad manifest and
      // ends with no update.
      if (!"https".equals(vu.getScheme())) {
        throw new UpdateException(Kind.FORMAT, "wrong version address in this build");
      }
      PublicKey key = VersionInfo.publicKey(UpdateFlags.PUBKEY_B64);
      UpdateException last = null;
      byte[] raw = null;
      // Up to two fetch attempts; the loop ends early once raw is set, and if both fail the second
      // error is rethrown.
      for (int i = 0; i < 2 && raw == null; i++) {
        try { raw = dl.fetchSmall(UpdateFlags.VERSION_URL); } catch (UpdateException e) { last = e; }
      }
      if (raw == null) throw last;
      SharedPreferences p = activity.getSharedPreferences("rt_app_update", Context.MODE_PRIVATE);
      info = VersionInfo.verify(raw, key, vu, activity.getPackageName(), p.getLong("seq", 0), UpdateFlags.ALLOW_LOCAL_HTTP);
      // The stored sequence number only grows: stored 5 and offered 7 store 7, stored 9 and
      // offered 7 keep 9; the stored value goes into verify on the next check.
      p.edit().putLong("seq", Math.max(p.getLong("seq", 0), info.seq)).apply();
      checkedOk = true;
      need = info.decide(code);
      log.line("[upd] version.json ok: offered " + info.versionCode + " ( " + info.versionName
          + " ), min " + info.minRequired + ", installed " + code + ", seq " + info.seq
          + " -> " + need + "; my certificate " + ApkCert.mine(activity));
    } catch (UpdateException e) {
      log.line("[upd] check: " + e.kind + " " + e.getMessage()
          + (e.getCause() != null ? " ( " + e.getCause() + " )" : ""));
      // Any failure of the check means no update is offered and the app just goes on.
      need = Need.NONE;
    } catch (RuntimeException e) {
      log.line("[upd] check: " + e);
      need = Need.NONE;
    }
    // With no update, cleanup(null) removes every file in the update folder.
    if (need == Need.NONE) {
      cleanup(null);
      done();
      return;
    }
    // Files whose names start with the offered APK's SHA-256 are kept, so a partly downloaded copy
    // of the same package can be resumed; all other files are removed.
    cleanup(info.apkSha256);
    // offer builds views, so it has to run on the main thread.
    ui.post(this::offer);
  }

  private void offer() {
    build();
    boolean req = need == Need.REQUIRED;
    title.setText(req ? "UPDATE REQUIRED" : "UPDATE AVAILABLE");
    version.setText("Version " + info.versionName + "  ( " + mb(info.apkSize) + " )"
        + (req ? "\nThis version is needed to play." : ""));
    StringBuilder sb = new StringBuilder();
    for (String s : info.changelog) sb.append(sb.length() > 0 ? "\n" : "").append("\u2022  ").append(s);
    news.setText(sb.length() > 0 ? "What's new:\n" + sb : "What's new: fixes and improvements.");
    newsBox.setVisibility(View.VISIBLE);
    note.setText(firstTimeNote() + " Your game files, settings and characters stay.");
    note.setVisibility(View.VISIBLE);
    setBar(-1);
    detail.setText("");
    // A required update shows no Later button, so the dialog cannot be left without updating.
    buttons("Update", this::startDownload, req ? null : "Later", req ? null : this::later);
    log.line("[upd] dialog: offer " + info.versionName + (req ? " ( required )" : ""));
  }

  private String firstTimeNote() {
    return activity.getPackageManager().canRequestPackageInstalls()
        ? "Android will ask you to confirm the update."
        : "The first time, Android asks you to allow RAN DESSERT to install updates: tap Settings, "
          + "turn on \"Allow from this source\", then go back: the update goes on by itself.";
  }

  /**
   * Setting the flag makes a running download stop before the overlay is removed and the app goes
   * on.
   */
  private void later() {
    log.line("[upd] Later pressed");
    cancel.set(true);
    hide();
    done();
  }

  private void startDownload() {
    // A fresh flag for each download: the previous thread keeps its own flag, which stop or later
    // already set.
    AtomicBoolean stop = cancel = new AtomicBoolean();
    waitingForNet = false;
    ui.removeCallbacks(autoRetry);
    newsBox.setVisibility(View.GONE);
    note.setVisibility(View.GONE);
    title.setText("DOWNLOADING THE UPDATE");
    File part = ApkDownloader.partFile(dir, info);
    long have = part.isFile() ? part.length() : 0;
    detail.setText(have > 0 ? "Going on from " + mb(have) + "..." : "Starting...");
    // Resumed progress in permille: 30 MB of 120 MB gives 250; Math.max keeps a size of 0 from
    // dividing by zero.
    setBar((int) (have * 1000 / Math.max(1, info.apkSize)));
    buttons("Stop", this::stop, null, null);
    keepScreenOn(true);
    t0 = System.currentTimeMillis();
    // A negative baseBytes makes the first progress callback the baseline, so resumed bytes do not
    // count toward the speed.
    baseBytes = -1;
    Thread before = worker;
    worker = new Thread(() -> {
      try {
        // A stopped download may still be writing the part file, so it is let end first.
        if (before != null) before.join();
        // Free space is measured on the parent folder, which exists even before the update folder
        // does.
        File f = dl.download(info, dir, dir.getParentFile().getUsableSpace(), this::progress, stop);
        verifyAndInstall(f);
      } catch (UpdateException e) {
        keepScreenOn(false);
        log.line("[upd] download: " + e.kind + " " + e.getMessage());
        ui.post(() -> failed(e));
      } catch (InterruptedException ignored) {
        // Nothing interrupts this thread.
      }
    }, "app-update-dl");
    worker.start();
  }

  /**
   * Called on the download thread; it throttles screen updates and posts them to the main thread.
   */
  private void progress(long got, long total) {
    long now = System.currentTimeMillis();
    if (baseBytes < 0) { baseBytes = got; t0 = now; }
    // At most one screen update every 200 ms, but the final callback (got equal to total) always
    // gets through.
    if (now - lastUi < 200 && got < total) return;
    lastUi = now;
    // Elapsed time is floored at half a second so the first samples do not show a huge speed.
    // Example: baseline 30 MB, 40 MB after 5 s gives 2.0 MB/s; 80 MB left takes 40 s, shown as
    // less than a minute.
    double secs = Math.max(0.5, (now - t0) / 1000.0);
    double speed = (got - baseBytes) / secs;
    String eta = speed > 1 ? "   " + eta((long) ((total - got) / speed)) : "";
    String line = mb(got) + " of " + mb(total) + "   "
        + String.format("%.1f MB/s", speed / 1e6) + eta;
    int permille = (int) (got * 1000 / Math.max(1, total));
    // The overlay may have been removed by later while the post was queued.
    ui.post(() -> { if (overlay == null) return; setBar(permille); detail.setText(line); });
  }

  private void stop() {
    cancel.set(true);
    log.line("[upd] Stop pressed");
    title.setText("DOWNLOAD STOPPED");
    detail.setText("What was downloaded is kept. Go on later from here.");
    // When the secondary label is null the button is hidden, so the later handler given here is
    // never reached.
    buttons("Go on", this::startDownload, need == Need.REQUIRED ? null : "Later", this::later);
  }

  private void failed(UpdateException e) {
    if (overlay == null) return;
    boolean req = need == Need.REQUIRED;
    switch (e.kind) {
      // A cancelled download already shows the stopped screen set by stop, so nothing changes.
      case CANCELLED:
        return;
      case NETWORK: {
        waitingForNet = true;
        // Backoff: the first network failure waits 10 s, the second 20 s, later ones 40 s.
        long wait = AUTO_RETRY_MS[Math.min(autoRetries, AUTO_RETRY_MS.length - 1)];
        autoRetries++;
        title.setText("WAITING FOR THE CONNECTION");
        detail.setText("The download goes on where it stopped as soon as the phone is online again"
            + " ( or by itself in " + (wait / 1000) + " s ).");
        buttons("Retry now", this::startDownload, req ? null : "Later", this::later);
        watchNetwork();
        ui.removeCallbacks(autoRetry);
        ui.postDelayed(autoRetry, wait);
        break;
      }
      case SPACE:
        title.setText("NOT ENOUGH SPACE");
        detail.setText(e.getMessage());
        buttons("Retry", this::startDownload, req ? null : "Later", this::later);
        break;
      default:
        title.setText("UPDATE REFUSED");
        // " Nothing was installed." is added only when the message does not already say so.
        detail.setText(e.getMessage()
            + (e.getMessage().contains("Nothing was installed") ? "" : " Nothing was installed.")
            + " You can also get the app from updates.example.");
        setBar(-1);
        buttons("Try again", this::startDownload, req ? "Website" : "Later",
            req ? this::website : this::later);
        break;
    }
  }

  private void autoRetryNow() {
    // The timer can fire after the user already retried or closed the dialog; only a dialog still
    // waiting for the network resumes.
    if (!waitingForNet || overlay == null) return;
    log.line("[upd] auto retry ( timer )");
    startDownload();
  }

  private void watchNetwork() {
    // The callback is registered once and stays until unwatch.
    if (netCb != null) return;
    try {
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      netCb = new ConnectivityManager.NetworkCallback() {
        @Override public void onLost(Network n) { netLost = true; }
        @Override public void onAvailable(Network n) {
          // Registering reports the current default network as available right away, so a resume
          // happens only after a loss was seen first.
          if (!netLost) return;
          netLost = false;
          // The short delay gives the new network time to settle before the download starts again.
          ui.postDelayed(() -> {
            if (!waitingForNet || overlay == null) return;
            log.line("[upd] auto retry ( network back )");
            ui.removeCallbacks(autoRetry);
            startDownload();
          }, 1500);
        }
      };
      cm.registerDefaultNetworkCallback(netCb);
    } catch (RuntimeException e) {
      // Without a callback only the timer retry is left, and a later failure may try registering
      // again.
      netCb = null;
    }
  }

  private void verifyAndInstall(File f) {
    // check returns null when the APK's version and signing certificate match the manifest,
    // otherwise the reason; a refused file is deleted so it is not reused.
    String why = ApkCert.check(activity, f.getPath(), info.versionCode, info.certSha256);
    if (why != null) {
      f.delete();
      keepScreenOn(false);
      log.line("[upd] REFUSED apk: " + why);
      ui.post(() -> failed(new UpdateException(Kind.CERTIFICATE,
          "The downloaded update is not signed by RAN DESSERT.")));
      return;
    }
    log.line("[upd] apk ok: sha256 " + info.apkSha256 + ", same certificate, versionCode "
        + info.versionCode);
    apk = f;
    // install runs on the calling download thread because writing the session is blocking I/O.
    install();
  }

  private void install() {
    ui.post(() -> {
      if (overlay == null) return;
      title.setText("INSTALLING THE UPDATE");
      detail.setText(activity.getPackageManager().canRequestPackageInstalls()
          ? "Tap Update when Android asks. When it is done, open RAN DESSERT again from its icon."
          : "Android now asks once: tap Settings, turn on \"Allow from this source\", then go back"
            + " and tap Update.");
      setBar(1000);
      buttons(null, null, null, null);
    });
    installing = true;
    // Whether installs from this source were allowed at commit time; onNewIntent uses it to tell
    // an abort caused by the missing permission.
    allowedAtCommit = activity.getPackageManager().canRequestPackageInstalls();
    try {
      PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      sp.setAppPackageName(activity.getPackageName());
      sp.setSize(apk.length());
      sp.setInstallReason(PackageManager.INSTALL_REASON_USER);
      // Session flow: create, open, write the APK as one split, fsync, then commit with the status
      // PendingIntent.
      int id = pi.createSession(sp);
      try (PackageInstaller.Session s = pi.openSession(id)) {
        // The write stream must be closed before the session is committed.
        try (OutputStream os = s.openWrite("base.apk", 0, apk.length())) {
          try (InputStream is = new FileInputStream(apk)) {
            byte[] buf = new byte[65536];
            // Copies in 64 KiB chunks until read reports the end of the file.
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            s.fsync(os);
          }
        }
        // On API 31 and newer the PendingIntent must be mutable, because the installer adds the
        // status extras to it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        // The status comes back as a new intent to this same activity with ACTION_STATUS.
        PendingIntent statusIntent = PendingIntent.getActivity(activity, 7301,
            new Intent(activity, activity.getClass()).setAction(ACTION_STATUS)
                .setPackage(activity.getPackageName()), flags);
        // An empty marker file in the update folder is written before the commit; failure to write
        // it is ignored, and the next check's cleanup removes it.
        try { new FileOutputStream(new File(dir, "pending-install")).close(); } catch (IOException ignored) {}
        s.commit(statusIntent.getIntentSender());
      }
      log.line("[upd] install session " + id + " committed ( " + apk.length() + " bytes )");
    } catch (Exception e) {
      installing = false;
      keepScreenOn(false);
      log.line("[upd] install: " + e);
      ui.post(() -> failed(new UpdateException(Kind.FORMAT, "The update could not be handed to Android.")));
    }
  }

  /**
   * Returns true when the intent was an install status and was handled here, false so the caller
   * treats any other intent itself.
   */
  public boolean onNewIntent(Intent intent) {
    if (intent == null || !ACTION_STATUS.equals(intent.getAction())) return false;
    // A missing status is read as a failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    log.line("[upd] installer status " + status + (msg != null ? " " + msg : ""));
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // The activity is exported, so another app can send this status: an intent that would open
      // one of this app's own screens is not started.
      ComponentName to = confirm == null ? null : confirm.resolveActivity(activity.getPackageManager());
      if (confirm != null && (to == null || !activity.getPackageName().equals(to.getPackageName()))) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(confirm);
      }
      return true;
    }
    // Any status past user confirmation ends this install attempt.
    installing = false;
    keepScreenOn(false);
    // Aborted because installs from this source were not yet allowed: retry once after the user allowed it.
    if (status == PackageInstaller.STATUS_FAILURE_ABORTED && !allowedAtCommit && !autoReinstalled
        && apk != null && apk.isFile() && activity.getPackageManager().canRequestPackageInstalls()) {
      autoReinstalled = true;
      log.line("[upd] source now allowed: installing again");
      new Thread(this::install, "app-update-inst").start();
      return true;
    }
    if (status == PackageInstaller.STATUS_SUCCESS) {
      ui.post(() -> {
        if (overlay == null) return;
        title.setText("UPDATED");
        detail.setText("Starting the new version...");
      });
      return true;
    }
    boolean req = need == Need.REQUIRED;
    ui.post(() -> {
      // build brings the overlay back if it was removed and does nothing if it is still shown.
      build();
      title.setText("UPDATE NOT INSTALLED");
      detail.setText(status == PackageInstaller.STATUS_FAILURE_ABORTED
          ? "The update was cancelled. Your game is unchanged."
          : "Android did not install the update" + (msg != null ? " ( " + msg + " )" : "") + ".");
      setBar(-1);
      // Installing again runs off the main thread; if the APK file is gone it downloads again,
      // posted to the main thread since startDownload touches views.
      buttons("Install again", () -> new Thread(() -> {
        if (apk != null && apk.isFile()) install(); else ui.post(this::startDownload);
      }).start(), req ? "Website" : "Later", req ? this::website : this::later);
    });
    return true;
  }

  private void website() {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/")));
  }

  /**
   * Idempotent through continued: it stops the network watch and timer, then runs onContinue on
   * the main thread.
   */
  private void done() {
    if (continued) return;
    continued = true;
    unwatch();
    ui.post(onContinue);
  }

  private void cleanup(String keep) {
    // listFiles returns null when the folder does not exist, which leaves nothing to clean.
    File[] fs = dir.listFiles();
    if (fs == null) return;
    for (File f : fs) {
      if (keep != null && f.getName().startsWith(keep)) continue;
      log.line("[upd] remove old " + f.getName());
      f.delete();
    }
  }

  private void unwatch() {
    waitingForNet = false;
    ui.removeCallbacks(autoRetry);
    if (netCb != null) {
      try {
        ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
            .unregisterNetworkCallback(netCb);
      } catch (RuntimeException ignored) {}
      netCb = null;
    }
  }

  /**
   * Stops a running download through its flag and drops the network callback and the retry timer.
   */
  public void onDestroy() {
    cancel.set(true);
    unwatch();
  }

  /**
   * Installed version code of this package, or 0 if the package manager cannot find it.
   */
  private long myCode() {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /**
   * Posted because failures and installs call this from worker threads while window flags are
   * changed on the main thread.
   */
  private void keepScreenOn(boolean on) {
    ui.post(() -> {
      Window w = activity.getWindow();
      if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }

  private void hide() {
    if (overlay != null) {
      host.removeView(overlay);
      overlay = null;
    }
  }

  private int dp(float v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }

  private Typeface font(String name, Typeface fallback) {
    try {
      return Typeface.createFromAsset(activity.getAssets(), name);
    } catch (RuntimeException e) {
      return fallback;
    }
  }

  private TextView text(int sp, int color, Typeface f, int gravity) {
    TextView tv = new TextView(activity);
    tv.setTextSize(sp);
    tv.setTextColor(color);
    tv.setTypeface(f);
    tv.setGravity(gravity);
    tv.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
    return tv;
  }

  /**
   * Builds the overlay once and adds it over the host; it returns early while an overlay is shown.
   */
  private void build() {
    if (overlay != null) return;
    fTitle = font("patchui/bebas-neue-400.ttf", Typeface.DEFAULT_BOLD);
    fText = font("patchui/oswald-300.ttf", Typeface.DEFAULT);
    fButton = font("patchui/oswald-500.ttf", Typeface.DEFAULT_BOLD);

    overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(0xE0060A10);
    // A clickable full-screen overlay takes the touches, so views below it cannot be used while
    // the dialog is up.
    overlay.setClickable(true);
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(22), dp(14), dp(22), dp(14));
    GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {GLASS, 0xF20E141B});
    glass.setStroke(dp(1.5f), RIM);
    glass.setCornerRadius(dp(8));
    card.setBackground(glass);

    title = text(26, TEXT, fTitle, Gravity.CENTER);
    title.setLetterSpacing(0.08f);
    title.setShadowLayer(dp(6), 0, 0, 0x99F0CD84);
    View rule = new View(activity);
    rule.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {0x00F0CD84, RIM, 0x00F0CD84}));
    version = text(15, RIM, fButton, Gravity.CENTER);
    news = text(14, TEXT, fText, Gravity.START);
    news.setLineSpacing(dp(2), 1.0f);
    newsBox = new ScrollView(activity);
    newsBox.setVerticalFadingEdgeEnabled(true);
    newsBox.setFadingEdgeLength(dp(12));
    GradientDrawable nb = new GradientDrawable();
    nb.setColor(0x660B0D14);
    nb.setStroke(dp(1), RIM_DIM);
    nb.setCornerRadius(dp(5));
    newsBox.setBackground(nb);
    newsBox.setPadding(dp(12), dp(6), dp(12), dp(6));
    newsBox.addView(news);
    note = text(12, MUTED, fText, Gravity.CENTER);
    bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(1000);
    bar.setProgressDrawable(barDrawable());
    detail = text(13, MUTED, fText, Gravity.CENTER);
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER);
    primary = button(true);
    secondary = button(false);
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
    bp.setMargins(dp(8), 0, dp(8), 0);
    row.addView(primary, bp);
    row.addView(secondary, new LinearLayout.LayoutParams(bp));

    int screenH = activity.getResources().getDisplayMetrics().heightPixels;
    int screenW = activity.getResources().getDisplayMetrics().widthPixels;
    // Card width is the smaller of 540 dp and two thirds of the screen: 1080 px wide at density 2
    // gives min(1080, 712) = 712 px.
    int cardW = Math.min(dp(540), (int) (screenW * 0.66f));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    card.addView(title, lp);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
    rp.setMargins(dp(30), dp(2), dp(30), dp(8));
    card.addView(rule, rp);
    card.addView(version, lp);
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(120), (int) (screenH * 0.30f)));
    np.setMargins(0, dp(8), 0, dp(6));
    card.addView(newsBox, np);
    card.addView(note, lp);
    LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(9));
    brLp.setMargins(dp(4), dp(10), dp(4), dp(4));
    card.addView(bar, brLp);
    card.addView(detail, lp);
    LinearLayout.LayoutParams brw = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    brw.setMargins(0, dp(10), 0, 0);
    card.addView(row, brw);

    overlay.addView(card, new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    host.addView(overlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private Drawable barDrawable() {
    GradientDrawable track = new GradientDrawable();
    track.setColor(TRACK);
    track.setStroke(Math.max(1, dp(1)), EDGE);
    track.setCornerRadius(dp(2));
    GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {CYAN, 0xFF8F6BE0, MAGENTA});
    fill.setCornerRadius(dp(2));
    // The ids let ProgressBar find its track and fill; the ClipDrawable shows as much of the
    // gradient as the progress level allows, from the start edge.
    LayerDrawable ld = new LayerDrawable(new Drawable[] {track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
    ld.setId(0, android.R.id.background);
    ld.setId(1, android.R.id.progress);
    return ld;
  }

  private Button button(boolean hotBtn) {
    Button b = new Button(activity);
    b.setAllCaps(false);
    b.setTypeface(fButton);
    b.setTextSize(15);
    b.setTextColor(0xFFFFFFFF);
    b.setMinWidth(dp(128));
    b.setPadding(dp(22), 0, dp(22), 0);
    GradientDrawable br = new GradientDrawable();
    br.setColor(hotBtn ? GOLD_BTN : 0xE0141C26);
    br.setStroke(dp(1.5f), hotBtn ? RIM : RIM_DIM);
    br.setCornerRadius(dp(7));
    b.setBackground(br);
    b.setStateListAnimator(null);
    // Returning false keeps normal click handling, while the background shows the pressed colour
    // until the finger is lifted or the touch is cancelled.
    b.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: br.setColor(HOT); break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: br.setColor(hotBtn ? GOLD_BTN : 0xE0141C26); break;
      }
      return false;
    });
    return b;
  }

  private void buttons(String p, Runnable pa, String s, Runnable sa) {
    set(primary, p, pa);
    set(secondary, s, sa);
  }

  /**
   * A null label hides the button, so its click action may be null then.
   */
  private static void set(Button b, String label, Runnable click) {
    if (label == null) {
      b.setVisibility(View.GONE);
    } else {
      b.setText(label);
      b.setOnClickListener(v -> click.run());
      b.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A negative value hides the bar; otherwise it is permille, matching the bar's maximum of 1000.
   */
  private void setBar(int permille) {
    bar.setVisibility(permille < 0 ? View.GONE : View.VISIBLE);
    if (permille >= 0) bar.setProgress(permille);
  }

  /**
   * Decimal units: 1,500,000,000 bytes give "1.50 GB", 45,300,000 give "45.3 MB".
   */
  private static String mb(long bytes) {
    return bytes >= 1_000_000_000L ? String.format("%.2f GB", bytes / 1e9) : String.format("%.1f MB", bytes / 1e6);
  }

  /**
   * Whole minutes rounded down: 125 s gives "about 2 min left", anything under 60 s gives "less
   * than a minute left".
   */
  private static String eta(long sec) {
    return sec >= 60 ? String.format("about %d min left", sec / 60) : "less than a minute left";
  }

  /**
   * As shown it returns true, so begin always starts the check.
   */
  public static boolean enabled() { return true; }
}
