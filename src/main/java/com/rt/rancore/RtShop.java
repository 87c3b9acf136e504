/*
 * Shows a website's shop pages inside a full-screen dialog over an Android activity, and reports
 * what happens there through public static counters and a last-event string. open() checks the
 * address, resets the session counters and posts build() to the UI thread; build() creates the
 * dialog, a hidden WebView and its two clients, then loads the page. Every way the dialog closes
 * ends in finish(), which wipes the login, the view and the cookies and returns sState to 0. On
 * each finished page the WebViewClient hands over to afterPage(), which signs in, reads purchase
 * results and reveals the page once. snap(), answer(), tap(), back() and close() post to the main
 * thread, so the game can drive the open shop from any thread.
 */
package com.rt.rancore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The Item Shop: the website's own shop pages in a dialog over the game.
 *
 * The page is signed in through its own login form, gets a smaller
 * stylesheet for the phone, and purchases are counted from the page's
 * answers. Navigation and requests are limited to one origin and its
 * /game pages; the address must be https ( http only to a loopback test
 * host ). Javascript dialogs are shown in the shop's own panel, and
 * prompts, permissions, new windows and file choosers are refused.
 */
public final class RtShop {

    /**
     * open() sets it to 1, show() to 2 and finish() back to 0; open() returns 1 without doing
     * anything while it is not 0.
     */
    public static volatile int sState = 0;     // 0 closed, 1 opening, 2 open
    /**
     * Raised once per accepted open; sCloseSeq is raised once per finish(), so a reader can
     * compare the two to see whether a session has started and ended.
     */
    public static volatile int sOpenSeq = 0;
    public static volatile int sCloseSeq = 0;
    /**
     * This and the counters below it, except sSnapSeq, are zeroed by every accepted open(), so
     * they describe the current or most recent session only.
     */
    public static volatile int sBuyTry = 0;    // purchases dispatched
    public static volatile int sBuyOk = 0;     // purchases the page confirmed
    /**
     * Starts at 0 (not tried yet); afterPage() moves it to 1, 2, -1 or 3, and no code resets it
     * until the next open().
     */
    public static volatile int sSignIn = 0;    // 1 sending, 2 in, -1 refused, 3 no sign-in
    public static volatile int sSnapSeq = 0;   // snapshots written
    /**
     * Both the navigation filter and the request filter raise it, under the class lock, because
     * the request filter runs off the UI thread.
     */
    public static volatile int sBlocked = 0;   // requests refused, all reasons
    public static volatile int sPages = 0;     // pages finished loading
    /**
     * Written by every ev() call, so it holds only the most recent message.
     */
    public static volatile String sEvent = ""; // the last thing that happened

    /**
     * Tag for the log lines written by ev().
     */
    private static final String TAG = "RtShop";
    /**
     * Main-thread handler; the public entry points post their work here, so they may be called
     * from any thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    // One dialog, worked on only from the UI thread.
    private static Dialog dlg;
    /**
     * Null while no shop is open, and after the page's process has died; every UI path checks it
     * before use.
     */
    private static WebView wv;
    /**
     * The progress bar; null outside a session, so the client callbacks test it before use.
     */
    private static ProgressBar bar;
    /**
     * Text shown over the hidden page until show() replaces it with the page.
     */
    private static TextView status;
    /**
     * The BACK button; onPageFinished relabels it CLOSE when the page has no history.
     */
    private static TextView back;
    /**
     * Screen density, set at the start of build(); px() uses it for every size, and it stays at 1
     * until the first build().
     */
    private static float dp = 1f;
    /**
     * Set by open() from the checked address before the page loads; sameOrigin() compares every
     * request against it.
     */
    private static String origin = "";

    // The login waiting for the page's form; the password is erased once it is used.
    private static String user;
    /**
     * Erased in afterPage() just before the sign-in script runs, and again in finish().
     */
    private static String pass;
    // A purchase was sent and the page's answer is still to be read.
    private static volatile boolean buyPending;
    // The shop has shown a page this session.
    private static boolean shown;

    // The last question dialog the page opened.
    private static Dialog sAsk;

