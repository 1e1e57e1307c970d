/*
 * Thin wrappers that send info, error and debug messages to Android's Log under the caller's tag,
 * formatting the message first with the arguments when there are any.
 */
package ru.privara.gmlog;

import android.util.Log;

/**
 * Log helpers: the message is formatted printf-style when arguments are given.
 */
public class GMLog {

    public static void send_i(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void send_e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    public static void send_d(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    /**
     * A null message is logged as the text "null". Without arguments the message is passed
     * unformatted, so a stray "%" in a plain message cannot make String.format throw.
     */
    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
