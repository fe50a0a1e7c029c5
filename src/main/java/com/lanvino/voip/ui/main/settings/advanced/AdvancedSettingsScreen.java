/*
 * Builds the advanced settings screen from four preference pages, handles its reset-to-defaults
 * menu item and dialogs, and routes clicks on log, microphone-gain, statistics and
 * screen-recording preferences. Screen-recording clicks go through screenRecordingAction, which
 * may stop to request storage permissions or screen-capture consent. When it stops, it uses the
 * action's code as the request code. onRequestPermissionsResult and onActivityResult turn that
 * code back into the action and call screenRecordingAction again with the outcome, so one click
 * can take several passes. The presenter does the recording work, and this screen shows toasts for
 * the results.
 */
package com.lanvino.voip.ui.main.settings.advanced;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ScreenRecorderUI;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment.PrefInfo;

import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.controller.settings.gui.EGuiElement.AdvancedSettingsGlobalScreen;
import static com.lanvino.common.controller.settings.gui.EGuiElement.AudioGainDialog;
import static com.lanvino.common.controller.settings.gui.EGuiElement.CallStatistics;
import static com.lanvino.common.controller.settings.gui.EGuiElement.CellCodecsScreen;
import static com.lanvino.common.controller.settings.gui.EGuiElement.DeleteScreenRecording;
import static com.lanvino.common.controller.settings.gui.EGuiElement.PreviewScreenRecording;
import static com.lanvino.common.controller.settings.gui.EGuiElement.SendLog;
import static com.lanvino.common.controller.settings.gui.EGuiElement.SendLogWithScreenRecording;
import static com.lanvino.common.controller.settings.gui.EGuiElement.ShowProvisioningResponse;
import static com.lanvino.common.controller.settings.gui.EGuiElement.StartScreenRecording;
import static com.lanvino.common.controller.settings.gui.EGuiElement.StopScreenRecording;
import static com.lanvino.common.controller.settings.gui.EGuiElement.VideoCodecsScreen;
import static com.lanvino.common.controller.settings.gui.EGuiElement.WiFiCodecsScreen;
import static com.lanvino.voip.R.string.tAdvancedSettings;
import static com.lanvino.voip.R.string.tCellCodecs;
import static com.lanvino.voip.R.string.tLastProvResponse;
import static com.lanvino.voip.R.string.tNo;
import static com.lanvino.voip.R.string.tOk;
import static com.lanvino.voip.R.string.tResetToDefaults;
import static com.lanvino.voip.R.string.tResetToDefaultsDialogText;
import static com.lanvino.voip.R.string.tScreenRecordingAfterStopped;
import static com.lanvino.voip.R.string.tScreenRecordingDeleted;
import static com.lanvino.voip.R.string.tScreenRecordingNotDeleted;
import static com.lanvino.voip.R.string.tScreenRecordingNotPreviewed;
import static com.lanvino.voip.R.string.tScreenRecordingNotStarted;
import static com.lanvino.voip.R.string.tScreenRecordingNotStopped;
import static com.lanvino.voip.R.string.tScreenRecordingPermDenied;
import static com.lanvino.voip.R.string.tScreenRecordingPermMissingExpl;
import static com.lanvino.voip.R.string.tScreenRecordingStarted;
import static com.lanvino.voip.R.string.tScreenRecordingStopped;
import static com.lanvino.voip.R.string.tVideoCodecs;
import static com.lanvino.voip.R.string.tWifiCodecs;
import static com.lanvino.voip.R.string.tYes;

@Menu   (name   = "advanced_settings_screen_menu")
@Layout (name   = "preference_screen")
public class AdvancedSettingsScreen extends AbstractPreferenceScreen<AdvancedSettingsPresenter> {

    private static final String TAG = "AdvancedSettingsScreen";

    //-------------------------------------------------------------------------------------------------------------------------------------
    // Dialog keys

    private final static int DIALOG_SEND_LOG                = 0x00d0_0001;
    // Each key is passed to showDialog and matched in createDialog; any key not matched there
    // falls through to super.createDialog.
    private final static int DIALOG_RESET_TO_DEFAULTS       = 0x00d0_0002;
    private final static int DIALOG_MIC_GAIN                = 0x00d0_0003;
    private final static int DIALOG_PROV_RESPONSE           = 0x00d0_0004;

