/*
 * Picture-in-picture presenter. It picks the avatar to show, preferring a ringing call over the
 * active one, and decides whether the remote video container is visible. Every other view id goes
 * to the base class.
 */
package com.lanvino.voip.ui.call.presenters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

public class CallPipCoordinatorPresenter extends AbstractCallCoordinatorPresenter {
	@Override
	@NonNull
	public Drawable getLatestCallAvatar(@NonNull Activity activity) {
		// While a call is ringing its avatar wins over the active call's.
		if (getIncomingCall() != null) {
			return getIncomingCallAvatar(activity);
		} else {
			return getActiveCallAvatar(activity);
		}
	}

	@Override
	@NonNull
	public Drawable getIncomingCallAvatar(@NonNull Activity activity) {
		return super.getCallAvatar(activity, getIncomingCall());
	}

	@Override
	@NonNull
	public Drawable getActiveCallAvatar(@NonNull Activity activity) {
		return super.getCallAvatar(activity, getActiveCall());
	}

	@Override
	protected void updateViewProperties(@IdRes int id) {
		if (id == R.id.call_screen_remote_video_container) {
			ViewProperties vp = getViewProperties(id);
			CallInfo call = getActiveCall();
			// In a collaboration call the container stays hidden unless the remote video preview
			// is visible; otherwise it needs incoming video and usable video options.
			boolean isCollab = isCollabCall() && !isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE);
			boolean incomingVideo = call != null && call.isReceivingVideo();
			vp.setVisibility(isCollab || !incomingVideo || !canUseVideoOptions() ? View.GONE : View.VISIBLE);
		} else {
			super.updateViewProperties(id);
		}
	}
}
