package com.lanvino.common.util;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.BillingObserverAdapter;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.uiframework.screens.IScreenEnum;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class VerificationUtils {

    private static final String TAG = "VerificationUtils";

    private static Dialog createBillingDialog(@NonNull Context context, @Nullable final BillingNotification notification) {
        CreateDialogThreadCheck.check();

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.billing_notification_p);
        // Not cancelable, so the close button's handler, which applies suppression, is the only
        // way out.
        dialog.setCancelable(false);
        dialog.findViewById(R.id.billing_notification_close).setOnClickListener(
                v -> {
                    CheckBox suppressCheckBox = (CheckBox) dialog.findViewById(R.id.billing_notification_suppress_checkbox);
                    // Suppression applies only when the box is checked and there is a
                    // notification; closing the dialog always dismisses it.
                    if (notification != null && suppressCheckBox.isChecked()) {
                        BriaGraph.INSTANCE.getBillingCtrl().suppressNotifications(notification.getNotificationType(), true);
                    }
                    dialog.dismiss();
                }
        );

        return dialog;
    }

    /**
     * Shows a dialog that displays the pending billing notification messages.
     * The dialog WILL be shown only if there are notifications pending.
     * @param context {@link Context}
     * @return <code>true</code> if dialog has been shown, otherwise <code>false</code>
     */
    @CheckResult
    private static boolean showBillingNotification(@NonNull Context context) {

        final BillingNotification pendingNotification = BriaGraph.INSTANCE.getBillingCtrl().getPendingNotification();
        if (pendingNotification != null) {

            // Build the dialog
            Dialog dialog = createBillingDialog(context, pendingNotification);
            // Severity-based title
            dialog.setTitle(getBillingDialogTitle(pendingNotification));
            // Default message
            TextView defaultMsgTv = (TextView) dialog.findViewById(R.id.billing_notification_default_message);
            String defaultMessageText = getBillingDefaultMessage(context, pendingNotification);
            if (TextUtils.isEmpty(defaultMessageText)) {
                defaultMsgTv.setVisibility(View.GONE);
            } else {
                defaultMsgTv.setVisibility(View.VISIBLE);
                defaultMsgTv.setText(defaultMessageText);
            }
            // Custom message
            TextView customMsgTv = (TextView) dialog.findViewById(R.id.billing_notification_custom_message);
            String customMessageText = pendingNotification.getMessage();
            if (TextUtils.isEmpty(customMessageText)) {
                customMsgTv.setVisibility(View.GONE);
            } else {
                customMsgTv.setVisibility(View.VISIBLE);
                customMsgTv.setText(customMessageText);
            }
            try {
                // Show dialog
                dialog.show();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "What could possibly fail here?!", e);
                return false;
            }
        }
        return false;
    }

    private static int getBillingDialogTitle(BillingNotification pendingNotification) {
        // Assumes the notification type is non-null.
        switch (pendingNotification.getNotificationType().getSeverity()) {
            case Info:    return R.string.tBillingInfoTitle;
            case Warning: return R.string.tBillingWarningTitle;
            case Error:   return R.string.tBillingErrorTitle;
        }
        // Reached only for a severity not listed above; -1 is not a valid resource id.
        return -1;
    }

    /**
     * @param notification {@link BillingNotification}
     * @return localized default message for notification type, or an empty string
     */
    private static String getBillingDefaultMessage(@NonNull Context context, @NonNull BillingNotification notification) {
        switch (notification.getNotificationType()) {
            case GoogleBillingNotSupported:
                return context.getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
            case GoogleCouldNotRestoreTransactions:
                return context.getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
            default:
                // An empty string makes the caller hide the default message view.
                return "";
        }
    }

    /**
     * Returns false only when a trial build is past its expiry date and the dialog was shown. Any
     * parse or settings error leaves the license valid.
     */
    public static boolean checkLicense(@NonNull final Context context, @StringRes final int titleRes,
                                       @StringRes final int msgRes, @NonNull final Runnable action) {
        // Trial expiry is never enforced for these brand names.
        final List<String> notAffectedBrands = Arrays.asList("USArmy", "Cricket");

        boolean showLicenseExpiredOverlay = false;

        final EBaseLicenseType currentLicense = LicenseUtil.getAppBaseLicenseType(context);
        if (currentLicense == EBaseLicenseType.eTrial &&
                !notAffectedBrands.contains(Utils.Build.getBrandName(context))) {
            try {
                final String buildDate = Utils.Build.getBuildDate(context);
                // Fixed offsets assume the build date begins "yyyy?MM?dd", for example
                // "2020-03-15" gives year 2020, month 3 and day 15. A shorter or non-numeric
                // string throws, the catch below logs it, and the license is then reported as
                // valid.
                final int year = Integer.parseInt(buildDate.substring(0, 4));
                final int month = Integer.parseInt(buildDate.substring(5, 7));
                final int day = Integer.parseInt(buildDate.substring(8, 10));

                final Calendar exp = new GregorianCalendar();
                // "now" is read before exp is overwritten with the build date, so both values come
                // from the same calendar instance.
                final Date now = exp.getTime();

                // Calendar months are zero-based, so month 3 from the build date becomes index 2.
                // The time is reset to midnight, so the trial counts from the start of the build
                // day.
                exp.set(year, month - 1, day, 0, 0, 0);

                final int trialDays = Integer.parseInt(BriaGraph.INSTANCE.getSettings().getStr(ESetting.TrialDays));
                // Adding days rolls over months and years, for example a build date of 2020-03-15
                // with 30 trial days expires at midnight on 2020-04-14. A non-numeric TrialDays
                // value throws and leaves the license valid.
                exp.add(Calendar.DATE, trialDays);
                if (now.after(exp.getTime())) {
                    showLicenseExpiredOverlay = true;

                    final String title = context.getString(titleRes);
                    final String message = String.format(context.getString(msgRes), Utils.Build.getVendorName(context));
                    CreateDialogThreadCheck.check();
                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setNeutralButton(android.R.string.ok, (d, w) -> action.run())
                            .show();
                    // The caller gets false right away; the action runs only later, when the user
                    // presses OK on the dialog that cannot be cancelled.
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        Log.d(TAG, "checkLicense(): valid = " + !showLicenseExpiredOverlay);

        return !showLicenseExpiredOverlay;
    }

    /**
     * Check if billing is available, and that there are no pending notifications.
     * If there is a pending notification - show the billing dialog.
     *
     * @param context - only for UI work
     * @return <code>false</code> if a billing notification dialog has been shown, otherwise <code>true</code>
     */
    public static boolean checkBilling(@NonNull final Context context) {
        if (BillingUtils.isBillingAvailable()) {
            // The observer is attached weakly and is not kept anywhere else, so it may be
            // collected and stop calling back at any time.
            BillingObserverAdapter observer = new BillingObserverAdapter() {
                @Override
                public void onBillingNotificationPending() {
                    // The result of the callback is ignored, so a failed show is only logged.
                    super.onBillingNotificationPending();
                    // The callback may come from a background thread, while dialogs must be
                    // created on the foreground thread.
                    ThreadExecutors.scheduleForegroundWork(() -> showBillingNotification(context));
                }
            };
            BriaGraph.INSTANCE.getBillingCtrl().getObservable().attachWeakObserver(observer);

            // Returns false when a pending notification was shown now; the observer above also
            // covers notifications that arrive later.
            return !showBillingNotification(context);
        }
        return true;
    }

    /**
     * Check if App has crashed before, and in what manner
     *
     * @param screenIds - Array of screen IDs to return from this method if certain conditions occur
     *                  0. DIALPAD (the default activity, returned only when all other flags are false)
     *                  1. ACCOUNT_INFO (only when no account has been defined)
     *                  2. CRASH_REPORT_DETAIL (when crash occurred but report invocation code is not HockeyApp [Code 0]
     *                  3. LICENSES_OVERLAY (when application has no current license
     *
     *                  Note: This will only work if the screen enum (ids array) returned follow this contract where
     *                  1st index corresponds to Dialpad screen, second to Account Screen, third to Crash Report, etc.
     * @return IScreenEnum based upon various checks
     */
    @NonNull
    public static IScreenEnum checkCrashes(@NonNull final AppCompatActivity activity, @NonNull @Size(4) IScreenEnum screenIds[]) {
        Log.d(TAG, "checkCrashes()");
        // Check if HockeyApp crash manager is enabled
        boolean hockeyAppEnabled = Utils.Build.isHockeyAppEnabled(activity.getApplicationContext());
        // get HockeyApp id
        String hockeyAppPublicId = BriaGraph.INSTANCE.getSettings().getStr(ESetting.HockeyAppPublicId);

        // check crashes
        if (hockeyAppEnabled) {
            // check for crash stacktraces only if HockeyApp is enabled
            if (CrashManager.hasStackTraces(new WeakReference<>(activity.getApplicationContext())) > 0) {
                CrashManager.execute(activity, new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        Log.d(TAG, "shouldAutoUploadCrashes() called");
                        if (Utils.Build.isDebug(activity)) { // if build is debug - don't auto upload crashes
                            return false;
                        }

                        // auto upload only if FeatureCrashDialog is false
                        Settings settings = BriaGraph.INSTANCE.getSettings();
                        boolean isCrashDialog = settings.getBool(ESetting.FeatureCrashDialog);
                        return !isCrashDialog;
                    }
                });
            }
            if (Utils.Build.isNdkCrashHandlerEnabled(activity)) {
                NativeCrashManager.handleDumpFiles(activity, hockeyAppPublicId);
            }
        }

        // Register the update manager for trial builds:
        final EBaseLicenseType currentLicense = LicenseUtil.getAppBaseLicenseType(activity);
        final boolean isTrial = currentLicense == EBaseLicenseType.eTrial;
        final boolean isEclipse = Utils.Build.isEclipse(activity);
        // Updates are registered only for HockeyApp trial builds that are not Eclipse builds.
        if (hockeyAppEnabled && isTrial && !isEclipse) {
            UpdateManager.register(activity, hockeyAppPublicId);
        }

        // Order matters: the check for a missing subscription license comes first and overrides
        // every later outcome, including the account and crash checks.
        boolean activatedSL = BriaGraph.INSTANCE.getBillingCtrl().isSubscriptionLicensingEnabled();
        boolean activatedProv = BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureProvisioning);
        boolean isPosted = true;

        if (activatedSL && !BriaGraph.INSTANCE.getLicenseController().isLicensed()) {
            // no licenses and SL is on
            return screenIds[3];
        }
        // With provisioning on, isPosted stays true and the license is not consulted.
        if (!activatedProv) {
            isPosted = BriaGraph.INSTANCE.getLicenseController().isLicensed();
        }
        // Without provisioning, an unlicensed app goes straight to screenIds[0] and skips the
        // account and crash checks.
        if (!isPosted && !activatedProv) {
            return screenIds[0];
        }

        // Only reached when unlicensed-without-provisioning has already returned, so an empty
        // account list matters only for licensed, non-provisioned apps.
        if (!activatedProv && BriaGraph.INSTANCE.getAccounts().getAccounts().isEmpty()) {
            return screenIds[1];
        }

        // If I reach here - either activatedProv or isPosted or both are true!

        boolean hasCrashed = false;

        if (Utils.Build.isCpcCrashHandlerEnabled(activity)) {
            // Reading the flag also resets it, so a Java crash is reported on one launch only.
            boolean hasJavaCrashed = CpcExceptionHandler.checkIfCrashedAndResetStatus(activity);
            hasCrashed |= hasJavaCrashed;
        }
        if (Utils.Build.isNdkCrashHandlerEnabled(activity)) {
            // With HockeyApp enabled, the dump files are left alone here because handleDumpFiles
            // above already took them. Without it, they are deleted so the same native crash is
            // not counted again.
            boolean hasNativeCodeCrashed = hockeyAppEnabled ?
                    NativeCrashManager.checkIfCrashed() :
                    NativeCrashManager.checkIfCrashedAndDeleteDumpFiles();
            hasCrashed |= hasNativeCodeCrashed;
        }

        if (hasCrashed) {
            BriaGraph.INSTANCE.getGenericAnalyticsController().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
        }

        // The analytics event above is recorded either way; only the crash report screen is
        // skipped when HockeyApp handles reports.
        if (hasCrashed && !hockeyAppEnabled) { // swallow crash reports if hockey is enabled
            return screenIds[2];
        }
        return screenIds[0];
    }

    /**
     * Intercept GSM call answered event if needed and push it to VoIP track.
     *
     * @param messageResId - Resource id for message to display to user before questioning if they want
     *                  to use VoIP.
     * @return <code>true</code> if a confirmation dialog displaying a question similar to (or equal to)
     *         "Are you sure want to push native call to VoIP line?"
     *
     * @see LocalString#getBrandedString(Context, String)
     * @see IPhoneCtrlEvents
     */
    public static boolean checkCallGrab(@NonNull final Context context, @StringRes int messageResId) {
        // account for genband
        final Account primaryAcc = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
        if (primaryAcc == null) {
            Log.e(TAG, "No valid primary account!");
            return false;
        }

        boolean canGrabCall;
        // With Genband, the per-account setting decides and the global GrabCallEnabled is ignored.
        if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureGenband)) {
            canGrabCall = primaryAcc.getBool(EAccountSetting.GenbandAccGrabCallEnabled);

        } else {
            canGrabCall = BriaGraph.INSTANCE.getSettings().getBool(ESetting.GrabCallEnabled);
        }

        boolean grabCallPrompt = BriaGraph.INSTANCE.getSettings().getBool(ESetting.GrabCallPrompt);
        // A dialog needs both grab-call enabled and the prompt setting on; otherwise nothing is
        // shown and false is returned.
        if (canGrabCall && grabCallPrompt) {
            if (accountCanMakeCall(primaryAcc, context)) {
                // A grab is offered only when VoIP is idle and a native call is in progress.
                boolean canGrabCall1 = BriaGraph.INSTANCE.getPhoneCtrl().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle;
                boolean canGrabCall2 = canGrabCall1 && BriaGraph.INSTANCE.getPhoneCtrl().isNativeCallInProgress();
                if (canGrabCall2) {
                    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    final String currentCarrier = telephonyManager.getNetworkOperator();
                    final String operatorNumericName = BriaGraph.INSTANCE.getSettings().getStr(ESetting.NetworkOperatorNumericName);
                    // Both operator codes must be non-empty and equal, so a missing setting or no
                    // network operator disables the grab.
                    if (!TextUtils.isEmpty(currentCarrier) && !TextUtils.isEmpty(operatorNumericName)) {
                        if (currentCarrier.equals(operatorNumericName)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            CreateDialogThreadCheck.check();
                            builder.setMessage(LocalString.getBrandedString(context, context.getString(messageResId)))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes,
                                            (dialog, id) -> {
                                                dialog.dismiss();
                                                // The primary account was captured when the dialog
                                                // was built, so the push uses it even if the primary
                                                // account changes before the user answers.
                                                BriaGraph.INSTANCE.getPhoneCtrl().pushToVoIP(primaryAcc.getNickname());
                                            }
                                    )
                                    .setNegativeButton(android.R.string.no,
                                            (dialog, id) -> dialog.dismiss()
                                    );

                            builder.create().show();

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only for an enabled, registered account whose network policy allows a VoIP
     * call.
     */
    private static boolean accountCanMakeCall(final Account account, final Context context) {
        if (account == null) {
            return false;
        }

        if (!account.isEnabled()) {
            return false;
        }

        //
        // Disable grab call if current user is not registered
        //

        if (account.getState() != ERegistrationState.Registered) {
            return false;
        }

        //
        // Disable grab call if there are no WiFi and 3G for VoIP calls
        //

        final INetworkObserver.ENetworkType networkConnectionType = BriaGraph.INSTANCE.getNetworkModule().getConnectionType();

        final boolean settings3GOK = BriaGraph.INSTANCE.getSettings().getBool(ESetting.Allow3gCall) &&
                BriaGraph.INSTANCE.getSettings().getBool(ESetting.AllowVoipCalls);
        boolean accountSettings3GOK = account.getData().isMobileDataAllowed(Settings.get(context)) &&
                account.getData().getAllowVoipCallAcc(context);

        // On mobile data, both the global and the account settings must allow mobile data and
        // VoIP. Other connection types, including none, are not rejected here.
        if (networkConnectionType == INetworkObserver.ENetworkType.MOBILE && !(settings3GOK && accountSettings3GOK)) {
            return false;
        }

        return true;
    }
}
