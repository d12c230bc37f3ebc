/*
 * Library logging that forwards each call unchanged to android.util.Log with the same tag, message
 * and throwable, offering only the debug, info and error levels.
 */
package com.mobile.bizo.common;

/**
 * Library logging, handed on to android.util.Log.
 */
public class Log {
	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		android.util.Log.e(tag, message, throwable);
	}
}
