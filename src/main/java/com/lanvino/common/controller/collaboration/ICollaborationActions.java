/*
 * Declares the operations of a conference controller: starting a collaboration from a link,
 * sending a PIN, leaving, and querying or changing the state of the monitored conference and its
 * call. rx() is annotated never to return null. Participants are addressed by participant number
 * in muteParticipant and by handle in the presenter, floor and kick methods.
 */
package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.sdkwrapper.CallData;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsConference.OnVoiceActivityChanged;
import com.rendator.sdk.pb.VccsConference.VideoLayout;

/**
 * Joining, attending and leaving collaboration conferences, and what the app may ask about the
 * conference being attended.
 */
public interface ICollaborationActions {

    @NonNull
    ReactiveCollabApi rx();

    void sendPinAuthentication(String pin);

    boolean startCollaboration(@Nullable Uri uri);

    /**
     * Accepts a null link and returns the SDK's parsed form of a VCCS URL.
     */
    SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link);

    SimpleVccsConference getMonitoredConference();

    boolean isConferenceCall(int callId);

    /**
     * Asks the same question as the int overload, but by CallData, which must be non-null.
     */
    boolean isConferenceCall(@NonNull CallData callData);

    CallData getConferenceCall();

    boolean hasConferenceCall();

    boolean hasVccsConnection();

    boolean isCollabStatusConnecting();

    CollabXmppChatInfo getConferenceChatInfo();

    SparseArray<OnVoiceActivityChanged> getVoiceActivityChangeList();

    boolean equalsVccsLink(String link);

    boolean hasAssignedVideoFloor();

    boolean isScreenshareActive();

    boolean isConferenceLive();

    String getScreenshareUrl();

    ScreenShareConfig GetScreenShareConfig();

    boolean isAlternativeScreenshareAvailable();

    /**
     * Takes the mute flag first and then a participant number, unlike the handle-based methods.
     */
    void muteParticipant(boolean mute, int participantNumber);
    void networkMute(boolean mute);
    void setMuteAllParticipant(boolean isMute);
    void setLockBridgeMute(boolean isLock);
    void setChime(boolean isChime);
    void setNetworkRecording(boolean networkRecording);
    void setLockConference(boolean lock);
    void setScreenSharePresenter(int participantHandle);

    boolean isNetworkMuted();

    void setRecordingCall(boolean isRecording);

    boolean isMuteAllParticipants();

    boolean isLockBridgeMute();

    boolean isChimeActive();

    int getVideoLayout();

    boolean getNetworkRecordingStatus();

    void setVideoLayout(VideoLayout videoLayout);

    boolean isConferenceLocked();

    void setVideoFloor(int participantHandle);

    void kickParticipant(int participantHandle);

    boolean leaveConference();

    boolean isCollabAvailable();
}
