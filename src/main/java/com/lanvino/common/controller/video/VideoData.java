/*
 * Holds the video state of one call: its id, lifecycle state, send and receive flags, camera
 * facing, speakerphone flag and a one-shot rejection flag. Callers feed a growing received-video
 * counter into updateVideoRxData, which samples it at most every 200 ms and turns the growth
 * between samples into the receiving flag. EOrientation gives each screen orientation a rotation
 * in degrees, adjusted when the front camera is used.
 */
package com.lanvino.common.controller.video;

import android.util.Log;

public class VideoData {

    private final String TAG = "VideoData";

    public enum EVideoState {
        Inited,
        Stopped,
        Started,
        Paused
    }

    public enum ECameraFacing {
        Front,
        Back
    }

    public enum EOrientation {
        Portariat(0),
        Landscape(90),
        PortariatRreverse(180),
        LandscapeReverse(270);

        private int mDegrees;

        EOrientation(int degrees) {
            mDegrees = degrees;
        }
        
        /**
         * For the front camera the angle is turned back a quarter turn, wrapping at 360: Landscape
         * (90) gives 0 and Portariat (0) gives 270. For the back camera the stored angle is
         * returned as it is.
         */
        public int getDegrees(boolean frontCamera) {
            if (frontCamera) {
                return (mDegrees + 270) % 360;
            } else {
                return mDegrees;
            }    
        }
        
        public boolean isLandscape() {
            return this == EOrientation.Landscape || this == EOrientation.LandscapeReverse;
        }
    }
    
    private int mCallId;
    private EVideoState mState = EVideoState.Stopped;
    private boolean mSendLocalVideo;
    private ECameraFacing mCameraFacing = ECameraFacing.Front;
    private boolean mReceivingVideo;
    private boolean mVideoRejected;
    private int mLastVideoRx;
    private long mLastVideoRxTimestamp;
    private boolean mVideoSpeakerphoneOn;

    public VideoData(int callId) {

        mCallId = callId;
    }

    public int getCallId() {

        return mCallId;
    }

    public EVideoState getState() {

        return mState;
    }

    public boolean getSendLocalVideo() {

        return mSendLocalVideo;
    }

    public ECameraFacing getCameraFacing() {

        return mCameraFacing;
    }

    public boolean getReceivingVideo() {

        return mReceivingVideo;
    }

    /**
     * Reading the flag also clears it, so a true value is reported once: a second call returns
     * false until setVideoRejected(true) is called again.
     */
    public boolean getVideoRejected() {

        boolean ret = mVideoRejected;
        mVideoRejected = false;
        return ret;
    }

    public void setState(EVideoState state) {

        mState = state;
    }

    public void setSendLocalVideo(boolean send) {

        mSendLocalVideo = send;
    }

    public void setCameraFacing(ECameraFacing camera) {

        mCameraFacing = camera;
    }

    public void setVideoRejected(boolean rejected) {

        mVideoRejected = rejected;
    }

    /**
     * Returns true only when the receiving flag flips. Calls within 200 ms of the last sample
     * return false and leave the baseline alone. The timestamp starts at 0, so the first call
     * always samples, with delta equal to videoRx. Example: baseline 1000, and 250 ms later
     * videoRx is 1200, so delta is 200 > 128 and the flag becomes true; if it was false, the call
     * returns true.
     */
    public boolean updateVideoRxData(int videoRx) {

        // check call statistics at most every 200ms
        long timeNow = System.currentTimeMillis();
        if (timeNow >= mLastVideoRxTimestamp + 200) {

            // check if videoRx is upgraded
            int delta = videoRx - mLastVideoRx;
            boolean isUpgrade;
            // A falling counter resets the baseline and timestamp but leaves mReceivingVideo
            // unchanged, so the next sample measures growth from the new value.
            if (delta < 0) {
                Log.w(TAG, "updateVideoRxData: Check call statistics! This should't happen");
                mLastVideoRx = videoRx;
                mLastVideoRxTimestamp = timeNow;
                return false;
            } else if (delta > 128) {
                isUpgrade = true;
            } else {
                isUpgrade = false;
            }

            // save new values
            mLastVideoRx = videoRx;
            mLastVideoRxTimestamp = timeNow;

            // check if state changed
            if (isUpgrade != mReceivingVideo) {
                mReceivingVideo = isUpgrade;
                Log.d(TAG, "updateVideoRxData: mReceivingVideo = " + mReceivingVideo);
                return true;
            }
        }
        return false;
    }

    public void setReceivingVideo(boolean receivingVideo) {

        mReceivingVideo = receivingVideo;
    }
    
    public boolean isVideoSpeakerphoneOn() {
        return mVideoSpeakerphoneOn;
    }

    public void setVideoSpeakerphoneOn(boolean speakerphoneOn) {
        mVideoSpeakerphoneOn = speakerphoneOn;
    }
    
    /**
     * The copy is built with the constructor and then field assignments. Because the rx baseline
     * and timestamp are copied, the copy keeps the same 200 ms throttle and delta reference as the
     * source.
     */
    @Override
    public VideoData clone() {

        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
        }

        VideoData vd = new VideoData(mCallId);
        vd.mState = mState;
        vd.mSendLocalVideo = mSendLocalVideo;
        vd.mCameraFacing = mCameraFacing;
        vd.mReceivingVideo = mReceivingVideo;
        vd.mVideoRejected = mVideoRejected;
        vd.mLastVideoRx = mLastVideoRx;
        vd.mLastVideoRxTimestamp = mLastVideoRxTimestamp;

        return vd;
    }
}
