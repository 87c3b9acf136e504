/*
 * Runs a full-screen patcher screen, built in code over a splash image, that takes the player from
 * launch to the native game activity. The steps run in a fixed order: AppUpdater's app check, a
 * device check, copying files bundled in the APK, the Patcher file check, app-update and download
 * prompts, the download, and finally play. Heavy work runs on "patcher" threads started by
 * background, while every screen change goes through show, which posts to the main-thread Handler.
 * Fields such as patcher, check, appUpdate and accepted carry state between steps that buttons
 * re-enter; busy stops two runs from overlapping, and cancel is shared with Patcher to stop an
 * apply. After a network failure the screen waits, and a backoff timer or a returning default
 * network retries it.
 */
package com.rt.rancore.patch.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rt.rancore.patch.AppUpdate;
import com.rt.rancore.patch.Ed25519;
import com.rt.rancore.patch.HttpFetcher;
import com.rt.rancore.patch.PatchException;
import com.rt.rancore.patch.Patcher;
import com.rt.rancore.update.android.AppUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 패치어 창 하나.  동작은 Patcher 가 다 하고, 여기선 화면만.
 * 끝나면 [android.app.NativeActivity] 를 띄운다.
 */
public final class PatchActivity extends Activity {

    /** 모바일 데이터에서 이보다 큰 다운로드는 먼저 물어본다 — 50 MB. */
    private static final long ASK_ON_MOBILE_DATA = 50 * 1024 * 1024;

    /** 망이 죽어서 멈췄을 때 다시 시도하는 간격 — 일시 끊김은 스스로 풀리기도 한다. */
    private static final long[] AUTO_RETRY_MS = {15_000, 30_000, 60_000};

    // ── 팔레트 ─────────────────────────────────────────────────────────────
    private static final int BG = 0xFF0D1A2A;
    private static final int TEXT = 0xFFF2F6FC;
    private static final int MUTED = 0xFFA9B6CC;
    private static final int CYAN = 0xFF37C6F2;
    private static final int MAGENTA = 0xFFE83FB0;
    private static final int EDGE = 0xFF3A4A63;
    private static final int TRACK = 0xFF1A2638;

    /**
     * Main-looper handler: worker threads post view changes through it, and it also holds the
     * auto-retry timers, so those retries run on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The same flag object goes into Patcher.Config.cancel. Stop and onDestroy set it, and only
     * retry clears it.
     */
    private final AtomicBoolean cancel = new AtomicBoolean();
    /**
     * start, the Download button and the Later button claim this with compareAndSet. Every path
     * that ends on a screen with buttons sets it back to false, so the next tap can run.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    private FrameLayout root;
    private TextView status, detail;
    private Button primary, secondary;
    private ProgressBar bar;
    private Typeface fTitle, fText, fButton;

    // ── 단계 사이에 나오는 버튼들이 이어 쓰는 실행 중 상태 ─────────────────
    private Patcher patcher;
    /**
     * Set by patcher.check() on the worker thread; afterAppCheck, download, the Later action and
     * play all read it afterwards.
     */
    private Patcher.Check check;
    private AppUpdate appUpdate;
    private AppUpdater updater;
    /**
     * True once AppUpdater's completion callback has run; the Update button clears it, together
     * with updater, so start runs the app-update flow again.
     */
    private boolean updDone;
    /**
     * Once Download is tapped, later passes through afterAppCheck in this activity (for example
     * after a network retry) skip the question.
     */
    private volatile boolean accepted;        // 다운로드를 승인함
    private long speedT0, speedB0;            // 다운로드 속도 계산 기준 ( download 가 리셋 )
    private long lastUi;                      // 프로그레스 갱신 스로틀

    // ── 망이 죽어서 멈춘 상태 — 오작동이 아니라 "기다리는 중" ──────────────
    private volatile boolean waitingForNet;
    /**
     * Index into AUTO_RETRY_MS; it is reset only after a successful apply, so failures in a row
     * wait 15 s, 30 s, then 60 s on every further attempt.
     */
    private int autoRetries;
    /**
     * Kept so onDestroy can unregister it; null when registration threw.
     */
    private ConnectivityManager.NetworkCallback netCb;

    /** 테스트용 여유 공간 값. < 0 = 끔. */
    private long testFreeBytes = -1;

