/*
 * Drives the in-call video screen: it reacts to presenter events, applies per-view properties,
 * runs the collaboration toolbar and dialogs, and slides the call controls in and out. A tick
 * counter, shared by timer events, touches, UI notifications, resume and coordinator messages,
 * hides the controls after FULLSCREEN_TIMEOUT quiet ticks while video or screen share is active.
 * animateCallControls both moves the toolbar, info bars and footer and tells the call coordinator
 * screen whether controls are shown. Toolbar menu items call into the presenter, some then request
 * a property refresh, and when an updated id is a toolbar id the menu visibility is rebuilt. The
 * local video surface gets its id when initial properties are built and is set up on create and on
 * each property update.
 */
package com.lanvino.voip.ui.call.screens;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.VideoPhoneScreenPresenter;

import io.reactivex.Observable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Layout(R.layout.call_activity_video_screen_v2)
public class VideoPhoneScreen extends AbstractCallScreen<VideoPhoneScreenPresenter> {

	/**
	 * Private dialog keys that showDialog passes back into createDialog; any other key falls
	 * through to the superclass.
	 */
	private static final int DIALOG_COLLAB_CHAT = 0xD01001;
	private static final int DIALOG_COLLAB_PARTICIPANTS = 0xD01002;
	private static final int DIALOG_COLLAB_VIDEO_SETTINGS = 0xD01003;

	@InjectView(R.id.video_screen_container)
	@Clickable
	public RelativeLayout mContainer;

	@InjectView(R.id.video_screen_bars_container)
	public ViewGroup mInfoBarsContainer;

	@InjectView(R.id.video_screen_footer_container)
	public ViewGroup mFooterContainer;

	@InjectView(R.id.video_screen_vccs_toolbar_container)
	public ViewGroup mCollabToolbarContainer;

	@InjectView(R.id.video_screen_toolbar)
	public Toolbar mVccsToolbar;

	@ColorView(back = ESetting.ColorCallBackground, tag = 18)
	@InjectView(R.id.call_screen_encrypted_img)
	public ImageView mInfoBarsEncrypted;

	@ColorView(back = ESetting.ColorCallBackground, tag = 18)
	@InjectView(R.id.call_screen_call_quality_layout)
	public ViewGroup mCallQualityContainer;

	@InjectView(R.id.call_screen_call_quality_icon)
	public ImageView mCallQualityIcon;

	@InjectView(R.id.call_screen_call_quality_text)
	public TextView mCallQualityText;

	@ColorView(back = ESetting.ColorCallBackground, tag = 18)
	@InjectView(R.id.call_screen_recording_icon_layout)
	public ViewGroup mInfoBarsRecordingLayout;

	@InjectView(R.id.call_screen_recording_icon)
	public BlinkImageView mInfoBarsRecordingIcon;

	@InjectView(R.id.call_screen_recording_icon_outer)
	public ImageView mInfoBarsRecordingIconOuter;