    // The room's own look.
    private static final int GLASS = 0xf2141c26;     // panel
    private static final int GLASS2 = 0xff0e141b;    // panel bottom
    private static final int DIM = 0xa0000000;       // the room around
    private static final int RIM = 0xfff0cd84;       // ui rim
    private static final int RIM_DIM = 0x78f0cd84;   // faint rim
    private static final int TEXT = 0xfffff6e4;      // text
    private static final int HOT = 0xffe8a838;       // pressed button, progress

    // Smaller sizes for the phone screen.
    private static final String PHONE_CSS = "body{-webkit-text-size-adjust:100%;font-size:13px}"
        + ".btn{padding:7px 14px;font-size:13px;min-height:34px}"
        + ".buy select{width:52px;height:34px;font-size:13px}"
        + "input{height:30px;font-size:14px}"
        + ".cats a{padding:7px 11px;margin:0 3px 5px 0}"
        + ".pager a{padding:7px 12px}"
        + ".top{height:auto;min-height:32px}"
        + ".prod{width:176px;height:124px}";

    /**
     * Records and logs an event; it is called from the UI thread and from the WebView's request
     * thread alike.
     */
    private static void ev(String s) {
        sEvent = s;
        Log.i(TAG, s);
    }

    // Origin of an address, as scheme + host + port. Empty when there is none.
    private static String originOf(Uri u) {
        if (u == null || u.getScheme() == null || u.getHost() == null) return "";
        String s = u.getScheme().toLowerCase(), h = u.getHost().toLowerCase();
        int p = u.getPort();
        // A scheme other than http or https with no port gets -1 in the result, so it still
        // compares exactly.
        if (p < 0) p = "https".equals(s) ? 443 : "http".equals(s) ? 80 : -1;
        return s + "://" + h + ":" + p;
    }

    // The loopback hosts: only these may use plain http, and only as the test site.
    private static boolean loopback(String h) {
        // Exact string compare, so callers pass a host that is already lower-cased, as open()
        // does.
        return "127.0.0.1".equals(h) || "localhost".equals(h) || "10.0.2.2".equals(h);
    }

    private static boolean sameOrigin(Uri u) {
        // The length check keeps an empty origin from matching an address that also has no scheme
        // or host, which would give an empty string as well.
        return origin.length() > 0 && origin.equals(originOf(u));
    }

    // Only the shop's own pages: /game and below, on the shop's origin.
    private static boolean pageOk(Uri u) {
        // Only the path counts; the query and fragment are ignored.
        String p = u.getPath();
        // /game and /game/shop pass, /games and /gamex do not, because the prefix check includes
        // the slash.
        return sameOrigin(u) && p != null && (p.equals("/game") || p.startsWith("/game/"));
    }

    private static WebResourceResponse refuse() {
        // An empty 403 answer with no headers, so a refused resource loads as nothing.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
            new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }

    // One shop at a time.
    // Returns 0 opened, 1 already open, -1 refused; the reason is in sEvent.
    public static synchronized int open(final Activity a, final String url, String user, String pass) {
        // A null address parses as an empty string, which has no scheme, so it falls into the
        // refusal below.
        Uri parsed = Uri.parse(url == null ? "" : url);
        String s = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase();
        String h = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase();
        // https anywhere, or http to a loopback test host only.
        if (!"https".equals(s) && (!"http".equals(s) || !loopback(h))) {
            ev("refused: the shop address must be https ( http only to a loopback test host )");
            return -1;
        }
        // Checked after the address test, so a bad address is refused even while a shop is open;
        // the method is synchronized, so two concurrent callers cannot both pass this test.
        if (sState != 0) return 1;
        // Fixed before any page loads, because the clients compare every request with it.
        origin = originOf(parsed);
        // Held until the page's login form has been filled; a null or empty value for either one
        // means no sign-in is tried.
        RtShop.user = user; RtShop.pass = pass;
        sState = 1; sOpenSeq++;
        // The counters are zeroed here rather than in finish(), so their last values stay readable
        // after a close.
        sBuyTry = 0; sBuyOk = 0; sSignIn = 0; sBlocked = 0; sPages = 0;
        // Clears a purchase that was left unread by the previous session.
        buyPending = false;
        shown = false;

        // The 0 that is returned means only that the build was queued; if build() throws, finish()
        // resets the state so a later open() can run.
        a.runOnUiThread(new Runnable() {
            public void run() {
                try { build(a, url); }
                catch (Throwable t) { ev("open failed: " + t.getClass().getSimpleName()); finish(); }
            }
        });
        return 0;
    }