    /**
     * Held in a field so removeCallbacks can drop a pending timer. It checks waitingForNet again
     * because Stop, a manual retry or onDestroy may have cleared it since it was posted.
     */
    private final Runnable autoRetry = () -> {
        if (waitingForNet && !isFinishing()) {
            log("auto retry ( timer )");
            retry();
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        CrashReport.installGuard(this);

        // font catches the RuntimeException from a missing or unreadable asset and returns the
        // system typeface given as fallback.
        fTitle = font("patchui/bebas-neue-400.ttf", Typeface.DEFAULT_BOLD);
        fText = font("patchui/oswald-300.ttf", Typeface.DEFAULT);
        fButton = font("patchui/oswald-500.ttf", Typeface.DEFAULT_BOLD);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        // 화면 위쪽 70% 에 스플래시 이미지를 fit-center 로.
        ImageView spl = new ImageView(this);
        spl.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap splb = asset("patchui/splash.jpg");
        if (splb != null) spl.setImageBitmap(splb);
        // For example, a screen 2400 px tall gives a 1680 px image area; the bottom-anchored body
        // below overlaps its lower edge.
        int ph = (int) (getResources().getDisplayMetrics().heightPixels * 0.70f);
        root.addView(spl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ph,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(24), dp(10), dp(24), dp(14));
        body.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x000D1A2A, 0xE60D1A2A, BG}));           // 투명 → 배경색 그라데이션

        status = text("", 24, TEXT, fTitle);
        status.setShadowLayer(dp(6), 0, 0, 0x9937C6F2);      // 시안 글로우
        status.setLetterSpacing(0.06f);
        detail = text("", 14, MUTED, fText);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 lets show pass per-mille values straight through; onProgress computes done
        // * 1000 / total.
        bar.setMax(1000);
        bar.setProgressDrawable(barDrawable());

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        primary = button(true);
        secondary = button(false);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        bl.setMargins(dp(8), 0, dp(8), 0);
        row.addView(primary, bl);
        // The copy constructor gives the second button its own width, height and margins, instead
        // of sharing one params object between two views.
        row.addView(secondary, new LinearLayout.LayoutParams(bl));

        body.addView(status);
        body.addView(space(6));
        // The bar is the smaller of screen width minus 48 dp and 62% of the width. For example,
        // 1080 px at density 3 gives min(936, 669) = 669 px.
        int bw = Math.min(getResources().getDisplayMetrics().widthPixels - dp(48),
                (int) (getResources().getDisplayMetrics().widthPixels * 0.62f));
        body.addView(bar, new LinearLayout.LayoutParams(bw, dp(9)));
        body.addView(space(6));
        body.addView(detail);
        body.addView(space(8));
        body.addView(row);
        root.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);

        // 상태 바·내비게이션 바를 숨긴다 (immersive)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Registered before the crash branch, so it exists on every path; onDestroy unregisters
        // it.
        watchNetwork();

        // 크래시 화면 — 인텐트로 받은 코드, 게임 크래시, 남아 있는 보고 순으로 찾는다.
        String code = getIntent().getStringExtra("crash_code");
        if (code == null) code = CrashReport.gameCrash(this);
        if (code == null) code = CrashReport.pending(this);
        // With a crash code, start is not called yet. Continue (directly, or after sending) clears
        // the pending report and enters start through retry.
        if (code != null) {
            showCrash(code);
            return;
        }

        start();
    }

    /** 크래시 안내 화면. */
    private void showCrash(String code) {
        // Only codes starting with "G" count as game crashes. Only these ask for a safe graphics
        // level, and a level above 0 adds a sentence to the message.
        boolean gameSide = code.startsWith("G");
        int safeLv = gameSide ? CrashReport.safeGfxLevel(this) : 0;
        log("crash screen: " + code + (safeLv > 0 ? ", safe graphics level " + safeLv : ""));
        String note = gameSide ? "The game stopped last time." : "Something went wrong.";
        String msg = "Code " + code + ". Please tap Send report: it goes to the Example Games "
                + "team and has no account or personal data. Then tap Continue."
                + (safeLv > 0 ? " The next start uses safe graphics settings." : "");
        show(note, msg, -1,
                "Send report", () -> sendCrash(code),
                "Continue", () -> { CrashReport.clearPending(this); retry(); });
    }

    private void sendCrash(String code) {
        // No buttons are shown while sending, so this screen stays until the callback replaces it.
        show("Sending the report...", "Code " + code + ".", -1, null, null, null, null);
        // The callback may arrive on any thread; show posts to the UI handler, so the screen
        // update still happens on the main thread.
        CrashReport.send(this, code, error -> {
            log("crash report " + code + (error == null ? ": sent" : ": not sent ( " + error + " )"));
            // Both outcomes clear the pending report before retrying, so CrashReport.pending does
            // not bring this screen back on the next onCreate.
            Runnable cont = () -> { CrashReport.clearPending(this); retry(); };
            if (error == null) {
                show("Report sent. Thank you.", "Code " + code + ". The Example Games team will "
                        + "look at it. Tap Continue to play.", -1, "Continue", cont, null, null);
            } else {
                // 보내지 못해도 게임은 막지 않는다 — 보고는 공유할 수 있다.
                show("The report could not be sent.", error, -1,
                        "Share report", () -> CrashReport.share(this, code),
                        "Continue", cont);
            }
        });
    }

    // ── 화면 ───────────────────────────────────────────────────────────────

    /** 테두리 있는 트랙 + 그라데이션 채움. */
    private Drawable barDrawable() {
        GradientDrawable track = new GradientDrawable();
        track.setColor(TRACK);
        track.setStroke(Math.max(1, dp(1)), EDGE);
        track.setCornerRadius(dp(2));
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{CYAN, 0xFF8F6BE0, MAGENTA});
        fill.setCornerRadius(dp(2));
        // ProgressBar finds the layers by the background and progress ids. The ClipDrawable
        // reveals the gradient from the start edge in proportion to the level that ProgressBar
        // sets from its progress.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.progress);
        return ld;
    }

    private Typeface font(String asset, Typeface fallback) {
        try { return Typeface.createFromAsset(getAssets(), asset); } catch (RuntimeException e) { return fallback; }
    }

    private Bitmap asset(String path) {
        // Returns null when the asset can't be opened; BitmapFactory also gives null for data it
        // can't decode, and onCreate checks for that.
        try (InputStream in = getAssets().open(path)) { return BitmapFactory.decodeStream(in); }
        catch (IOException e) { return null; }
    }

    private TextView text(String s, int sp, int color, Typeface face) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(face);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private Button button(boolean solid) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTypeface(fButton);
        b.setTextSize(15);
        b.setTextColor(0xFFFFFFFF);
        b.setMinWidth(dp(128));
        b.setPadding(dp(22), 0, dp(22), 0);
        GradientDrawable gd = solid
                // 파랑 → 마젠타 그라데이션
                ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF1F8FC0, 0xFFB0368C})
                : new GradientDrawable();
        if (!solid) gd.setColor(0x661A2638);              // ghost: 반투명 채움 + 테두리
        gd.setStroke(dp(1), solid ? 0xCC37C6F2 : EDGE);
        gd.setCornerRadius(dp(20));
        b.setBackground(gd);
        b.setStateListAnimator(null);                     // 누름 elevation 애니메이션 끔
        // Buttons start hidden; setButton shows one only when a label is given.
        b.setVisibility(View.GONE);
        return b;
    }

    private View space(int dpH) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dpH)));
        return v;
    }

    private int dp(int v) {
        // Rounds density-scaled pixels. For example, at density 2.75, dp(9) = 24.75, which rounds
        // to 25 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** 비면 버튼을 숨긴다; progress 0..1000, 감추려면 음수. 백그라운드 스레드 OK. */
    private void show(String s, String d, int progress, String p1, Runnable a1, String p2, Runnable a2) {
        // 진행 화면은 detail 이 계속 바뀌니 로그에서 제외한다.
        if (!"Downloading the game files...".equals(s) && !"Checking the game files...".equals(s)) {
            log("screen: " + s + " | " + (d == null ? "" : d));
        }
        // Everything below touches views, so it runs as a posted task; the caller can be a worker
        // thread, a network callback or the UI thread.
        ui.post(() -> {
            status.setText(s);
            detail.setText(d == null ? "" : d);
            // INVISIBLE, not GONE, keeps the bar's height in the layout, so the text and buttons
            // don't jump when the bar hides.
            bar.setVisibility(progress < 0 ? View.INVISIBLE : View.VISIBLE);
            if (progress >= 0) bar.setProgress(progress);
            setButton(primary, p1, a1);
            setButton(secondary, p2, a2);
        });
    }

    private void setButton(Button b, String p, Runnable a) {
        // A null label hides the button and ignores the runnable. Otherwise the listener is
        // replaced on every call, so taps never run an action from an earlier screen.
        if (p == null) { b.setVisibility(View.GONE); return; }
        b.setText(p);
        b.setOnClickListener(v -> a.run());
        b.setVisibility(View.VISIBLE);
    }

    /** 다운로드가 도는 동안은 화면을 켜 둔다. */
    private void keepScreenOn(boolean on) {
        ui.post(() -> {
            Window w = getWindow();
            if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    // ── 단계들 ─────────────────────────────────────────────────────────────

    private void start() {
        // The first call creates AppUpdater and returns. Its completion callback sets updDone and
        // calls start again, which then falls through to the patch steps.
        if (!updDone) {                 // 앱 업데이트 확인이 먼저
            if (updater == null) {
                show("Checking for updates...", "", -1, null, null, null, null);
                updater = new AppUpdater(this, root, this::log, () -> {
                    updDone = true;
                    start();
                });
                updater.begin();
                return;
            }
            return;                     // 업데이터가 이미 돌고 있다 — 끝나면 콜백이 다시 부른다
        }
        // A second tap, or a timer retry while a run is active, returns here and does nothing.
        if (!busy.compareAndSet(false, true)) return;     // 이중 탭
        // Clearing the wait state and the pending timer means a manual retry is not followed by a
        // second, timer-driven run.
        waitingForNet = false;
        ui.removeCallbacks(autoRetry);

        // 기기 검사 — 패치 전에.
        DeviceCheck.Result dev = DeviceCheck.run(this);
        if (!dev.ok) {
            busy.set(false);
            show(dev.text, "", -1, "Close", this::finish, null, null);
            return;
        }
        final String devNote = dev.ok ? dev.text : "Test build: phone check skipped ( " + dev.text + " )";
        background(() -> {
            show("Getting ready...", devNote, -1, null, null, null, null);
            // Runs before the Patcher is built. copyApkFiles only logs its own IOException, so a
            // failed copy does not stop the check.
            copyApkFiles();                             // APK 에 번들된 게임 파일을 먼저 복사

            try {
                patcher = new Patcher(config());
                show("Checking for updates...", devNote, 0, null, null, null, null);
                check = patcher.check();
                // Compares the server index from the check with this install's version code; the
                // result decides between a required prompt, an optional prompt, or nothing.
                appUpdate = AppUpdate.decide(check.index, myVersionCode());
            } catch (PatchException e) {
                busy.set(false);
                log("check: " + e.kind + " " + e.getMessage() + " " + e.getCause());
                // Play is offered only when the Patcher was already built and its saved state is
                // complete; if config threw before patcher was set, the Patcher from an earlier
                // run is the one consulted.
                if (e.kind == PatchException.Kind.NETWORK) {
                    // 설치가 끝난 클라이언트가 있으면 오프라인 플레이도 같이 건넨다.
                    networkLost(e, patcher != null && patcher.state().complete);
                } else {
                    show("The update could not start.", e.getMessage(), -1,
                            "Retry", this::retry, null, null);
                }
                return;
            }
            // 앱 업데이터가 이미 확인했으면 선택 업데이트는 다시 묻지 않는다
            if (updater != null && updater.checkedOk
                    && appUpdate.need == AppUpdate.Need.OPTIONAL) {
                appUpdate = AppUpdate.decide(new HashMap<String, Object>(), myVersionCode());
            }
            // 앱 자체가 서버보다 낡았다 — 앱 업데이트가 필요하다.
            if (appUpdate.need == AppUpdate.Need.REQUIRED) {
                busy.set(false);
                showAppUpdate(true);
                return;
            }
            afterAppCheck();
        });
    }

    /** 앱 업데이트를 확인한 뒤의 모든 것 ( check 가 끝났다는 전제 ). */
    private void afterAppCheck() {
        // 뭔가 해야 할 게 있었나?
        if (check.todo.isEmpty() && check.deletes.isEmpty()) {
            busy.set(false);
            if (appUpdate.need == AppUpdate.Need.OPTIONAL) {
                // 파일은 이미 있고, 앱 업데이트만 선택으로 권한다
                showAppUpdate(false);
                return;
            }
            finishPatch();
            return;
        }

        // 필요한 공간과 남은 공간.
        long need = patcher.spaceNeeded(check);
        long free = free(getFilesDir());
        String ask = String.format("%s to download (%d files). Free space on the phone: %s.",
                gb(check.todoBytes), check.todo.size(), gb(free));

        // 물어본다: 처음 다운로드는 항상, 이후 다운로드는 모바일 데이터에서 큰 것만
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean metered = cm.isActiveNetworkMetered();
        // No complete state and version 0 means a fresh install or an interrupted first download;
        // both always get asked.
        boolean first = !patcher.state().complete && patcher.state().version == 0;

        // The space check comes before the download question, so the player is never asked to
        // download something that can't fit.
        if (free < need) {
            // 다운로드 전에 공간 부족을 알린다.
            busy.set(false);
            show("Not enough free space.",
                    String.format("The game needs %s free on the phone; %s is free. Free some space, then press Retry.", gb(need), gb(free)),
                    -1, "Retry", this::retry, "Close", this::finish);
            return;
        }

        // For example, on mobile data an 80 MB update (more than 52,428,800 bytes) asks first,
        // while a 30 MB one starts at once. Off metered networks only a first download asks.
        if (!accepted && (first || (metered && check.todoBytes > ASK_ON_MOBILE_DATA))) {
            // A first download with files already recorded in the state is a resume, so it gets
            // its own wording.
            String q = (first && !patcher.state().files.isEmpty())
                    ? "The download goes on where it stopped."
                    : (first ? "The game files must be downloaded once." : "An update is ready.");
            busy.set(false);
            show(q, ask + (metered ? " You are on mobile data: Wi-Fi is better for a big download." : " Wi-Fi is best."),
                    -1, "Download", () -> {
                        // The tap runs on the UI thread, so the download gets a new worker;
                        // compareAndSet stops a double tap from starting two.
                        if (busy.compareAndSet(false, true)) { accepted = true; background(this::download); }
                    }, "Close", this::finish);
            return;
        }
        // Here the code is already on a worker thread and holds busy.
        download();
    }

    private void download() {
        keepScreenOn(true);
        // Resets the speed baseline before each apply, so onProgress measures the rate of this run
        // only.
        speedT0 = System.currentTimeMillis();
        speedB0 = 0;
        try {
            // Blocks until done. Progress arrives through onProgress, and cancellation comes from
            // the shared cancel flag.
            patcher.apply(check);
        } catch (PatchException e) {
            keepScreenOn(false);
            busy.set(false);
            log("apply: " + e.kind + " " + e.getMessage() + " " + e.getCause());
            if (e.kind == PatchException.Kind.CANCELLED) {
                // "Stop" 버튼으로 멈췄다 — 화면은 버튼이 이미 바꿨다.
                if (cancel.get()) return;
                // 그 밖의 취소는 아래의 "멈춤" 화면으로 간다.
            }
            if (e.kind == PatchException.Kind.NETWORK) {
                // 망이 끊겼다 — 기다렸다가 다시 하면 된다. 받은 파일은 남는다.
                networkLost(e, false);
            } else if (e.kind == PatchException.Kind.SPACE) {
                show("Not enough free space.", e.getMessage(), -1,
                        "Retry", this::retry, "Close", this::finish);
            } else {
                show("The update stopped.", e.getMessage() + " Files already downloaded are kept.", -1,
                        "Retry", this::retry, "Close", this::finish);
            }
            return;
        }
        keepScreenOn(false);
        busy.set(false);
        // Reaching this point is the only thing that restarts the backoff at 15 s.
        autoRetries = 0;
        log("apply: done, version " + check.manifestVersion + ", index " + check.indexVersion
                + ", " + check.todo.size() + " files, " + check.todoBytes + " bytes, "
                + check.deletes.size() + " deleted");
        if (appUpdate.need == AppUpdate.Need.OPTIONAL) {
            showAppUpdate(false);           // 파일이 끝났다; 이제 선택적인 앱 업데이트
            return;
        }
        finishPatch();
    }

    /**
     * 망이 죽어서 멈췄다 — *기다리는 중* 이다.
     * 점점 긴 간격으로 스스로 다시 시도하고, 받은 파일이 남는다는 걸 알려 준다.
     */
    private void networkLost(PatchException e, boolean canPlay) {
        waitingForNet = true;
        // For example, autoRetries 0 waits 15 s, 1 waits 30 s, and 2 or more stays at 60 s because
        // the index is clamped to the last entry.
        long wait = AUTO_RETRY_MS[Math.min(autoRetries, AUTO_RETRY_MS.length - 1)];
        autoRetries++;
        String how = e.getMessage() + " Files already downloaded are kept. "
                + "Trying again by itself in " + (wait / 1000) + " s, or as soon as the phone is online again.";
        if (canPlay) {
            show("Could not check for updates.", how + " You can still play with the files you have.",
                    -1, "Play", this::play, "Retry", this::retry);
        } else {
            show("Waiting for the connection...", how, -1, "Retry now", this::retry, "Close", this::finish);
        }
        // Drops any earlier timer first, so at most one auto retry is ever pending.
        ui.removeCallbacks(autoRetry);
        ui.postDelayed(autoRetry, wait);
    }

    /** 망이 돌아오면 버튼을 누르기 전에 다시 시도해 본다. */
    private void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Fires on every default-network change, but does nothing unless a network
                    // failure is waiting.
                    if (!waitingForNet) return;
                    ui.removeCallbacks(autoRetry);
                    // 망이 잡히자마자는 아직 준비가 덜 됐을 수 있다 — 잠깐 기다린다
                    ui.postDelayed(() -> {
                        if (waitingForNet && !isFinishing()) {
                            log("auto retry ( network back )");
                            retry();
                        }
                    }, 1500);
                }
            };
            // Registration needs the network-state permission. A SecurityException or other
            // RuntimeException lands in the catch below, leaving only the timer and the buttons.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (RuntimeException e) {
            log("network callback: " + e);   // 폴백은 타이머 + 버튼
            netCb = null;
        }
    }

    private void finishPatch() {
        // A value of 1000 shows the bar full; play follows 300 ms later on the UI thread.
        show("Ready.", "", 1000, null, null, null, null);
        ui.postDelayed(this::play, 300);
    }

    private void retry() {
        // Clears an earlier Stop, or the next apply would see cancel set and stop at once.
        cancel.set(false);
        start();
    }

    private void play() {
        // 서버가 phone_open=false 로 닫아 둔 경우에만 "0", 그 밖엔 "1".
        boolean live = check == null || !phoneClosed(check.index);
        // The variable is written into this process's environment, with overwrite on, before the
        // native activity starts.
        try { Os.setenv("RANAPP_LIVE_OPEN", live ? "1" : "0", true); }
        catch (ErrnoException e) { log("setenv: " + e); }

        // 게임 시작을 기록한다 ([CrashReport]).
        CrashReport.markGameStart(this);
        Intent it = new Intent();
        it.setClassName(this, "android.app.NativeActivity");
        startActivity(it);
        // finish removes the patcher from the back stack, so Back from the game does not return
        // here.
        finish();
    }

    // ── 엔진 → 화면 ────────────────────────────────────────────────────────

    private void onProgress(String phase, long done, long total, int files, int filesTotal) {
        long now = System.currentTimeMillis();
        // At most one update every 200 ms, but the last callback (done >= total) always gets
        // through, so the final state is shown.
        if (now - lastUi < 200 && done < total) return;   // 초당 5회로 제한
        lastUi = now;
        // For example, 300 MB done of 1.2 GB gives 250, a quarter of the bar; total 0 gives 0.
        int p = total > 0 ? (int) (done * 1000 / total) : 0;
        if (phase.equals("check")) {
            show("Checking the game files...", files + " of " + filesTotal, p, null, null, null, null);
            return;
        }
        // Elapsed time has a floor of 0.5 s, so early samples don't give huge rates. For example,
        // 10 MB after 0.2 s is counted as 20 MB/s.
        double secs = Math.max(0.5, (now - speedT0) / 1000.0);
        double bps = (done - speedB0) / secs;
        // bps > 1 avoids dividing by a near-zero rate. For example, 600 MB left at 5 MB/s gives
        // 120 s, shown as "about 2 min left".
        String eta = bps > 1 ? eta((long) ((total - done) / bps)) : "";
        show("Downloading the game files...",
                String.format("%s of %s   %s/s   %s", gb(done), gb(total), mb((long) bps), eta),
                p, "Stop", () -> {
                    // Setting cancel makes the running apply end with CANCELLED; download then
                    // sees the flag and leaves this Stopped screen in place.
                    cancel.set(true);
                    waitingForNet = false;         // 사용자가 멈췄다 — 자동 재시도를 끈다
                    show("Stopped.", "Files already downloaded are kept.", -1,
                            "Go on", this::retry, "Close", this::finish);
                }, null, null);
    }

    // ── 서버 index 의 phone_open 값 ─────────────────────────────────────
    static boolean phoneClosed(Map<String, Object> index) {
        // Closed only for an explicit Boolean false under server.phone_open. A null index, a
        // missing key, a non-map value or the string "false" all count as not closed.
        Object s = index == null ? null : index.get("server");
        return s instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) s).get("phone_open"));
    }

    /**
     * The mirror rule: only an explicit Boolean true counts as open.
     */
    static boolean phoneOpen(Map<String, Object> index) {
        Object s = index == null ? null : index.get("server");
        return s instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) s).get("phone_open"));
    }

    /** 앱 업데이트 안내. required 면 닫기만, 아니면 "Later" 로 패치를 이어 간다. */
    private void showAppUpdate(boolean required) {
        Runnable later = () -> {
            if (busy.compareAndSet(false, true)) {
                background(() -> {
                    // With nothing left to download (none listed, or the download is complete),
                    // this goes straight to finishPatch. Otherwise afterAppCheck would show this
                    // same optional prompt again.
                    if (check.todo.isEmpty() || patcher.state().complete) {
                        busy.set(false);
                        finishPatch();
                        return;
                    }
                    afterAppCheck();
                });
            }
        };
        // With AppUpdater enabled, Update clears updDone and updater, so start runs the app-update
        // flow again from scratch; otherwise it opens the website.
        Runnable update = AppUpdater.enabled() ? (() -> {
            updDone = false;
            updater = null;
            start();
        }) : this::openWebsite;
        show(appUpdate.playerText(), required ? "" : "The game also works with this version.", -1,
                "Update", update, required ? "Close" : "Later", required ? this::finish : later);
    }

    private void openStore() {
        try {
            // A device without an app to handle market links throws ActivityNotFoundException,
            // which falls back to the website.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            openWebsite();
        }
    }

    private void openWebsite() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/")));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards new intents to the running updater, if there is one.
        if (updater != null) updater.onNewIntent(intent);
    }

    /** 모든 업데이트 주소는 https 여야 한다. */
    static void checkRoutes(String[] routes) throws PatchException {
        // An empty array passes. URI.create throws IllegalArgumentException for malformed text,
        // which is not a PatchException and reaches background's catch-all.
        for (String route : routes) {
            URI uri = URI.create(route);
            if (!"https".equals(uri.getScheme())) {
                throw new PatchException(PatchException.Kind.FORMAT,
                        "This app build has a wrong update address. Please install the app again from game.example.");
            }
        }
    }

    private Patcher.Config config() throws PatchException {
        // Routes are checked before anything else is built; a failure surfaces in start as a
        // non-network PatchException.
        checkRoutes(ReleaseFlags.PATCH_ROUTES);
        Patcher.Config c = new Patcher.Config();
        File dir = getFilesDir();
        c.root = new File(dir, "client");
        c.work = new File(dir, "patch-tmp");
        c.stateFile = new File(dir, "patch-state.json");
        c.fetcher = new HttpFetcher(Arrays.asList(ReleaseFlags.PATCH_ROUTES),
                "ExampleGameAndroid/" + myVersionCode(), 25000);
        c.withSound = ReleaseFlags.WITH_SOUND;
        c.workers = ReleaseFlags.WORKERS;
        // The key is set only when the test hex is non-null; otherwise pubKey is not assigned
        // here.
        if (ReleaseFlags.TEST_PUBKEY_HEX != null) c.pubKey = Ed25519.hex(ReleaseFlags.TEST_PUBKEY_HEX);
        // Patcher receives the activity's own cancel flag, free-space check, progress sink and
        // log, so Stop and onDestroy reach the running apply.
        c.cancel = cancel;
        c.space = this::free;
        c.progress = this::onProgress;
        c.log = this::log;
        return c;
    }

    private long free(File dir) {
        // A negative testFreeBytes means the real storage query is used.
        if (testFreeBytes >= 0) return testFreeBytes;
        try {
            StorageManager sm = getSystemService(StorageManager.class);
            // getAllocatableBytes also counts space the system could free by clearing caches; if
            // it fails, the usable space of the directory is used instead.
            return sm.getAllocatableBytes(sm.getUuidForPath(dir));
        } catch (IOException | RuntimeException e) {
            return dir.getUsableSpace();
        }
    }

    private long myVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is used both in the marker text and in the request agent when the package lookup
            // fails.
            return 0;
        }
    }

    // APK 에 동봉된 게임 파일을 복사한다 ( assets/files/* → <filesDir>/<상대경로> ).
    // 앱 버전마다 한 번만: 복사가 다 끝난 뒤에야 버전 마커를 쓴다.
    private static final String ASSET_ROOT = "files";

    private void copyApkFiles() {
        // The marker holds the version code the files were copied for. A missing or different
        // marker copies the whole tree again, and a crash before the marker is written means the
        // next start copies again.
        File marker = new File(getFilesDir(), "apk-files.version");
        String have = String.valueOf(myVersionCode());
        try {
            if (marker.isFile() && have.equals(new String(Files.readAllBytes(marker.toPath()),
                    StandardCharsets.US_ASCII).trim())) return;
            copyAssetTree(getAssets(), ASSET_ROOT, getFilesDir());
            Files.write(marker.toPath(), have.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            log("apk files: " + e);   // 실패해도 패치는 계속된다
        }
    }

    private static void copyAssetTree(AssetManager am, String path, File dest) throws IOException {
        // An asset path with no children is treated as a file; any other path is a directory and
        // is walked recursively.
        String[] kids = am.list(path);
        if (kids == null || kids.length == 0) {
            if (path.equals(ASSET_ROOT)) return;              // 비어 있는 assets/files
            // For example, "files/data/a.bin" loses the "files" prefix and becomes
            // dest/data/a.bin.
            File out = new File(dest, path.substring(ASSET_ROOT.length()).replace('/', File.separatorChar));
            out.getParentFile().mkdirs();
            File part = new File(out.getPath() + ".rdpart");
            try (InputStream in = am.open(path); OutputStream os = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                // Copies in 64 KiB chunks until read returns 0 or -1.
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
            }
            // 임시 파일에 다 쓴 뒤 rename 으로 바꾼다 — 반쯤 쓴 파일이 제자리에 남지 않는다
            Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        for (String k : kids) copyAssetTree(am, path + "/" + k, dest);
    }

    /** 작업 스레드에서 돌린다; 예상 못 한 예외는 크래시 코드와 함께 화면에 보인다. */
    private void background(Runnable job) {
        // Each job gets a new thread; catching Throwable also covers Errors, so any failure ends
        // on a screen with buttons.
        new Thread(() -> {
            try {
                job.run();
            } catch (Throwable e) {
                // busy and the keep-screen-on flag are cleared first, so the Retry button can
                // start again.
                busy.set(false);
                keepScreenOn(false);
                log("worker failed: " + e);
                String code = CrashReport.caught(this, "the download steps", e);
                show("Something went wrong.",
                        "Code " + code
                        + ". Tap Retry. If it happens again, tap Share report and send it to Example Games support.", -1,
                        "Retry", this::retry, "Share report", () -> CrashReport.share(this, code));
            }
        }, "patcher").start();
    }

    /** patch.log 에 한 줄 덧붙인다; 커지면 patch.old.log 로 돌린다. */
    private synchronized void log(String s) {
        // synchronized because the UI thread, the workers and callbacks all log; it keeps whole
        // lines from mixing.
        File f = new File(getFilesDir(), "patch.log");
        try {
            // Past 400,000 bytes the current log is renamed, so one older file is kept and a new
            // patch.log starts.
            if (f.length() > 400_000) f.renameTo(new File(getFilesDir(), "patch.old.log"));
            try (OutputStream os = new FileOutputStream(f, true)) {
                os.write((new Date() + "  " + s + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) { }
    }

    private static String gb(long b) {
        // Decimal units. For example, 1,500,000,000 gives "1.50 GB" and 850,000,000 gives "850
        // MB".
        return b >= 1_000_000_000 ? String.format("%.2f GB", b / 1e9) : String.format("%.0f MB", b / 1e6);
    }

    private static String mb(long b) {
        return String.format("%.1f MB", b / 1e6);
    }

    private static String eta(long s) {
        // For example, 3725 s gives "about 1 h 2 min left", and 59 s gives "less than a minute
        // left".
        if (s >= 3600) return String.format("about %d h %d min left", s / 3600, (s % 3600) / 60);
        if (s >= 60) return String.format("about %d min left", s / 60);
        return "less than a minute left";
    }

    @Override
    protected void onDestroy() {
        // Clearing the wait state and the timer stops any retry after destroy; a pending 1.5 s
        // network retry also checks waitingForNet before it runs.
        cancel.set(true);   // 돌고 있는 apply 를 멈춘다
        if (updater != null) updater.onDestroy();
        waitingForNet = false;
        ui.removeCallbacks(autoRetry);
        if (netCb != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
            } catch (RuntimeException ignored) { /* 이미 해제됨 */ }
        }
        super.onDestroy();
    }
}
