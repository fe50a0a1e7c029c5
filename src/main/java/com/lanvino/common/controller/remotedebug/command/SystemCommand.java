/*
 * Serves the "system" console commands, which report running processes, memory details, CPU load,
 * or active network interfaces and network usage. After check() splits the message, execute()
 * turns the second word, and for "network" the third word, into one RemoteDebugUtils string. It
 * sends that string only if it is not empty.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;

public class SystemCommand extends RemoteDebugCommand {

    private static final String PS_COMMAND = "ps";
    private static final String MEMORY_COMMAND = "memory";
    private static final String CPU_COMMAND = "cpu";
    private static final String NETWORK_COMMAND = "network";

    private static final String ACTIVE_COMMAND = "active";
    private static final String USAGE_COMMAND = "usage";

    public SystemCommand(@NonNull ISettings<ESetting> settings, @NonNull Context context,
                         @NonNull IRemoteDebugCtrlActions remoteDebugController) {
        super(settings, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // "network" must be followed by "active" or "usage", for example "system network usage";
        // the other three subcommands take no argument.
        mPattern = "system\\s+(ps|memory|cpu|network\\s+(active|usage))";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Stays empty unless a branch assigns it, so an unknown word only leads to a log entry.
        String response = "";
        switch (mCommandToExecute[1]) {
            case PS_COMMAND:
                response = RemoteDebugUtils.listOfRunningProcessesString();
                break;
            case MEMORY_COMMAND:
                response = RemoteDebugUtils.getMemoryDetailsInfoString(mContextRef.get());
                break;
            case CPU_COMMAND:
                response = RemoteDebugUtils.getCpuLoadString();
                break;
            case NETWORK_COMMAND:
                // The pattern ensures a third word exists whenever the second is "network".
                switch (mCommandToExecute[2]) {
                    case ACTIVE_COMMAND:
                        response = RemoteDebugUtils.getNetworkInterfacesString();
                        break;
                    case USAGE_COMMAND:
                        response = RemoteDebugUtils.getNetworkUsageString();
                        break;
                    default:
                        Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[2]);
                        break;
                }
                break;
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }

        // TextUtils.isEmpty treats null and "" alike, so a helper that returns either one produces
        // no response at all.
        if (!TextUtils.isEmpty(response)) {
            mRemoteDebugController.sendResponse(response);
        }
    }
}
