/*
 * Immutable value of four levels, current and maximum for both microphone and speaker, built by
 * RemoteDebugController for the console snapshot.
 */
package com.lanvino.common.controller.remotedebug;

/**
 * Microphone and speaker levels in dB (-96..0) reported in the console's call audio snapshot.
 */
public class MicrophoneAndSpeakerLevel {

    private final int mCurrentMicrophoneLevel;
    /**
     * RemoteDebugController always passes 0 here and for the speaker maximum, the top of the
     * range.
     */
    private final int mMaxMicrophoneLevel;
    /**
     * Derived from the call stream's volume step, from -96 at zero volume up to 0 at full volume.
     */
    private final int mCurrentSpeakerLevel;
    private final int mMaxSpeakerLevel;

    public MicrophoneAndSpeakerLevel(int currentMicrophoneLevel, int maxMicrophoneLevel,
                                     int currentSpeakerLevel, int maxSpeakerLevel) {
        mCurrentMicrophoneLevel = currentMicrophoneLevel;
        mMaxMicrophoneLevel = maxMicrophoneLevel;
        mCurrentSpeakerLevel = currentSpeakerLevel;
        mMaxSpeakerLevel = maxSpeakerLevel;
    }

    public int getCurrentMicrophoneLevel() {
        return mCurrentMicrophoneLevel;
    }

    public int getMaxMicrophoneLevel() {
        return mMaxMicrophoneLevel;
    }

    public int getCurrentSpeakerLevel() {
        return mCurrentSpeakerLevel;
    }

    public int getMaxSpeakerLevel() {
        return mMaxSpeakerLevel;
    }
}