    // Looked up from the global graph on every call; used here only to put the overlay stop button
    // on screen after a successful start.
    private ScreenRecorderUI getScreenRecorderUI() { return BriaGraph.INSTANCE.getScreenRecorderUI(); }

    @Override
    protected List<PreferencePage> getPreferencePages() {
        // The global page is the only one built with a null last argument; the three codec pages
        // pass rpsGlobal there. The list holds the global page first, then cell, Wi-Fi and video
        // codecs.
        List<PreferencePage> rpsl = new ArrayList<>();

        PreferencePage rpsGlobal       = new PreferencePage(AdvancedSettingsGlobalScreen, tAdvancedSettings,    R.xml.advanced_settings_v2, null);
        PreferencePage rpsCellCodecs   = new PreferencePage(CellCodecsScreen,             tCellCodecs,          R.xml.advanced_settings_v2_codecs_audio_mobile, rpsGlobal);
        PreferencePage rpsWifiCodecs   = new PreferencePage(WiFiCodecsScreen,             tWifiCodecs,          R.xml.advanced_settings_v2_codecs_audio_wifi, rpsGlobal);
        PreferencePage rpsVideoCodecs  = new PreferencePage(VideoCodecsScreen,            tVideoCodecs,         R.xml.advanced_settings_v2_codecs_video, rpsGlobal);

        rpsl.add(rpsGlobal);
        rpsl.add(rpsCellCodecs);
        rpsl.add(rpsWifiCodecs);
        rpsl.add(rpsVideoCodecs);

        return rpsl;
    }

    @NonNull
    @Override
    public Class<? extends AdvancedSettingsPresenter> getPresenterClass() { return AdvancedSettingsPresenter.class; }

