/*
 * A static logging facade: every method funnels into emit, which passes level, message and
 * throwable to the current sink and swallows anything the sink throws, so logging never raises
 * into networking code. The default sink prints to stderr; setSink replaces it through a volatile
 * field, so the change is visible to all threads.
 */
package com.lanvotia.arena.net;

/**
 * Tiny logging facade with a pluggable sink. The default sink writes to stderr;
 * a host runtime installs its own sink via {@link #setSink} so the module stays
 * free of any platform dependency.
 */
public final class NetLog {

    /** Minimal sink the host wires into its platform logger. */
    public interface Sink {
        /** @param level priority as declared below; {@code t} may be null. */
        void log(int level, String message, Throwable t);
    }

    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    public static final String TAG = "LanvotiaArena";

    private static volatile Sink sink = new Sink() {
        @Override public void log(int level, String message, Throwable t) {
            // Levels map by threshold: 6 and above give "E", 5 gives "W", 4 gives "I", anything
            // lower "D". Example line: "[LanvotiaArena/W] beacon error :: <throwable>".
            String lv = level >= ERROR ? "E" : level >= WARN ? "W" : level >= INFO ? "I" : "D";
            System.err.println("[" + TAG + "/" + lv + "] " + message + (t != null ? " :: " + t : ""));
        }
    };

    private NetLog() {}

    /** Install a platform sink (no-op when {@code s} is null). Thread-safe. */
    public static void setSink(Sink s) {
        // Passing null keeps the current sink.
        if (s != null) sink = s;
    }

    private static void emit(int level, String message, Throwable t) {
        try {
            // The volatile sink is read once per call, so a concurrent setSink affects only later
            // messages.
            sink.log(level, message, t);
        } catch (Throwable ignored) {
            // A failing sink is ignored.
        }
    }

    public static void d(String message) {
        emit(DEBUG, message, null);
    }

    public static void i(String message) {
        emit(INFO, message, null);
    }

    public static void w(String message) {
        emit(WARN, message, null);
    }

    public static void w(String message, Throwable t) {
        emit(WARN, message, t);
    }

    public static void e(String message, Throwable t) {
        emit(ERROR, message, t);
    }
}
