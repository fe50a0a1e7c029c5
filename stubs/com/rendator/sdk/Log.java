// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** The SDK's own log, written to the Android log. */
public final class Log {
   private Log() {}

   public static void v(String tag, String msg) { android.util.Log.v(tag, msg); }

   public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }

   public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }

   public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
}
