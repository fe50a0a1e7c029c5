/*
 * Settings screen that shows the app's preference pages and adds custom handling for a few
 * preferences. It handles validation failures for the Wi-Fi lock and call heads, special clicks
 * such as deleting recordings, opening notification channel settings and warning alerts, and one
 * presenter event. Every alert goes through showAlertDialog, which packs the alert's text and its
 * preference name into a Bundle and calls showDialog with DIALOG_RANDOM_ALERT. createDialog turns
 * that id and Bundle back into an AlertDialog whose button actions depend on which preference
 * raised it. The overlay permission flow spans two methods: onValidateError starts the settings
 * screen with request code 3, and onActivityResult checks the permission again when that code
 * comes back.
 */
package com.lanvino.voip.ui.main.settings.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.preference_screen)
public class PreferencesScreen extends AbstractPreferenceScreen<PreferencesPresenter> {

    /**
     * Tag for the warnings logged when no activity can open a notification channel settings
     * screen.
     */
    private static final String TAG = "PreferencesScreen";

    /**
     * Shared id for every alert built by showAlertDialog, so an alert's content travels only in
     * the args Bundle and never in the id.
     */
    public static final int DIALOG_RANDOM_ALERT = 13631489;

    /**
     * Bundle keys shared by showAlertDialog and createAlertDialog. The preference entry holds
     * getName() and is turned back into a gui element with EGuiElement.getValue, so the button
     * actions know which preference raised the alert.
     */
    private static final String KEY_ALERT_PREF_GUI_KEY_ID = "KEY_ALERT_PREFERENCE_ID"; //name of preference that must be synchronized with EGuiElement's value
    private static final String KEY_ALERT_TITLE = "KEY_ALERT_TITLE"; //String
    private static final String KEY_ALERT_MESSAGE = "KEY_ALERT_MESSAGE"; //String
    private static final String KEY_ALERT_POSITIVE = "KEY_ALERT_POSITIVE"; //String
    private static final String KEY_ALERT_NEGATIVE = "KEY_ALERT_NEGATIVE"; //String
    private static final String KEY_ALERT_CANCELABLE = "KEY_ALERT_CANCELABLE";

    @Override
    @NonNull
    public Class<? extends PreferencesPresenter> getPresenterClass() {
        return PreferencesPresenter.class;
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
    }

