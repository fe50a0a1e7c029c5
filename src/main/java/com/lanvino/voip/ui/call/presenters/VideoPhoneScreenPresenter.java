/*
 * Decides, view by view, which call-screen and collaboration toolbar controls a phone-layout video
 * call shows. initializeViewProperties adds a property slot for every toolbar id ahead of the base
 * class's own slots. updateViewProperties then sets visibility for each id it handles and passes
 * any other id to the base class. Most conference controls need the call to be a collaboration
 * conference and the current user to be moderator, while hold and video buttons follow the call
 * state alone.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

import java.util.List;

public class VideoPhoneScreenPresenter extends AbstractCallPresenter {

	/**
	 * Each id listed here has a matching case in updateViewProperties that sets its visibility.
	 */
	@IdRes
	public static final int[]	TOOLBAR_PROPERTY_IDS	= { R.id.collab_toolbar_chat,
			R.id.collab_toolbar_participants,
			R.id.collab_toolbar_chime_disable,
			R.id.collab_toolbar_chime_enable,
			R.id.collab_toolbar_lock_conference,
			R.id.collab_toolbar_unlock_conference,
			R.id.collab_toolbar_video_settings,
			R.id.collab_toolbar_hold,
			R.id.collab_toolbar_unhold,
			R.id.collab_toolbar_add_video,
			R.id.collab_toolbar_remove_video,
			R.id.collab_toolbar_recording_on,
			R.id.collab_toolbar_recording_off,
			R.id.collab_toolbar_network_recording_on,
			R.id.collab_toolbar_network_recording_off,
			R.id.collab_toolbar_copy_vccs_link,
			R.id.collab_toolbar_assign_video_floor_to_me,
			R.id.collab_toolbar_remove_video_floor };

	private CollaborationController getCollaborationController() {
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	@Nullable
	@Override
	protected CallInfo getActiveCall() {
		return super.getMostImportantCall();
	}

	@Override
	public void initializeViewProperties(List<ViewProperties> aPropertiesList) {
		for (int id : TOOLBAR_PROPERTY_IDS) {
			aPropertiesList.add(new ViewProperties(id));
		}
		super.initializeViewProperties(aPropertiesList);
	}

	@Override
	protected void updateViewProperties(@IdRes int aViewId) {
		CallInfo activeCall = getActiveCall();
		ViewProperties viewProperties = getViewProperties(aViewId);
		// True only when there is a call, collaboration is available and the call id is a
		// conference; it gates most toolbar cases below. With no call, the checks after the null
		// test are never reached.
		boolean isCollabCall = activeCall != null
				&& getCollaborationController().isCollabAvailable()
				&& getCollaborationController().isConferenceCall(activeCall.getCallId());

		switch (aViewId) {
			case R.id.call_screen_recording_icon_outer:
				// These recording checks use super.getActiveCall(), the base class's choice, and
				// not the most important call that isCollabCall was computed from.
				boolean isNetworkRecordingActive = super.getActiveCall() != null
						&& isCollabCall
						&& isNetworkRecording()
						&& isCurrentUserModerator();
				viewProperties.setVisibility(isNetworkRecordingActive ? View.VISIBLE : View.GONE);
				break;
			case R.id.call_screen_recording_icon:
			case R.id.call_screen_recording_icon_layout:
				// The indicator shows for a recording that can be stopped, or for network
				// recording on a conference the current user moderates; a moderator on a
				// network-recorded conference sees it even when canStopRecording is false.
				boolean isRecordingActive = super.getActiveCall() != null
						&& canStopRecording();
				boolean isModeratorNetworkRecording = super.getActiveCall() != null
						&& isCollabCall
						&& isNetworkRecording()
						&& isCurrentUserModerator();
				viewProperties.setVisibility((isRecordingActive || isModeratorNetworkRecording) ? View.VISIBLE : View.GONE);
				break;
			case R.id.collab_toolbar_assign_video_floor_to_me:
				// For a moderator on a conference, assign shows only while no video floor is
				// assigned and remove only while one is, so at most one of the pair is visible.
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
						|| hasAssignedVideoFloor() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_remove_video_floor:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
						|| !hasAssignedVideoFloor() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_chat:
				viewProperties.setVisibility(!isCollabCall
						|| !isCollabChatAvailable() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_participants:
				viewProperties.setVisibility(!isCollabCall || !isSelfInConference() ? View.GONE
						: View.VISIBLE);
				break;
			case R.id.collab_toolbar_add_video:
				viewProperties.setVisibility(!canStartVideo() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_remove_video:
				viewProperties.setVisibility(!canStopVideo() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_recording_on:
				viewProperties.setVisibility(!isCollabCall
						|| !isRecordingPossible()
						|| !canStartRecording() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_recording_off:
				viewProperties.setVisibility(!isCollabCall
						|| !isRecordingPossible()
						|| !canStopRecording() ? View.GONE : View.VISIBLE);
				break;
			// Hold and unhold depend only on the local hold state, not on isCollabCall, so exactly
			// one of the pair is visible on any call.
			case R.id.collab_toolbar_hold:
				viewProperties.setVisibility(isLocalHold() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_unhold:
				viewProperties.setVisibility(!isLocalHold() ? View.GONE : View.VISIBLE);
				break;
			// The network recording pair swaps on isNetworkRecording, and both need a conference
			// on which network recording is possible.
			case R.id.collab_toolbar_network_recording_off:
				viewProperties.setVisibility(!isCollabCall
						|| !isNetworkRecordingPossible()
						|| !isNetworkRecording() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_network_recording_on:
				viewProperties.setVisibility(!isCollabCall
						|| !isNetworkRecordingPossible()
						|| isNetworkRecording() ? View.GONE : View.VISIBLE);
				break;
			case R.id.collab_toolbar_copy_vccs_link:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
								? View.GONE : View.VISIBLE);
				break;
			// Chime and lock pairs are moderator-only and show the action that reverses the
			// current state: an active chime shows disable, a locked conference shows unlock.
			case R.id.collab_toolbar_chime_disable:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
						|| !getCollaborationController().isChimeActive() ? View.GONE
						: View.VISIBLE);
				break;
			case R.id.collab_toolbar_chime_enable:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
						|| getCollaborationController().isChimeActive() ? View.GONE
						: View.VISIBLE);
				break;
			case R.id.collab_toolbar_lock_conference:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
						|| getCollaborationController().isConferenceLocked() ? View.GONE
						: View.VISIBLE);
				break;
			case R.id.collab_toolbar_unlock_conference:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator()
						|| !getCollaborationController().isConferenceLocked() ? View.GONE
						: View.VISIBLE);
				break;
			case R.id.collab_toolbar_video_settings:
				viewProperties.setVisibility(!isCollabCall
						|| !ParticipantManager.isCurrentUserModerator() ? View.GONE : View.VISIBLE);
				break;
			// The toolbar needs both a conference and the user being in it; its title is the
			// call's display name on a conference.
			case R.id.video_screen_toolbar:
				viewProperties.setVisibility(!isCollabCall || !isSelfInConference() ? View.GONE
						: View.VISIBLE);
				viewProperties.setText(isCollabCall ? getCallDisplayName(activeCall)
						: "REPORT THIS BUG PLEASE");
				break;
			case R.id.video_screen_vccs_toolbar_container:
				viewProperties.setVisibility(!isCollabCall ? View.GONE : View.VISIBLE);
				break;
			default:
				super.updateViewProperties(aViewId);
				break;
		}
	}

	@Override
	public void markParticipantChangesSeen() {
		// Clears the participant added and removed texts before the base class records the changes
		// as seen.
		getViewProperties(R.id.activity_vccs_minibar_part_added).setText("");
		getViewProperties(R.id.activity_vccs_minibar_part_removed).setText("");
		super.markParticipantChangesSeen();
	}
}
