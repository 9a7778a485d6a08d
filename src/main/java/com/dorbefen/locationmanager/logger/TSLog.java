/*
 * Holds one shared SLF4J logger named "TSLocationManager", which the code casts to Logback,
 * together with helpers that build decorated message strings for callers to pass to it. error and
 * warn add a prefix, while header and boxRow draw box-style lines. setLogLevel maps a small
 * integer onto a Logback level.
 */
package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    /**
     * Public so tests can attach Logback appenders. The casts here and in the tests need Logback
     * as the SLF4J binding.
     */
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static final String BOX_RULE = "╔═════════════════════════════════════════════";
    /**
     * The array index is the level number, so for example 4 selects DEBUG and the order must not
     * change. A number outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    /**
     * The day count is 3 until setMaxHistory replaces it.
     */
    private static int maxHistory = 3;

    public static String error(String message) {
        return "‼️  " + message;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String header(String title) {
        // header("X") gives a newline, the rule, "║ X", then the rule with its corner changed to
        // ╠. Only the corner changes, because the rest of the rule is ═.
        return "\n" + BOX_RULE + "\n║ " + title + "\n" + BOX_RULE.replace('╔', '╠') + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    // 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[level]);
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