    @MainThread
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a Wi-Fi lock state that was changed in system settings while
        // this screen was hidden is checked again.
        getPresenter().checkWifiLockSystemSetting();
    }

    /**
     * Custom handling applies only to WifiLock and UseCallHeads; every other preference uses the
     * base behaviour. For UseCallHeads with no calls and overlay drawing already allowed, nothing
     * is shown.
     */
    @Override
    protected void onValidateError(CpcPreferenceFragment.PrefInfo pref, String error) {
        //custom part: wifi lock and call heads
        if (pref.guiElement == EGuiElement.WifiLock) {
            //this alert allows to open wi-fi systems settings (most likely) -- can't be opened automatically
            showAlertDialog(null, getString(R.string.tRequestWiFiChange), false,
                    getString(R.string.tYes), getString(R.string.tNo), pref.guiElement);
        } else if (pref.guiElement == EGuiElement.UseCallHeads) {
            // The call check comes first: while any call is present, only a short toast appears
            // and no permission screen is opened, even if overlays are also denied.
            if (!getPresenter().hasNoCalls()) {
                toastShort(error);
            } else if (!getPresenter().canDrawOverlays()) {
                toastLong(error);
                // The overlay permission settings action exists only from API 23, so on older
                // devices the user gets just the long toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    // The package URI opens the overlay setting for this app instead of the list
                    // of all apps.
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent, 3);  // the result is checked in onActivityResult
                }
            }
        } else {
            super.onValidateError(pref, error);
        }
    }

    @MainThread
    @Override
    public void onActivityResult(Activity parent, int requestCode, int resultCode, Intent data) {
        // called when we start out a new activity and get result back
        // this is used to catch the Intent result from loading the call heads permission screen on Marshmallow+
        super.onActivityResult(parent, requestCode, resultCode, data);
        // Request code 3 matches the one used when onValidateError opens the overlay permission
        // screen.
        if (requestCode == 3) {
            // at this point the user is back from the permissions screen and has made a choice
            // we need to check that the permissions have been permitted
            post(() -> {
                if (getPresenter().canDrawOverlays()) {
                    toastShort(R.string.tCallHeadsPermissionGranted);
                }
            }, 1000);
        }
    }

    /**
     * Returning true consumes the click. Each handled element below returns true whether or not it
     * showed anything, and unlisted elements fall through to the base class.
     */
    @Override
    protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo pref) {
        IGuiElement guiElem = pref.guiElement;
        if (guiElem == EGuiElement.ViewRecordings) {
            toastShort("Unsupported operation");
            // Tapping ViewRecordings only shows a toast and consumes the click.
            return true;
        } else if (guiElem == EGuiElement.DeleteRecordings) {
            // Deletes every recording at once, with no confirmation dialog in between.
            RecordingUtils.deleteAll(getActivity());
            return true;
        } else if (guiElem == EGuiElement.CustomColor) {
            getCoordinator().flow().goTo(EScreenList.COLOR_PICKER);
            return true;
        } else if (guiElem == EGuiElement.UsePhoneticSorting) {
            // The alert appears only when the switch reads checked; an unchecked switch shows
            // nothing but still consumes the click.
            if (((SwitchPreference) pref.preference).isChecked()) {
                showAlertDialog(getString(R.string.tEnablingPhoneticTitle), getString(R.string.tEnablingPhoneticMessage), false,
                        getString(R.string.tOk), null, pref.guiElement);
            }
            return true;
        } else if (guiElem == EGuiElement.AutoRecordCalls) {
            // Both conditions must hold: the switch is checked and the presenter asks for the
            // cellular warning.
            if (((SwitchPreference) pref.preference).isChecked()
                    && getPresenter().showAutoRecordCellWarning()) {
                showAlertDialog(getString(R.string.tWarning), getString(R.string.tAutoRecordCallWarning), false,
                        getString(R.string.tOk), null, pref.guiElement);
            }
            return true;
        } else if (guiElem == EGuiElement.ImNotificationChannelSettings) {  // MESSAGING NOTIFICATION SETTINGS
            // Channel notification settings need API 26; below that the branch only calls
            // CrashInDebug and still returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                // Settings opens the channel with this id, so it must equal the id the messaging
                // channel was created with.
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "im_channel_id_updated_updated");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                // Without a matching activity, startActivity would throw
                // ActivityNotFoundException; here the screen logs a warning and shows a toast
                // instead.
                if (!AndroidUtils.canHandleIntent(intent, getActivity())) {
                    Log.w(TAG, "Can't handle intent: " + intent);
                    toastShort("Unsupported operation");
                } else {
                    getActivity().startActivity(intent);
                }
            } else {
                CrashInDebug.with(PreferencesScreen.class.getSimpleName(), "How did you get here? This should be hidden for devices running an OS lower than O.");
            }
            return true;
        } else if (guiElem == EGuiElement.RingtoneNotificationChannel) {  // RINGTONE NOTIFICATION SETTINGS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                // The heads-up setting picks which of the two incoming-call channels to open. For
                // example, true opens "incoming_calls_channel_id_updated" and false opens the
                // "without_headsup" one.
                final boolean headsUp = BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsUseHeadsUp);
                final String channelID = headsUp
                        ? "incoming_calls_channel_id_updated"
                        : "incoming_calls_without_headsup_channel_id_updated";
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelID);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                if (!AndroidUtils.canHandleIntent(intent, getActivity())) {
                    Log.w(TAG, "Can't handle intent: " + intent);
                    toastShort("Unsupported operation");
                } else {
                    getActivity().startActivity(intent);
                }
            } else {
                CrashInDebug.with(PreferencesScreen.class.getSimpleName(), "How did you get here? This should be hidden for devices running an OS lower than O.");
            }
            return true;
        } else if (guiElem == EGuiElement.EnableBiometricAuthentication) {
            if (((SwitchPreference) pref.preference).isChecked()) {
                showAlertDialog(getString(R.string.tWarning), LocalString.getBrandedString(getActivity(), getString(R.string.tUseFingerprintWaiver)),
                        false, getString(R.string.tOk), null, pref.guiElement);
            }
            return true;
        }
        return super.onPreferenceClick(pref);
    }

    /**
     * Each page's last argument is its parent. The user preferences page is the root with a null
     * parent; decline options, call blocking and LDAP settings sit under it, and LDAP filters sits
     * under LDAP settings. Parents must be built before their children because the constructor
     * takes the parent reference.
     */
    @Override
    protected List<PreferencePage> getPreferencePages() {
        List<PreferencePage> pages = new ArrayList<>();

        PreferencePage page0 = new PreferencePage(
                EGuiElement.UserPrefsScreen,
                R.string.tUserPreferences,
                R.xml.preferences_v2, null);

        PreferencePage page1;
        PreferencePage page2;
        page1 = new PreferencePage(
                EGuiElement.DeclineOptions,
                R.string.tDeclineOptions,
                R.xml.preferences_v2_quick_responses, page0);
        page2 = new PreferencePage(
                EGuiElement.CallBlocking,
                R.string.tCallBlocking,
                R.xml.preferences_v2_call_blocking_list, page0);

        PreferencePage ldapPage = new PreferencePage(EGuiElement.LdapSettingsScreen, R.string.tLdapSettings, R.xml.preferences_v2_ldap_settings, page0);
        PreferencePage filters = new PreferencePage(EGuiElement.LdapFilters, R.string.tLdapFilters, R.xml.preferences_v2_ldap_settings_filters, ldapPage);

        pages.add(page0);
        pages.add(page1);
        pages.add(page2);

        pages.add(ldapPage);
        pages.add(filters);
        return pages;
    }

    /**
     * Returns the same XML resource as the root page in getPreferencePages.
     */
    protected int getPreferencesXmlResId() {
        return R.xml.preferences_v2;
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // This alert is cancelable and has both buttons: Ok opens the Wi-Fi settings, and the
        // negative button toasts that the Wi-Fi setting stays the same. The base handler still
        // receives every event, this one included.
        if (PreferencesPresenter.Events.WIFI_LOCK_DISABLED == event.getType()) {
            String messageText = getString(R.string.tInformWiFiChange, getString(R.string.tWifiLock));
            showAlertDialog(getString(R.string.tWifiLock), messageText, true, getString(R.string.tOk), getString(R.string.hockeyapp_crash_dialog_negative_button),
                    EGuiElement.WifiLock);
        }
        super.onPresenterEvent(event);
    }


    /**
     * Use this dialog only for alerts/info
     * and copy body of method 'createAlertDialog(bundle)' with custom actions
     */
    @Nullable
    @Override
    protected Dialog createDialog(int id, @Nullable Bundle args) {
        // A null args Bundle falls through to the base class even for DIALOG_RANDOM_ALERT.
        if (id == DIALOG_RANDOM_ALERT && args != null) {
            return createAlertDialog(args);
        }
        return super.createDialog(id, args);
    }

    private Dialog createAlertDialog(@NonNull Bundle args) {
        final IGuiElement guiElement = EGuiElement.getValue(args.getString(KEY_ALERT_PREF_GUI_KEY_ID, ""));
        // Bundle.getString returns the default for a missing key or a stored null. For example, a
        // null negative button passed to showAlertDialog arrives here as "" and the button is then
        // hidden.
        final String title = args.getString(KEY_ALERT_TITLE, "");
        final String message = args.getString(KEY_ALERT_MESSAGE, "");
        final String positiveButton = args.getString(KEY_ALERT_POSITIVE, "");
        final String negativeButton = args.getString(KEY_ALERT_NEGATIVE, "");
        final boolean cancelable = args.getBoolean(KEY_ALERT_CANCELABLE, false);

        CreateDialogThreadCheck.check();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // An empty title leaves the dialog untitled, as with the WifiLock validation alert, which
        // passes a null title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(positiveButton)) {
            // Only the WifiLock alert does extra work on the positive button; every other alert
            // just dismisses.
            builder.setPositiveButton(positiveButton, (dialog, which) -> {
                if (guiElement == EGuiElement.WifiLock) {
                    //get device info, open wi-fi settings to change one
                    Intent intent;
                    final Device device = Utils.getDevice(getActivity());
                    // Samsung devices get the Wi-Fi IP settings screen and all other manufacturers
                    // get the general Wi-Fi settings.
                    if (device.getManufacturer() == Device.EManufacturer.Samsung) {
                        //for Samsung devices open the Wi-Fi IP settings
                        intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
                    } else {
                        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    }
                    if (AndroidUtils.canHandleIntent(intent, getActivity())) {
                        getActivity().startActivity(intent);
                    }

                    // Runs after the canHandleIntent check whatever its outcome, so the preference
                    // is set to true and redrawn even if no settings screen opened.
                    getPresenter().updateBoolValue(guiElement, true);
                    refreshPreferences();
                }
                dialog.dismiss();
            });
        }
        builder.setMessage(message);
        // Only the WIFI_LOCK_DISABLED alert passes true; every other caller makes the alert
        // non-cancelable.
        builder.setCancelable(cancelable);
        // The negative button is omitted when its text is null or empty, as for the phonetic
        // sorting, auto-record and biometric alerts, which pass only Ok.
        if (!TextUtils.isEmpty(negativeButton)) {
            builder.setNegativeButton(negativeButton, (dialog, which) -> {
                if (guiElement == EGuiElement.WifiLock) {
                    toastLong(getString(R.string.tWifiRemainsSame, getString(R.string.tWifiLock)));
                }
                dialog.dismiss();
            });
        }
        return builder.create();
    }

    /**
     * @param negativeButton if empty Button will not be visible
     */
    private void showAlertDialog(String title, String message, boolean isCancelable, String positiveButton,
                                 String negativeButton, IGuiElement guiElement) {
        // Capacity 6 matches the six entries stored below. guiElement must be non-null because
        // getName() is called on it; every caller in this class passes one.
        Bundle args = new Bundle(6);
        args.putString(KEY_ALERT_PREF_GUI_KEY_ID, guiElement.getName());
        args.putString(KEY_ALERT_TITLE, title);
        args.putString(KEY_ALERT_MESSAGE, message);
        args.putString(KEY_ALERT_POSITIVE, positiveButton);
        args.putString(KEY_ALERT_NEGATIVE, negativeButton);
        args.putBoolean(KEY_ALERT_CANCELABLE, isCancelable);
        showDialog(DIALOG_RANDOM_ALERT, args);
    }
}
