/*
 * Builds the "snapshot basic" and "snapshot advanced" reports for the remote-debug console.
 * execute() runs after check() has split the message, picks the section list by the second word,
 * concatenates the text from RemoteDebugUtils and its own two helpers, and sends it all as one
 * response. getVersionString() and getFeatureListString() read the feature settings through
 * mSettings, so the report changes with the provisioned feature flags.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class SnapshotCommand extends RemoteDebugCommand {

    private static final String BASIC_COMMAND = "basic";
    private static final String ADVANCED_COMMAND = "advanced";

    /**
     * Kept for the account and failed-registration sections; assigned after the superclass
     * constructor has run.
     */
    @NonNull
    private final IAccounts mAccounts;

    public SnapshotCommand(@NonNull ISettings<ESetting> settings, @NonNull IAccounts accountsMan, @NonNull Context context,
                           @NonNull IRemoteDebugCtrlActions remoteDebugController) {
        super(settings, context, remoteDebugController);
        mAccounts = accountsMan;
    }

    @Override
    protected void providePattern() {
        // Only "snapshot basic" and "snapshot advanced" pass check(), with any whitespace between
        // the two words.
        mPattern = "snapshot\\s+(basic|advanced)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Sections are appended in a fixed order, and the response is sent only after every
        // section has been built.
        StringBuilder builder = new StringBuilder();
        switch (mCommandToExecute[1]) {
            case BASIC_COMMAND://snapshot basic
                builder.append(getVersionString(mContextRef.get()));
                builder.append(getFeatureListString());
                builder.append(RemoteDebugUtils.getAppPurchasesString());
                builder.append(RemoteDebugUtils.getAccountString(mAccounts));
                builder.append(RemoteDebugUtils.getProvisioningString(mSettings));
                builder.append(RemoteDebugUtils.getLicenseInfoString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getPlatformInfoString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getConnectionTypeString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getQualityOfServiceString(mSettings));
                builder.append(RemoteDebugUtils.getAudioOutputString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getNetworkInterfacesString());
                builder.append(RemoteDebugUtils.getWifiNetworkParametersString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getProvisioningUpdateString());
                // The controller supplies the current microphone and speaker levels, which are
                // formatted into the call-audio section.
                builder.append(RemoteDebugUtils.getCallAudioPropertiesString(mRemoteDebugController.getMicrophoneAndSpeakerLevel()));
                builder.append(RemoteDebugUtils.getLastCallString(BriaGraph.INSTANCE.getCallLogApi()));
                break;
            case ADVANCED_COMMAND://snapshot advanced
                builder.append(RemoteDebugUtils.getCpuLoadString());
                builder.append(RemoteDebugUtils.getMemoryInfoString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getNetworksInfoString(mContextRef.get()));
                builder.append(RemoteDebugUtils.listOfRunningProcessesString());
                builder.append(RemoteDebugUtils.callHistoryString());
                builder.append(RemoteDebugUtils.listOfRecordedCallsString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getPlatformInfoString(mContextRef.get()));
                builder.append(RemoteDebugUtils.getAccountsFailedRegistrationsString(mAccounts));
                break;
            default:
                // Unreachable through check(), since the pattern allows only the two words above;
                // if reached, an empty response is still sent.
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }
        mRemoteDebugController.sendResponse(builder.toString());
    }

    /**
     * Builds a header such as "Version info:\nAppName\n(X version)\nVersion 1.2 Release\nBuilt on
     * <date> (SDK n)", where the license line and the build-type and date part each depend on a
     * feature setting.
     */
    public String getVersionString(@NonNull Context context) {
        final ISettingsReader settings = mSettings;
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("Version info:");
        builder.append("\n");
        builder.append(Utils.Build.getApplicationName(mContextRef.get()));
        builder.append("\n");
        // When FeatureHideLicenseType is set, the license-type line is left out.
        if (!settings.getBool(ESetting.FeatureHideLicenseType)) {
            builder.append(String.format("(%s version)", LicenseUtil.getAppBaseLicenseType(context).getLicenseTypeString()));
            builder.append("\n");
        }
        builder.append(context.getString(R.string.tVersion));
        builder.append(" ");
        builder.append(Utils.Build.getFullVersion(mContextRef.get()));

        String builtOn = context.getString(R.string.tBuiltOn);
        // The label is chosen from the debug flag of the running build, so it picks either the
        // tDebug or the tRelease string.
        String buildType = context.getString(Utils.Build.isDebug(mContextRef.get()) ? R.string.tDebug : R.string.tRelease);

        // With FeatureSimpleVersionInfo set, the text ends right after the version number.
        if (!settings.getBool(ESetting.FeatureSimpleVersionInfo)) {
            builder.append(" ");
            builder.append(buildType);
            builder.append("\n");
            builder.append(builtOn);
            builder.append(" ");
            builder.append(Utils.Build.getBuildDate(mContextRef.get()));
            builder.append(String.format(" (SDK %s)", Utils.Build.getBuildPlatform(mContextRef.get())));
        }
        return builder.toString();
    }

    /**
     * Lists by name every ESetting whose name contains "Feature" and whose boolean value is true,
     * separated by commas.
     */
    public String getFeatureListString() {
        final ISettingsReader settings = mSettings;
        StringBuilder builder = new StringBuilder();
        builder.append("\n\n");
        builder.append("Add-ons:");
        builder.append("\n");
        ESetting[] allSettings = ESetting.values();
        for (ESetting setting : allSettings) {
            // Selection is by name text alone, so any setting whose name contains "Feature"
            // anywhere is included.
            if (setting.name().contains("Feature") && settings.getBool(setting)) {
                builder.append(setting.name());
                builder.append(", ");
            }
        }
        // Only the final comma is replaced, so "FeatureA, FeatureB, " becomes "FeatureA, FeatureB.
        // " before the newline.
        builder.replace(builder.length() - 2, builder.length() - 1, ".");
        builder.append("\n");
        return builder.toString();
    }

}
