/*
 * Level-gated logging wrappers over Android's Log, plus crash reporting. Most methods check
 * isEnabled against the shared Enabled switch and the LogLevel threshold before writing, so
 * changing LogLevel filters all those callers at once.
 */
package com.quabetra.freecell;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Debugging {
    public static final int NONE = 0;
    public static final int ERROR = 1; // exceptions
    public static final int WARNING = 2; //doesn't match expected...
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;
    public static final int DATA_USAGE = 6;

    public static final String error = "error";
    public static final String warning = "warn";
    public static final String info = "info";
    public static final String debug = "debug";
    public static final String verbose = "verbose";
    public static final String dataUsage = "dataUsage";

    /**
     * Highest level allowed; 6 lets every level through once Enabled is set.
     */
    public static int LogLevel = 6;

    public static boolean Enabled;

    /**
     * Crashlytics recording is skipped for EU users regardless of log settings. An
     * OutOfMemoryError also requests a garbage collection before the optional stack trace.
     */
    public static void reportError(Throwable ex) {
        if(!QuabetraApp.isEuUser())
            FirebaseCrashlytics.getInstance().recordException(ex);
        if (ex instanceof OutOfMemoryError)
            System.gc();
        if (isEnabled(Debugging.ERROR))
            ex.printStackTrace();
    }

    public static void w(String tag, String message) {
        if (isEnabled(Debugging.WARNING))
            Log.w(tag, message);
    }

    public static void w(String tag, Throwable ex) {
        if (isEnabled(Debugging.WARNING))
            Log.w(tag, ex);
    }

    public static void w(String tag, VirtualMachineError ex) {
        if (isEnabled(Debugging.WARNING))
            Log.w(tag, ex);
    }

    /**
     * Unlike the other wrappers, this one writes whether or not logging is enabled.
     */
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, VirtualMachineError ex) {
        if (isEnabled(Debugging.ERROR))
            Log.w(tag, ex);
    }

    public static void d(String tag, String message) {
        if (isEnabled(Debugging.DEBUG))
            Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (isEnabled(Debugging.INFO))
            Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        if (isEnabled(Debugging.VERBOSE))
            Log.v(tag, message);
    }

    /**
     * Example: with Enabled true and LogLevel 3, ERROR, WARNING and INFO (1 to 3) pass but DEBUG
     * (4) does not; with Enabled false, every level is blocked.
     */
    public static boolean isEnabled(int logLevel) {
        return Enabled && LogLevel >= logLevel;
    }
}
