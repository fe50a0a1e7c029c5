/*
 * Runs the send-log dialog as a five-state machine (Confirmation, Progress, Canceled, Error,
 * Success) and holds the texts and reference id that the screen reads through its getters. sendLog
 * writes diagnostics into the log, takes a snapshot of the feature flags, builds a SendLog wired
 * to mSendLogObserver, closes the log files, starts the send and moves to Progress. The observer
 * callbacks update the message, reference id and state, then fire REFRESH so the subscribed screen
 * redraws. onCreate must run before the getters return texts, and finish puts the presenter back
 * to its onCreate values.
 */
package com.lanvino.voip.ui.main.settings.sendlog;

import android.support.annotation.MainThread;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.ScreenRecorder;
import com.lanvino.common.util.SendLog;
import com.lanvino.voip.R;

import java.util.List;

public class SendLogPresenter extends AbstractPresenter
{
    /**
     * Null until onCreate runs; every change after that is followed by a REFRESH event, except the
     * one in finish.
     */
    private ESendLogState mState;
    private SendLog mSendLog;
    private String mMessage;
    private String mRefId;
    private String mProgressMessage;
    /**
     * These three flags are set only in sendLog and are read later by onSendLogSuccess to choose
     * its message, so they always describe the last send.
     */
    private boolean mFeatureSimplifiedLog;
    private boolean mFeatureSendToCustomerServer;
    private boolean mSendSimplified;

    private ISendLogObserver mSendLogObserver = new ISendLogObserver()
    {
        @Override
        public void onSendLogSuccess(String refId)
        {
            mMessage = getString(R.string.msgSendingLogSuccessNew);
            // The "no simplified" text is used only when the simplified feature is on but this
            // send was not simplified and the customer server is off. For example, simplified on,
            // verbose off and customer server off give mSendSimplified false, so that text is
            // chosen.
            if(mFeatureSimplifiedLog && !mSendSimplified && !mFeatureSendToCustomerServer)
            {
                mMessage = getString(R.string.msgSendingLogSuccessNoSimplifiedNew);
            }

            mRefId = refId;
            mState = ESendLogState.Success;
            firePresenterEvent(Events.REFRESH);
        }

        @Override
        public void onSendLogFailed()
        {
            onSendLogFailed(null);
        }

        @Override
        public void onSendLogFailed(String msg)
        {
            // An empty or null message falls back to the generic failure text, so the screen
            // always has something to show.
            if (msg == null || msg.length() == 0)
                mMessage = getString(R.string.msgSendingLogFailure);
            else
                mMessage = msg;
            mState = ESendLogState.Error;
            firePresenterEvent(Events.REFRESH);
        }

        @Override
        public void onSendLogCanceled()
        {

            mMessage = getString(R.string.msgSendingLogCancelled);
            mState = ESendLogState.Canceled;
            firePresenterEvent(Events.REFRESH);
        }

        @Override
        public void onSendLogArchiveCreated()
        {
            // Replaces the "preparing" progress text that sendLog set with the "sending" text once
            // the archive exists.
            mProgressMessage = getString(R.string.msgSendingLogProgressNew);
            mState = ESendLogState.Progress;
            firePresenterEvent(Events.REFRESH);
        }
        @Override
        public void onSendLogArchiveCreationFailed()
        {

            // Archive failure reuses the Error state, and only the message tells it apart from a
            // send failure.
            mMessage = getString(R.string.msgPreparingLogFailed);
            mState = ESendLogState.Error;
            firePresenterEvent(Events.REFRESH);
        }

    };

