/*
 * Robolectric tests for RtShop, which shows the game site in a WebView inside a dialog and tracks
 * progress in static counters such as sState, sSignIn, sBuyTry, sBuyOk, sBlocked and sCloseSeq.
 * The tests call the WebView's client and chrome client directly, feeding page-finished events,
 * the value returned by the script each finished page evaluates, and fake requests built with a
 * dynamic proxy. Because this state is static, tearDown closes the shop and idles the looper so
 * each test starts from state 0.
 */
package com.rt.rancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;

@RunWith(RobolectricTestRunner.class)
public class RtShopTest {
    /**
     * The origin the shop is opened on; the policy test expects other hosts blocked and main-frame
     * pages outside /game refused.
     */
    static final String O = "https://127.0.0.1:8000";
    Activity a;
    WebView wv;
    WebViewClient c;

    @Before public void setUp() { a = Robolectric.buildActivity(Activity.class).setup().get(); }

    @After public void tearDown() { RtShop.close(); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first walk adding v itself and every descendant that is an instance of k.
     */
    static <T extends View> void find(View v, Class<T> k, List<T> out) {
        if (k.isInstance(v)) out.add(k.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), k, out);
    }

    static <T extends View> List<T> all(Class<T> k) {
        List<T> out = new ArrayList<>();
        // Searches the decor view of the most recent dialog, where RtShop places its WebView and
        // confirm buttons.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), k, out);
        return out;
    }

    /**
     * A WebResourceRequest that answers getUrl, isForMainFrame and getMethod; every other method
     * returns null.
     */
    static WebResourceRequest req(String url, boolean main, String method) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (p, m, x) -> switch (m.getName()) {
                case "getUrl" -> Uri.parse(url);
                case "isForMainFrame" -> main;
                case "getMethod" -> method;
                default -> null; });
    }

    /**
     * Opens the shop for user with password "pw"; a fresh open returns 0, and the first WebView in
     * the dialog must have loaded the /game page.
     */
    void open(String user) {
        assertEquals(0, RtShop.open(a, O + "/game", user, "pw"));
        idle();
        wv = all(WebView.class).get(0);
        c = shadowOf(wv).getWebViewClient();
        assertEquals(O + "/game", shadowOf(wv).getLastLoadedUrl());
    }

    /**
     * Simulates finishing the page at path; the client then evaluates a script, and answer is
     * handed to that script's callback as the JSON-quoted string a WebView returns.
     */
    void page(String path, String answer) {
        c.onPageFinished(wv, O + path);
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test public void signInBuyAndClose() {
        open("hero");
        // The login page answering "sent" moves sign-in to step 1 and the state to 1.
        page("/game/login", "\"sent\"");
        assertEquals(1, RtShop.sSignIn);
        assertEquals(1, RtShop.sState);
        // Back on /game with "in", sign-in reaches 2, the state becomes 2 and the WebView is
        // shown.
        page("/game", "\"in\"");
        assertEquals(2, RtShop.sSignIn);
        assertEquals(2, RtShop.sState);
        assertEquals(View.VISIBLE, wv.getVisibility());
        // A main-frame POST to /game/buy is let through (null lets the WebView load it) and
        // counted as a buy attempt; the shop page answering "flash ok" counts a success.
        assertNull(c.shouldInterceptRequest(wv, req(O + "/game/buy", true, "POST")));
        assertEquals(1, RtShop.sBuyTry);
        page("/game/shop", "\"flash ok\"");
        assertEquals(1, RtShop.sBuyOk);

        // A JsResult with a no-op listener; its shadow records whether it was confirmed or
        // cancelled.
        JsResult r = new JsResult(x -> { });
        WebChromeClient ch = shadowOf(wv).getWebChromeClient();
        // The confirm is drawn as native views in the dialog, in order the message, BUY and
        // CANCEL.
        ch.onJsConfirm(wv, O + "/game", "Buy 1 sword?", r);
        List<String> labels = new ArrayList<>();
        for (TextView t : all(TextView.class)) labels.add(t.getText().toString());
        assertEquals(List.of("Buy 1 sword?", "BUY", "CANCEL"), labels);
        // The assertion below shows answer(0) cancels the pending confirm.
        RtShop.answer(0);
        idle();
        assertTrue(((ShadowJsResult) Shadow.extract(r)).wasCancelled());

        // Closing resets the state to 0 and raises sCloseSeq by exactly one.
        int closed = RtShop.sCloseSeq;
        RtShop.close();
        idle();
        assertEquals(0, RtShop.sState);
        assertEquals(closed + 1, RtShop.sCloseSeq);
    }

    @Test public void addressAndPagePolicy() {
        assertEquals(-1, RtShop.open(a, "http://game-site.example/game", null, null));
        assertEquals(0, RtShop.sState);
        open("hero");
        // Opening again while the shop is showing returns 1.
        assertEquals(1, RtShop.open(a, O + "/game", null, null));
        // Navigation to another host is overridden (true); the shop path on the same origin loads
        // normally (false).
        assertTrue(c.shouldOverrideUrlLoading(wv, req("https://evil.example/game", true, "GET")));
        assertFalse(c.shouldOverrideUrlLoading(wv, req(O + "/game/shop", true, "GET")));
        // sBlocked reaches 3: the overridden navigation plus two 403 answers, one for a script
        // from another host and one for the main-frame /gameplay page, which shares the text /game
        // but is a different path; the same-origin stylesheet passes.
        assertEquals(403, c.shouldInterceptRequest(wv, req("https://cdn.example/a.js", false, "GET")).getStatusCode());
        assertEquals(403, c.shouldInterceptRequest(wv, req(O + "/gameplay", true, "GET")).getStatusCode());
        assertNull(c.shouldInterceptRequest(wv, req(O + "/static/a.css", false, "GET")));
        assertEquals(3, RtShop.sBlocked);
        // "sent" followed by "form" on the login page sets sSignIn to -1, while sState stays 2.
        page("/game/login", "\"sent\"");
        page("/game/login", "\"form\"");
        assertEquals(-1, RtShop.sSignIn);
        assertEquals(2, RtShop.sState);
        RtShop.close();
        idle();
        // Reopening after close starts with sBlocked and sSignIn back at 0.
        assertEquals(0, RtShop.open(a, "http://127.0.0.1:8000/game", null, null));
        idle();
        assertEquals(0, RtShop.sBlocked);
        assertEquals(0, RtShop.sSignIn);
    }
}
