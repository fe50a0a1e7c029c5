/*
 * Holds the state of one recording: a fixed handle and first call id, a second call id that can
 * change, and pause flags that start false. CallRecordings creates these and matches requests
 * against the two ids. Pausing only sets flags, so a paused recording stays listed and lookups
 * still find it.
 */
package com.lanvino.common.sdkwrapper;

/**
 * One call recording of the SDK: its handle and the one or two calls (audio streams) it records.
 * A second call id of -1 means a single-stream recording.
 */
public class CallRecordingDescr {

    private final int mCallRecordingHandle;
    private final int mCallId1;
    /**
     * Not final: setCallId2 can add a second stream to a single-stream recording, or set it back
     * to -1.
     */
    private int mCallId2;
    private boolean mCallRecordingPaused;
    private boolean mAutomaticResumePossible;

    CallRecordingDescr(int callId1, int callId2, int callRecordingHandle) {
        mCallId1 = callId1;
        mCallId2 = callId2;
        mCallRecordingHandle = callRecordingHandle;
    }

    public int getCallRecordingHandle() {
        return mCallRecordingHandle;
    }

    public int getCallId1() {
        return mCallId1;
    }

    public int getCallId2() {
        return mCallId2;
    }

    public void setCallId2(int callId2) {
        mCallId2 = callId2;
    }

    public boolean isCallRecordingPaused() {
        return mCallRecordingPaused;
    }

    /**
     * automaticResumePossible tells whether the recording may resume by itself, as when a paused
     * call is taken off hold.
     */
    public void setCallRecordingPaused(boolean paused, boolean automaticResumePossible) {
        mCallRecordingPaused = paused;
        mAutomaticResumePossible = automaticResumePossible;
    }

    public boolean isAutomaticResumePossible() {
        return mAutomaticResumePossible;
    }

    boolean hasTwoAudioStreams() {
        return mCallId1 != -1 && mCallId2 != -1;
    }

    /**
     * -1 never matches, so asking about "no call" does not hit the -1 second id of a single-stream
     * recording.
     */
    boolean contains(int callId) {
        return callId != -1 && (mCallId1 == callId || mCallId2 == callId);
    }

    /**
     * For example, a single-stream recording of call 4 gives "[4, -1]".
     */
    public String dumpCallIds() {
        return "[" + mCallId1 + ", " + mCallId2 + "]";
    }
}
