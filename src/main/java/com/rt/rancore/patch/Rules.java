package com.rt.rancore.patch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 패치 규칙 — 어떤 파일을 받을지 정하는 제외 규칙 묶음.
 *
 * <p>index에 {@code exclude}/{@code later} 칸이 없거나 index를 못 읽었을 때는 코드 기본값
 * {@link #DEFAULT_EXCLUDE} + {@link #DEFAULT_LATER}를 쓴다.
 */
public final class Rules {

    /** 기본 제외 규칙. index 안 {@code exclude} 칸이 있으면 그쪽이 우선. */
    public static final List<String> DEFAULT_EXCLUDE = Collections.unmodifiableList(
            Arrays.asList("launcher/*", "*.exe", "*.dll", "*.pdb", "data/GLogicServer/*",
                    "tyranny_report.txt", "option.ini", "patch-state.json", "cache/*", "*.log",
                    "*.dmp", "*.bak", "*.bak_*"));
    /** 기본 유예 규칙 — 소리 없이 받을 때만 제외. 현재 {@code sounds/*} 하나뿐. */
    public static final List<String> DEFAULT_LATER = Collections.unmodifiableList(
            Arrays.asList("sounds/*"));

    private final List<String> exclude;

    /**
     * @param exclude 적용할 제외 규칙 목록({@code *}와 {@code ?}를 쓰는 쉘 패턴)
     */
    public Rules(final List<String> exclude) {
        // The list is copied, so later changes to the caller's list do not affect these rules.
        this.exclude = new ArrayList<>(exclude);
    }

    /** 코드 기본값 — index를 못 읽었을 때 쓴다. {@code withSound}면 {@code sounds/*} 유예도 뺀다. */
    public static Rules defaults(final boolean withSound) {
        final List<String> e = new ArrayList<>(DEFAULT_EXCLUDE);
        if (!withSound) {
            e.addAll(DEFAULT_LATER);
        }
        return new Rules(e);
    }

    /**
     * index의 {@code exclude}/{@code later} 칸에서 규칙을 읽어낸다 — 칸이 없거나 리스트가 아니면
     * 코드 기본값.
     *
     * @param index     풀어 놓은 index 트리(없거나 이상하면 코드 기본값)
     * @param withSound 소리 파일도 받는가
     * @return 이번 회차에 적용할 규칙 묶음
     */
    public static Rules fromIndex(final Object index, final boolean withSound) {
        if (!(index instanceof Map)) {
            return defaults(withSound);
        }
        final Map<String, Object> m = (Map<String, Object>) index;
        final List<String> out = new ArrayList<>();
        final Object ex = m.get("exclude");
        final Object lt = m.get("later");
        // An exclude list in the index replaces the defaults entirely. An empty list means nothing
        // is excluded, and non-string items are dropped.
        if (ex instanceof List) {
            for (final Object p : (List<Object>) ex) {
                if (p instanceof String) {
                    out.add((String) p);
                }
            }
        } else {
            out.addAll(DEFAULT_EXCLUDE);
        }
        // The later patterns apply only without sound. A missing or non-list later field falls
        // back to DEFAULT_LATER whatever exclude held.
        if (!withSound) {
            if (lt instanceof List) {
                for (final Object p : (List<Object>) lt) {
                    if (p instanceof String) {
                        out.add((String) p);
                    }
                }
            } else {
                out.addAll(DEFAULT_LATER);
            }
        }
        return new Rules(out);
    }

    /**
     * 이 항목을 받아야 하는가.
     *
     * @param fe 항목 한 개
     * @return os 조건 통과 + 제외 규칙(경로 전체 또는 파일 이름)에 안 걸리면 true
     */
    public boolean wanted(final FileEntry fe) {
        // os 조건 — 없거나 android만
        if (fe.os != null && !fe.os.equals("android")) {
            // A null os means every platform. Any other value but "android" drops the entry.
            return false;
        }
        // With no '/', lastIndexOf gives -1 and base is the whole path. For example "data/a/b.log"
        // gives "b.log".
        final String base = fe.rel.substring(fe.rel.lastIndexOf('/') + 1);
        for (final String pat : exclude) {
            if (glob(pat, fe.rel) || glob(pat, base)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 쉘 패턴 일치 판정({@code *}는 아무 글자열, {@code ?}는 아무 글자 하나).
     *
     * @param pattern 쉘 패턴
     * @param s       대상 문자열(상대 경로 또는 파일 이름)
     * @return 패턴이 문자열 전체와 일치하면 true
     */
    static boolean glob(final String pattern, final String s) {
        // star holds the index of the last '*' seen (-1 for none) and mark the position in s where
        // that star's match ends. A mismatch retries from there instead of failing.
        int pi = 0;
        int si = 0;
        int star = -1;
        int mark = 0;
        while (si < s.length()) {
            if (pi < pattern.length()
                    && (pattern.charAt(pi) == '?' || pattern.charAt(pi) == s.charAt(si))) {
                pi++;
                si++;
            } else if (pi < pattern.length() && pattern.charAt(pi) == '*') {
                star = pi;
                mark = si;
                pi++;
            } else if (star >= 0) {
                // 마지막 '*'가 한 글자 더 먹게 하고 다시 맞춰 본다
                pi = star + 1;
                // The star takes one more character. For example "*.bak_*" against "x.bak_2" grows
                // the first star over "x".
                mark++;
                si = mark;
            } else {
                return false;
            }
        }
        // Trailing stars match the empty string, so "a*" matches "a".
        while (pi < pattern.length() && pattern.charAt(pi) == '*') {
            pi++;
        }
        return pi == pattern.length();
    }
}