	@ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_waiting_video_bar)
	public TextView mWaitingVideo;

	@ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.call_screen_not_sending_video_bar)
	public TextView mNotSendingVideo;

	@Clickable
	@ColorView(fore = ESetting.ColorCallText, tag = 8)
	@InjectView(R.id.call_screen_camera_front_back)
	public ImageView mCameraFrontBack;

	@Clickable
	@InjectView(R.id.call_screen_send_video_toggle)
	public TwoStateImageView mCameraOnOff;

	@Clickable
	@InjectView(R.id.call_screen_local_video_toggle)
	public TwoStateImageView mLocalVideoToggle;

	@Clickable
	@InjectView(R.id.video_screen_hangup)
	public ImageView mVideoHangup;

	@Clickable
	@InjectView(R.id.button_video_mute)
	public TwoStateImageView mVideoMute;

	@Clickable
	@InjectView(R.id.button_video_mute_vccs_container)
	private ViewGroup mVccsMuteContainer;

	@InjectView(R.id.button_video_mute_vccs_icon)
	private ImageView mVccsMuteMainIcon;

	@InjectView(R.id.button_video_mute_vccs_overlay)
	private ImageView mVccsMuteOverlayIcon;

	@Clickable
	@ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText, tag = 5)
	@InjectView(R.id.video_screen_tap_to_send_video)
	public TextView mTapToSend;

	@InjectView(R.id.video_screen_local_container)
	public ViewGroup mLocalVideoContainer;

	@InjectView(R.id.call_activity_minibar_new_im_count)
	private TextView mUnreadImIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_added)
	private TextView mNewParticipantsIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_recording)
	private BlinkImageView mParticipantsRecordingIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_recording_icon_outer)
	private ImageView mParticipantsNetworkRecordingIndicator;

	@InjectView(R.id.activity_vccs_minibar_part_removed)
	private TextView mLeftParticipantsIndicator;

	@InjectView(R.id.call_screen_fps)
	public TextView mFps;

	/**
	 * Union of the toolbar view's own id and the presenter's toolbar property ids, filled once in
	 * the static block below. A property update that touches any of these ids makes
	 * onPresenterEvent reload the toolbar menu.
	 */
	private static final Set<Integer> TOOLBAR_PROPERTY_IDS = new HashSet<>();

	static {
		TOOLBAR_PROPERTY_IDS.add(R.id.video_screen_toolbar);
		for (int id : VideoPhoneScreenPresenter.TOOLBAR_PROPERTY_IDS) {
			TOOLBAR_PROPERTY_IDS.add(id);
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// The local video surface is set up before the superclass handles the update.
		if (event.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED) {
			setupLocalVideoSurface();
		}

		super.onPresenterEvent(event);

		// The event data is the list of updated view ids; any() stops at the first toolbar id. For
		// example, an update for [call_screen_fps, video_screen_toolbar] reloads the toolbar,
		// while one for [call_screen_fps] alone does not.
		if (event.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED && Observable.fromIterable((List<Integer>) event.getData()).any(TOOLBAR_PROPERTY_IDS::contains).blockingGet()) {
			loadCollabToolbar();
		}

		// Ticks are counted only between onResume and onPause, when mHideControlsOnTimeout is
		// true.
		if (event.getType() == AbstractCallPresenter.Events.ON_TIMER && mHideControlsOnTimeout) {
			mHideControlsCounter++;
			// hide the controls every FULLSCREEN_TIMEOUT timer ticks while video or screen share is active
			final boolean timeout = (mHideControlsCounter % FULLSCREEN_TIMEOUT) == 0;
			// With FULLSCREEN_TIMEOUT of 5 and the counter reset to 0, ticks 1 to 4 do nothing and
			// tick 5 hides the controls. Ticks 10, 15 and so on hide them again unless a touch or
			// notification resets the counter.
			if (timeout) {
				if (getPresenter().isVideoActive() || getPresenter().isScreenShareActive()) {
					animateCallControls(false);
				}
			}

		} else if (event.getType() == AbstractCallPresenter.Events.UI_NOTIFICATION_REQUIRED) {
			// A notification restarts the countdown and brings the controls back so the user can
			// see it.
			mHideControlsCounter = 0;
			animateCallControls(true);
		} else if (event.getType() == AbstractCallPresenter.Events.JOIN_LINK_READY) {
			// The event data is the join link string; it is placed on the clipboard under the
			// collaboration link label.
			AndroidUtils.copyTextToClipboard(getActivity(), (String) event.getData(), getString(R.string.tCollab_JoinCollabLink));
			toastLong(R.string.tCollab_JoinLinkCopiedToClipboard);
		}
		debug("Presenter event! " + event.getType() + ": " + event.getData());
	}

	public static final String KEY_MESSAGE_FULLSCREEN_MODE = "KEY_MESSAGE_FULLSCREEN_MODE";
	/**
	 * True only from onResume to onPause, gating the timer-based hiding.
	 */
	private boolean mHideControlsOnTimeout;
	/**
	 * Number of timer ticks since the last reset; reset by touch, UI notification and onResume.
	 */
	private int mHideControlsCounter;
	/**
	 * Number of timer ticks, not milliseconds, after which controls are hidden.
	 */
	private static final int FULLSCREEN_TIMEOUT = 5;

	@Override
	@NonNull
	public Class<? extends VideoPhoneScreenPresenter> getPresenterClass() {
		return VideoPhoneScreenPresenter.class;
	}

	@Override
	@MainThread
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The surface is set up before the toolbar is loaded, and both run once here because no
		// property update may arrive before the screen is shown.
		setupLocalVideoSurface();
		loadCollabToolbar();
	}

	@Override
	public String getTitle() {
		return "REPORT THIS BUG!";
	}

	@Override
	@MainThread
	public void onStart(@Nullable Bundle savedInstanceState) {
		super.onStart(savedInstanceState);

		// Any finished or cancelled gesture restarts the hide countdown and shows the controls.
		// Returning false leaves the touch unconsumed, so the layout and its children still handle
		// it normally.
		View.OnTouchListener listener = (v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				mHideControlsCounter = 0;
				VideoPhoneScreen.this.animateCallControls(true);
			}

			return false;
		};

		getLayout().setOnTouchListener(listener);

	}

	@Override
	@MainThread
	public void onResume() {
		super.onResume();

		// Applies only on API level 26 exactly: re-applying the stored properties brings back the
		// surface that onPause set to GONE on that same level.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getLocalVideoSurface() != null) {
			getPresenter().getViewProperties(R.id.local_video_surface).apply(getLocalVideoSurface());
		}

		// Each resume starts a fresh countdown.
		mHideControlsCounter = 0;
		mHideControlsOnTimeout = true;
	}

	@Override
	@MainThread
	public void onPause(boolean finishing) {
		super.onPause(finishing);
		// Stops the countdown, and the controls are shown so the screen is not left in fullscreen
		// mode while paused.
		mHideControlsOnTimeout = false;

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getLocalVideoSurface() != null) {
			getLocalVideoSurface().setVisibility(View.GONE);
		}

		animateCallControls(true);
	}

	@Nullable
	@Override
	public ViewGroup getLocalVideoContainer() {
		return mLocalVideoContainer;
	}

	@Nullable
	@Override
	protected View getTapToSendView() {
		return mTapToSend;
	}

	@NonNull
	@Override
	protected List<ViewProperties> getInitialViewProperties() {
		List<ViewProperties> ret = super.getInitialViewProperties();
		if (getPresenter().getLocalVideoSurface() != null) {
			// The presenter's surface is given local_video_surface as its id so that its
			// properties are stored under that id and applyViewProperties reaches its first case.
			getPresenter().getLocalVideoSurface().setId(R.id.local_video_surface);
			ret.add(new ViewProperties(getPresenter().getLocalVideoSurface()));
		}
		return ret;
	}

	@Override
	protected void applyViewProperties(@IdRes int id) {
		ViewProperties props = getPresenter().getViewProperties(id);
		switch (id) {
			// The surface is set up again before the properties are applied, because the
			// presenter's surface is what gets the properties.
			case R.id.local_video_surface:
				setupLocalVideoSurface();
				props.apply(getLocalVideoSurface());
				break;
			case R.id.call_screen_recording_icon:
				super.applyViewProperties(id);
				// Blinking follows visibility: visible starts it, and any other visibility stops
				// it.
				if (props.getVisibility() == View.VISIBLE) {
					mInfoBarsRecordingIcon.startBlinking();
				} else {
					mInfoBarsRecordingIcon.stopBlinking(true);
				}
				break;
			case R.id.activity_vccs_minibar_part_recording:
				super.applyViewProperties(id);
				// A checked state starts blinking only if it is not blinking already. An unchecked
				// state does not stop it here; the superclass handles the rest of the view state.
				if (props.isChecked() && !mParticipantsRecordingIndicator.isBlinking()) {
					mParticipantsRecordingIndicator.startBlinking();
				}
				break;
			case R.id.activity_vccs_minibar_part_recording_icon_outer:
				super.applyViewProperties(id);
				// Same handling as the case above, driven by the outer icon's checked state.
				if (props.isChecked() && !mParticipantsRecordingIndicator.isBlinking()) {
					mParticipantsRecordingIndicator.startBlinking();
				}
				break;
			default:
				super.applyViewProperties(id);
		}
	}

	@Override
	@MainThread
	public void onClick(@NonNull final View v) {
		switch (v.getId()) {
			// The local video toggle is handled here; every other clickable view goes to the
			// superclass.
			case R.id.call_screen_local_video_toggle:
				getPresenter().toggleMediaPreviewVisibility(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL);
				break;
			default:
				super.onClick(v);
		}
	}

	@Nullable
	@Override
	protected Dialog createDialog(int id, @Nullable Bundle bundle) {
		switch (id) {
			case DIALOG_COLLAB_CHAT:
				Dialog chatDialog = ScreenHolderDialog.builder(getActivity())
						.screen(ECallScreenList.CONVERSATION)
						.style(8)
						.bundle(bundle)
						.build();
				// The window background is made transparent when the dialog has a window, so only
				// the hosted screen's content is drawn.
				Window chatWindow = chatDialog.getWindow();
				if (chatWindow != null) {
					chatWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				return chatDialog;
			case DIALOG_COLLAB_PARTICIPANTS:
				Dialog participantsDialog;
				ScreenHolderDialog.Builder.ScreenBuilder builder = ScreenHolderDialog.builder(getActivity())
						.screen(ECallScreenList.COLLAB_PARTICIPANT_LIST);

				// Landscape on a Samsung device gets a styled dialog; every other case gets a
				// bottom sheet. Both are given the caller's bundle and a transparent window
				// background.
				if (AndroidUtils.isLandscape(getActivity())
						&& Utils.getDevice(getActivity()).getManufacturer() == Device.EManufacturer.Samsung) {
					participantsDialog = builder.style(3)
							.bundle(bundle)
							.build();
				} else {
					participantsDialog = builder
							.bottomSheet()
							.bundle(bundle)
							.build();
				}

				Window window = participantsDialog.getWindow();
				if (window != null) {
					window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				return participantsDialog;
			case DIALOG_COLLAB_VIDEO_SETTINGS:
				// Unlike the other two dialogs, this one is built without a bundle.
				return ScreenHolderDialog.builder(getActivity())
						.screen(ECallScreenList.COLLAB_VIDEO_SETTINGS)
						.bottomSheet()
						.build();
			default:
				return super.createDialog(id, bundle);
		}
	}

	@Override
	@MainThread
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.collab_toolbar_chat:
				// Chat opens only when the presenter says it is available, but the item counts as
				// handled either way. The bundle from getInCallChatInfo is flagged so the
				// conversation screen knows it is shown inside the call screen.
				if (getPresenter().isCollabChatAvailable()) {
					Bundle b = getInCallChatInfo();
					b.putBoolean("INSIDE_CALL_SCREEN", true);
					showDialog(DIALOG_COLLAB_CHAT, b);
				}
				return true;
			case R.id.collab_toolbar_copy_vccs_link:
				getPresenter().copyVccsLink();
				return true;
			case R.id.collab_toolbar_lock_conference:
				// Both lock and unlock ids are refreshed, since changing the lock state affects
				// the pair of items, not just the tapped one.
				getPresenter().setLockConference(true);
				getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_lock_conference, R.id.collab_toolbar_unlock_conference);
				return true;
			case R.id.collab_toolbar_unlock_conference:
				getPresenter().setLockConference(false);
				getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_lock_conference, R.id.collab_toolbar_unlock_conference);
				return true;
			case R.id.collab_toolbar_hold:
				// Hold, network recording, video and video floor items make no property-refresh
				// request here, unlike the lock, chime and recording pairs.
				getPresenter().setHold(true);
				return true;
			case R.id.collab_toolbar_unhold:
				getPresenter().setHold(false);
				return true;
			case R.id.collab_toolbar_chime_enable:
				// The chime state is set, then the properties of both the enable and disable items
				// are refreshed.
				getPresenter().setChime(true);
				getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_chime_disable, R.id.collab_toolbar_chime_enable);
				return true;
			case R.id.collab_toolbar_chime_disable:
				getPresenter().setChime(false);
				getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_chime_disable, R.id.collab_toolbar_chime_enable);
				return true;
			case R.id.collab_toolbar_recording_on:
				// Recording starts, then the properties of both the on and off items are
				// refreshed.
				getPresenter().startRecording();
				getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_recording_on, R.id.collab_toolbar_recording_off);
				return true;
			case R.id.collab_toolbar_recording_off:
				getPresenter().stopRecording();
				getPresenter().requestViewPropertiesUpdate(R.id.collab_toolbar_recording_on, R.id.collab_toolbar_recording_off);
				return true;
			case R.id.collab_toolbar_network_recording_on:
				getPresenter().setNetworkRecording(true);
				return true;
			case R.id.collab_toolbar_network_recording_off:
				getPresenter().setNetworkRecording(false);
				return true;
			case R.id.collab_toolbar_participants:
				// Participant changes are marked as seen before the participants dialog opens.
				getPresenter().markParticipantChangesSeen();
				showDialog(DIALOG_COLLAB_PARTICIPANTS);
				return true;
			case R.id.collab_toolbar_video_settings:
				showDialog(DIALOG_COLLAB_VIDEO_SETTINGS);
				return true;
			case R.id.collab_toolbar_add_video:
				getPresenter().startVideo();
				return true;
			case R.id.collab_toolbar_remove_video:
				getPresenter().stopVideo();
				return true;
			case R.id.collab_toolbar_assign_video_floor_to_me:
				getPresenter().assignVideoFloorToMe(true);
				return true;
			case R.id.collab_toolbar_remove_video_floor:
				getPresenter().assignVideoFloorToMe(false);
				return true;
			default:
				return super.onMenuItemClick(item);
		}
	}

	private void loadCollabToolbar() {
		Menu menu = mVccsToolbar.getMenu();
		// The menu is inflated only when empty, so repeated calls from property updates do not add
		// duplicate items.
		if (menu == null || menu.size() == 0) {
			mVccsToolbar.inflateMenu(R.menu.phone_collab_toolbar);
			menu = mVccsToolbar.getMenu();
		}
		// Each item is shown only when the presenter's properties for its id say VISIBLE; any
		// other visibility hides it.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			int id = item.getItemId();
			ViewProperties props = getPresenter().getViewProperties(id);
			item.setVisible(props.getVisibility() == View.VISIBLE);
		}

		// Applies the call background and text colours to the toolbar on every load.
		AbstractCustomizer toolbarCustomizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(Toolbar.class);
		toolbarCustomizer.setBackgroundColor(ESetting.ColorCallBackground);
		toolbarCustomizer.setForegroundColor(ESetting.ColorCallText, false);
		toolbarCustomizer.setTag(5);
		toolbarCustomizer.setTarget(mVccsToolbar);
		toolbarCustomizer.applyChanges();

		// The listener is set again on each reload; it routes taps to this screen's
		// onMenuItemClick.
		mVccsToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
	}

	private void animateCallControls(boolean show) {
		// The coordinator screen gets the show flag under KEY_MESSAGE_FULLSCREEN_MODE: true when
		// controls are shown, false when they are hidden.
		Bundle b = new Bundle();
		b.putBoolean(KEY_MESSAGE_FULLSCREEN_MODE, show);
		sendMessage(b, ECallScreenList.CALL_COORDINATOR_PHONE);

		if (show) {
			// The toolbar and info bars move only while the toolbar container is visible;
			// otherwise they keep their current offset.
			if (mCollabToolbarContainer.getVisibility() == View.VISIBLE) {
				mCollabToolbarContainer.animate().translationY(0);
				mInfoBarsContainer.animate().translationY(0);
			}
			// The footer stays hidden only when the screen-share preview is visible, screen share
			// is active and zoom is on. In every other case it slides back.
			if (getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.SCREENSHARE)) {
				if (!getPresenter().isScreenShareActive()) {
					mFooterContainer.animate().translationY(0);
				} else if (!getPresenter().getScreenshareZoomActive()) {
					mFooterContainer.animate().translationY(0);
				}
			} else {
				mFooterContainer.animate().translationY(0);
			}
		} else {
			if (mCollabToolbarContainer.getVisibility() == View.VISIBLE) {
				mCollabToolbarContainer.animate().translationY(-mCollabToolbarContainer.getHeight());
				// The info bars move up by the toolbar height plus the call-quality container's
				// top margin. For example, a toolbar of 120 px and a margin of 16 px gives a
				// translation of -136 px, taking the bars fully off screen.
				int infoBarsCurrentTopMargin = ((ViewGroup.MarginLayoutParams) mCallQualityContainer.getLayoutParams()).topMargin;
				mInfoBarsContainer.animate().translationY(-mCollabToolbarContainer.getHeight() - infoBarsCurrentTopMargin);
			}
			// The footer moves down by its own height plus its bottom margin, so a 200 px footer
			// with a 24 px margin slides 224 px down.
			int currentBottomMargin = ((ViewGroup.MarginLayoutParams) mFooterContainer.getLayoutParams()).bottomMargin;
			mFooterContainer.animate().translationY(mFooterContainer.getHeight() + currentBottomMargin);
		}
	}

	@Override
	public void onNewMessage(@NonNull Bundle bundle, @NonNull IScreenEnum source) {
		super.onNewMessage(bundle, source);
		// Only messages from the call coordinator screen are handled here. A missing zoom flag
		// reads as false.
		if (source == ECallScreenList.CALL_COORDINATOR_PHONE) {
			boolean screenShareZoomActive = bundle.getBoolean("SCREEN_SHARE_ZOOM_ACTIVE");
			getPresenter().setScreenshareZoomActive(screenShareZoomActive);
			// With the screen-share preview visible, zoom hides the controls and leaving zoom
			// shows them. Without that preview, the controls are always shown.
			if (getPresenter().isMediaPreviewVisible(AbstractCallPresenter.MediaPreview.SCREENSHARE)) {
				animateCallControls(!screenShareZoomActive);
			} else {
				animateCallControls(true);
			}
		}
	}
}
