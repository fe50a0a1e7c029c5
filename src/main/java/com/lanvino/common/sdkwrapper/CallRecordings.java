/*
 * Keeps the recording descriptors under one lock, because every method is synchronized on the
 * instance. put adds an entry and remove or removeAllCallRecDescr drop entries. Lookups scan in
 * insertion order and return the first match. put does not check for an existing entry, so with
 * duplicates the oldest one wins every lookup.
 */
package com.lanvino.common.sdkwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The call recordings that are running or paused. A recording is found by the call ids it
 * records, in any order; an id of -1 in a request stands for no call.
 */
public class CallRecordings {

    /**
     * Only ever touched inside this class's synchronized methods.
     */
    private final List<CallRecordingDescr> mDescrs = new ArrayList<>();

    /**
     * callIds needs at least one element. A missing second id is stored as -1, and ids after the
     * second are dropped.
     */
    public synchronized void put(int[] callIds, int callRecordingHandle) {
        int callId2 = callIds.length > 1 ? callIds[1] : -1;
        mDescrs.add(new CallRecordingDescr(callIds[0], callId2, callRecordingHandle));
    }

    public synchronized void remove(CallRecordingDescr descr) {
        mDescrs.remove(descr);
    }

    public synchronized int size() {
        return mDescrs.size();
    }

    /**
     * index must lie between 0 and size() - 1, else List.get throws IndexOutOfBoundsException.
     */
    public synchronized CallRecordingDescr getAtIndex(int index) {
        return mDescrs.get(index);
    }

    public synchronized void removeAllCallRecDescr() {
        mDescrs.clear();
    }

    /** The recording of exactly these calls, or null. */
    public synchronized CallRecordingDescr getCallRecDescr(int[] callIds) {
        // Missing ids become -1, so a request {5} reads as (5, -1) and matches an entry [5, -1];
        // {-1, 5} matches it too, through the swapped comparison.
        int first = callIds.length > 0 ? callIds[0] : -1;
        int second = callIds.length > 1 ? callIds[1] : -1;
        for (CallRecordingDescr descr : mDescrs) {
            boolean same = (descr.getCallId1() == first && descr.getCallId2() == second)
                    || (descr.getCallId1() == second && descr.getCallId2() == first);
            if (same) {
                return descr;
            }
        }
        return null;
    }

    /** The recording of two calls that one of them is this call, or null. */
    public synchronized CallRecordingDescr getCallRecDescrWithTwoAudioStreams(int callId) {
        for (CallRecordingDescr descr : mDescrs) {
            if (descr.hasTwoAudioStreams() && descr.contains(callId)) {
                return descr;
            }
        }
        return null;
    }

    /**
     * Calls getCallRecDescr while holding the same monitor, which works because Java monitors are
     * reentrant.
     */
    public synchronized boolean isCallRecordingActive(int[] callIds) {
        CallRecordingDescr descr = getCallRecDescr(callIds);
        return descr != null && !descr.isCallRecordingPaused();
    }

    public synchronized boolean isCallRecordingPaused(int[] callIds) {
        CallRecordingDescr descr = getCallRecDescr(callIds);
        return descr != null && descr.isCallRecordingPaused();
    }

    /** Whether a running (not paused) recording records this call. */
    public synchronized boolean isPartOfActiveCallRecording(int callId) {
        for (CallRecordingDescr descr : mDescrs) {
            if (descr.contains(callId) && !descr.isCallRecordingPaused()) {
                return true;
            }
        }
        return false;
    }
}
