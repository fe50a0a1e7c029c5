/*
 * Two kinds of state live here. The location and login are final: they are copied from the Builder
 * once and never change. Everything else starts at its Java default unless it has an initial
 * value, and is filled in later through setters as the conference's details and flags become
 * known. build() refuses to create a conference without a web socket URL, so every instance has
 * one; the other builder strings default to empty. No method is synchronised, so each setter is a
 * plain field write.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rendator.sdk.pb.VccsConference.ConferenceDetails;

/**
 * A collaboration conference the app joins or attends: where it is (server, group and code, from
 * a link or from provisioning), the login for it, and what the server last reported about it.
 */
public class SimpleVccsConference {

    /**
     * Location and login are set only by the constructor from the Builder, so they match what the
     * Builder held when build() ran.
     */
    private final String mWebSocketURL;
    private final String mOriginalURL;
    private final String mServerName;
    private final int mPortNumber;
    private final String mGroupName;
    private final String mSubscriptionCode;
    private final String mUsername;
    private final String mPassword;

    /**
     * Null until setDetails is called, and setDetails accepts null again.
     */
    @Nullable private ConferenceDetails mDetails;
    /**
     * Id and handle stay 0 until their setters run.
     */
    private int mId;
    private int mHandle;
    private int mHostConferenceId;
    @Nullable private String mBridgeSip;
    @Nullable private String mPin = "";
    private boolean mPinRequired;
    private boolean mHost;
    /**
     * These flags all start false. Each has a plain setter with no cross-checks, so setting the
     * conference lock, for example, leaves the pin flags unchanged.
     */
    private boolean mHostInConference;
    private boolean mUnsubscribed;
    private boolean mCalled;
    private boolean mChime;
    private boolean mConferenceLock;
    private boolean mLockBridgeMute;
    private boolean mMuteAllParticipant;
    private boolean mNetworkRecording;
    private boolean mLocalRecording;
    private boolean mAutoRecording;
    private boolean mModerated;
    private boolean mHasDropBox;
    private int mVideoLayout;

