/*
 * Offers five log levels, each with a String-tag overload and an Object-instance overload, and
 * every body is empty. Callers still build their message strings before calling, though.
 */
package com.melderio.yingxia.util;

// All logging methods are no-ops.
public class Logger {

    public static void verbose(String tag, String msg) {
    }

    public static void verbose(Object instance, String msg) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void debug(Object instance, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void info(Object instance, String msg) {
    }

    public static void warn(String tag, String msg) {
    }

    public static void warn(Object instance, String msg) {
    }

    public static void error(String tag, String msg) {
    }

    public static void error(Object instance, String msg) {
    }
}