    @MainThread
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the reset-to-defaults item is handled here; it just opens the confirmation dialog,
        // and the reset itself runs from the dialog's positive button.
        if (item.getItemId() == R.id.miAdvancedSettingsResetToDefaults)	{
            showDialog(DIALOG_RESET_TO_DEFAULTS);
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Nullable
    @Override
    protected Dialog createDialog(int key, @Nullable Bundle savedInstanceState) {
        switch (key) {
            case DIALOG_SEND_LOG:
                // The send-log dialog passes savedInstanceState on to the hosted screen, while the
                // microphone-gain dialog below always passes null.
                return ScreenHolderDialog.createDialog(getActivity(), 0, false)
                            .putScreen(EScreenList.SEND_LOG, savedInstanceState);
            case DIALOG_RESET_TO_DEFAULTS:
                final AlertDialog resetAlertDlg = new AlertDialog.Builder(getActivity()).create();
                resetAlertDlg.setTitle(tResetToDefaults);
                resetAlertDlg.setMessage(getString(tResetToDefaultsDialogText));
                resetAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(tYes),
                        (dialogInterface, i) -> {
                            // Preferences without a GUI element, or whose element has no setting,
                            // are skipped. If none qualify, the presenter is still called with an
                            // empty list.
                            List<PrefInfo> allPrefs = getAllPreferences();
                            List<IGuiElement> prefsList = new ArrayList<>();
                            // Reset every preference on these pages that is backed by a setting
                            for (PrefInfo pf : allPrefs) {
                                if (pf.guiElement != null && pf.guiElement.getSetting() != null) {
                                    prefsList.add(pf.guiElement);
                                }
                            }
                            getPresenter().resetToDefaults(prefsList);
                            dialogInterface.dismiss();
                        });
                resetAlertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(tNo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                return resetAlertDlg;
            case DIALOG_MIC_GAIN:
                return ScreenHolderDialog.createDialog(getActivity(), 0, false)
                            .putScreen(EScreenList.MICROPHONE_GAIN, null);
            case DIALOG_PROV_RESPONSE:
                // The response text is read when the dialog is created, not each time it is shown.
                String msg = getPresenter().getLastProvisioningResponse();
                final AlertDialog provAlertDlg = new AlertDialog.Builder(getActivity()).create();
                provAlertDlg.setTitle(tLastProvResponse);
                provAlertDlg.setMessage(msg);
                provAlertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(tOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                return provAlertDlg;
            default:
                return super.createDialog(key, savedInstanceState);
        }
    }

    @Override
    protected boolean onPreferenceClick(PrefInfo prefInfo) {
        // Returns true when the click is handled here and false when it is refused after a toast.
        // Elements not matched here go to super.onPreferenceClick.
        IGuiElement ge = prefInfo.guiElement;
        if (ge == SendLog) {
            if (Log.isLoggingEnabled()) {
                showDialog(DIALOG_SEND_LOG);
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (ge == SendLogWithScreenRecording) {
            if (Log.isLoggingEnabled()) {
                // The result of the prepare step is not checked: the send-log dialog opens even
                // while a storage-permission request from that step is still pending.
                screenRecordingAction(EScreenRecAction.PREPARESENDLOG);
                showDialog(DIALOG_SEND_LOG);
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (ge == StartScreenRecording) {
            screenRecordingAction(EScreenRecAction.START);
            return true;
        } else if (ge == StopScreenRecording) {
            screenRecordingAction(EScreenRecAction.STOP);
            return true;
        } else if (ge == PreviewScreenRecording) {
            screenRecordingAction(EScreenRecAction.PREVIEW);
            return true;
        } else if (ge == DeleteScreenRecording) {
            screenRecordingAction(EScreenRecAction.DELETE);
            return true;
        } else if (ge == ShowProvisioningResponse) {
            showDialog(DIALOG_PROV_RESPONSE);
            return true;
        } else if (ge == CallStatistics) {
            // Opens call statistics as a screen in the coordinator's flow, not as a dialog.
            mCoordinator.flow().goTo(EScreenList.CALL_STATS);
            return true;
        } else if (ge == AudioGainDialog) {
            // Opens when the phone is idle or there are no calls. Only when both tests fail (a
            // non-idle state with at least one call) is the error toast shown instead.
            if (BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle
                    || BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() == 0) {
                showDialog(DIALOG_MIC_GAIN);
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.tConfigureMicrophoneLevelError, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return super.onPreferenceClick(prefInfo);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Screen recording actions

    private enum EScreenRecAction {
        NONE (0),
        PREPARESENDLOG(1000),
        START(1001),
        STOP(1002),
        PREVIEW(1003),
        DELETE(1004);

        private int mCode;

        EScreenRecAction(int code){
            mCode = code;
        }

        public int getCode(){
            return mCode;
        }

        /**
         * Linear scan over the values. For example, fromCode(1002) returns STOP, while an
         * unrelated request code such as 7 finds no match and returns NONE, which both callbacks
         * ignore.
         */
        public static EScreenRecAction fromCode(int code) {
            EScreenRecAction action = NONE;
            for (EScreenRecAction t: EScreenRecAction.values()) {
                if(t.mCode == code){
                    action = t;
                    break;
                }
            }
            return action;
        }
    }

    // The first pass for a click: a null permission flag means no permission or capture result has
    // come back yet.
    private Boolean screenRecordingAction(EScreenRecAction action) {
        return screenRecordingAction(action, null);
    }

    // Returns TRUE or FALSE once the action has run or failed, and null when it is waiting for a
    // permission or capture callback that will call this method again. permissionGranted is null
    // on the first pass and TRUE or FALSE when a callback re-enters.
    private Boolean screenRecordingAction(EScreenRecAction action, Boolean permissionGranted) {

        Log.d(TAG, "screenRecordingAction [start], action = " + action.getCode() + ", granted = " + permissionGranted);

        boolean ret = false;

        // The identity test works because the callbacks autobox a boolean, which yields the cached
        // Boolean.FALSE. A null flag on the first pass does not match.
        if (permissionGranted == Boolean.FALSE) {
            toastShort(tScreenRecordingPermDenied);
            Log.d(TAG, "Permissions denied, exiting");
            return false;
        }

        // Only one permission is requested per pass. Read is checked before write, so a device
        // missing both needs two request rounds: the callback for the read grant re-enters here,
        // and that pass then checks and requests write.
        boolean permissionMissing = !checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionMissing) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    action.getCode(),
                    getString(tScreenRecordingPermMissingExpl));
        } else {
            permissionMissing = !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionMissing) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        action.getCode(),
                        getString(tScreenRecordingPermMissingExpl));
            }
        }

        // Returning null leaves the action pending; onRequestPermissionsResult resumes it with the
        // same action code.
        if (permissionMissing) {
            Log.d(TAG, "Permissions requested, exiting");
            return null;
        }


        // Create screen capture intent if screen is not captured to start screen recording in onActivityResult routine
        if ((action == EScreenRecAction.START) && !getPresenter().isScreenCaptureAllowed()) {
            Log.d(TAG, "Creating screen capture intent");
            Intent intent = getPresenter().getScreenCaptureIntent(getActivity());
            if (intent != null) {
                getActivity().startActivityForResult(intent, action.getCode());
                Log.d(TAG, "Screen capture requested, exiting");
            } else {
                Log.d(TAG, "Unable to create screen capture request, exiting");
                // A null intent ends the action with FALSE instead of null, because no callback
                // will arrive to resume it.
                return false;
            }
            return null;
        }

        // Permissions are granted, screen captured, take action
        switch (action) {
            case PREPARESENDLOG:
                ret = true;
                break;
            case START:
                ret = startScreenRecording();
                break;
            case STOP:
                ret = stopScreenRecording();
                break;
            case PREVIEW:
                ret = previewScreenRecording();
                break;
            case DELETE:
                ret = deleteScreenRecording();
                break;
        }
        Log.d(TAG, "screenRecordingAction [end], success = " + ret);
        return ret;
    }

    private boolean startScreenRecording() {

        boolean res = false;
        // Nothing is toasted when the presenter refuses to start. After a successful start, the
        // overlay button calls the presenter's stop directly, so stopping from the overlay skips
        // this screen's stop toasts.
        if (getPresenter().canStartScreenRecording()) {
            res = getPresenter().startScreenRecording(getActivity());

            toastShort(res ? tScreenRecordingStarted : tScreenRecordingNotStarted);

            if (res) {
                // Screen recording is working - add overlay stop button
                getScreenRecorderUI().showStopButtonInOverlay(
                        getPresenter()::stopScreenRecording);
            }
        }

        return res;
    }

    private boolean stopScreenRecording() {
        boolean res = false;
        if (getPresenter().canStopScreenRecording()) {
            // The "stopped" toast is shown before the stop is tried, so a failed stop shows it
            // followed by the not-stopped toast.
            toastShort(tScreenRecordingStopped);
            res = getPresenter().stopScreenRecording();
            int textId = 0;
            // The after-stopped hint is shown once, tracked by a flag on the presenter. For
            // example, the first successful stop shows two toasts (stopped, then the hint), and
            // later successful stops show only the first. A textId of 0 means no second toast.
            if (res && !getPresenter().mScreenRecordingAfterStoppedMsg) {
                textId = tScreenRecordingAfterStopped;
                getPresenter().mScreenRecordingAfterStoppedMsg = true;
            } else if (!res) {
                textId = tScreenRecordingNotStopped;
            }
            if (textId != 0) { toastShort(textId); }
        }
        return res;
    }

    private boolean previewScreenRecording() {
        boolean res = false;
        if (getPresenter().canPreviewScreenRecording()) {
            res = getPresenter().previewScreenRecording(getActivity());
            // Only a failed preview is toasted; a successful one shows no message here.
            if (!res) { toastShort(tScreenRecordingNotPreviewed); }
        }
        return res;
    }

    private boolean deleteScreenRecording() {
        boolean res = false;
        if (getPresenter().canDeleteScreenRecording()) {
            res = getPresenter().deleteScreenRecording();
            // Both outcomes of a delete are toasted; a refused delete (canDeleteScreenRecording
            // false) shows nothing.
            toastShort(res ? tScreenRecordingDeleted : tScreenRecordingNotDeleted);
        }
        return res;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Permission

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        // The superclass is called first. Request codes that map to NONE are then ignored here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EScreenRecAction action = EScreenRecAction.fromCode(requestCode);
        // An empty result array, as when the request is interrupted, resumes nothing, so the
        // action is silently dropped. Only the first entry is read, since each request asks for a
        // single permission.
        if (action != EScreenRecAction.NONE && grantResults.length > 0) {
            boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            screenRecordingAction(action, permissionGranted);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Intents

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // The superclass is called first, and request codes that are not screen-recording actions
        // are left to it.
        super.onActivityResult(context, requestCode, resultCode, data);

        EScreenRecAction action = EScreenRecAction.fromCode(requestCode);
        if (action != EScreenRecAction.NONE) {
            // A canceled consent (any result other than RESULT_OK) makes the resumed action stop
            // with the permission-denied toast. After a successful consent, the resumed pass still
            // checks the storage permissions again before acting.
            boolean captureRequestIsOk = resultCode == Activity.RESULT_OK;
            // First pass the capture result to the presenter
            getPresenter().screenRecorderOnCaptureRequest(context, resultCode, data);
            // Next start screen recording
            screenRecordingAction(action, captureRequestIsOk);
        }
    }
}
