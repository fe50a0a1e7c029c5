/*
 * Base for per-account registration statecharts: it keeps the account, the owning RegManager and
 * the status observer, names the statechart after the account's Nickname setting, and declares
 * login, logout and abort for the subclasses. fireStatusChange wraps SDK status details in
 * SdkRegInfo and notifies the observer.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.content.Context;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.statecharts.Statechart;
import com.lanvino.common.util.statecharts.StatechartException;

public abstract class RegStatechartBase extends Statechart implements IRegCtrlActions {

    protected Account mAccount;
    protected RegManager mRegManager;

    protected IRegStatusObserver mObserver;

    public RegStatechartBase(@Nullable Context context, RegManager manager, Account account, IRegStatusObserver observer) throws StatechartException {
        super(context, account.getStr(EAccountSetting.Nickname), true);
        mRegManager = manager;
        mAccount = account;
        mObserver = observer;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Does nothing when the status or the observer is null; only the status, the reason code and
     * the text go into SdkRegInfo.
     */
    public void fireStatusChange(EAccountStatus eStatus, int iSdkStatus, int iSdkReason, int iSdkReasonCode, String sReasonText){
        IRegStatusObserver observer = mObserver;
        if (observer != null && eStatus!=null){
            observer.onRegStatusChanged(mAccount, eStatus, new IRegStatusObserver.SdkRegInfo(iSdkStatus, iSdkReasonCode, sReasonText));
        }
    }

    @Override
    public abstract boolean login(INetworkObserver.ENetworkType eType);
    @Override
    public abstract void logout();
    @Override
    public abstract void abort();
}
