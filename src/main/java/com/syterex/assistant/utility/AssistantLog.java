/*
 * Formats messages and writes them to the Android log. tagFor turns a class's simple name into a
 * bracketed prefix. info, warn, error and logException hand that prefix and their arguments to
 * log, which prints every message under one fixed log tag.
 */
package com.syterex.assistant.utility;

import android.util.Log;

public class AssistantLog {
    /**
     * For SearchIndex this gives "[SearchIndex] ", whose trailing space separates the prefix from
     * the message that follows.
     */
    public static String tagFor(Class clazz) {
        return "[" + truncateTag(clazz.getSimpleName()) + "] ";
    }
    /**
     * Names up to 23 characters are returned unchanged, and longer ones keep only their first 22,
     * so a 30-character name becomes 22 characters.
     */
    public static String truncateTag(String input) {
        final int MAX_TAG_LENGTH = 23;
        if (input.length() > MAX_TAG_LENGTH) {
            return input.substring(0, MAX_TAG_LENGTH-1);
        } else {
            return input;
        }
    }

    /**
     * The message always starts with the caller's tag. With an empty or null argument array and no
     * throwable, only the tag is printed.
     */
    public static void log(String tag, int priority, Throwable e, Object... args) {
        String msg;
        // A lone argument with no throwable is used via toString ("null" when null). Otherwise all
        // arguments are joined with no separator, and the stack trace follows on its own line.
        if (e != null || args == null || args.length != 1) {
            StringBuilder b = new StringBuilder();
            b.append(tag);
            if (args != null) {
                for (Object s : args) {
                    b.append(s);
                }
            }
            if (e != null) {
                b.append("\n");
                b.append(Log.getStackTraceString(e));
            }
            msg = b.toString();
        } else {
            msg = tag + args[0];
        }
        // Log.println always receives the fixed tag "assistant", so the caller's tag appears only
        // inside the message text, and priority alone sets the level.
        Log.println(priority, "assistant", msg);
    }

    /**
     * Always logs at ERROR. A null e just omits the stack trace.
     */
    public static void logException(String tag, Throwable e, Object... args) {
        log(tag, Log.ERROR, e, args);
    }

    public static void verbose(String tag, Object... args) {
    }

    public static void debug(String tag, Object... args) {
    }

    public static void info(String tag, Object... args) {
        log(tag, Log.INFO, null, args);
    }

    public static void warn(String tag, Object... args) {
        log(tag, Log.WARN, null, args);
    }

    public static void error(String tag, Object... args) {
        log(tag, Log.ERROR, null, args);
    }
}
