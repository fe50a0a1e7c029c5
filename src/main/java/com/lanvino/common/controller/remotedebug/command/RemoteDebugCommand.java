/*
 * Base for remote-debug console commands. A subclass sets a regex in providePattern(), which the
 * constructor calls; check() matches a message against that regex and splits it into words, and
 * run() then calls the subclass's execute(). check() must succeed before run(), because execute()
 * reads the words it stores. run() catches any failure, logs it and sends its message to the
 * console.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

public abstract class RemoteDebugCommand implements Runnable {

    /**
     * Each subclass gets its own tag, for example "HDA-LogCommand".
     */
    protected final String LOG_TAG = "HDA-" + getClass().getSimpleName();

    protected String mPattern;
    protected RemoteDebugMessage mHdaMessage;
    /**
     * The context is held weakly, so every mContextRef.get() in the subclasses can return null
     * once the context has been released.
     */
    protected WeakReference<Context> mContextRef;
    protected IRemoteDebugCtrlActions mRemoteDebugController;
    protected String[] mCommandToExecute;
    protected final ISettings<ESetting> mSettings;

    public RemoteDebugCommand(@NonNull ISettings<ESetting> settings, @NonNull Context context,
                              @NonNull IRemoteDebugCtrlActions remoteDebugController) {
        mSettings = settings;
        mContextRef = new WeakReference<>(context);
        mRemoteDebugController = remoteDebugController;
        // Runs before the subclass constructor body, so providePattern() may set only mPattern and
        // must not touch subclass fields such as mAccounts.
        providePattern();
    }

    protected abstract void providePattern();

    public boolean check(RemoteDebugMessage message) {
        // String.matches needs the whole content to match, so "ping now" fails against "ping". A
        // null pattern rejects every message.
        if (mPattern == null || !message.getContent().matches(mPattern)) {
            return false;
        }

        mHdaMessage = message;
        //split message on parts using spaces
        mCommandToExecute = message.getContent().split("\\s+");

        return true;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error while running command: " + getClass(), ex);
            try {
                // The exception message goes back to the console as the reply; if sending that
                // reply also fails, the failure is only logged.
                mRemoteDebugController.sendResponse(ex.getMessage());
            } catch (RemoteDebugException ex2) {
                Log.e(LOG_TAG, "Error while sending message to the console", ex2);
            }
        }
    }

    protected abstract void execute() throws RemoteDebugException;
}
