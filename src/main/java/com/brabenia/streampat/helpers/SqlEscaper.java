/*
 * Writes seven characters that would end or alter a quoted MySQL literal (NUL, newline, carriage
 * return, Ctrl-Z, backslash and both quote marks) as backslash escapes, copies all other
 * characters unchanged, and passes null through as null.
 */
package com.brabenia.streampat.helpers;

/** Escapes text for use inside a quoted MySQL string literal. */
public class SqlEscaper {

    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u001a': sb.append("\\Z"); break;
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
