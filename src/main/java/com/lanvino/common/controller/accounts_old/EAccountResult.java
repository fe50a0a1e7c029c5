/*
 * Success, and one failure reason for each check that can stop a create, change, remove or enable
 * in IAccountsCtrlActions.
 */
package com.lanvino.common.controller.accounts_old;

/**
 * The outcome of a change the legacy accounts controller was asked for. A result may carry a
 * detail: the nickname of the account created, or the mandatory setting found empty.
 */
public enum EAccountResult {
    Success,
    NotFound,
    EmptyMandatoryField,
    NotUniqueUserDomain,
    MaxAccountsReached,
    LicenseCheckFailed,
    CallInProgress,
    CellDataNotEnabled,
    ImpsNotEnabled,
    BriaPushServiceFailedIPv6,
    BriaPushServiceFailedUDP,
    BriaPushServiceIncomingCallsDisabled,
    BriaPushServicePrivateIPv4;

    /**
     * Held on the enum constant itself, so every holder of that constant sees the detail last set
     * for it.
     */
    private Object mResultDetails;

    public void setResultDetails(Object details) {
        mResultDetails = details;
    }
}
