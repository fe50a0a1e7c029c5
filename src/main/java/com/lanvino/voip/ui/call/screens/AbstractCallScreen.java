/*
 * Drives the in-call screen on behalf of an AbstractCallPresenter, which holds the state of the
 * views. On create, the screen records each injected view as a ViewProperties in the presenter. On
 * start, it writes those stored properties back onto the views and subscribes for presenter
 * events, then unsubscribes on stop, so what is shown comes from the presenter rather than from
 * the views themselves. Presenter events and messages from other screens lead to view-property
 * refreshes, dialog dismissals or toasts, while clicks and menu choices become presenter actions
 * or screen navigation. The screen also handles picture-in-picture, attaches the video surfaces
 * the presenter supplies, and configures a WebView for screen sharing.
 */
package com.lanvino.voip.ui.call.screens;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.util.Rational;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.branding.EVideoRenderingMode;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.rendator.sdk.android.VideoRenderGLES20;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class AbstractCallScreen<Presenter extends AbstractCallPresenter> extends AbstractScreen<Presenter> {
    private static final String TAG = "AbstractCallScreen";

    // Identification of dialogs.
    protected static final int DIALOG_REMIND_PROMPT = 0xd00001;
    /**
     * Both ids go to showDialog and dismissDialog and are matched in createDialog, so they must
     * not clash with each other or with dialog ids the base screen handles, such as
     * DIALOG_SCREEN_FOR_RESULT.
     */
    protected static final int DIALOG_COLLAB_VIDEO_SETTINGS = 0xd00002;

    /**
     * Bundle key read in onNewMessage from the phone coordinator; getBoolean yields false when the
     * key is absent, which turns zoom off.
     */
    public static final String SCREEN_SHARE_ZOOM_ACTIVE = "SCREEN_SHARE_ZOOM_ACTIVE";

    // UI elements
    private VideoRenderGLES20 mLocalVideoSurface;
    /**
     * Both surfaces stay null until setupLocalVideoSurface or setupRemoteVideoSurface receives a
     * non-null SurfaceView from the presenter, so every use checks for null first.
     */
    private VideoRenderGLES20 mRemoteVideoSurface;

    @Override
    public String getTitle() {
        return "REPORT THIS BUG!";
    }

    /**
     * Handle call presenter events
     */
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // Event types are compared by identity with the AbstractCallPresenter.Events constants,
        // and any type not listed here is ignored.
        if (event.getType() == AbstractCallPresenter.Events.SHOW_TOAST) {
            // String.valueOf turns null event data into the text "null" instead of throwing.
            toastLong(String.valueOf(event.getData()));
        } else if (event.getType() == AbstractCallPresenter.Events.CALL_RECORD_PERMISSION_MISSING) {
            toastLong(R.string.tAudioRecordPermissionMissingText);
        } else if (event.getType() == AbstractCallPresenter.Events.OVERLAPPING_OUTGOING_CALL
                || event.getType() == AbstractCallPresenter.Events.CALL_ENDED) {
            // A call that ends, or an overlapping outgoing call, makes the quick-response picker
            // pointless, so it is closed.
            dismissDialog(DIALOG_SCREEN_FOR_RESULT); // quick response dialog
        } else if (event.getType() == AbstractCallPresenter.Events.CALL_ACCEPTED) {
            // After acceptance, the reminder prompt that a decline may have opened and the
            // quick-response picker both no longer apply.
            dismissDialog(DIALOG_REMIND_PROMPT);
            dismissDialog(DIALOG_SCREEN_FOR_RESULT); // quick response dialog
        } else if (event.getType() == AbstractCallPresenter.Events.VIEW_PROPERTIES_UPDATED) {
            //noinspection unchecked
            applyViewProperties((List<Integer>) event.getData());
        } else if (event.getType() == AbstractCallPresenter.Events.DEVICE_ORIENTATION_CHANGED) {
            // The remote rotation is always set to 0 here, so an orientation change only resets
            // the renderer and does not follow the device angle.
            setRemoteVideoOrientation();
        }
    }

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the presenter one ViewProperties per injected view. Later changes are made on the
        // presenter's copies and pushed to views through applyViewProperties.
        getPresenter().initializeViewProperties(getInitialViewProperties());
    }

    @NonNull
    protected List<ViewProperties> getInitialViewProperties() {
        final List<ViewProperties> initialViewProperties = new ArrayList<>();
        // Each injected view is captured in its current state, such as its visibility, image or
        // text colour, as far as ViewProperties reads it.
        for (final View injectedView : getInjectedViews()) {
            initialViewProperties.add(new ViewProperties(injectedView));
        }
        return initialViewProperties;
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // The stored properties are applied before subscribing, so the views show the presenter's
        // current state before any new event arrives.
        applyViewProperties(getInjectedViewIds());
        getPresenter().subscribe(this);
    }

    @Override
    @MainThread
    protected void onRecolorComplete() {
        super.onRecolorComplete();
        // Recolouring changes drawables and text colours on the views directly. Copying those back
        // into the presenter's ViewProperties keeps a later apply from restoring the colours that
        // were there before the recolour.
        final List<View> injectedViews = getInjectedViews();
        for (int i = 0; i < injectedViews.size(); i++) {
            final View view = injectedViews.get(i);
            // ImageView is tested before TextView, and views of any other kind are left as they
            // are.
            if (view instanceof ImageView) {
                final ImageView imageView = (ImageView) view;
                getPresenter().getViewProperties(imageView.getId()).setImageInstance(imageView.getDrawable());
                applyViewProperties(imageView.getId());
            } else if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                getPresenter().getViewProperties(textView.getId()).setTextColor(textView.getCurrentTextColor());
                applyViewProperties(textView.getId());
            }
        }
    }

    @Override
    @MainThread
    public void onClick(@NonNull View v) {
        super.onClick(v);
        // Ids not listed below do nothing here beyond what super.onClick already did.
        switch (v.getId()) {
        case R.id.add_call_button:
            mCoordinator.flow().goTo(ECallScreenList.ADD_CALL);
            break;
        case R.id.button_hold:
            getPresenter().toggleHold();
            break;
        case R.id.button_mute:
        // Audio and video mute buttons share one presenter toggle, and so do the two VCCS mute
        // containers.
        case R.id.button_video_mute:
            getPresenter().toggleMute();
            break;
        case R.id.button_mute_vccs_container:
        case R.id.button_video_mute_vccs_container:
            getPresenter().changeVccsMuteState();
            break;
        case R.id.call_screen_camera_front_back:
            getPresenter().swapCamera();
            break;
        case R.id.call_screen_contact_button:
            final Bundle extras = getPresenter().getCallContactBundle();
            // When there is no contact bundle, the click is ignored in release builds and reported
            // through CrashInDebug.
            if (extras != null) {
                Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT", extras, false);
            } else {
                CrashInDebug.with(this.getName(), "Clicked on 'view contact' button, but no contact available..");
            }
            break;
        case R.id.call_screen_hangup:
        case R.id.video_screen_hangup:
            // The presenter decides between ending only the active call and a general hangup. In
            // both cases the activity is finished and removed from recents only when the chosen
            // hangup returns true.
            if (getPresenter().shouldHangupActiveCall()) {
                if (getPresenter().hangupActiveCall()) {
                    getActivity().finishAndRemoveTask();
                }
            } else {
                if (getPresenter().hangup()) {
                    getActivity().finishAndRemoveTask();
                }
            }
            break;
        case R.id.call_screen_push_to_cell:
            getPresenter().dispositionPushToMobile();
            break;
        case R.id.call_screen_send_video_toggle:
            getPresenter().toggleSendVideo();
            break;
        case R.id.call_screen_swap:
            getPresenter().swapCalls();
            break;
        case R.id.call_screen_voice_mail:
            getPresenter().dispositionSendToVoicemail();
            break;
        case R.id.menu_button:
            // When the presenter asks for it, the "more options" button acts as transfer instead:
            // attended transfer if possible, otherwise the blind-transfer screen.
            if (getPresenter().shouldReplaceMoreOptionsWithTransfer()) {
                if (getPresenter().canTransferAttended()) {
                    getPresenter().attendedTransfer();
                } else {
                    getCoordinator().flow().goTo(ECallScreenList.TRANSFER_CALL);
                }
            } else {
                showPopupMenu(R.menu.call_options, v);
            }
            break;
        case R.id.merge_call_button:
            getPresenter().mergeCalls();
            break;
        case R.id.output_button:
            // With more than two routes a picker is needed. For example, earpiece and speaker (2)
            // just toggle, while adding Bluetooth (3) opens the audio_output_picker menu.
            if (getPresenter().countOutputDevices() > 2)
                showPopupMenu(R.menu.audio_output_picker, v);
            else
                getPresenter().toggleSpeaker();
            break;
        case R.id.padlock_button:
            getPresenter().sendCustomPresetDtmf();
            break;
        case R.id.split_call_button:
            getPresenter().splitCalls();
            break;
        case R.id.video_screen_tap_to_send_video:
            getPresenter().toggleSendVideo();
            break;
        }
    }

    /**
     * Checks whether picture-in-picture can be entered.
     *
     * @return true if we can trigger PIP, false otherwise.
     */
    public boolean canEnterPipMode() {
        // All four checks must pass. Because && short-circuits, the presenter is not asked about
        // PIP when the device lacks the system feature.
        return getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            && getPresenter().isPipFeatureEnabled()
            && getPresenter().isPipPermissionGranted()
            && getPresenter().isActiveRemoteVideo();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // The SDK check comes first because PictureInPictureParams and enterPipMode require API
        // 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && canEnterPipMode()) {
            enterPipMode();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void enterPipMode() {
        // Returning early avoids asking again for PIP while the activity is already in it.
        if (AndroidUtils.isInPictureInPictureMode(getActivity())) {
            return;
        }
        // The aspect ratio is width to height, so 2:3 gives a portrait window; for example, 200 px
        // wide becomes 300 px high.
        final PictureInPictureParams.Builder pictureInPictureParamsBuilder =
                new PictureInPictureParams.Builder();
        // Width to height ratio
        pictureInPictureParamsBuilder.setAspectRatio(new Rational(2, 3));
        // Any exception from entering PIP is logged and swallowed, so leaving the app goes on
        // normally even when PIP fails.
        try {
            final boolean entered = getActivity().enterPictureInPictureMode(
                    pictureInPictureParamsBuilder.build());
            Log.d(TAG, "PIP mode entered: " + entered);
        } catch (Exception e) {
            Log.fail(TAG, "Fail to enterPipMode: " + e);
        }
    }

    @Override
    public void updateMenuItems(@NonNull Menu menu, @Nullable String filter) {
        super.updateMenuItems(menu, filter);

        // The same method prepares two different menus, and the presence of a known item tells
        // them apart: audio_output_speaker marks the output picker, call_option_recording_on marks
        // the call options.
        if (menu.findItem(R.id.audio_output_speaker) != null) {
            final EnumSet<EAudioOutput> supportedOutputDevices = getPresenter()
                    .getSupportedOutputDevices();
            // Every EAudioOutput whose route the presenter does not report as supported loses its
            // menu item, and then the active route is shown as checked.
            for (final EAudioOutput eAudioOutput : EAudioOutput.values()) {
                // Hide possible routes, which are not supported by this device
                final boolean supported = supportedOutputDevices.contains(eAudioOutput);
                if (!supported) {
                    menu.removeItem(eAudioOutput.getMenuId());
                }
            }
            menu.findItem(getPresenter().getActiveOutputDevice().getMenuId()).setChecked(true);
        } else if (menu.findItem(R.id.call_option_recording_on) != null) {

            final boolean isRecordingPossible = getPresenter().isRecordingPossible();
            // On tablets, both recording items are always removed from this menu, whatever the
            // presenter allows.
            final boolean isTablet = AndroidUtils.Screen.isTablet(getActivity());

            if (!isRecordingPossible || !getPresenter().canStartRecording() || isTablet) {
                menu.removeItem(R.id.call_option_recording_on);
            }

            if (!isRecordingPossible || !getPresenter().canStopRecording() || isTablet) {
                menu.removeItem(R.id.call_option_recording_off);
            }

            if (!getPresenter().canShowStats()) {
                menu.removeItem(R.id.call_option_call_stats);
            }

            // Blind transfer, attended transfer and park are all hidden when transfer is disabled,
            // and each also needs its own capability check.
            if (getPresenter().isTransferDisabled() || !getPresenter().canTransferBlind()) {
                menu.removeItem(R.id.call_option_transfer_blind);
            }

            if (getPresenter().isTransferDisabled() || !getPresenter().canTransferAttended()) {
                menu.removeItem(R.id.call_option_transfer_attended);
            }

            if (getPresenter().isTransferDisabled() || !getPresenter().canPark()) {
                menu.removeItem(R.id.call_option_park);
            }

            if (!getPresenter().canStartVideo()) {
                menu.removeItem(R.id.call_option_add_video);
            }

            if (!getPresenter().canStopVideo()) {
                menu.removeItem(R.id.call_option_remove_video);
            }

            // The conference controls need a collaboration call where the user is moderator. The
            // network-recording items are removed only in this branch.
            if (!getPresenter().isCollabCall() || !getPresenter().isCurrentUserModerator()) {
                menu.removeItem(R.id.call_option_chime_disable);
                menu.removeItem(R.id.call_option_chime_enable);
                menu.removeItem(R.id.call_option_lock_conference);
                menu.removeItem(R.id.call_option_unlock_conference);
                menu.removeItem(R.id.call_option_copy_vccs_link);
                menu.removeItem(R.id.call_option_assign_video_floor_to_me);
                menu.removeItem(R.id.call_option_remove_floor);
                menu.removeItem(R.id.call_option_video_settings);
                menu.removeItem(R.id.collab_toolbar_network_recording_on);
                menu.removeItem(R.id.collab_toolbar_network_recording_off);
            } else {
                // Of each pair, only the item for the next action stays. For example, chime
                // currently on leaves "disable", and a locked conference leaves "unlock".
                if (getPresenter().getChimeStatus()) {
                    menu.removeItem(R.id.call_option_chime_enable);
                } else {
                    menu.removeItem(R.id.call_option_chime_disable);
                }

                if (getPresenter().isConferenceLocked()) {
                    menu.removeItem(R.id.call_option_lock_conference);
                } else {
                    menu.removeItem(R.id.call_option_unlock_conference);
                }

                if (getPresenter().hasAssignedVideoFloor()) {
                    menu.removeItem(R.id.call_option_assign_video_floor_to_me);
                } else {
                    menu.removeItem(R.id.call_option_remove_floor);
                }
            }

            // On phones, the collaboration controls are removed even for moderators. The
            // network-recording items are not in this list, so moderators on phones keep them.
            if (!isTablet) {
                menu.removeItem(R.id.call_option_chime_disable);
                menu.removeItem(R.id.call_option_chime_enable);
                menu.removeItem(R.id.call_option_lock_conference);
                menu.removeItem(R.id.call_option_unlock_conference);
                menu.removeItem(R.id.call_option_copy_vccs_link);
                menu.removeItem(R.id.call_option_assign_video_floor_to_me);
                menu.removeItem(R.id.call_option_remove_floor);
                menu.removeItem(R.id.call_option_video_settings);
            }
        }
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.call_option_transfer_attended:
            getPresenter().attendedTransfer();
            return true;
        case R.id.call_option_transfer_blind:
            getCoordinator().flow().goTo(ECallScreenList.TRANSFER_CALL);
            return true;
        case R.id.call_option_park:
            getPresenter().parkCall();
            return true;
        case R.id.call_option_recording_on:
            getPresenter().startRecording();
            return true;
        case R.id.call_option_recording_off:
            getPresenter().stopRecording();
            return true;
        case R.id.call_option_chime_enable:
            getPresenter().setChime(true);
            // Both ids of the chime pair are refreshed, because after the change one item must
            // appear and the other must disappear.
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_chime_disable, R.id.call_option_chime_enable);
            return true;
        case R.id.call_option_chime_disable:
            getPresenter().setChime(false);
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_chime_disable, R.id.call_option_chime_enable);
            return true;
        case R.id.call_option_lock_conference:
            getPresenter().setLockConference(true);
            // The same pairing applies to lock and unlock: both ids are refreshed after the state
            // flips.
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_lock_conference, R.id.call_option_unlock_conference);
            return true;
        case R.id.call_option_unlock_conference:
            getPresenter().setLockConference(false);
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_lock_conference, R.id.call_option_unlock_conference);
            return true;
        case R.id.call_option_call_stats:
            getCoordinator().flow().goTo(ECallScreenList.CALL_STATS);
            return true;
        case R.id.call_option_assign_video_floor_to_me:
            getPresenter().assignVideoFloorToMe(true);
            // Assigning or removing the video floor refreshes both floor items for the same
            // reason.
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_remove_floor, R.id.call_option_assign_video_floor_to_me);
            return true;
        case R.id.call_option_remove_floor:
            getPresenter().assignVideoFloorToMe(false);
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_remove_floor, R.id.call_option_assign_video_floor_to_me);
            return true;
        case R.id.call_option_add_video:
            getPresenter().startVideo();
            return true;
        case R.id.call_option_remove_video:
            // Removing video also turns the chime off and refreshes its pair, keeping the chime
            // items in step with that change.
            getPresenter().stopVideo();

            // Remove chime directly here
            getPresenter().setChime(false);
            getPresenter().requestViewPropertiesUpdate(R.id.call_option_chime_disable, R.id.call_option_chime_enable);
            return true;
        case R.id.call_option_video_settings:
            showDialog(DIALOG_COLLAB_VIDEO_SETTINGS);
            return true;
        case R.id.collab_toolbar_network_recording_on:
            getPresenter().setNetworkRecording(true);
            return true;
        case R.id.collab_toolbar_network_recording_off:
            getPresenter().setNetworkRecording(false);
            return true;
        case R.id.collab_toolbar_recording_on:
            getPresenter().startRecording();
            return true;
        case R.id.collab_toolbar_recording_off:
            getPresenter().stopRecording();
            return true;
        case R.id.audio_output_bluetooth:
            getPresenter().setOutputDevice(EPhoneAudioOutput.eBluetooth);
            return true;
        case R.id.audio_output_speaker:
            getPresenter().setOutputDevice(EPhoneAudioOutput.eSpeakerPhone);
            return true;
        case R.id.audio_output_earpiece:
            getPresenter().setOutputDevice(EPhoneAudioOutput.eHandsetEarpiece);
            return true;
        case R.id.audio_output_headset:
            getPresenter().setOutputDevice(EPhoneAudioOutput.eWiredHeadset);
            return true;
        default:
            // Unhandled items go to the base screen, which decides the return value.
            return super.onMenuItemClick(item);
        }
    }

    /**
     * Unsubscribe from the presenter
     */
    @Override
    @MainThread
    public void onStop(boolean finishing) {
        // Unsubscribing before super.onStop means no presenter event reaches the screen once it is
        // stopped.
        getPresenter().unsubscribe();
        super.onStop(finishing);
    }

    /**
     * Handle presenter release
     */
    @Override
    @MainThread
    public void onDestroy(boolean finishing) {
        // The presenter can outlive this screen and is destroyed only when it agrees, before the
        // base screen is destroyed.
        if (getPresenter().canDestroyPresenter()) {
            destroyPresenter();
        }
        super.onDestroy(finishing);
    }

    private void applyViewProperties(@NonNull List<Integer> viewIds) {
        // The ids are deduplicated and applied synchronously on the calling thread with no
        // scheduler, so every view has been updated when this returns. For example, [5, 7, 5]
        // applies 5 and then 7 once each.
        Observable.fromIterable(viewIds)
                .distinct()
                .blockingForEach(this::applyViewProperties);
    }

    protected void applyViewProperties(@IdRes int viewId) {
        // Ids with no view in the current layout are skipped without touching the presenter.
        final View view = getView(viewId);
        if (view != null) {
            getPresenter().getViewProperties(viewId).apply(view);
        }
    }

    @NonNull
    protected Bundle getInCallChatInfo() {
        final Bundle chatInfo = getPresenter().getInCallChatBundle();
        // Never returns null: a missing chat bundle becomes an empty one.
        return chatInfo != null ? chatInfo : new Bundle();
    }

    @Override
    @Nullable
    protected Dialog createDialog(int id, @Nullable final Bundle bundle) {
        switch (id) {
        case DIALOG_REMIND_PROMPT:
            // Both buttons end the decline with the original bundle, either the quick-response
            // message or null; "yes" also schedules a reminder. The dialog cannot be cancelled, so
            // one of the two paths always runs.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tCallReminder)
                    .setMessage(R.string.tCallReminderPrompt)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        getPresenter().scheduleCallReminder();
                        finishDeclineAction(bundle);
                        toastLong(R.string.tCallReminderConfirmation);
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        finishDeclineAction(bundle);
                    })
                    .setCancelable(false)
                    .create();
        case DIALOG_COLLAB_VIDEO_SETTINGS:
            // Shows the collaboration video settings screen inside a bottom-sheet dialog.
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
    public void onNewMessage(@NonNull Bundle bundle, @NonNull IScreenEnum sender) {
        super.onNewMessage(bundle, sender);

        // The quick-response screen sends its chosen message here, which closes the picker and
        // declines the call with that bundle.
        if (sender == ECallScreenList.QUICK_RESPONSES) {
            dismissDialog(DIALOG_SCREEN_FOR_RESULT); // quick response dialog
            decline(bundle);
        }

        if (sender == ECallScreenList.GENBAND_CALL_COORDINATOR_TABLET) {
            // The presence of a key, not its value, triggers a refresh of the matching preview
            // container and media view.
            if (bundle.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.getKey())) {
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.previewContainerId, AbstractCallPresenter.MediaPreview.VIDEO_LOCAL.mediaPreviewId);
            }

            // Remote video and screen share are refreshed together whenever either key is present.
            // Only when neither is present is the fullscreen flag looked at.
            if (bundle.containsKey(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.getKey())
                    || bundle.containsKey(AbstractCallPresenter.MediaPreview.SCREENSHARE.getKey())) {
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.previewContainerId, AbstractCallPresenter.MediaPreview.VIDEO_REMOTE.mediaPreviewId);
                getPresenter().requestViewPropertiesUpdate(AbstractCallPresenter.MediaPreview.SCREENSHARE.previewContainerId, AbstractCallPresenter.MediaPreview.SCREENSHARE.mediaPreviewId);
            } else if (bundle.containsKey("KEY_MESSAGE_FULLSCREEN_MODE")) {
                // true shows the page indicator, and false makes it INVISIBLE, so it keeps its
                // layout space.
                final int visibility = (bundle.getBoolean("KEY_MESSAGE_FULLSCREEN_MODE")) ? View.VISIBLE
                        : View.INVISIBLE;
                getPresenter().getViewProperties(R.id.call_screen_page_indicator)
                        .setVisibility(visibility);
                applyViewProperties(R.id.call_screen_page_indicator);
            }

        } else if (sender == ECallScreenList.CALL_COORDINATOR_PHONE) {
            final boolean zoomActive = bundle.getBoolean(SCREEN_SHARE_ZOOM_ACTIVE);
            // The zoom flag is stored first, because updateCollabScreenShareZoomProperties is
            // called right after it to act on that flag.
            getPresenter().setScreenshareZoomActive(zoomActive);
            getPresenter().updateCollabScreenShareZoomProperties();
        }
    }


    protected void startCallDecline(@NonNull View btn) {
        // The button is hidden through the presenter's copy, so it stays hidden when properties
        // are applied again, for example on the next onStart.
        getPresenter().getViewProperties(btn.getId()).setVisibility(View.GONE);
        applyViewProperties(btn.getId());
        // A plain decline sends no message, so finishDeclineAction skips sendDeclineMessage.
        decline(null);
    }

    protected void startCallAnswer(@NonNull View btn) {
        getPresenter().getViewProperties(btn.getId()).setVisibility(View.GONE);
        applyViewProperties(btn.getId());
        getPresenter().answer();
    }

    /**
     * The quick-response screen gets the chat info and returns its choice through onNewMessage,
     * where the sender is QUICK_RESPONSES.
     */
    protected void startCallDeclineWithMessage() {
        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("CHAT_INFO", getInCallChatInfo());
        showScreenForResult(ECallScreenList.QUICK_RESPONSES, 8, bundle);
        QuickRensponseActive.INSTANCE.notifyClicked();
        BIAnalytics.get().reportUIClick("quick-responses-call-declined");
    }

    private void decline(@Nullable Bundle message) {
        // The reminder prompt, when shown, takes over and calls finishDeclineAction from its
        // buttons with the same message.
        if (getPresenter().shouldShowDeclineReminder()) {
            showDialog(DIALOG_REMIND_PROMPT, message);
        } else {
            finishDeclineAction(message);
        }
    }

    private void finishDeclineAction(@Nullable Bundle message) {
        // The call is hung up first, and the message is sent even when hangup returns false; only
        // the activity finish depends on that result.
        final boolean finishActivity = getPresenter().hangup();
        if (message != null) {
            getPresenter().sendDeclineMessage(message);
        }

        if (!finishActivity) {
            return;
        }
        getActivity().finishAndRemoveTask();
    }

    @Nullable
    protected VideoRenderGLES20 getLocalVideoSurface() {
        return mLocalVideoSurface;
    }

    @Nullable
    protected VideoRenderGLES20 getRemoteVideoSurface() {
        return mRemoteVideoSurface;
    }

    private void setLocalVideoOrientation() {
        if (mLocalVideoSurface != null) {
            // The local preview is always drawn with rotation 0.
            mLocalVideoSurface.setRenderingRotation(0);
        }
    }

    protected void setRemoteVideoOrientation() {
        if (mRemoteVideoSurface != null) {
            mRemoteVideoSurface.setRenderingRotation(0);
        }
    }

    /**
     * Hooks for subclasses. The default of null means the surfaces are configured but never
     * attached to any layout.
     */
    @Nullable
    protected ViewGroup getLocalVideoContainer() {
        return null;
    }

    @Nullable
    protected ViewGroup getRemoteVideoContainer() {
        return null;
    }

    @Nullable
    protected View getTapToSendView() {
        // Returning null here means no extra view is stacked over the local preview.
        return null; // By default, no tap-to-send functionality
    }

    protected void setupLocalVideoSurface() {
        // Surface is set up only once, except on API 25
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 && mLocalVideoSurface != null) {
            return;
        }

        final SurfaceView surfaceView = getPresenter().getLocalVideoSurface();

        if (surfaceView != null) {
            // A View can have only one parent, and addView throws on a view that is still
            // attached, so the surface is detached first.
            if (surfaceView.getParent() != null) {
                ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
            }
            mLocalVideoSurface = (VideoRenderGLES20) surfaceView;

            // The rendering mode is passed as the ordinal of EVideoRenderingMode, so the renderer
            // depends on that enum's order.
            mLocalVideoSurface.setRenderingMode(EVideoRenderingMode.CenterInside.ordinal());
            mLocalVideoSurface.setBackgroundColor(Color.TRANSPARENT);
            setLocalVideoOrientation();
            final ViewGroup localVideoContainer = getLocalVideoContainer();
            if (localVideoContainer != null) {
                // The container is cleared so it holds only this surface and, if present, the
                // tap-to-send view.
                localVideoContainer.removeAllViews();
                localVideoContainer.addView(mLocalVideoSurface);

                // On every level but API 26, the local preview is drawn on top of the window. On
                // 26 it uses the media-overlay layer instead.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    surfaceView.setZOrderOnTop(true);
                } else {
                    surfaceView.setZOrderMediaOverlay(true);
                }

                final View sendVideoView = getTapToSendView();
                if (sendVideoView != null) {
                    localVideoContainer.addView(sendVideoView);
                }

                // Raising the container and then the surface keeps the local preview above sibling
                // views, such as the remote video.
                localVideoContainer.bringToFront();
                surfaceView.bringToFront();
            }
        }
    }

    protected void setupRemoteVideoSurface() {
        final SurfaceView surfaceView = getPresenter().getRemoteVideoSurface();

        if (surfaceView != null) {
            // Unlike the local surface, the remote surface is set up again on every call.
            mRemoteVideoSurface = (VideoRenderGLES20) surfaceView;
            mRemoteVideoSurface.setRenderingMode(EVideoRenderingMode.CenterInside.ordinal());
            // An opaque light-grey background (209, 209, 209) shows wherever remote video does not
            // fill the surface.
            mRemoteVideoSurface.setBackgroundColor(Color.argb(255, 209, 209, 209));
            setRemoteVideoOrientation();
            if (mRemoteVideoSurface.getParent() != null) {
                ((ViewGroup) mRemoteVideoSurface.getParent()).removeView(mRemoteVideoSurface);
            }

            final ViewGroup remoteVideoContainer = getRemoteVideoContainer();
            if (remoteVideoContainer != null) {
                remoteVideoContainer.removeAllViews();
                remoteVideoContainer.addView(mRemoteVideoSurface);

                // On API 26 no z-order flag is set for the remote surface.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    surfaceView.setZOrderMediaOverlay(true);
                }
            }

            // The local preview is raised again after the remote surface is attached, so the newly
            // added remote video does not cover it.
            final ViewGroup localVideoContainer = getLocalVideoContainer();
            if (localVideoContainer != null) {
                localVideoContainer.bringToFront();
                if (mLocalVideoSurface != null) {
                    mLocalVideoSurface.bringToFront();
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupScreenShare(@NonNull WebView webView) {
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Initial scale 1, together with overview mode and a wide viewport, starts the shared page
        // zoomed out to fit the view width.
        webView.setInitialScale(1);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The screen-share page runs JavaScript and may use DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }
}
