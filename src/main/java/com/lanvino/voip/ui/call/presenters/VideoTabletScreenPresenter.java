/*
 * Drives the tablet video call screen. It picks which media preview starts maximized, shows the
 * avatar only when no remote video is being received, and keeps the local preview's position
 * across layout changes as fractions of the parent size. The active call is the outgoing call when
 * one exists, otherwise the base class's active call, and each call event refreshes the photo for
 * its call before the base class handles it. saveLastScreenPreviewLocation stores a position that
 * restoreLocalPreviewLocation later scales to the new parent dimensions.
 */
package com.lanvino.voip.ui.call.presenters;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Preconditions;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

public class VideoTabletScreenPresenter extends AbstractCallPresenter {

	private static final String TAG = "VideoTabletScreenPresenter";
	/**
	 * Set after the first onSubscribe, so later subscriptions leave the maximized state untouched.
	 */
	private boolean		mIsInitialized;
	/**
	 * Null until a non-zero position has been saved; while null, restoreLocalPreviewLocation does
	 * nothing.
	 */
	private LocalPreviewRelativePosition mLocalPreviewRelativePosition;


	private CollaborationController getCollaborationController() {
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	@Override
	@MainThread
	protected void onSubscribe() {
		super.onSubscribe();

		CallInfo mostImportantCall = getMostImportantCall();
		if (mostImportantCall != null) {
			updatePhoto(mostImportantCall);
		}

		if(!mIsInitialized) {
			// Screenshare is maximized whenever its preview is visible and a screenshare is
			// active, and remote video is maximized otherwise; the check below keeps that same
			// result when remote video is also visible.
			final boolean isScreenshareVisible = isMediaPreviewVisible(MediaPreview.SCREENSHARE) && getCollaborationController().isScreenshareActive();
			boolean maximizeScreenshare   = isScreenshareVisible;
			boolean maximizeVideoRemote   = !isScreenshareVisible;
			boolean isRemoteVideoVisible = isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE) && isVideoActive();
			boolean isCollabScreenPresent = isRemoteVideoVisible && isScreenshareVisible;
			if (isCollabScreenPresent) {
				maximizeScreenshare = true;
				maximizeVideoRemote = false;
			}
			getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(maximizeScreenshare);
			getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(maximizeVideoRemote);
			requestViewPropertiesUpdate(MediaPreview.SCREENSHARE.previewContainerId, MediaPreview.VIDEO_REMOTE.previewContainerId);
		}
		mIsInitialized = true;
	}

	@Override
	protected void updateViewProperties(@IdRes int aViewId) {
		CallInfo activeCall = getActiveCall();
		ViewProperties viewProperties = getViewProperties(aViewId);
		switch (aViewId){
			// The avatar hides only for an active video call that is receiving video.
			case R.id.call_screen_avatar:
				viewProperties.setImageInstance(getCallAvatar());
				boolean isRemotePreviewVisible = activeCall != null
						&& activeCall.getState() == CallInfo.ECallState.ACTIVE
						&& activeCall.isVideo()
						&& activeCall.isReceivingVideo();
				viewProperties.setVisibility(isRemotePreviewVisible ? View.GONE : View.VISIBLE);
				break;
			case R.id.call_screen_avatar_status_container:
				boolean isCallActiveOrOutgoing = activeCall != null
						&& (activeCall.getState() == CallInfo.ECallState.ACTIVE
						|| activeCall.getState() == CallInfo.ECallState.OUTGOING);
				boolean isReceivingRemoteVideo = activeCall != null
						&& activeCall.getState() == CallInfo.ECallState.ACTIVE
						&& activeCall.isVideo()
						&& activeCall.isReceivingVideo();
				viewProperties.setVisibility(isCallActiveOrOutgoing && !isReceivingRemoteVideo ? View.VISIBLE
						: View.GONE);
				break;
			// Recording indicators are always hidden on this layout.
			case R.id.call_screen_recording_icon_outer:
			case R.id.call_screen_recording_icon_layout:
			case R.id.call_screen_recording_icon:
				viewProperties.setVisibility(View.GONE);
				break;
			default:
				super.updateViewProperties(aViewId);
				break;
		}
	}

	@Nullable
	@Override
	protected CallInfo getActiveCall() {
		// An outgoing call takes priority over the base class's active call whenever one exists.
		CallInfo outgoingCall = getOutgoingCall();
		return outgoingCall == null ? super.getActiveCall() : outgoingCall;
	}

	@Nullable
	private Drawable getCallAvatar() {
		return super.getCallAvatar(getContext(), getActiveCall());
	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo aCall) {
		updatePhoto(aCall);
		super.onActiveCallChanged(aCall);
	}

	@Override
	public void onCallUpdated(@NonNull CallInfo aCall) {
		updatePhoto(aCall);
		super.onCallUpdated(aCall);
	}

	@Override
	public void onNewCall(@NonNull CallInfo aCall, boolean aFirst) {
		updatePhoto(aCall);
		super.onNewCall(aCall, aFirst);
	}

	static class LocalPreviewRelativePosition {
		private float xPercent;
		private float yPercent;

		LocalPreviewRelativePosition(float xPercent, float yPercent) {
			// An out-of-range value throws here; saveLastScreenPreviewLocation catches it and
			// reports through CrashInDebug.
			Preconditions.checkArgumentInRange(xPercent, 0.0F, 100.0F, "xPercent");
			Preconditions.checkArgumentInRange(yPercent, 0.0F, 100.0F, "yPercent");
			this.xPercent = xPercent;
			this.yPercent = yPercent;
		}

		public float getXPercent() {
			return xPercent;
		}

		public float getYPercent() {
			return yPercent;
		}
	}

	public void saveLastScreenPreviewLocation(final int aParentWidth, final int aParentHeight,
											 float aLocalViewX, float aLocalViewY) {
		// A zero dimension would give infinite or NaN fractions, so nothing is saved.
		if (aParentWidth == 0 || aParentHeight == 0) {
			return;
		}
		// A position of (0,0) is not saved, leaving any earlier position in place. For example, x
		// 270 in a width of 1080 is stored as 0.25.
		if (aLocalViewX != 0 || aLocalViewY != 0) {
			try {
				mLocalPreviewRelativePosition = new LocalPreviewRelativePosition(
						aLocalViewX / aParentWidth,
						aLocalViewY / aParentHeight);
			} catch (Throwable throwable) {
				CrashInDebug.with(TAG, throwable);
			}
		}
	}

	public void restoreLocalPreviewLocation(final int aParentWidth, final int aParentHeight) {
		try {
			if (mLocalPreviewRelativePosition != null) {
				ViewProperties viewProperties = getViewProperties(R.id.video_screen_local_container);
				// Scales the stored fraction back up: 0.25 in a 1200-wide parent gives x 300, and
				// the int cast truncates any fractional part.
				float localViewX = aParentWidth * mLocalPreviewRelativePosition.getXPercent();
				float localViewY = aParentHeight * mLocalPreviewRelativePosition.getYPercent();
				// The current and next positions are set to the same point before listeners for
				// the local container are notified.
				viewProperties.setAbsolutePosition(new Point((int) localViewX, (int) localViewY));
				viewProperties.setNextAbsolutePosition(new Point((int) localViewX, (int) localViewY));
				fireOnViewPropertiesUpdated(R.id.video_screen_local_container);
			}
		} catch (Throwable throwable) {
			CrashInDebug.with(TAG, throwable);
		}
	}
}
