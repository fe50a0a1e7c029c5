/*
 * Callback that carries an account's new EAccountStatus together with the raw SDK report.
 * Observers can then show the response code and reason text beside the mapped status.
 */
package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.EAccountStatus;

/**
 * Told when the registration status of an account changes.
 */
public interface IRegStatusObserver {

    void onRegStatusChanged(Account account, EAccountStatus status, SdkRegInfo sdkRegInfo);

    /** What the SDK reported with the change: its status, the response code and the reason text. */
    class SdkRegInfo {
        /**
         * Plain public final fields with no getters, so an instance cannot change after
         * construction.
         */
        public final int sdkStatus;
        public final int reasonCode;
        public final String reasonText;

        public SdkRegInfo(int sdkStatus, int reasonCode, String reasonText) {
            this.sdkStatus = sdkStatus;
            this.reasonCode = reasonCode;
            this.reasonText = reasonText;
        }
    }
}
