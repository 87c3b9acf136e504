package com.rt.rancore.patch;

import java.io.IOException;
import java.io.InputStream;

/** Reads files of the patch site, relative to the route in use. */
public interface Fetcher {

    /** An open body. */
    final class Response {
        public final InputStream body;
        /** Where the body begins in the whole file: the asked start, or 0 when the whole file came. */
        public final long start;
        /** Length of the whole file, -1 if unknown. */
        public final long total;

        public Response(final InputStream body, final long start, final long total) {
            this.body = body;
            this.start = start;
            this.total = total;
        }
    }

    /** GET of rel from byte start on (0 = the whole file). */
    Response get(String rel, long start) throws IOException;

    /** The route in use, for the log. */
    String route();

    /** Moves to the next route, wrapping. */
    void nextRoute();
}
