/*
 * A validation result, built through the error and warn factories; location() gives the text shown
 * to users.
 */
package com.dorvovo.lostcitiesdevtool.core;

import javax.annotation.Nullable;

/**
 * One thing a check found in an asset file. {@code line} is 0 when the finding is about the file
 * as a whole.
 */
public record Finding(Severity severity, String file, int line, String message, @Nullable String fix) {

    public enum Severity { ERROR, WARN }

    public static Finding error(String file, int line, String message, @Nullable String fix) {
        return new Finding(Severity.ERROR, file, line, message, fix);
    }

    public static Finding warn(String file, int line, String message, @Nullable String fix) {
        return new Finding(Severity.WARN, file, line, message, fix);
    }

    /** The file, with {@code :line} when the line is known. */
    public String location() {
        return line > 0 ? file + ":" + line : file;
    }
}
