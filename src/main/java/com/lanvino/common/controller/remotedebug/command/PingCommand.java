/*
 * Answers the console's "ping" message by having the controller send its ping reply; the message
 * must be exactly "ping", and it takes no arguments.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;

public class PingCommand extends RemoteDebugCommand {

    public PingCommand(@NonNull ISettings<ESetting> settings, @NonNull Context context,
                       @NonNull IRemoteDebugCtrlActions remoteDebugController) {
        super(settings, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        mPattern = "ping";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Nothing is read from mCommandToExecute; all of the work is done by the controller.
        mRemoteDebugController.sendPing();
    }
}
