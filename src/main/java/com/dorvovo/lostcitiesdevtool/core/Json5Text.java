package com.dorvovo.lostcitiesdevtool.core;

/**
 * Turns the JSON5 that asset authors write into JSON Gson reads: comments and trailing commas
 * outside strings are removed. A block comment leaves its line breaks, so lines keep their numbers.
 */
public final class Json5Text {

    private Json5Text() {}

    public static String sanitise(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                // copy the whole string, escapes included
                int j = i + 1;
                while (j < n && text.charAt(j) != c) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string.
                    j += text.charAt(j) == '\\' ? 2 : 1;
                }
                // An unterminated string is copied through to the end of the text.
                j = Math.min(j, n - 1);
                out.append(text, i, j + 1);
                i = j;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                while (i + 1 < n && text.charAt(i + 1) != '\n') i++;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                // An unclosed block comment runs to the end of the text.
                end = end < 0 ? n : end + 2;
                for (int k = i; k < end; k++) {
                    // Example: a comment spread over three lines emits two newlines and nothing
                    // else.
                    if (text.charAt(k) == '\n') out.append('\n');
                }
                // end - 1, because the loop's i++ then lands just past the comment.
                i = end - 1;
            } else if (c == ',' && closes(text, i + 1)) {
                // a trailing comma: dropped
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Whether the next thing after {@code from}, past blanks and comments, closes an object or array. */
    private static boolean closes(String text, int from) {
        int n = text.length();
        for (int i = from; i < n; i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) continue;
            if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i);
                // A line comment that runs to the end of the text means nothing follows, so the
                // comma is kept.
                if (end < 0) return false;
                i = end;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end < 0) return false;
                i = end + 1;
            } else {
                // Example: in [1, 2, // x\n] the comma after 2 is dropped; in [1, 2, 3] both
                // commas stay.
                return c == '}' || c == ']';
            }
        }
        return false;
    }
}
