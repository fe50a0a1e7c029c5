/*
 * Callback interface through which the collaboration layer pushes connection, conference,
 * participant, screen share, chat, PIN and recording events to an observer. Participant changes
 * come either as a three-list diff or as one whole new list. Errors come as a string resource id,
 * an error object or a message, depending on the callback.
 */
package com.lanvino.common.controller.collaboration;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.util.BriaError;
import com.rendator.sdk.pb.VccsConference.OnVoiceActivityChanged;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;

import java.util.List;

/**
 * Told by CollaborationController of what happens to the collaboration connection and to the
 * conference being joined or attended.
 */
public interface ICollaborationObserver {

    void onVccsConnectionChanged(boolean hasVccsConnection);

    void onConferenceChanged(@NonNull SimpleVccsConference conference);

    /**
     * The three lists are annotated non-null, and onNewParticipantList gives the whole list
     * instead of a diff.
     */
    void onParticipantListChanged(@NonNull List<ParticipantStatus> newParticipants,
                                  @NonNull List<ParticipantStatus> removedParticipants,
                                  @NonNull List<ParticipantStatus> updatedParticipants);

    void onNewParticipantList(@NonNull List<ParticipantStatus> participants);

    /**
     * Takes an Android string resource id, not text.
     */
    void onCollabError(@StringRes int errorStringResId);

    void onCollabCallError(BriaError error);

    void OnCollabSubscribeFail(@NonNull String message);

    void OnCollabConnectionFailed();

    void onCollabEnded();

    void onScreenshareStarted(String url);

    void onScreenshareStopped();

    void onScreenshareUpdate();

    void onPresenterInfoChanged();

    void onSelfKicked();

    void onSelfJoinedConference();

    void onSelfNetworkMuteChanged();

    void onCollabChatStarted();

    void onParticipantVoiceActivityChanged(@NonNull OnVoiceActivityChanged event);

    /**
     * The PIN that was tried is passed back to both the failure and the success callback.
     */
    void onPinSubscriptionFailed(@NonNull String pin);

    void onPinSubscriptionSuccess(@NonNull String pin);

    void onConferenceLockedSubscribeFailed();

    void onNetworkRecordingChanged(boolean isRecording);

    void onConferenceIsLocked();

    void onPinRequired();

    void onCollabKillActivity();
}
