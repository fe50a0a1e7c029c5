/*
 * Tablet in-call coordinator that shows video screens in a main container and the conversation or
 * participant list in a start-side drawer. Clicks, drawer callbacks and presenter events change
 * state in the presenter's per-view ViewProperties. applyViewProperties(viewId) then copies that
 * state onto the views, with slide and rotate animations. goTo records which branded screen each
 * container holds, and getVisibleScreens reports those screens. onCreate registers the drawer
 * listener before it restores drawer content and the video screen, and onDestroy unregisters it.
 */
package com.lanvino.voip.ui.call.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.EMinibarIcon;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter.MediaPreview;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

import java.util.HashSet;
import java.util.Set;

/**
 * The type parameter lets subclasses bind a more specific presenter, while getPresenterClass
 * always returns CallTabletCoordinatorPresenter.
 */
@Layout(R.layout.call_activity_coordinator_v2)
public class CallTabletCoordinatorScreen<Presenter extends CallTabletCoordinatorPresenter>
       extends AbstractCallCoordinatorScreen<Presenter>
{

	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in createDialog; any other id
	 * is left to the superclass.
	 */
	private static final int POPUP_DTMF = 0x00A00001;

	// Minibar buttons
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.call_activity_minibar_im_container)
	@Clickable
	private ViewGroup mMinibarIm;

	/**
	 * Clicking it opens the drawer on the participant list, or closes the drawer if that list is
	 * already showing.
	 */
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.activity_vccs_minibar_part_container)
	@Clickable
	private ViewGroup mMinibarParticipants;

	@InjectView(R.id.call_activity_minibar_im_icon)
	private ImageView mMinibarImIcon;

	@InjectView(R.id.call_activity_minibar_im_selection)
	private ImageView mMinibarImSelector;

	@InjectView(R.id.activity_vccs_minibar_part_icon)
	private ImageView mMinibarParticipantsIcon;

	@InjectView(R.id.activity_vccs_minibar_part_selection)
	private ImageView mMinibarParticipantsSelector;

	@InjectView(R.id.call_activity_minibar_new_im_count)
	private TextView mUnreadImIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_added)
	private TextView mNewParticipantsIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_removed)
	private TextView mLeftParticipantsIndicator;

	/**
	 * applyViewProperties only starts the participants recording blink for this id, and only when
	 * it is not already blinking.
	 */
	@InjectView(R.id.activity_vccs_minibar_part_recording_icon_outer)
	private ImageView mParticipantsNetworkRecordingIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_recording)
	private BlinkImageView mParticipantsRecordingIndicator;
	
	
	/**
	 * Passed to startCallAnswer when clicked.
	 */
	@InjectView(R.id.call_screen_incoming_popup_answer)
	@Clickable
	protected ImageView mAnswerButton;

	@InjectView(R.id.call_screen_incoming_popup_decline)
	@Clickable
	private ImageView mDeclineButton;

	@InjectView(R.id.call_screen_incoming_popup_message)
	@Clickable
	private ImageView mQuickResponseButton;

	/**
	 * Rotated to 180 degrees while the incoming popup is collapsed and back to 0 when expanded.
	 */
	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.call_screen_incoming_collapse)
	@Clickable
	private ImageView mCollapseExpandButton;
	
	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.call_screen_camera_front_back)
	@Clickable
	private ImageView mCameraFrontBack;
	
	@InjectView(R.id.call_screen_send_video_toggle)
	@Clickable
	private TwoStateImageView mCameraOnOff;
	
	@InjectView(R.id.call_screen_push_to_cell)
	@Clickable
	public ImageView mPushToCell;
	
	@InjectView(R.id.call_screen_hangup)
	@Clickable
	private ImageView mHangup;
	
	@InjectView(R.id.button_hold)
	@Clickable
	private TwoStateImageView mCallHold;

	@InjectView(R.id.button_mute)
	@Clickable
	private TwoStateImageView mCallMute;

	@InjectView(R.id.split_call_button)
	@Clickable
	private ImageView mCallSplitConference;

	@InjectView(R.id.merge_call_button)
	@Clickable
	private ImageView mCallMergeCalls;

	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.menu_button)
	@Clickable
	private ImageView mCallMenu;

	/**
	 * Also the anchor view of the DTMF dialog built in createDialog.
	 */
	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.dtmf_button)
	@Clickable
	private ImageView mCallDtmf;

	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.add_call_button)
	@Clickable
	private ImageView mCallAddCall;

	/**
	 * Clicks flip the presenter's visibility flag for the matching MediaPreview and broadcast the
	 * new value to other screens.
	 */
	@InjectView(R.id.call_screen_local_video_toggle)
	@Clickable
	private TwoStateImageView mToggleLocalVideo;

	@InjectView(R.id.call_screen_remote_video_toggle)
	@Clickable
	private TwoStateImageView mToggleRemoteVideo;

	@InjectView(R.id.call_screen_screenshare_toggle)
	@Clickable
	private TwoStateImageView mToggleScreenShare;

	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.output_button)
	@Clickable
	private ImageView mCallOutput;

	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.padlock_button)
	@Clickable
	private ImageView mPadlock;

	/**
	 * Clicking it finishes the whole activity, not just this screen.
	 */
	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.call_screen_arrow_up)
	@Clickable
	private ImageView mBackButton;

	@InjectView(R.id.call_screen_arrow_up_indicator)
	private View mBackIndicator;

	@ColorView(fore = ESetting.ColorCallText, back = ESetting.ColorBrandDefault)
	@InjectView(R.id.call_screen_contact_button)
	@Clickable
	private ImageView mChevron;

	@ColorView(fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_display_name)
	private TextView mCallDisplayName;

	@ColorView(fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_call_state)
	private TextView mCallState;

	@ColorView(fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_timer)
	private TextView mCallTimer;

	@InjectView(R.id.call_screen_incoming_avatar)
	private ImageView mIncomingAvatar;

	@ColorView(fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_incoming_status_account)
	private TextView mIncomingCallStatus;

	@ColorView(fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_incoming_display_name)
	private TextView mIncomingDisplayName;

	/**
	 * Clicks toggle either network recording or local recording; its checked state drives the
	 * blinking of mRecordDot.
	 */
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.button_call_record_vccs_container)
	@Clickable
	private ViewGroup mRecordContainer;
	
	@ColorView(fore = ESetting.ColorCallText)
	@InjectView(R.id.button_call_record_vccs_outer)
	private ImageView mRecordIcon;
	
	@InjectView(R.id.button_call_record_vccs_inner)
	private BlinkImageView mRecordDot;
	
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.button_mute_vccs_container)
	@Clickable
	private ViewGroup mVccsMuteContainer;

	@InjectView(R.id.button_mute_vccs_icon)
	private ImageView mVccsMuteMainIcon;

	@InjectView(R.id.button_mute_vccs_overlay)
	private ImageView mVccsMuteOverlayIcon;
	
	@Clickable
	@InjectView(R.id.call_screen_swap)
	private ImageView mSwapCalls;
	
	@Clickable
	@InjectView(R.id.call_screen_voice_mail)
	public ImageView mVoiceMail;

	/**
	 * Hidden by sliding left by its own width, shown by sliding back to translation 0.
	 */
	@ColorView(tag = 5, back = ESetting.ColorNavBar)
	@InjectView(R.id.call_activity_minibar)
	private ViewGroup mMinibar;

	@ColorView(tag = 5, back = ESetting.ColorCallNavBar)
	@InjectView(R.id.call_screen_header)
	private ViewGroup mHeaderContainer;

	/**
	 * Slides down by its full height to hide; while shown, it is offset by the content wrapper's
	 * height when collapsed.
	 */
	@InjectView(R.id.call_screen_incoming_container)
	private ViewGroup mIncomingPopupContainer;

	@InjectView(R.id.call_screen_footer_container)
	private ViewGroup mFooterButtonsContainer;
	
	/**
	 * Holds the VIDEO or VIDEO_TABLET screen.
	 */
	@InjectView(R.id.call_activity_main_container)
	private ViewGroup mMainContainer;
	
	/**
	 * Drawer content holder; its tag is read as the shown screen's name when pausing or resuming
	 * it.
	 */
	@InjectView(R.id.call_activity_navigation_container)
	private ViewGroup mNavigationContainer;
	
	@InjectView(R.id.call_activity_drawer)
	private DrawerLayout mDrawerLayout;
	
	@InjectView(R.id.call_screen_top_bar_layout)
	private ViewGroup mTitleBarContainer;
	
	@InjectView(R.id.call_screen_voice_push_container)
	private ViewGroup mVoicePushContainer;
	
	@InjectView(R.id.call_activity_minibar_toggles_container)
	private LinearLayout mToggleButtonsContainer;
	
	/**
	 * Its height is the downward offset of the incoming popup in the collapsed state.
	 */
	@InjectView(R.id.call_screen_incoming_content_wrapper)
	private ViewGroup mIncomingPopupContent;
	
	@InjectView(R.id.call_control_panel_layout)
	private ViewGroup mCallPanelContainer;
	
	/**
	 * Branded enums of the last screens that goTo put in the main and navigation containers; both
	 * stay null until then.
	 */
	IScreenEnum mainContainerScreen;
	IScreenEnum navigationContainerScreen;
	
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event)
	{
		// Only call-presenter events are handled here. Every event then reaches the superclass,
		// except COLLAB_CHAT_LOADED, which returns early.
		if(event.getType() instanceof AbstractCallPresenter.Events
				|| event.getType() instanceof AbstractCallPresenter.Events 
				) {
			if (event.getType() == AbstractCallPresenter.Events.CONTACT_PHOTO_LOADED)
			{
				// Refreshes the incoming-call avatar once the contact photo arrives.
				mIncomingAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
			} else if (event.getType() == AbstractCallPresenter.Events.COLLAB_CHAT_LOADED)
			{
				if (getPresenter().isCollabChatAvailable())
				{
					// Loads the conversation into the navigation container through goTo.
					flow(getInCallChatInfo()).goTo(ECallScreenList.CONVERSATION);
				}
				return;
			} else if (event.getType() == AbstractCallPresenter.Events.REMOTE_HELD)
			{
				// A remote hold closes the DTMF popup if it is open.
				dismissDialog(POPUP_DTMF);
			} else if (event.getType() == AbstractCallPresenter.Events.REQUEST_DTMF)
			{
				showDialog(POPUP_DTMF);
			} else if (event.getType() == AbstractCallPresenter.Events.JOIN_LINK_READY)
			{
				// The event data is cast to String, so this event must carry the join link as its
				// data.
				final String link = (String) event.getData();
				AndroidUtils.copyTextToClipboard(getActivity(), link, getString(R.string.tCollab_JoinCollabLink));
				toastLong(R.string.tCollab_JoinLinkCopiedToClipboard);
			}
		}
		super.onPresenterEvent(event);
	}
	
	@Override
	public void goTo(@NonNull IScreenEnum destinationScreen, @Nullable Bundle data)
	{
		// Every destination must be an ECallScreenList, or this cast throws ClassCastException.
		ECallScreenList screen = (ECallScreenList) destinationScreen;
		
		if (data == null) {
			// A fresh bundle replaces null so the flags below can always be added.
			data = new Bundle(1);
		}
		// Added for every destination, including those passed on to the superclass.
		data.putBoolean("INSIDE_CALL_SCREEN", true);
		
		switch(screen) {
		case VIDEO:
		case VIDEO_TABLET:
			data.putBoolean("IGNORE_UP_BUTTON", true);
			// Remembered in branded form so getVisibleScreens reports the screen actually shown.
			mainContainerScreen = getScreenManager().getScreenBranding().brand(screen);
			mScreenManager.show(screen, mMainContainer, data);
			break;
		case CONVERSATION:
		case COLLAB_PARTICIPANT_LIST:
			data.putBoolean("IGNORE_UP_BUTTON", true);
			// Conversation and participant list share the drawer container, so showing one
			// replaces the other.
			navigationContainerScreen = getScreenManager().getScreenBranding().brand(screen);
			mScreenManager.show(screen, mNavigationContainer, data);
			break;
		default:
			super.goTo(destinationScreen, data);
			break;
		}
	}
	
	/**
	 * Hides whatever screen the drawer container holds; applyViewProperties calls it when the
	 * drawer's properties are disabled.
	 */
	private void removeDrawerScreen() {
		mScreenManager.hide(mNavigationContainer);
	}
	
	/**
	 * Keeps the presenter's drawer state in step with the real drawer. When it opens, the drawer
	 * is marked checked, which lets onCreate restore it. The minibar toggles and footer are hidden
	 * and the drawer screen is resumed. Closing reverses each step and pauses the screen.
	 */
	private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
		@Override
		public void onDrawerOpened(View drawerView)
		{
			getPresenter().getViewProperties(R.id.call_activity_drawer).setChecked(true);
			getPresenter().getViewProperties(R.id.call_activity_minibar_toggles_container).setVisibility(View.GONE);
			applyViewProperties(R.id.call_activity_minibar_toggles_container);
			getPresenter().getViewProperties(R.id.call_screen_footer_container).setVisibility(View.GONE);
			applyViewProperties(R.id.call_screen_footer_container);
			// Participant changes count as seen only when the participant panel is the one opened.
			if (getPresenter().getActiveIcon() == EMinibarIcon.PANEL_PARTICIPANTS) {
				getPresenter().markParticipantChangesSeen();
			}
			changeDrawerScreenResumedState(true);
		}
		
		@Override
		public void onDrawerClosed(View drawerView)
		{
			getPresenter().getViewProperties(R.id.call_activity_drawer).setChecked(false);
			getPresenter().getViewProperties(R.id.call_activity_minibar_toggles_container).setVisibility(View.VISIBLE);
			applyViewProperties(R.id.call_activity_minibar_toggles_container);
			getPresenter().getViewProperties(R.id.call_screen_footer_container).setVisibility(View.VISIBLE);
			applyViewProperties(R.id.call_screen_footer_container);
			changeDrawerScreenResumedState(false);
		}
	};
	
	/**
	 * The flow helper restores the drawer content first; the video screen is then always shown in
	 * the main container last.
	 */
	@Override
	@MainThread
    public void onCreate(@Nullable Bundle uiState) {
	    super.onCreate(uiState);
	    
        // The VIDEO screen is created from the saved state before any goTo shows it.
        mScreenManager.create(ECallScreenList.VIDEO, uiState);
        
        mDrawerLayout.addDrawerListener(mDrawerListener);
        
        if (getPresenter().getViewProperties(R.id.call_activity_drawer).isChecked()) {
        	EMinibarIcon icon = getPresenter().getActiveIcon();
        	// A null icon is treated as the IM panel, matching the minibar IM click; icons other
        	// than the two panels restore no drawer content.
        	if (icon == null || icon == EMinibarIcon.PANEL_IM) {
        		flow(uiState).goTo(ECallScreenList.CONVERSATION);
        	} else if (icon == EMinibarIcon.PANEL_PARTICIPANTS) {
        		flow(uiState).goTo(ECallScreenList.COLLAB_PARTICIPANT_LIST);
        	}
        }
        flow(uiState).goTo(ECallScreenList.VIDEO);
	}
	
	@Override
	@MainThread
    public void onStart(@Nullable Bundle uiState) {
	    super.onStart(uiState);
	    
        // Reloads the avatar on each start, because the photo may have changed while the screen
        // was stopped.
        mIncomingAvatar.setImageDrawable(getPresenter().getLatestCallAvatar(getActivity()));
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Asks VIDEO_TABLET for its preview states; onNewMessage handles messages from
    	// VIDEO_TABLET that carry the preview keys.
    	Bundle data = new Bundle();
    	data.putBoolean("KEY_PREVIEW_STATES_REQUEST", true);
    	sendMessage(data, ECallScreenList.VIDEO_TABLET);
    }

	@Override
	@MainThread
	public void onClick(@NonNull View v)
	{
		// The superclass handles its own buttons first; the cases below cover ids specific to this
		// layout.
		super.onClick(v);
		
		switch (v.getId())
		{
			case R.id.call_screen_incoming_collapse:
			{
				toggleCollapsedIncomingState();
				break;
			}
			case R.id.call_screen_incoming_popup_answer:
			{
				startCallAnswer(mAnswerButton);
				break;
			}
			case R.id.call_screen_incoming_popup_decline:
			{
				startCallDecline(mIncomingPopupContainer);
				break;
			}
			case R.id.call_screen_incoming_popup_message:
			{
				startCallDeclineWithMessage();
				break;
			}
			case R.id.call_screen_arrow_up:
			{
				getActivity().finish();
				break;
			}
			case R.id.activity_vccs_minibar_part_container:
			{
				EMinibarIcon icon = getPresenter().getActiveIcon();
				// Closes only when the drawer already shows participants. For example, with the
				// drawer open on IM, a tap swaps the content to the participant list instead.
				if (mDrawerLayout.isDrawerOpen(Gravity.START) && icon == EMinibarIcon.PANEL_PARTICIPANTS) {
					mDrawerLayout.closeDrawer(Gravity.START);
				} else {
					flow().goTo(ECallScreenList.COLLAB_PARTICIPANT_LIST);
					getPresenter().setActiveIcon(EMinibarIcon.PANEL_PARTICIPANTS);
					mDrawerLayout.openDrawer(Gravity.START);
				}
				break;
			}
			case R.id.call_activity_minibar_im_container:
			{
				EMinibarIcon icon = getPresenter().getActiveIcon();
				// A null active icon counts as the IM panel here too.
				if (mDrawerLayout.isDrawerOpen(Gravity.START) && (icon == null || icon == EMinibarIcon.PANEL_IM)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				} else {
					flow(getPresenter().getInCallChatBundle()).goTo(ECallScreenList.CONVERSATION);
					getPresenter().setActiveIcon(EMinibarIcon.PANEL_IM);
					mDrawerLayout.openDrawer(Gravity.START);
				}
				break;
			}
			case R.id.button_call_record_vccs_container: 
			{
				// Collab calls that allow network recording flip that flag. All other calls start
				// local recording when possible and otherwise stop it.
				if (getPresenter().isNetworkRecordingPossible() 
						&& getPresenter().isCollabCall()
						) {
					if (! getPresenter().isNetworkRecording()) {
						getPresenter().setNetworkRecording(true);
					} else {
						getPresenter().setNetworkRecording(false);
					}
				} else {
					if (getPresenter().canStartRecording()) {
						getPresenter().startRecording();
					} else {
						getPresenter().stopRecording();
					}
				}
				break;
			}
			case R.id.call_screen_local_video_toggle:
			{
				toggleMediaContainerVisibility(MediaPreview.VIDEO_LOCAL);
				break;
			}
			case R.id.call_screen_remote_video_toggle:
			{
				toggleMediaContainerVisibility(MediaPreview.VIDEO_REMOTE);
				break;
			}
			case R.id.call_screen_screenshare_toggle:
			{
				toggleMediaContainerVisibility(MediaPreview.SCREENSHARE);
				break;
			}
			
		case R.id.dtmf_button:
		{
			showDialog(POPUP_DTMF);
			break;
		}
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Handles the collab menu options; the two floor options call the same presenter method
		// with true and false.
		switch (item.getItemId()) {
		case R.id.call_option_copy_vccs_link:
			getPresenter().copyVccsLink();
			return true;
		case R.id.call_option_assign_video_floor_to_me:
			getPresenter().assignVideoFloorToMe(true);
			return true;
		case R.id.call_option_remove_floor:
			getPresenter().assignVideoFloorToMe(false);
			return true;
		}
		return super.onMenuItemClick(item);
	}

	
	/**
	 * The presenter flips the flag first, and the new value is read back from it. That value is
	 * sent under the preview's key to the video screen and both coordinator screens, reusing one
	 * bundle.
	 */
	private void toggleMediaContainerVisibility(@NonNull MediaPreview mediaPreview)
	{
		getPresenter().toggleMediaPreviewVisibility(mediaPreview);
		Bundle data = new Bundle(1);
		data.putBoolean(mediaPreview.getKey(), 
				getPresenter().isMediaPreviewVisible(mediaPreview)
				);
		sendMessage(data, ECallScreenList.VIDEO);
		sendMessage(data, ECallScreenList.CALL_COORDINATOR_TABLET);
		sendMessage(data,ECallScreenList.CALL_COORDINATOR_PHONE);
	}
	
	@Override
	public void onNewMessage(@NonNull Bundle data, @NonNull IScreenEnum source)
	{
		// The superclass sees every message first.
		super.onNewMessage(data, source);
		// A key missing from the message reads as false, which enables the matching toggle. For
		// example, remote visible true disables the remote toggle, so it cannot be switched off
		// from here.
		if (source == ECallScreenList.VIDEO_TABLET) {
			boolean isRemoteVideoVisible = data.getBoolean(MediaPreview.VIDEO_REMOTE.getKey(), false);
			boolean isScreenshareVisible = data.getBoolean(MediaPreview.SCREENSHARE.getKey(), false);
			getPresenter().getViewProperties(MediaPreview.VIDEO_REMOTE.toggleButtonId).setEnabled(! isRemoteVideoVisible);
			getPresenter().getViewProperties(MediaPreview.SCREENSHARE.toggleButtonId).setEnabled(! isScreenshareVisible);
			applyViewProperties(MediaPreview.VIDEO_REMOTE.toggleButtonId);
			applyViewProperties(MediaPreview.SCREENSHARE.toggleButtonId);
		}
	}


	@Override
	@Nullable
	protected Dialog createDialog(int popupId, @Nullable Bundle args)
	{
		Dialog dialog;
		switch (popupId)
		{
			case POPUP_DTMF:
				// The dialog is one panel wide and one panel plus one list item tall, and it is
				// anchored on the DTMF button.
				int panelWidth =  getResources().getDimensionPixelSize(R.dimen.call_control_panel_width);
				int panelHeight = getResources().getDimensionPixelSize(R.dimen.call_control_panel_height);
				int toggleButtonSize = getResources().getDimensionPixelSize(R.dimen.list_item_size) ;
				
				dialog = ScreenHolderDialog.builder(getActivity())
						.screen(ECallScreenList.DTMF)
						.anchorView(mCallDtmf)
						.arrowColor(Color.DKGRAY)
						.arrowDirection(1)
						.gravity(Gravity.BOTTOM)
						.height(panelHeight + toggleButtonSize)
						.width(panelWidth)
						.backgroundColor(Color.DKGRAY)
						.bundle(args)
						.build();
				break;
			 default:
				 dialog = super.createDialog(popupId, args);
				 break;
		 }
		return dialog;
	}
	
	@Override
	protected void applyViewProperties(@IdRes int viewId)
	{
		// The superclass applies the generic properties first; the switch below adds behaviour for
		// specific views.
		super.applyViewProperties(viewId);
		ViewProperties properties = getPresenter().getViewProperties(viewId);
		switch (viewId)
		{
			case R.id.call_activity_minibar:
				// The minibar is animated only when its current visibility differs from the wanted
				// one. It becomes INVISIBLE when the slide-out ends and VISIBLE when the slide-in
				// starts.
				boolean isVisible = mMinibar.getVisibility() == View.VISIBLE;
				boolean shouldBeVisible = properties.getVisibility() == View.VISIBLE;
				
				if (isVisible && ! shouldBeVisible) {
		        	mMinibar.animate()
		        		.translationX(- mMinibar.getWidth())
		        		.setListener(new AnimatorListenerAdapter() {
		        			@Override
		        			public void onAnimationEnd(Animator animation)
		        			{
		        				mMinibar.setVisibility(View.INVISIBLE);
		        			}
		        		});
		        	} else {
		        	if (!isVisible && shouldBeVisible) {
			        	mMinibar.animate()
						 	.translationX(0)
						 	.setListener(new AnimatorListenerAdapter() {
						 		@Override
						 		public void onAnimationStart(Animator animation)
						 		{
						 			mMinibar.setVisibility(View.VISIBLE);
						 		}
						 	});
		        	}
		        }
				break;
			// Only disabling acts here, by removing the drawer screen; enabling changes nothing in
			// this method.
			case R.id.call_activity_drawer:
				if (! properties.isEnabled()) {
					removeDrawerScreen();
				}
				break;
			// A checked record container blinks its dot; unchecking stops the blink.
			case R.id.button_call_record_vccs_container: 
				if (properties.isChecked())
					mRecordDot.startBlinking();
				else
					mRecordDot.stopBlinking(false);
				break;
			// This id and the next both start the same indicator, so either checked state is
			// enough to make it blink.
			case R.id.activity_vccs_minibar_part_recording_icon_outer:
				if (properties.isChecked()) {
					if (! mParticipantsRecordingIndicator.isBlinking())
						mParticipantsRecordingIndicator.startBlinking();
				}
				break;
			case R.id.activity_vccs_minibar_part_recording:
				if (properties.isChecked()) {
					if (! mParticipantsRecordingIndicator.isBlinking())
						mParticipantsRecordingIndicator.startBlinking();
				}
				break;
			case R.id.call_screen_incoming_container:
		        // Three cases. Hiding slides the popup down by its own height, then makes it
		        // INVISIBLE. Showing makes it VISIBLE and sets the collapse offset. An already
		        // visible popup only moves to the offset, which is how the collapse toggle
		        // animates. For example, a 300 px content wrapper with checked properties gives
		        // translationY 300.
		        isVisible = mIncomingPopupContainer.getVisibility() == View.VISIBLE;
		        shouldBeVisible = properties.getVisibility() == View.VISIBLE;
		        
		        if (isVisible && ! shouldBeVisible) {
		        	mIncomingPopupContainer.animate()
		        		.translationY(mIncomingPopupContainer.getHeight())
		        		.setListener(new AnimatorListenerAdapter() {
		        			@Override
		        			public void onAnimationEnd(Animator animation)
		        			{
		        				mIncomingPopupContainer.setVisibility(View.INVISIBLE);
		        			}
		        		});
		        } else if (! isVisible && shouldBeVisible) {
		        	mIncomingPopupContainer.setVisibility(View.VISIBLE);
		        	mIncomingPopupContainer.animate().translationY(properties.isChecked() ? mIncomingPopupContent.getHeight() : 0);
		        } else if (isVisible) {
		        	mIncomingPopupContainer.animate().translationY(properties.isChecked() ? mIncomingPopupContent.getHeight() : 0);
		        }
				break;
			case R.id.call_screen_incoming_collapse:
				mCollapseExpandButton.animate().rotation(properties.isChecked() ? 180 : 0);
				break;
		case R.id.menu_button:
			// Storing the transfer icon in the properties keeps it across later applies. Without a
			// replacement, control falls through to the default case.
			if (getPresenter().shouldReplaceMoreOptionsWithTransfer()) {
				properties.setImageResource(R.drawable.btn_onestep_calltransfer);
				mCallMenu.setImageResource(R.drawable.btn_onestep_calltransfer);
				break;
			}
		default:
			super.applyViewProperties(viewId);
		}
	}
	
	@Override
	@MainThread
    public boolean onBackPressed(boolean consumedByFragment) {
		 // An open drawer consumes the back press by closing, so the screen stays.
		 if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
			 mDrawerLayout.closeDrawer(Gravity.START);
			 return true;
		 }
	        return super.onBackPressed(consumedByFragment);
	}

	private void toggleCollapsedIncomingState() {
		ViewProperties incomingProperies = getPresenter().getViewProperties(R.id.call_screen_incoming_container);
        ViewProperties collapseProperies = getPresenter().getViewProperties(R.id.call_screen_incoming_collapse);
		
		// The popup counts as collapsed if either property is checked. Both then get the opposite
		// value and stay in sync; for example, container checked and button unchecked both become
		// unchecked, which expands the popup.
		final boolean isCollapsed = incomingProperies.isChecked() || collapseProperies.isChecked();
		
		incomingProperies.setChecked(! isCollapsed);
		collapseProperies.setChecked(! isCollapsed);
		
		// Applying both ids runs the popup slide and the button rotation.
		applyViewProperties(incomingProperies.getViewId());
		applyViewProperties(collapseProperies.getViewId());
	}
	
	private void changeDrawerScreenResumedState(boolean shouldResume) {
		// A missing tag becomes the string "null"; when no screen is found by the name, nothing is
		// paused or resumed.
		String screenLabel = String.valueOf(mNavigationContainer.getTag());
		AbstractScreen screen = mScreenManager.findScreenByName(screenLabel);
		if (screen != null) {
			if (shouldResume) {
				mScreenManager.resumeScreen(screen.getDescriptor(), false);
			} else {
				mScreenManager.pauseScreen(screen.getDescriptor(), false);
			}
		}
	}
	
	@Override
	@MainThread
	public void onDestroy(boolean activityIsFinishing) {
		super.onDestroy(activityIsFinishing);
		// Unregistered after the superclass teardown; it pairs with the registration in onCreate.
		mDrawerLayout.removeDrawerListener(mDrawerListener);
	}
	
	@Override
	@NonNull
	public Class<Presenter> getPresenterClass()
	{
		// Unchecked cast; the result names the base presenter class whatever the type parameter
		// is.
		return (Class<Presenter>) CallTabletCoordinatorPresenter.class;
	}

	@Override
	@NonNull
	public INavigationFlow.NavigationProxy flow()
	{
		// A navigation proxy bound to this screen with no bundle; flow(Bundle) attaches one to it.
		return new INavigationFlow.NavigationProxy(this, null);
	}

	@Override
	@NonNull
	public INavigationFlow.NavigationProxy flow(@Nullable Bundle argument)
	{
		return flow().withBundle(argument);
	}

	@Override
	@Nullable
	public AbstractIntentHandler getIntentHandler()
	{
		// This coordinator has no intent handler.
		return null;
	}

	@Override
	@Nullable
	protected IScreenEnum getActiveScreen()
	{
		// No active screen is tracked here, and setActiveScreen ignores its argument.
		return null;
	}

	@Override
	protected void setActiveScreen(@NonNull IScreenEnum screen)
	{

	}

	@Override
	@NonNull
	public Set<IScreenEnum> getVisibleScreens()
	{
		// Own descriptor plus the last screen goTo placed in each container; only goTo writes
		// these fields, so closing the drawer leaves its entry in the set.
		Set<IScreenEnum> screenEnums = new HashSet<>();
		screenEnums.add(mDescriptor);
		if (mainContainerScreen != null) {
			screenEnums.add(mainContainerScreen);
		}
		if (navigationContainerScreen != null) {
			screenEnums.add(navigationContainerScreen);
		}
		return screenEnums;
	}
}
