/*
 * Reads the "app" object of a parsed patch index and compares it with the installed versionCode to
 * pick one of three needs, keeping the versionName for the title. The integer checks use Long
 * because MiniJson reads JSON integers as Long. decide builds the object and playerText turns it
 * into the line shown above Update.
 */
package com.rt.rancore.patch;

import java.util.Map;

/** The app version the patch index asks for (its "app" object). */
public final class AppUpdate {

    public enum Need { NONE, OPTIONAL, REQUIRED }

    public final Need need;
    /**
     * This is null when the index has no string versionName, and playerText then leaves out the
     * bracketed name.
     */
    private final String versionName;

    private AppUpdate(final Need need, final String versionName) {
        this.need = need;
        this.versionName = versionName;
    }

    /** REQUIRED below min_required with a newer versionCode, OPTIONAL with a newer one, else NONE. */
    public static AppUpdate decide(final Map<String, Object> index, final long installedVersionCode) {
        final Object app = index.get("app");
        // A missing or non-object "app", or a versionCode that is not an integer, gives NONE, so
        // such an index never asks for an update.
        if (!(app instanceof Map) || !(((Map<?, ?>) app).get("versionCode") instanceof Long)) {
            return new AppUpdate(Need.NONE, null);
        }
        final Map<?, ?> m = (Map<?, ?>) app;
        final long code = (Long) m.get("versionCode");
        // A missing min_required counts as 0, so with a non-negative installed code such an index
        // can give OPTIONAL but never REQUIRED.
        final long min = m.get("min_required") instanceof Long ? (Long) m.get("min_required") : 0;
        final String name = m.get("versionName") instanceof String ? (String) m.get("versionName") : null;
        // For example, with installed 5, min_required 6 and versionCode 7 the result is REQUIRED.
        // With installed 6 it is OPTIONAL, and with versionCode 6 it is NONE.
        if (installedVersionCode < min && code > installedVersionCode) {
            return new AppUpdate(Need.REQUIRED, name);
        }
        return new AppUpdate(code > installedVersionCode ? Need.OPTIONAL : Need.NONE, name);
    }

    /** The title shown above Update. */
    public String playerText() {
        if (need == Need.REQUIRED) {
            return "This app version is too old to play. Please update the app.";
        }
        return "A new app version" + (versionName != null ? " (" + versionName + ")" : "")
                + " is ready.";
    }
}
