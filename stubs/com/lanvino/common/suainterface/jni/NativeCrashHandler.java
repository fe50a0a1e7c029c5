// Stands in for the JNI crash handler of the native calling SDK (Breakpad minidumps), which can't be
// had: there is no native code here, so only the dump folder is prepared.
package com.lanvino.common.suainterface.jni;

import java.io.File;

public final class NativeCrashHandler {

    private NativeCrashHandler() {
    }

    /** Prepares the folder that native crash dumps are written to. */
    public static boolean setUpBreakpad(String dumpPath) {
        File dir = new File(dumpPath);
        return dir.isDirectory() || dir.mkdirs();
    }
}
