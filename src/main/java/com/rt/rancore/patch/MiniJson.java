/*
 * Parses JSON by recursive descent. A single cursor p moves through the text, and value() looks at
 * the next character to choose the object, array, string, literal or number reader, skipping
 * whitespace before each token. parseObject accepts only an object that fills the whole text, and
 * each error is an IllegalArgumentException naming the offset where reading stopped. write walks
 * Maps and Lists recursively into compact JSON, so a Map of Strings, Longs, Doubles, Booleans and
 * nulls can be read back into the same types.
 */
package com.rt.rancore.patch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer for the update lists and the state file: objects as LinkedHashMap
 * (order kept), arrays as List, integers as Long, other numbers as Double.
 */
public final class MiniJson {

    private final String s;
    /**
     * This is the offset of the next unread character, shared by every reader method. An instance
     * serves a single parse.
     */
    private int p;

    private MiniJson(final String s) {
        this.s = s;
    }

    /** Parses a text whose top level is an object; anything else throws IllegalArgumentException. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(final String text) {
        final MiniJson j = new MiniJson(text);
        j.ws();
        // Checking for '{' before parsing rejects a top-level array, string or number, and an
        // empty or blank text is rejected the same way.
        if (j.p >= text.length() || text.charAt(j.p) != '{') {
            throw j.fail("object expected");
        }
        final Object v = j.value();
        j.ws();
        // Anything other than whitespace after the closing brace is an error, so "{}x" fails at
        // offset 2.
        if (j.p != text.length()) {
            throw j.fail("text after the value");
        }
        return (Map<String, Object>) v;
    }

    /**
     * This returns the exception instead of throwing it so callers can write throw fail(...). Its
     * message carries the current p.
     */
    private IllegalArgumentException fail(final String why) {
        return new IllegalArgumentException(why + " at " + p);
    }

    private void ws() {
        while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) {
            p++;
        }
    }

    private char next() {
        if (p >= s.length()) {
            throw fail("unexpected end");
        }
        return s.charAt(p++);
    }

    private void expect(final char c) {
        ws();
        if (next() != c) {
            throw fail("'" + c + "' expected");
        }
    }

    private Object value() {
        ws();
        if (p >= s.length()) {
            throw fail("value expected");
        }
        final char c = s.charAt(p);
        if (c == '{') {
            p++;
            final Map<String, Object> m = new LinkedHashMap<>();
            ws();
            if (p < s.length() && s.charAt(p) == '}') {
                p++;
                return m;
            }
            while (true) {
                ws();
                if (p >= s.length() || s.charAt(p) != '"') {
                    throw fail("key expected");
                }
                final String k = string();
                expect(':');
                // A repeated key replaces the earlier value but keeps its first position in the
                // LinkedHashMap.
                m.put(k, value());
                ws();
                final char e = next();
                if (e == '}') {
                    return m;
                }
                if (e != ',') {
                    throw fail("',' or '}' expected");
                }
            }
        }
        if (c == '[') {
            p++;
            final List<Object> l = new ArrayList<>();
            ws();
            if (p < s.length() && s.charAt(p) == ']') {
                p++;
                return l;
            }
            while (true) {
                l.add(value());
                ws();
                final char e = next();
                if (e == ']') {
                    return l;
                }
                if (e != ',') {
                    throw fail("',' or ']' expected");
                }
            }
        }
        if (c == '"') {
            return string();
        }
        if (s.startsWith("true", p)) {
            p += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", p)) {
            p += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", p)) {
            p += 4;
            return null;
        }
        return number();
    }

    private String string() {
        // Callers call this only with p on the opening quote, which is skipped without a check.
        p++; // the opening quote
        final StringBuilder sb = new StringBuilder();
        while (true) {
            final char c = next();
            if (c == '"') {
                return sb.toString();
            }
            // Raw characters below 0x20, such as a literal newline, must arrive escaped.
            if (c < 0x20) {
                throw fail("control character in a string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            final char e = next();
            switch (e) {
                case '"': case '\\': case '/': sb.append(e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                // The four hex digits become one UTF-16 unit, so a surrogate pair arrives as two
                // escapes appended in order.
                case 'u':
                    if (p + 4 > s.length()) {
                        throw fail("short \\u escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                    } catch (NumberFormatException x) {
                        throw fail("bad \\u escape");
                    }
                    p += 4;
                    break;
                default:
                    throw fail("bad escape");
            }
        }
    }

    private Object number() {
        final int start = p;
        if (p < s.length() && s.charAt(p) == '-') {
            p++;
        }
        boolean whole = true;
        // This first takes any run of number-like characters, then the regex below checks the
        // exact form. For example, "01", "1." and "+1" all fail as bad values.
        while (p < s.length() && "0123456789+-.eE".indexOf(s.charAt(p)) >= 0) {
            // Only digits after the optional minus leave whole true, so "-12" becomes Long -12
            // while "12.0" and "1e3" become Doubles.
            whole &= Character.isDigit(s.charAt(p));
            p++;
        }
        final String t = s.substring(start, p);
        if (!t.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            throw fail("bad value");
        }
        try {
            return whole ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw fail("number out of range");
        }
    }

    /** Compact JSON of Map, List, String, Long/Integer/Double, Boolean and null. */
    public static String write(final Object v) {
        final StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(final StringBuilder sb, final Object v) {
        // Values are appended with toString, so Long 5 writes 5 and Double 1.0 writes 1.0, which
        // reads back as a Double.
        if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer
                || v instanceof Double) {
            sb.append(v);
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Keys are written with String.valueOf, so a non-String key is written as its
                // text.
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (final Object o : (List<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("not JSON: " + v.getClass().getName());
        }
    }

    private static void quote(final StringBuilder sb, final String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
