/*
 * The level-named forms only choose a tag. log(String) and logFatal use "fatal", debug uses
 * "debug", and info uses "info", with info(tag, msg) passing its own tag, all into the
 * two-argument log.
 */
package com.i2e1.taltenia.share;

/**
 * The app's log calls. Every form goes through log(String, String), which writes nothing (no-op),
 * so the shorter forms are no-ops too.
 */
public class Logger {

    // No-op.
    public static void log(String tag, String msg) {
    }

    public static void log(String msg) {
        log("fatal", msg);
    }

    public static void logFatal(String msg) {
        log("fatal", msg);
    }

    public static void debug(String msg) {
        log("debug", msg);
    }

    public static void info(String msg) {
        log("info", msg);
    }

    public static void info(String tag, String msg) {
        log(tag, msg);
    }
}
