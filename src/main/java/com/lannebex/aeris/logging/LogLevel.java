package com.lannebex.aeris.logging;

/**
 * Log levels in rising order; a level is logged when it is at or above the current level.
 */
public enum LogLevel {
    VERBOSE, INFO, ERROR;

    private static LogLevel current = ERROR;

    public static void setLevel(LogLevel level) {
        current = level;
    }

    public boolean shouldBeLogged() {
        return compareTo(current) >= 0;
    }
}
