/*
 * Collects the many participant fields through chained setters, then passes them all to the item
 * in one constructor call. Each setter stores one value and returns the same builder. Nothing is
 * checked or copied, so a builder can be reused, and every create call makes a new object from the
 * values held at that moment.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.NonNull;

/**
 * Builds a {@link ParticipantListItemData}; what is not set stays empty (null, false, 0), the
 * name an empty text.
 */
public class ParticipantListItemDataBuilder {

    /**
     * Zero when setId is never called; nothing here keeps ids unique.
     */
    private int mId;
    private String mSipNumber;
    /**
     * Starts as an empty text rather than null, so an unnamed participant gets ""; setName(null)
     * still overwrites it with null.
     */
    private String mName = "";
    private String mXmppJid;
    private String mLabel;
    /**
     * The boolean flags all default to false, so a participant counts as unmuted, not recording
     * and without any capability unless a setter says otherwise.
     */
    private boolean mIsMuted;
    private boolean mIsRecording;
    private boolean mIsCallCapable;
    private boolean mIsPresenterCapable;
    private boolean mIsVideoCapable;
    private boolean mIsPresenting;
    private boolean mIsDesignated;
    private boolean mHasVoiceLevelInfo;
    private boolean mIsTalking;
    private boolean mHasAudioFloor;
    /**
     * Passed on as given; no range is enforced here.
     */
    private int mEnergyLevel;
    /**
     * Both times stay 0 when unset; the builder does not compare them, so a left time earlier than
     * the joined time passes through.
     */
    private long mTimeJoined;
    private long mTimeLeft;
    private boolean mIsModerator;
    private boolean mHasVideoFloor;
    private boolean mIsNetworkRecoding;

    /**
     * Every setter stores its argument as is and returns this, so calls chain, as in new
     * ParticipantListItemDataBuilder().setId(3).setName("Ann").create(); calling the same setter
     * twice keeps the last value.
     */
    @NonNull
    public ParticipantListItemDataBuilder setId(int id) {
        mId = id;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setSipNumber(String sipNumber) {
        mSipNumber = sipNumber;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setName(String name) {
        mName = name;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setXmppJid(String xmppJid) {
        mXmppJid = xmppJid;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setLabel(String label) {
        mLabel = label;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsMuted(boolean isMuted) {
        mIsMuted = isMuted;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsRecording(boolean isRecording) {
        mIsRecording = isRecording;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsCallCapable(boolean isCallCapable) {
        mIsCallCapable = isCallCapable;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsPresenterCapable(boolean isPresenterCapable) {
        mIsPresenterCapable = isPresenterCapable;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsVideoCapable(boolean isVideoCapable) {
        mIsVideoCapable = isVideoCapable;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsPresenting(boolean isPresenting) {
        mIsPresenting = isPresenting;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsDesignated(boolean isDesignated) {
        mIsDesignated = isDesignated;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setHasVoiceLevelInfo(boolean hasVoiceLevelInfo) {
        mHasVoiceLevelInfo = hasVoiceLevelInfo;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsTalking(boolean isTalking) {
        mIsTalking = isTalking;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setHasAudioFloor(boolean hasAudioFloor) {
        mHasAudioFloor = hasAudioFloor;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setEnergyLevel(int energyLevel) {
        mEnergyLevel = energyLevel;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setTimeJoined(long timeJoined) {
        mTimeJoined = timeJoined;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setTimeLeft(long timeLeft) {
        mTimeLeft = timeLeft;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsModerator(boolean isModerator) {
        mIsModerator = isModerator;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setHasVideoFloor(boolean hasVideoFloor) {
        mHasVideoFloor = hasVideoFloor;
        return this;
    }

    @NonNull
    public ParticipantListItemDataBuilder setIsNetworkRecoding(boolean isNetworkRecoding) {
        mIsNetworkRecoding = isNetworkRecoding;
        return this;
    }

    @NonNull
    public ParticipantListItemData create() {
        // The arguments follow the constructor's parameter order. Many adjacent booleans share a
        // type, so swapping two of them still compiles but fills the wrong fields. Each call
        // builds a fresh object, so later setter calls do not affect items already created.
        return new ParticipantListItemData(mId, mSipNumber, mName, mXmppJid, mLabel, mIsMuted, mIsRecording, mIsCallCapable, mIsPresenterCapable, mIsVideoCapable, mIsPresenting, mIsDesignated, mHasVoiceLevelInfo, mIsTalking, mHasAudioFloor, mEnergyLevel, mTimeJoined, mTimeLeft, mIsModerator, mHasVideoFloor, mIsNetworkRecoding);
    }
}
