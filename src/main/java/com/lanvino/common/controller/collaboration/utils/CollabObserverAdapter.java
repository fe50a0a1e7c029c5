/*
 * Null-object implementation of ICollaborationObserver. Every callback has an empty body, so a
 * subclass overrides only the events it handles and gets a silent no-op for the rest, with no need
 * to call super. The class is concrete, so it can also be registered as it is wherever an observer
 * is required but no event matters. A subclass compiles without writing out any of the interface's
 * other methods.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.util.BriaError;
import com.rendator.sdk.pb.VccsConference.OnVoiceActivityChanged;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;

import java.util.List;

/**
 * ICollaborationObserver that ignores every call, so observers override only what they need.
 */
public class CollabObserverAdapter implements ICollaborationObserver {

    @Override
    public void onVccsConnectionChanged(boolean hasVccsConnection) {
    }

    @Override
    public void onConferenceChanged(@NonNull SimpleVccsConference conference) {
    }

    /**
     * The change arrives as three non-null lists: added, removed and updated participants.
     * onNewParticipantList carries one whole list instead.
     */
    @Override
    public void onParticipantListChanged(@NonNull List<ParticipantStatus> newParticipants, @NonNull List<ParticipantStatus> removedParticipants, @NonNull List<ParticipantStatus> updatedParticipants) {
    }

    @Override
    public void onNewParticipantList(@NonNull List<ParticipantStatus> participants) {
    }

    @Override
    public void onCollabError(@StringRes int errorStringResId) {
    }

    @Override
    public void onCollabCallError(BriaError error) {
    }

    @Override
    public void OnCollabSubscribeFail(@NonNull String message) {
    }

    @Override
    public void OnCollabConnectionFailed() {
    }

    @Override
    public void onCollabEnded() {
    }

    @Override
    public void onScreenshareStarted(String url) {
    }

    @Override
    public void onScreenshareStopped() {
    }

    @Override
    public void onScreenshareUpdate() {
    }

    @Override
    public void onPresenterInfoChanged() {
    }

    @Override
    public void onSelfKicked() {
    }

    @Override
    public void onSelfJoinedConference() {
    }

    @Override
    public void onSelfNetworkMuteChanged() {
    }

    @Override
    public void onCollabChatStarted() {
    }

    @Override
    public void onParticipantVoiceActivityChanged(@NonNull OnVoiceActivityChanged event) {
    }

    @Override
    public void onPinSubscriptionFailed(@NonNull String pin) {
    }

    @Override
    public void onPinSubscriptionSuccess(@NonNull String pin) {
    }

    @Override
    public void onConferenceLockedSubscribeFailed() {
    }

    @Override
    public void onNetworkRecordingChanged(boolean isRecording) {
    }

    @Override
    public void onConferenceIsLocked() {
    }

    @Override
    public void onPinRequired() {
    }

    @Override
    public void onCollabKillActivity() {
    }
}