    private ISettings<ESetting> getSettings()
    {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts()
    {
        return BriaGraph.INSTANCE.getAccounts();
    }

    @Override
    @MainThread
    public void onCreate()
    {
        super.onCreate();
        mState = ESendLogState.Confirmation;
        mMessage = getString(R.string.msgSendingLogNew);
        mProgressMessage = getString(R.string.msgPreparingLogProgressNew);
    }

    public ESendLogState getState()
    {
        return mState;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public String getRefId()
    {
        return mRefId;
    }

    public String getProgressMessage()
    {
        return mProgressMessage;
    }

    public void sendLog(boolean screenRecording)
    {
        // All diagnostics are written before the log files are closed further down, so they end up
        // in the archive that gets sent.
        LogUtils.logGeneralInfo(getContext());
        LogUtils.logNetworkInfo(getContext());
        ISettings <ESetting> settings = getSettings();
        List<Account>  accounts = getAccounts().getAccounts();

        LogUtils.logSettingsToLog(getContext(),settings, accounts);
        LogUtils.logSdkCodecsInfo();

        LogUtils.logCamera2Info(getContext());

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            LogUtils.logNotificationChannelSettings(getContext());
        }

        if(settings.getBool(ESetting.FeatureProvisioning))
        {
            LogUtils.logProvisioningInfo(settings);
        }

        Account primaryAccount = getAccounts().getPrimaryAccount();
        // Without a primary account, fixed placeholder user and domain strings are passed to
        // SendLog instead.
        String sAcc = primaryAccount == null ? "default" : primaryAccount.getStr(EAccountSetting.UserName);
        String sDom = primaryAccount == null ? "domain" : primaryAccount.getStr(EAccountSetting.Domain);
        String sUA  = LocalString.getBrandedString(getContext(), settings.getStr(ESetting.HttpUserAgent));

        boolean verboseLog = settings.getBool(ESetting.VerboseLogging);
        mFeatureSimplifiedLog = settings.getBool(ESetting.FeatureSimplifiedClientLog);
        mFeatureSendToCustomerServer = settings.getBool(ESetting.FeatureSendLogToCustomerLogServer);
        // A simplified log is sent only when the feature is on and either verbose logging or the
        // customer server is on. For example, feature on, verbose off and customer on gives true,
        // while feature off gives false whatever the others are.
        mSendSimplified = mFeatureSimplifiedLog && (verboseLog || mFeatureSendToCustomerServer);

        mSendLog = new SendLog(getContext().getApplicationContext(), sAcc, sDom,
                sUA, mSendSimplified, mFeatureSendToCustomerServer, screenRecording);

        mSendLog.setObserver(mSendLogObserver);

        if(mSendSimplified)
        {
            // Try to get user and domain names from provisioning user name
            String customerUser = settings.getStr(ESetting.ProvisioningUsername);
            String customerDomain = "";
            // An empty provisioning user name leaves the stored LogCustomerUser and
            // LogCustomerDomain settings untouched, so earlier values are used below.
            if(customerUser.length() != 0)
            {
                String userAndDomain[] = customerUser.split("@");
                // A name with no "@" splits into one part, so the domain is stored as empty. With
                // two or more "@", only the text between the first and second one becomes the
                // domain.
                if(userAndDomain.length > 1)
                {
                    customerDomain = userAndDomain[1];
                }
                settings.set(ESetting.LogCustomerUser, customerUser);
                settings.set(ESetting.LogCustomerDomain, customerDomain);
            }

            String postURL = settings.getStr(ESetting.LogCustomerPostUrl);
            // User and domain are read back from settings, so they come from either the values
            // just written or the values stored earlier.
            customerDomain = settings.getStr(ESetting.LogCustomerDomain);
            customerUser = settings.getStr(ESetting.LogCustomerUser);
            String userName = settings.getStr(ESetting.LogCustomerPostUsername);
            String password = settings.getStr(ESetting.LogCustomerPostPassword);
            mSendLog.setParams4SimplifiedLog(postURL, customerDomain, customerUser, userName, password);
        }

        //Close log files to ensure all buffers are flushed to file before sending
        com.lanvino.common.util.Log.closeFile();
        com.lanvino.common.util.Log.closeSimplifiedFile();

        mSendLog.sendLog();

        // The progress text is reset to "preparing" for every new send, because a previous send
        // may have left the "sending" text.
        mProgressMessage = getString(R.string.msgPreparingLogProgressNew);
        mState = ESendLogState.Progress;
        firePresenterEvent(Events.REFRESH);
    }

    public void cancelSendLog()
    {
        // Does nothing before the first sendLog. The state change, if there is one, arrives
        // through the observer and not here.
        if(mSendLog != null)
        {
            mSendLog.cancel();
        }
    }

    public void finish()
    {
        // Neither mRefId nor mSendLog is cleared, and no REFRESH is fired, so the screen is not
        // redrawn by this call.
        mState = ESendLogState.Confirmation;
        mMessage = getString(R.string.msgSendingLogNew);
        mProgressMessage = getString(R.string.msgPreparingLogProgressNew);
    }

    public boolean canPreviewScreenRecording()
    {
        // When the feature setting is off, ScreenRecorder is never touched. Otherwise it is
        // initialized again on every call.
        if(!getSettings().getBool(ESetting.FeatureScreenRecording))
            return false;

        ScreenRecorder.initialize(getContext());
        return ScreenRecorder.canPreviewRecording();
    }

    public enum ESendLogState
    {
        Confirmation,
        Progress,
        Canceled,
        Error,
        Success;
    }

    public enum Events implements IPresenterEventTypeEnum
    {
        REFRESH;
    }
}
