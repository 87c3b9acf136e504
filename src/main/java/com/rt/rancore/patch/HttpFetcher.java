/*
 * Fetches patch-site files over HttpURLConnection. The URL is the current route plus the relative
 * path, and a Range header is added when a start offset is given. A 200 or 206 answer becomes a
 * Response, a bad Content-Range becomes an IOException, and any other status becomes HttpStatus.
 * The route list is copied once, and the volatile index picks the route used by get and changed by
 * nextRoute.
 */
package com.rt.rancore.patch;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** {@link Fetcher} over HTTP(S): GET of route + "/" + rel, resumed with Range. */
public final class HttpFetcher implements Fetcher {

    /** An answer other than 200 or 206. */
    public static final class HttpStatus extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * This is the HTTP status that was neither 200 nor 206, including 3xx, because redirects
         * are not followed.
         */
        public final int code;

        public HttpStatus(final int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private final List<String> routes;
    private final String userAgent;
    private final int timeoutMs;
    /**
     * This is an index into routes. It is volatile, so a nextRoute on one thread is seen by the
     * next get on another.
     */
    private volatile int current;

    public HttpFetcher(final List<String> routes, final String userAgent, final int timeoutMs) {
        this.routes = new ArrayList<>(routes);
        this.userAgent = userAgent;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Response get(final String rel, final long start) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(route() + "/" + rel).openConnection();
        // A redirect is not followed here, so it surfaces as HttpStatus with its 3xx code.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", userAgent);
        // Unencoded bodies keep the byte offsets of Range and Content-Range equal to offsets in
        // the file itself.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (start > 0) {
            c.setRequestProperty("Range", "bytes=" + start + "-");
        }
        final int code = c.getResponseCode();
        // A server that ignores Range answers 200 with the whole file, so start is reported as 0
        // and the caller reads from the beginning. The length is -1 when the server does not send
        // it.
        if (code == 200) {
            return new Response(c.getInputStream(), 0, c.getContentLengthLong());
        }
        if (code == 206) {
            // Content-Range: bytes FIRST-LAST/TOTAL ( TOTAL may be "*" )
            final String range = c.getHeaderField("Content-Range");
            try {
                final String spec = range.substring(range.indexOf(' ') + 1);
                final long first = Long.parseLong(spec.substring(0, spec.indexOf('-')));
                final String total = spec.substring(spec.indexOf('/') + 1);
                return new Response(c.getInputStream(), first,
                        "*".equals(total) ? -1 : Long.parseLong(total));
            } catch (RuntimeException e) {
                c.disconnect();
                throw new IOException("bad Content-Range " + range);
            }
        }
        c.disconnect();
        throw new HttpStatus(code);
    }

    @Override
    public String route() {
        return routes.get(current);
    }

    @Override
    public void nextRoute() {
        // This wraps around: with three routes, index 2 moves to 0. The list must not be empty, or
        // the modulo divides by zero.
        current = (current + 1) % routes.size();
    }
}
