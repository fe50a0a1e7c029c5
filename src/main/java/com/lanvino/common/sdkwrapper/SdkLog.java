/*
 * Builds a debug log line from the current stack. The tag is the caller's class name after its
 * last dot, and the message is the caller's method name followed by the arguments.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

import java.util.Arrays;

/**
 * Logs the method that calls it, with the arguments it is given: "CallManager: answerCall(3, true,
 * false)".
 */
public final class SdkLog {

    private SdkLog() {
    }

    public static void logArgs(Object... args) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] logArgs, [2] the caller
        StackTraceElement caller = stack.length > 2 ? stack[2] : stack[stack.length - 1];
        String className = caller.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1);
        // Arrays.toString gives "[3, true, false]" and the substring drops the brackets; no
        // arguments give "[]" and so "answerCall()".
        String argList = Arrays.toString(args);
        Log.d(tag, caller.getMethodName() + "(" + argList.substring(1, argList.length() - 1) + ")");
    }
}
