package com.rt.rancore.patch;

import java.util.Map;

/** One listed file: {@code {"size":N,"sha256":"64 hex","os":"android"}} under its relative path. */
public final class FileEntry {

    public final String rel;
    public final long size;
    /** 64 lowercase hex of the unpacked content. */
    public final String sha256;
    /** null = every platform. */
    public final String os;

    FileEntry(final String rel, final long size, final String sha256, final String os) {
        this.rel = rel;
        this.size = size;
        this.sha256 = sha256;
        this.os = os;
    }

    /** Reads one entry of an index or manifest; anything else is FORMAT. */
    public static FileEntry from(final String rel, final Object value) throws PatchException {
        if (value instanceof Map) {
            final Map<?, ?> m = (Map<?, ?>) value;
            final Object size = m.get("size");
            final Object sha = m.get("sha256");
            final Object os = m.get("os");
            if (size instanceof Long && (Long) size >= 0 && sha instanceof String
                    && ((String) sha).matches("[0-9a-f]{64}") && (os == null || os instanceof String)) {
                return new FileEntry(rel, (Long) size, (String) sha, (String) os);
            }
        }
        throw new PatchException(PatchException.Kind.FORMAT,
                "The update list is damaged. Please try again later.");
    }
}