    /**
     * Copies only the builder's eight values. Later changes to the Builder do not reach a
     * conference that is already built.
     */
    private SimpleVccsConference(Builder builder) {
        mWebSocketURL = builder.mWebSocketURL;
        mOriginalURL = builder.mOriginalURL;
        mServerName = builder.mServerName;
        mPortNumber = builder.mPortNumber;
        mGroupName = builder.mGroupName;
        mSubscriptionCode = builder.mSubscriptionCode;
        mUsername = builder.mUsername;
        mPassword = builder.mPassword;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public String getWebSocketURL() {
        return mWebSocketURL;
    }

    public String getOriginalURL() {
        return mOriginalURL;
    }

    public String getServerName() {
        return mServerName;
    }

    public int getPortNumber() {
        return mPortNumber;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public String getSubscriptionCode() {
        return mSubscriptionCode;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    @Nullable
    public ConferenceDetails getDetails() {
        return mDetails;
    }

    public void setDetails(@Nullable ConferenceDetails value) {
        mDetails = value;
    }

    public int getId() {
        return mId;
    }

    public void setId(int value) {
        mId = value;
    }

    public int getHandle() {
        return mHandle;
    }

    public void setHandle(int value) {
        mHandle = value;
    }

    public void setHostConferenceId(int value) {
        mHostConferenceId = value;
    }

    @Nullable
    public String getBridgeSip() {
        return mBridgeSip;
    }

    public void setBridgeSip(@Nullable String value) {
        mBridgeSip = value;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String value) {
        mPin = value;
    }

    public boolean getPinRequired() {
        return mPinRequired;
    }

    public void setPinRequired(boolean value) {
        mPinRequired = value;
    }

    public boolean isHost() {
        return mHost;
    }

    public void setHost(boolean value) {
        mHost = value;
    }

    public void setHostInConference(boolean value) {
        mHostInConference = value;
    }

    public boolean isUnsubscribed() {
        return mUnsubscribed;
    }

    public void setUnsubscribed(boolean value) {
        mUnsubscribed = value;
    }

    public boolean isCalled() {
        return mCalled;
    }

    public void setCalled(boolean value) {
        mCalled = value;
    }

    public boolean isChime() {
        return mChime;
    }

    public void setChime(boolean value) {
        mChime = value;
    }

    public boolean isConferenceLock() {
        return mConferenceLock;
    }

    public void setConferenceLock(boolean value) {
        mConferenceLock = value;
    }

    public boolean isLockBridgeMute() {
        return mLockBridgeMute;
    }

    public void setLockBridgeMute(boolean value) {
        mLockBridgeMute = value;
    }

    public boolean isMuteAllParticipant() {
        return mMuteAllParticipant;
    }

    public void setMuteAllParticipant(boolean value) {
        mMuteAllParticipant = value;
    }

    public boolean isNetworkRecording() {
        return mNetworkRecording;
    }

    public void setIsNetworkRecording(boolean value) {
        mNetworkRecording = value;
    }

    public boolean getLocalRecording() {
        return mLocalRecording;
    }

    public void setLocalRecording(boolean value) {
        mLocalRecording = value;
    }

    public void setIsAutoRecording(boolean value) {
        mAutoRecording = value;
    }

    public boolean getIsModerated() {
        return mModerated;
    }

    public void setIsModerated(boolean value) {
        mModerated = value;
    }

    public boolean hasDropBox() {
        return mHasDropBox;
    }

    public void setHasDropBox(boolean value) {
        mHasDropBox = value;
    }

    public int getVideoLayout() {
        return mVideoLayout;
    }

    public void setVideoLayout(int value) {
        mVideoLayout = value;
    }

    /** The login password is left out. */
    @NonNull
    @Override
    public String toString() {
        // The username is left out as well, and the bridge prints as null until setBridgeSip is
        // called.
        return "SimpleVccsConference{id " + mId + ", handle " + mHandle + ", " + mWebSocketURL + ", group " + mGroupName
                + ", code " + mSubscriptionCode + ", bridge " + mBridgeSip + ", host " + mHost + "}";
    }

    /**
     * Every string except the web socket URL starts empty. A conference built without those
     * setters therefore returns empty strings, not null, from their getters unless a setter was
     * given null.
     */
    public static class Builder {
        private String mWebSocketURL;
        private String mOriginalURL = "";
        private String mServerName = "";
        /**
         * The port stays 0 when setPortNumber is not called.
         */
        private int mPortNumber;
        private String mGroupName = "";
        private String mSubscriptionCode = "";
        private String mUsername = "";
        private String mPassword = "";

        /**
         * Each setter returns this, so calls chain. Any order works, because build() reads the
         * fields only at the end.
         */
        @NonNull
        public Builder setWebSocketURL(String value) {
            mWebSocketURL = value;
            return this;
        }

        @NonNull
        public Builder setOriginalURL(String value) {
            mOriginalURL = value;
            return this;
        }

        @NonNull
        public Builder setServerName(String value) {
            mServerName = value;
            return this;
        }

        @NonNull
        public Builder setPortNumber(int value) {
            mPortNumber = value;
            return this;
        }

        @NonNull
        public Builder setGroupName(String value) {
            mGroupName = value;
            return this;
        }

        @NonNull
        public Builder setSubscriptionCode(String value) {
            mSubscriptionCode = value;
            return this;
        }

        @NonNull
        public Builder setUsername(String value) {
            mUsername = value;
            return this;
        }

        @NonNull
        public Builder setPassword(String value) {
            mPassword = value;
            return this;
        }

        /** Null when no web socket URL was given, since there is then nothing to connect to. */
        public SimpleVccsConference build() {
            // Callers must check the result. For example, a builder with only a server name and a
            // group set yields null.
            return mWebSocketURL == null ? null : new SimpleVccsConference(this);
        }
    }
}
