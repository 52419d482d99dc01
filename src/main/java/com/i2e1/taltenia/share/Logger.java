package com.i2e1.taltenia.share;

public class Logger {

    // No-op.
    public static void log(String tag, String msg) {
    }

    public static void logFatal(String msg) {
        log("fatal", msg);
    }
}
