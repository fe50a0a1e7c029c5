/*
 * Drives the phone call screen. It keeps a two-page model in a CallPageInfo, where page 0 is the
 * call page and page 1 is the video page, and it sets view properties for the page indicator and
 * the screenshare and media switch controls. Each call lifecycle callback rebuilds the available
 * pages through updatePageInfo and then hands the event to the base class. PAGE_INFO_UPDATED fires
 * only when the page count or the current page changes. setCurrentPage lets the UI move between
 * pages, and moving to the video page on a plain audio call starts the camera.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.CallPageInfo;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

public class CallPhoneCoordinatorPresenter extends AbstractCallCoordinatorPresenter {

	public enum Events implements IPresenterEventTypeEnum
	{
		// fired when page info (current page, available pages) changed
		PAGE_INFO_UPDATED,
	}

	/**
	 * Shared page state, changed in place by updatePageInfo and setCurrentPage; getPageInfo hands
	 * out this same instance, so callers see later changes.
	 */
	private CallPageInfo mPageInfo = new CallPageInfo();

	private CollaborationController getCollaborationController() { return BriaGraph.INSTANCE.getCollaborationController(); }

	@Override
	@MainThread
	public void onCreate()
	{
		super.onCreate();
		// Builds the initial page list before any call event arrives.
		updatePageInfo(false);
	}

	@MainThread
	@Override
	protected void onSubscribe()
	{
		super.onSubscribe();

		CallInfo call = getActiveCall();
		if (call != null) {
			// A newly subscribed view gets the current call's photo; nothing happens when there is
			// no call.
			updatePhoto(call);
		}
	}

	public CallPageInfo getPageInfo()
	{
		return mPageInfo;
	}

	public void setCurrentPage(int page)
	{
		final CallInfo call = getActiveCall();
		// A request is ignored if it names the current page or a page not in the list, e.g. page 1
		// while availablePages is {0}.
		if (mPageInfo.currentPage != page && mPageInfo.availablePages.contains(page)) {
			mPageInfo.currentPage = page;
			updateViewPropertiesAndNotify(R.id.call_screen_page_indicator);

			boolean isCollab = call != null && getCollaborationController().isConferenceCall(call.getCallId());
			// The camera starts only for page 1 on a call that is not held on either side, is not
			// already video and is not a collaboration conference.
			if (page == 1 && call != null && !call.isLocalHold() && !call.isRemoteHold() && !call.isVideo() && !isCollab) {
				// when enabling video page, camera would be started by default
				getCallsApi().startVideo();
			}
		}
	}

	/**
	 * Rebuilds availablePages from scratch on every call; videoRejected forces the current page
	 * back to 0.
	 */
	private void updatePageInfo(boolean videoRejected)
	{
		int oldCurrentPage = mPageInfo.currentPage;
		// Old values are kept so a change in current page or page count can be detected at the
		// end.
		int oldAvaiablePagesSize = mPageInfo.availablePages.size();

		mPageInfo.availablePages.clear();
		mPageInfo.availablePages.add(0);				// call page is always available

		CallInfo incomeCall = getIncomingCall();
		CallInfo outgoingCall = getOutgoingCall();
		CallInfo activeCall = getActiveCall();
		// A ringing or dialing call takes priority over the active call, so no video page is
		// added.
		if (incomeCall != null || outgoingCall != null) {
			// prevent user from switching to video of a not started call, always show income call page
			mPageInfo.currentPage = 0;
		}
		else if (activeCall != null) {
			// active call exists
			boolean isCollab = getCollaborationController().isConferenceCall(activeCall.getCallId());
			// The ternary binds more loosely than && and ||, so this reads (!isCollab && (held ||
			// conference)) ? false : true; a collaboration conference call therefore stays
			// video-available even while on hold.
			boolean videoAvailable = !isCollab && (activeCall.isLocalHold() || activeCall.isRemoteHold() || activeCall.isConference()) ? false : true;
			// Page 1 is added only for an ACTIVE call when the calls API has video enabled and
			// video is available.
			if (activeCall.getState() == CallInfo.ECallState.ACTIVE) {
				if (getCallsApi().isVideoEnabled()) {
					if (videoAvailable == true) {
						mPageInfo.availablePages.add(1);
						// same call has just become video, switch to video page with collaboration exception
						if (activeCall.getCallId() == getLastActiveCallId() && activeCall.isVideo() && (!getLastIsVideo() || isCollab)) {
							mPageInfo.currentPage = 1;
						}
						else if (activeCall.isVideo() == false) {
							// show audio only call page
							mPageInfo.currentPage = 0;
						}
					}
				}
			}
		}

		// With only the call page left, a stale page 1 cannot stay selected.
		if (mPageInfo.availablePages.size() == 1 || videoRejected) {
			mPageInfo.currentPage = 0;
		}

		// Listeners are notified only on a real change, so repeated call updates do not cause
		// redundant refreshes.
		if ( oldAvaiablePagesSize != mPageInfo.availablePages.size() || oldCurrentPage != mPageInfo.currentPage) {
			firePresenterEvent(Events.PAGE_INFO_UPDATED);
		}
	}

	@Override
	public void updateViewProperties(@IdRes int id) {

		ViewProperties viewProperties = getViewProperties(id);
		CallInfo activeCall = getActiveCall();
		switch (id)
		{
			case R.id.call_screen_avatar:
			{
				viewProperties.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.call_screen_page_indicator:
			{
				// The indicator is hidden while a call is ringing; the incoming call is read
				// straight from the calls API.
				CallInfo call = getCallsApi().getIncomingCall();
				if(isCollabCall())
					viewProperties.setTwoStateDrawables(new Pair<>(R.drawable.conference_indicator_on, R.drawable.conference_indicator_off));
				else
					viewProperties.setTwoStateDrawables(new Pair<>(R.drawable.video_indicator_on, R.drawable.video_indicator_off));

				// In a collaboration call the indicator hides while the screenshare preview is
				// shown and zoom is on; the &= below adds the zoom condition.
				boolean hideScreenshareDueToZoom = isCollabCall() && isScreenShareActive() && isMediaPreviewVisible(MediaPreview.SCREENSHARE);
				if(hideScreenshareDueToZoom)
					hideScreenshareDueToZoom &= getScreenshareZoomActive();

				viewProperties.setChecked(mPageInfo.currentPage == 1);
				// Shown only with no ringing call, an active call and more than one page;
				// INVISIBLE keeps its layout space.
				viewProperties.setVisibility(call == null && activeCall != null && mPageInfo.availablePages.size() > 1 && !hideScreenshareDueToZoom ? View.VISIBLE : View.INVISIBLE);
				break;
			}
			case R.id.video_screen_screenshare_zoom_switch:
			{
				boolean isScreenshareActive = isMediaPreviewVisible(MediaPreview.SCREENSHARE);
				boolean isCollabActive = isCollabCall() && getCollaborationController().isScreenshareActive();
				viewProperties.setVisibility((isScreenshareActive && isCollabActive) ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.video_screen_screenshare_zoom_switch_image:
			{
				boolean isScreenshareActive = isMediaPreviewVisible(MediaPreview.SCREENSHARE);
				boolean isCollabActive = isCollabCall() && getCollaborationController().isScreenshareActive();
				// The icon reflects the zoom state, showing the call-controls icon while zoom is
				// active and the zoom icon otherwise.
				if(getScreenshareZoomActive())
					viewProperties.setImageResource(R.drawable.ic_vccs_callcontrols_switch);
				else
					viewProperties.setImageResource(R.drawable.ic_vccs_zoomcontrol_switch);
				viewProperties.setVisibility((isScreenshareActive && isCollabActive) ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.video_screen_vccs_media_switch:
			{
				boolean canPerformSwitch = isCollabCall() && getCollaborationController().isScreenshareActive();
				viewProperties.setVisibility(canPerformSwitch ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.video_screen_vccs_media_switch_image:
			{
				boolean canPerformSwitch = isCollabCall() && getCollaborationController().isScreenshareActive();
				// The big-screen sender counts as active when the active call is video and is
				// receiving video.
				boolean isBigScreenSenderActive = activeCall != null && activeCall.isVideo() && activeCall.isReceivingVideo();
				boolean isSmallScreenSenderActive = isMediaPreviewVisible(MediaPreview.SCREENSHARE);
				// If neither preview is visible the image is left unchanged.
				boolean isRemoteVideoVisible = isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE);

				// Screenshare preview visible: the icon depends on remote video. Otherwise, if
				// only remote video is visible, the screenshare icon is used.
				if(isSmallScreenSenderActive)
				{
					if(isBigScreenSenderActive)
						viewProperties.setImageResource(R.drawable.ic_vccs_video_switch);
					else viewProperties.setImageResource(R.drawable.ic_notification_answer);
				}
				else if(isRemoteVideoVisible)
				{
					viewProperties.setImageResource(R.drawable.ic_vccs_screeshare_switch);
				}

				viewProperties.setVisibility(canPerformSwitch ? View.VISIBLE : View.GONE);
				break;
			}
			default :
				super.updateViewProperties(id);
		}
	}

	@Override
	@Nullable
	protected CallInfo getActiveCall()
	{
		// Every lookup of the active call in this class resolves to the most important call.
		return super.getMostImportantCall();
	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo call)
	{
		// Page info is rebuilt before the photo update and before the base class handles the
		// event.
		updatePageInfo(false);
		updatePhoto(call);
		super.onActiveCallChanged(call);
	}

	@Override
	public void onCallUpdated(@NonNull CallInfo call)
	{
		// Only call updates can report a rejected video, which forces the call page.
		updatePageInfo(isVideoRejected(call));
		updatePhoto(call);
		super.onCallUpdated(call);
	}

	@Override
	public void onNewCall(@NonNull CallInfo call, boolean first)
	{
		updatePageInfo(false);
		updatePhoto(call);
		super.onNewCall(call, first);
	}

	@Override
	public void onCallEnded(@NonNull CallInfo call, boolean last)
	{
		updatePageInfo(false);
		// When a call ends, the remote video preview is toggled back on if it was hidden.
		if(!isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE))
			toggleMediaPreviewVisibility(MediaPreview.VIDEO_REMOTE);
		super.onCallEnded(call, last);
	}
}