    /**
     * Only dismisses the dialog; the dismiss listener runs finish(). If nothing is open, it does
     * nothing.
     */
    public static void close() {
        H.post(new Runnable() {
            public void run() {
                if (dlg != null) dlg.dismiss();
            }
        });
    }

    /**
     * Converts dp to pixels and rounds. Example: 14 dp at density 2.75 gives 38.5, which rounds to
     * 39.
     */
    private static int px(float v) { return Math.round(v * dp); }

    // One of the room's own buttons.
    private static TextView button(Activity a, String t, View.OnClickListener c) {
        TextView b = new TextView(a);
        b.setText(t);
        b.setTextColor(TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(14), 0, px(14), 0);
        b.setMinWidth(px(48));
        GradientDrawable d = new GradientDrawable();
        // The same fill is restored in the touch listener when the finger lifts.
        d.setColor(0xe0141c26);
        d.setStroke(px(1.5f), RIM);
        d.setCornerRadius(px(7));
        b.setBackground(d);
        b.setClickable(true);
        b.setOnClickListener(c);
        // Pressed look only: onClick stays the single action.
        b.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                int act = e.getActionMasked();
                // The cast relies on the GradientDrawable background that is set above.
                GradientDrawable g = (GradientDrawable) v.getBackground();
                if (act == MotionEvent.ACTION_DOWN) g.setColor(HOT);
                else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL)
                    g.setColor(0xe0141c26);
                // Returning false leaves the event to the view, so the click listener still fires.
                return false;
            }
        });
        return b;
    }

    private static void build(final Activity a, String url) {
        // Read first, because every px() call below depends on it.
        dp = a.getResources().getDisplayMetrics().density;
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // All cookies are removed, so each session starts signed out and the page shows its login
        // form to afterPage().
        cm.removeAllCookies(null);
        cm.flush();

        dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Window w = dlg.getWindow();
        // A transparent window background, so only the DIM root colour darkens the game behind.
        w.setBackgroundDrawable(new ColorDrawable(0));
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resizing keeps the page's input fields above the on-screen keyboard, and the keyboard
        // starts hidden.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Under a notch the shop gets the full window too.
        WindowManager.LayoutParams attrs = w.getAttributes();
        attrs.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(attrs);

        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(DIM);
        // Pads the root for the system bars, so the panel does not sit under them.
        root.setFitsSystemWindows(true);

        // Margins are taken from the screen in pixels. Example: 2400 x 1080 gives 72 at each side
        // (2400 x 0.03) and 43 at the top and bottom (1080 x 0.04 = 43.2, truncated).
        final int ww = a.getResources().getDisplayMetrics().widthPixels;
        final int hh = a.getResources().getDisplayMetrics().heightPixels;

        final LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ GLASS, GLASS2 });
        pg.setStroke(px(2), RIM);
        pg.setCornerRadius(px(12));
        panel.setBackground(pg);
        panel.setPadding(px(6), px(6), px(6), px(6));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = lp.rightMargin = (int) (ww * 0.03f);
        lp.topMargin = lp.bottomMargin = (int) (hh * 0.04f);
        root.addView(panel, lp);

        // Top bar: back, the title, close.
        LinearLayout topBar = new LinearLayout(a);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // goBack() steps back through the page history first and closes the dialog only when there
        // is no history left.
        back = button(a, "BACK", new View.OnClickListener() { public void onClick(View v) { goBack(); } });
        TextView title = new TextView(a);
        title.setText("ITEM SHOP");
        title.setTextColor(RIM);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        title.setLetterSpacing(0.18f);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(2), 0, px(1), 0xff000000);
        TextView x = button(a, "X", new View.OnClickListener() {
            public void onClick(View v) { ev("closed by the X button"); dlg.dismiss(); }
        });
        topBar.addView(back, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, px(40)));
        // A zero width with weight 1 gives the title all the width that the two buttons leave.
        topBar.addView(title, new LinearLayout.LayoutParams(0, px(40), 1f));
        topBar.addView(x, new LinearLayout.LayoutParams(px(52), px(40)));
        panel.addView(topBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, px(40)));

        // Both the WebViewClient and the WebChromeClient update this bar.
        bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        bar.setProgressTintList(ColorStateList.valueOf(HOT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(RIM_DIM));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, px(3));
        bp.topMargin = px(4); bp.bottomMargin = px(4);
        panel.addView(bar, bp);

        // The page holder.
        FrameLayout holder = new FrameLayout(a);
        GradientDrawable hg = new GradientDrawable();
        hg.setColor(0xff0b0d14);
        hg.setStroke(px(1), RIM_DIM);
        hg.setCornerRadius(px(6));
        holder.setBackground(hg);
        holder.setPadding(px(1), px(1), px(1), px(1));
        // A zero height with weight 1 makes the holder fill whatever the top bar and the progress
        // bar leave.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        panel.addView(holder, hp);

        // The page: added first, invisible until it is shown, so neither
        // the sign-in form nor a half built page ever shows.
        wv = new WebView(a);
        wv.setBackgroundColor(0xff0b0d14);
        wv.setVisibility(View.INVISIBLE);
        WebSettings s = wv.getSettings();
        // Javascript is needed for the injected stylesheet, the sign-in, the purchase check, snap
        // masking and tap().
        s.setJavaScriptEnabled(true);
        // The page gets no file or content access, no DOM storage or databases, and no extra
        // windows, so no state besides cookies, which are wiped, remains between sessions.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setGeolocationEnabled(false);
        s.setDomStorageEnabled(false);
        s.setDatabaseEnabled(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // An https page cannot pull in plain http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSaveFormData(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Appends an app token to the default user agent string.
        s.setUserAgentString(s.getUserAgentString() + " RanDessertApp/1");
        // Any exception from this call is ignored, so the shop opens either way.
        try { s.setSafeBrowsingEnabled(true); }
        catch (Throwable t) { }
        // A static setting, so it turns debugging off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        cm.setAcceptThirdPartyCookies(wv, false);
        wv.setDownloadListener(null);
        wv.setLongClickable(false);
        wv.setHapticFeedbackEnabled(false);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Client limits navigation and requests and drives the sign-in; Chrome handles progress
        // and the page's dialogs.
        wv.setWebViewClient(new Client());
        wv.setWebChromeClient(new Chrome(a));
        holder.addView(wv, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the WebView in the same holder, so it is drawn on top until show() hides it.
        status = new TextView(a);
        status.setText("Opening the Item Shop...");
        status.setTextColor(TEXT);
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        status.setGravity(Gravity.CENTER);
        status.setShadowLayer(px(2), 0, px(1), 0xff000000);
        holder.addView(status, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        dlg.setContentView(root);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        // Both the down and the up of BACK are consumed, and only the up acts, so one press moves
        // back once.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int code, KeyEvent e) {
                if (code == KeyEvent.KEYCODE_BACK) {
                    if (e.getAction() == KeyEvent.ACTION_UP) goBack();
                    return true;
                }
                return false;
            }
        });
        // The X button, goBack(), close() and a crashed page process all dismiss the dialog, so
        // finish() runs from here every time.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) { finish(); }
        });
        dlg.show();
        // Applied once the dialog is showing, to its decor view.
        immersive(w);

        ev("opened ( " + origin + " )");
        // Loaded last, so the clients and the views already exist when the first callback arrives.
        wv.loadUrl(url);
    }

    private static void immersive(Window w) {
        View dv = w.getDecorView();
        // Hides the status bar while the layout stays sized as if the bars were present.
        int f = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        dv.setSystemUiVisibility(f);
    }

    private static void goBack() {
        // With no page history the dialog is dismissed instead, which ends in finish().
        if (wv != null && wv.canGoBack()) {
            ev("back: page before");
            wv.goBack();
        } else if (dlg != null) {
            ev("back: closed");
            dlg.dismiss();
        }
    }

    private static void finish() {
        // Erase the login first.
        user = null; pass = null;
        if (wv != null) {
            try {
                // Stopped and blanked, then detached from its parent before destroy().
                wv.stopLoading();
                wv.loadUrl("about:blank");
                ViewGroup vp = (ViewGroup) wv.getParent();
                if (vp != null) vp.removeView(wv);
                wv.destroy();
            } catch (Throwable t) { }
            wv = null;
        }
        try {
            CookieManager cm = CookieManager.getInstance();
            // Cookies are wiped on close as well, so the session cookie from the sign-in does not
            // outlast the dialog.
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable t) { }
        // Nulling these makes late UI callbacks see that the shop is closed and return.
        dlg = null; bar = null; status = null; back = null;
        // Back to 0, so the next open() is accepted.
        sState = 0; sCloseSeq++;
        ev("closed: buys sent " + sBuyTry + ", confirmed " + sBuyOk
            + ", refused requests " + sBlocked);
    }

    private static void show(String s) {
        // Runs once per session, because shown is cleared only by open(); later pages only go
        // through afterPage()'s other steps.
        if (wv == null || shown) return;
        shown = true;
        wv.setVisibility(View.VISIBLE);
        status.setVisibility(View.GONE);
        // The state becomes 2 only once something is visible.
        sState = 2;
        ev("shown ( " + s + " )");
    }

    // Smaller type for the phone, injected into whatever page was loaded.
    private static void phoneCss(WebView v) {
        // The rtapp id check means that running this at commit and again at finish still inserts
        // only one style element. JSONObject.quote turns the CSS into a valid JS string literal.
        v.evaluateJavascript("(function(c){if(document.getElementById('rtapp'))return;"
            + "var s=document.createElement('style');s.id='rtapp';s.textContent=c;"
            + "(document.head||document.documentElement).appendChild(s);})("
            + JSONObject.quote(PHONE_CSS) + ")", null);
    }

    // A page finished: account steps, then showing.
    private static void afterPage(String path) {
        // A local copy, because finish() or a crash of the page's process can set wv to null.
        WebView v = wv;
        if (v == null) return;
        sPages++;

        // Set by the request filter on the purchase POST; the next finished page is the answer,
        // and it is read only once.
        if (buyPending) {
            buyPending = false;
            // The page itself says how it went, in the .flash element's class.
            v.evaluateJavascript(
                "(function(){var f=document.querySelector('.flash');return f?f.className:'';})()",
                new ValueCallback<String>() {
                    public void onReceiveValue(String cls) {
                        // The value arrives JSON-encoded: a class of flash ok arrives as "flash
                        // ok" with its quotes and counts. An empty class arrives as two quote
                        // marks, shorter than 3, and is logged as no message.
                        if (cls != null && cls.contains("ok")) {
                            sBuyOk++;
                            ev("purchase confirmed by the page ( " + sBuyOk + " )");
                        } else {
                            ev("purchase answer: " + (cls == null || cls.length() < 3
                                ? "no message" : "not ok"));
                        }
                    }
                });
        }

        // Sign in through the page's own form; the page submits it. The
        // password is erased once it is handed over.
        if (sSignIn == 0 && user != null && user.length() > 0
            && pass != null && pass.length() > 0) {
            // Finds the form whose action is exactly /game/login, with fields named user and pass;
            // with none it returns 'none'. Both values go through JSONObject.quote, so quotes
            // inside them cannot end the JS string.
            String js = "(function(u,p){var f=document.querySelector('form[action=\"/game/login\"]');"
                + "if(!f||!f.user||!f.pass)return 'none';"
                + "f.user.value=u;f.pass.value=p;f.submit();return 'sent';})("
                + JSONObject.quote(user) + "," + JSONObject.quote(pass) + ")";
            // With pass now null, the condition above fails on every later page, so the form is
            // filled at most once per session.
            pass = null; // one shot
            v.evaluateJavascript(js, new ValueCallback<String>() {
                public void onReceiveValue(String r) {
                    // The script's result arrives as JSON text, so 'sent' arrives as "sent" with
                    // its quotes.
                    if ("\"sent\"".equals(r)) {
                        sSignIn = 1;
                        if (status != null) status.setText("Signing in...");
                        ev("sign-in sent ( the page's form )");
                    } else {
                        // No form was found, so the page is shown as it is, without a sign-in.
                        sSignIn = 3;
                        show("no sign-in form: " + r);
                    }
                }
            });
            // The page stays hidden while the form submits; the next finished page reaches the
            // sSignIn == 1 branch.
            return;
        }

        // The page after the sign-in.
        if (sSignIn == 1) {
            // The result of the sign-in is read from the next page: if the login form is still
            // present, the sign-in counts as refused. The page is shown either way.
            v.evaluateJavascript(
                "(function(){return document.querySelector('form[action=\"/game/login\"]')?'form':'in';})()",
                new ValueCallback<String>() {
                    public void onReceiveValue(String r) {
                        if ("\"in\"".equals(r)) { sSignIn = 2; show("signed in"); }
                        else { sSignIn = -1; show("sign-in refused by the website"); }
                    }
                });
            return;
        }

        // Reached with no usable login, e.g. a user name with an empty password, or on later pages
        // once the sign-in is settled.
        if (sSignIn == 0) sSignIn = 3; // no account on the way
        show("page " + path);
    }

    // Snapshot of the shop window as a PNG at path; account names are masked meanwhile.
    public static void snap(final String path) {
        H.post(new Runnable() {
            public void run() {
                // The page's question dialog is the target when one is showing; otherwise the shop
                // dialog is.
                Dialog target = (sAsk != null && sAsk.isShowing()) ? sAsk : dlg;
                if (target == null) { ev("snap: shop not open"); return; }
                // Masks every .who element and keeps its text in data-rt only if none is stored
                // yet, so a second snap before the restore does not store the mask text.
                if (wv != null) wv.evaluateJavascript(
                    "(function(){var e=document.querySelectorAll('.who');"
                    + "for(var i=0;i<e.length;i++){if(e[i].getAttribute('data-rt')===null)"
                    + "e[i].setAttribute('data-rt',e[i].textContent);e[i].textContent='( account )';}})()",
                    null);
                final Dialog d = target;
                // The 1200 ms delay gives the page time to repaint the masked text before it is
                // drawn.
                H.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The bitmap takes the shop window's size; a question dialog is drawn
                            // on top of it on the same canvas.
                            View v = (dlg != null) ? dlg.getWindow().getDecorView() : null;
                            if (v == null) { ev("snap: shop closed"); return; }
                            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                                Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(b);
                            v.draw(c);
                            if (d != dlg) d.getWindow().getDecorView().draw(c);
                            // The file goes to the caller's path; any write failure is caught
                            // below and logged.
                            FileOutputStream fo = new FileOutputStream(new File(path));
                            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
                            fo.close();
                            sSnapSeq++;
                            ev("snap written ( " + b.getWidth() + " x " + b.getHeight() + " )");
                        } catch (Throwable t) {
                            ev("snap failed: " + t.getClass().getSimpleName());
                        }
                        // The text is restored whether or not the snapshot was written; elements
                        // without data-rt are left alone.
                        if (wv != null) wv.evaluateJavascript(
                            "(function(){var e=document.querySelectorAll('.who');"
                            + "for(var i=0;i<e.length;i++){var t=e[i].getAttribute('data-rt');"
                            + "if(t!==null){e[i].textContent=t;e[i].removeAttribute('data-rt');}}})()",
                            null);
                    }
                }, 1200);
            }
        });
    }

    // Answers the open question: 0 picks CANCEL, anything else BUY / OK.
    public static void answer(final int yes) {
        H.post(new Runnable() {
            public void run() {
                if (sAsk == null || !sAsk.isShowing()) { ev("answer: no question open"); return; }
                // Walks the layout built by ask(): the content view, then its FrameLayout root,
                // then the panel, then the row of buttons, which is the panel's child 1 after the
                // message text.
                ViewGroup root = sAsk.getWindow().getDecorView().findViewById(android.R.id.content);
                ViewGroup panel = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
                ViewGroup bottom = (ViewGroup) panel.getChildAt(1);
                // OK is first when the question has one button: exactly where BUY sits
                // when there are two.
                int i = (yes == 0 && bottom.getChildCount() >= 2) ? 1 : 0;
                // performClick runs the same listener as a tap, so the answered flag and the
                // dismissal behave as they would for a real press.
                View btn = bottom.getChildAt(i);
                btn.performClick();
                ev("answer: " + (yes == 0 ? "CANCEL" : "BUY / OK"));
            }
        });
    }

    // Clicks the n-th element of the page matching the selector.
    public static void tap(final String selector, final int n) {
        H.post(new Runnable() {
            public void run() {
                if (wv == null) { ev("tap: shop not open"); return; }
                // n counts from zero; when fewer than n + 1 elements match, nothing is clicked and
                // 'none' comes back. The selector is quoted as a JS string literal.
                String js = "(function(s,n){var e=document.querySelectorAll(s);"
                    + "if(e.length<=n)return 'none';e[n].scrollIntoView();"
                    + "e[n].click();return 'ok';})(" + JSONObject.quote(selector) + "," + n + ")";
                wv.evaluateJavascript(js, new ValueCallback<String>() {
                    public void onReceiveValue(String r) {
                        // The result is logged as JSON text, e.g. "ok" with its quotes.
                        ev("tap " + selector + " #" + n + ": " + r);
                    }
                });
            }
        });
    }

    // Same as BACK, from the game.
    public static void back() {
        H.post(new Runnable() {
            // Runs goBack() on the main thread, as the BACK button does.
            public void run() { goBack(); }
        });
    }

    // ---------------- clients ----------------

    private static final class Client extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Returning false lets the WebView follow the link; true cancels it.
            if (pageOk(u)) return false;
            synchronized (RtShop.class) { sBlocked++; }
            ev("navigation refused ( not the shop ): " + originOf(u) + u.getPath());
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Subresources may use any path on the origin, but main-frame loads must be shop
            // pages. This runs off the UI thread, which is why the counters it touches are
            // volatile, and sBlocked, which the UI thread counts too, is counted under a lock.
            if (sameOrigin(u) && (!req.isForMainFrame() || pageOk(u))) {
                // A main-frame POST to /game/buy is a purchase sent by the page's form.
                if (req.isForMainFrame() && "POST".equalsIgnoreCase(req.getMethod())
                    && "/game/buy".equals(u.getPath())) {
                    // Counted when the request leaves, before any answer; afterPage() reads the
                    // result on the next finished page.
                    sBuyTry++;
                    buyPending = true;
                    ev("purchase sent ( " + sBuyTry + " )");
                }
                // Null lets the WebView fetch the resource as usual.
                return null;
            }
            synchronized (RtShop.class) { sBlocked++; }
            ev("request refused: " + originOf(u) + u.getPath());
            // A main-frame load outside /game, or any request to another origin, gets the empty
            // 403 answer.
            return refuse();
        }

        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Starts at 5 so the bar shows at once.
            if (bar != null) { bar.setVisibility(View.VISIBLE); bar.setProgress(5); }
        }

        public void onPageCommitVisible(WebView view, String url) {
            // First paint already at the phone's type size.
            phoneCss(view);
        }

        /**
         * The label is updated from the history first; about:blank, which finish() loads, stops
         * here before any page step.
         */
        public void onPageFinished(WebView view, String url) {
            if (bar != null) bar.setProgress(100);
            if (back != null) back.setText(view.canGoBack() ? "BACK" : "CLOSE");
            Uri u = Uri.parse(url);
            if ("about".equals(u.getScheme())) return;
            // Applied again at finish; the id check in the script keeps the stylesheet from being
            // added twice.
            phoneCss(view);
            afterPage(u.getPath());
        }

        public void onReceivedSslError(WebView view, SslErrorHandler h, SslError e) {
            // Any certificate problem cancels the load; there is no way to go on.
            h.cancel();
            ev("TLS error: load cancelled");
        }

        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only a main-frame failure before the page has been shown changes the status text;
            // later failures and subresource failures change nothing.
            if (req.isForMainFrame() && status != null && !shown) {
                status.setText("The Item Shop could not be loaded. Close it and try again.");
                ev("load error " + err.getErrorCode());
            }
        }

        // The page's process died: drop the view and close the shop.
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
            ev("web page process ended: shop closed");
            // Set to null before dismissing, so finish() does not touch the view whose process has
            // died; the view is removed and destroyed here instead. Returning true keeps the app
            // running.
            wv = null;
            if (dlg != null) dlg.dismiss();
            // The view is detached and destroyed here, because finish() now finds wv null and
            // skips that step.
            ViewGroup vp = (ViewGroup) view.getParent();
            if (vp != null) vp.removeView(view);
            view.destroy();
            return true;
        }
    }

    /**
     * Holds the activity, so the question panels can be built with it.
     */
    private static final class Chrome extends WebChromeClient {
        private final Activity activity;

        Chrome(Activity a) { activity = a; }

        public void onProgressChanged(WebView view, int newProgress) {
            if (bar != null) {
                bar.setProgress(newProgress);
                // The bar is hidden at 100 and shown again below that.
                bar.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
            }
        }

        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Returning true tells the WebView the app handles the dialog; ask() then confirms or
            // cancels the result once.
            ask(message, result, true);
            return true;
        }

        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            ask(message, result, false);
            return true;
        }

        public boolean onJsPrompt(WebView view, String url, String message, String def, JsPromptResult r) {
            // Every prompt is cancelled at once, so the page never gets text back.
            r.cancel();
            return true;
        }

        public void onPermissionRequest(PermissionRequest request) {
            // Denies every permission the page asks for.
            request.deny();
        }

        public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb) {
            // Refuses the location request and does not remember the answer.
            cb.invoke(o, false, false);
        }

        // The page's alert or confirm in the room's own panel; a confirm
        // gets BUY and CANCEL, an alert only OK. Dismissing counts as cancel.
        private void ask(String message, final JsResult result, final boolean isConfirm) {
            // Each call builds a new dialog; sAsk below points at the latest one.
            final Dialog d = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(0x80000000);

            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(px(18), px(14), px(18), px(14));
            GradientDrawable pg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ GLASS, GLASS2 });
            pg.setStroke(px(2), RIM);
            pg.setCornerRadius(px(12));
            panel.setBackground(pg);

            TextView t = new TextView(activity);
            t.setText(message);
            t.setTextColor(TEXT);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            t.setGravity(Gravity.CENTER);
            panel.addView(t, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout bottom = new LinearLayout(activity);
            bottom.setGravity(Gravity.CENTER);
            bottom.setPadding(0, px(12), 0, 0);

            // Shared by the two buttons and the dismiss listener, so confirm or cancel is called
            // exactly once, by whichever comes first; the dismiss after a button press finds it
            // already set.
            final boolean[] answered = new boolean[1];
            TextView ok = button(activity, isConfirm ? "BUY" : "OK", new View.OnClickListener() {
                public void onClick(View v) {
                    if (!answered[0]) { answered[0] = true; result.confirm(); }
                    d.dismiss();
                }
            });
            ((GradientDrawable) ok.getBackground()).setColor(0xffa5711c);
            // Added first, so it is child 0, which answer() relies on.
            bottom.addView(ok, new LinearLayout.LayoutParams(px(120), px(44)));

            if (isConfirm) {
                TextView cancel = button(activity, "CANCEL", new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!answered[0]) { answered[0] = true; result.cancel(); }
                        d.dismiss();
                    }
                });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(px(120), px(44));
                cp.leftMargin = px(16);
                // Child 1, after BUY, which is where answer() looks for CANCEL.
                bottom.addView(cancel, cp);
            }
            panel.addView(bottom, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The panel width is the smaller of 60% of the screen and 460 dp. Example: 2400 px at
            // density 2.75 gives 1440 and 1265, so 1265.
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            root.addView(panel, new FrameLayout.LayoutParams(
                Math.min(w * 6 / 10, px(460)), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            d.setContentView(root);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface x) {
                    // Any dismissal without a button press, such as the back key, answers the page
                    // with cancel.
                    if (!answered[0]) { answered[0] = true; result.cancel(); }
                }
            });
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            d.show();
            // Applied once the dialog is showing, as in build().
            immersive(d.getWindow());
            // Set after showing; answer() and snap() use it only while it is still showing.
            sAsk = d;
            ev(isConfirm ? "buy question shown" : "page message shown");
        }

        public boolean onConsoleMessage(ConsoleMessage m) {
            // Returning true swallows the page's console output.
            return true;
        }
        public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
            // Returning false refuses any new window the page asks for.
            return false;
        }
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                FileChooserParams p) {
            // Returning false declines the chooser, so no file is handed to the page.
            return false;
        }
    }
}
