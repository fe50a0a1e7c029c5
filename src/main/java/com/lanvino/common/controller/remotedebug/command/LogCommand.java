/*
 * Handles the remote-debug "log" commands: it streams the simplified log, the call history or the
 * advanced log files back to the console, switches advanced logging on or off, and sends the logs
 * off the device. A subclass of RemoteDebugCommand, it relies on check() having split the message
 * into words before execute() picks a handler. On builds where Utils.Build.isGoodDynamicsBuild
 * holds and logging is off, only "calllog" is served. A send writes extra diagnostics and closes
 * the log files on the calling thread, then uploads them from the main thread.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Utils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class LogCommand extends RemoteDebugCommand {

    private static final String SIMPLIFIED_COMMAND = "simplified";
    private static final String CALLLOG_COMMAND = "calllog";
    private static final String ADVANCED_COMMAND = "advanced";
    private static final String ENABLE_COMMAND = "enable";
    private static final String DISABLE_COMMAND = "disable";
    private static final String VIEW_COMMAND = "view";
    private static final String SEND_COMMAND = "send";

    /**
     * Subscription of the latest "log advanced send"; null until the first send, and disposed and
     * replaced by each later send.
     */
    @Nullable
    private Disposable mLogAdvancedSendDisposable;
    @NonNull
    private final IAccounts mAccounts;

    public LogCommand(@NonNull ISettings<ESetting> settings, @NonNull IAccounts accountsMan, @NonNull Context context,
                      @NonNull IRemoteDebugCtrlActions remoteDebugController) {
        super(settings, context, remoteDebugController);
        mAccounts = accountsMan;
    }

    @Override
    protected void providePattern() {
        // Accepts for example "log simplified", "log calllog" and "log advanced view"; "advanced"
        // must be followed by one of its four actions or check() rejects the message.
        mPattern = "log\\s+(simplified|calllog|advanced\\s+(enable|disable|view|send))";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // On such builds with logging off there are no log files to serve, so every subcommand
        // except the call log answers "Logging disabled" and stops.
        if (Utils.Build.isGoodDynamicsBuild(mContextRef.get()) && !Log.isLoggingEnabled()
                && !mCommandToExecute[1].equals(CALLLOG_COMMAND)) {
            mRemoteDebugController.sendResponse("Logging disabled\n");
            return;
        }

        switch (mCommandToExecute[1]) {
            case SIMPLIFIED_COMMAND:
                handleLogSimplified();
                break;
            case CALLLOG_COMMAND:
                handleLogCallLog();
                break;
            case ADVANCED_COMMAND:
                // The pattern guarantees a third word after "advanced", so index 2 exists here;
                // "log advanced  send" splits into ["log", "advanced", "send"].
                switch (mCommandToExecute[2]) {
                    case ENABLE_COMMAND:
                        handleLogAdvancedEnable(true);
                        break;
                    case DISABLE_COMMAND:
                        handleLogAdvancedEnable(false);
                        break;
                    case VIEW_COMMAND:
                        handleLogAdvancedView(mContextRef.get());
                        break;
                    case SEND_COMMAND:
                        handleLogAdvancedSend();
                        break;
                }
                break;
        }
    }

    private void handleLogSimplified() throws RemoteDebugException {
        final String logPath = Log.getSimplifiedFilePath(mContextRef.get());
        RemoteDebugUtils.readFile(mRemoteDebugController, logPath);
    }

    private void handleLogCallLog() throws RemoteDebugException {
        // Call history and the list of recorded calls go out together as a single response.
        final StringBuilder builder = new StringBuilder();
        builder.append(RemoteDebugUtils.callHistoryString());
        builder.append(RemoteDebugUtils.listOfRecordedCallsString(mContextRef.get()));
        mRemoteDebugController.sendResponse(builder.toString());
    }

    private void handleLogAdvancedEnable(boolean enabled) throws RemoteDebugException {
        // Writes the MaxLogging setting, then confirms with "Advanced log enabled" or "Advanced
        // log disabled".
        mSettings.set(ESetting.MaxLogging, enabled);
        mRemoteDebugController.sendResponse(String.format("Advanced log %s\n", enabled ? "enabled" : "disabled"));
    }

    private void handleLogAdvancedView(@NonNull Context context) throws RemoteDebugException {
        StringBuilder builder = new StringBuilder();
        // For each log file, a header line is sent first and then the file contents are streamed
        // by RemoteDebugUtils.readFile.
        for (String path : Log.getFileList(mContextRef.get())) {
            // Outside these builds the list holds bare file names, so each is prefixed with the
            // log directory, giving a path like "<dir>/name".
            if (!Utils.Build.isGoodDynamicsBuild(mContextRef.get()))
                path = Log.getDirectory(context) + File.separatorChar + path;
            builder.append("------------------- Content of ")
                    .append(path)
                    .append(" ---------------------------\n");
            mRemoteDebugController.sendResponse(builder.toString());
            RemoteDebugUtils.readFile(mRemoteDebugController, path);
            // The builder is reset, so each header is sent only once.
            builder = new StringBuilder();
        }
        mRemoteDebugController.sendResponse(builder.toString());
    }

    private void handleLogAdvancedSend() {
        // Disposing the earlier send before starting a new one leaves at most one send pending.
        if (mLogAdvancedSendDisposable != null) {
            mLogAdvancedSendDisposable.dispose();
        }

        // No subscribeOn is used, so this action runs on the thread that calls subscribe. A
        // failure in it or in the upload is only logged as a warning, and the console gets no
        // reply.
        mLogAdvancedSendDisposable = Completable.fromAction(() -> {
            LogUtils.logGeneralInfo(mContextRef.get());
            LogUtils.logNetworkInfo(mContextRef.get());
            mRemoteDebugController.logSettingsToLog();
            // Both log files are closed after the extra info is written, before the upload runs.
            Log.closeFile();
            Log.closeSimplifiedFile();
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {

            // Without a primary account, the upload uses "default" as the user name and "domain"
            // as the domain.
            final Account myAccount = mAccounts.getPrimaryAccount();
            String userName = myAccount == null ? "default" : myAccount.getStr(EAccountSetting.UserName);
            String domain = myAccount == null ? "domain" : myAccount.getStr(EAccountSetting.Domain);
            final String userAgent = mSettings.getStr(ESetting.HttpUserAgent);
            final SendLog sendLog = new SendLog(mContextRef.get(), userName, domain, userAgent, false, false, false);
            sendLog.setObserver(mRemoteDebugController);
            sendLog.sendLog();
            // The reply is sent as soon as SendLog.sendLog() returns; the upload's own progress
            // goes to the controller through the observer set above.
            mRemoteDebugController.sendResponseNewThread("Logs have been sent\n");
        }, e -> Log.w(LOG_TAG, "Error ", e));
    }
}
