/*
 * Builds the list of actions offered for one phone number (plain call, prefix call, video call,
 * SMS, transfer, callback) and carries out the one the user picks. The screen passes in the
 * number, contact name, contact type and account id through setConfiguration, which resolves the
 * account and rebuilds the list. The list is exposed through a data provider that reads the same
 * list the refresh fills. A chosen row is mapped back to its CallType and dispatched to the
 * matching action, which reports back to the screen through presenter events. A successful call is
 * remembered, so that resubscribing dismisses the dialog instead of rebuilding the list.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.DialerScreen;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhoneNumberActionsPresenter extends AbstractPresenter {
    /**
     * SHOW_INFO carries a message string as its data, while SHOW_DIALER and GO_TO_CHAT carry a
     * Bundle for the next screen.
     */
    public enum Events implements IPresenterEventTypeEnum {
        REFRESH_SCREEN,
        SHOW_INFO,
        SHOW_DIALER,
        DISMISS_DIALOG,
        GO_TO_CHAT
    }

    /**
     * Each value also serves as the id of its list row, which is how onActionSelected turns a
     * clicked position back into an action.
     */
    public enum CallType {
        TYPE_CALL,
        TYPE_PREFIX,
        TYPE_VIDEO,
        TYPE_TRANSFER,
        TYPE_SEND_SMS,
        TYPE_CALLBACK
    }

    @Nullable
    private String mContactDisplayName;
    @Nullable
    private Account mSelectedAccount;
    @Nullable
    private PhoneNumber mPhoneNumber;
    @Nullable
    private Contact.Type mContactType;
    /**
     * Rebuilt in place by refreshPhoneActionList, and the data provider reads this same list, so
     * the adapter sees the new rows once REFRESH_SCREEN is handled.
     */
    @NonNull
    private List<IconizedListItem> mItemList = new LinkedList<>();
    /**
     * Set only by call(). Nothing in this class resets it, so once it is true every later
     * subscribe dismisses the dialog.
     */
    private boolean mActionSuccess;

    @NonNull
    protected ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            return mItemList.size();
        }

        @Override
        public IconizedListItem getItemAt(int index) {
            return mItemList.get(index);
        }

        @Override
        public void clean() {
            mItemList.clear();
        }
    };

    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private VideoController getVideoController() {
        return BriaGraph.INSTANCE.getVideoController();
    }

    private LicenseController getLicenseController() {
        return BriaGraph.INSTANCE.getLicenseController();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    public PhoneNumberActionsPresenter() {
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // After a successful call, for example one handed to the dialer, the screen comes back
        // only to close rather than to show the list again.
        if (mActionSuccess) {
            firePresenterEvent(Events.DISMISS_DIALOG);
        } else {
            refreshPhoneActionList();
        }
    }

    public void setConfiguration(int accountID, @Nullable PhoneNumber phoneNumber,
            @Nullable String contactDisplayName, @Nullable Contact.Type contactType) {
        mPhoneNumber = phoneNumber;
        mContactDisplayName = contactDisplayName;
        mContactType = contactType;
        // The screen passes -1 when no account was given, so an unknown id falls back to the
        // primary account. mSelectedAccount can still end up null if there is no primary account.
        mSelectedAccount = getAccounts().getAccount(accountID);

        if (mSelectedAccount == null)
            mSelectedAccount = getAccounts().getPrimaryAccount();

        refreshPhoneActionList();
    }

    @NonNull
    public ISimpleDataProvider<IconizedListItem> getListDataProvider() {
        return mItemDataProvider;
    }

    @NonNull
    public String getActiveAccountName() {
        if (mSelectedAccount != null) {
            return getString(R.string.tActiveAccount, mSelectedAccount.getStr(EAccountSetting.AccountName));
        }

        return "";
    }

    public boolean isAccountPickerVisible() {
        // The change button is shown only when there is more than one active SIP account to choose
        // from.
        return getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP).size() > 1;
    }

    public void onActionSelected(int position) {
        // The position indexes the list as last built, in the order call, prefix, video, SMS,
        // transfer, callback, with disabled rows left out. For example, if plain calls are hidden
        // and prefix calling is on, position 0 is TYPE_PREFIX.
        CallType actionId = (CallType) mItemDataProvider.getItemAt(position).id;
        switch (actionId) {
            case TYPE_CALL:
            case TYPE_PREFIX:
            case TYPE_VIDEO:
                call(actionId);
                break;
            case TYPE_TRANSFER:
                transferCall();
                break;
            case TYPE_SEND_SMS:
                sendSMS();
                break;
            case TYPE_CALLBACK:
                callBack();
                break;
        }
    }

    private void refreshPhoneActionList() {
        // Without a number the old rows stay in place and no REFRESH_SCREEN is fired.
        if (mPhoneNumber == null) {
            return;
        }

        boolean showDomain = getSettings().getBool(ESetting.ShowUriDomain);
        String number = mPhoneNumber.getNumber(showDomain);

        // Clearing first keeps repeated refreshes, such as one after an account change, from
        // duplicating rows.
        mItemList.clear();
        if (isAudioCallAvailable()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_CALL, getString(R.string.tCallNumber) + " " + number,
                    R.drawable.ic_dialog_calls, null));
        }
        if (isPrefixCallEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_PREFIX, getString(R.string.tPrefixCall) + " " + number,
                    R.drawable.ic_dialog_calls, null));
        }
        if (isVideoCallEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_VIDEO, getString(R.string.tVideoNumber) + " " + number,
                    R.drawable.ic_dialog_video, null));
        }
        // SMS is offered either through the selected account itself or through an enabled SMS API
        // account; sendSMS may switch to the latter.
        if (isSendSMSEnabled() || isSmsApiAccountPresent()) {
            mItemList
                    .add(new IconizedListItem(CallType.TYPE_SEND_SMS, getString(R.string.tSendSms),
                            R.drawable.ic_dialog_sms, null));
        }
        if (isTransferCallEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_TRANSFER, getString(R.string.callTransferLog) + " " + number,
                    R.drawable.btn_transfer__comm_log_details, null));
        }
        if (isCallBackEnabled()) {
            mItemList.add(new IconizedListItem(CallType.TYPE_CALLBACK, getString(R.string.tCallBack) + " " + number,
                    R.drawable.ic_dialog_calls, null));
        }

        firePresenterEvent(Events.REFRESH_SCREEN);
    }

    private boolean isAudioCallAvailable() {
        boolean isVideoFeature = getLicenseController().checkFeature(EFeature.Video);
        boolean isVideoEnabled = getSettings().getBool(ESetting.VideoEnabled);
        // This checks the primary account, not mSelectedAccount. If video is licensed and enabled
        // and there is no primary account, the plain call row is hidden.
        Account acc = getAccounts().getPrimaryAccount();

        // available when video is not licensed or disabled,
        // or when the primary account has video off or doesn't always offer it
        return (
                !isVideoFeature || !isVideoEnabled || (acc != null &&
                        (!acc.getBool(EAccountSetting.VideoEnabled) ||
                                !acc.getBool(EAccountSetting.AlwaysOfferVideo)))
        );
    }

    private boolean isPrefixCallEnabled() {
        // Needs a selected account plus both the feature setting and the user setting for custom
        // prefix calling.
        return
                mSelectedAccount != null &&
                        getSettings().getBool(ESetting.FeatureCustomPrefixCalling) &&
                        getSettings().getBool(ESetting.CustomPrefixCallingEnabled);
    }

    private boolean isVideoCallEnabled() {
        return mSelectedAccount != null && getVideoController().isVideoEnabled(mSelectedAccount);
    }

    private boolean isSendSMSEnabled() {
        return mSelectedAccount != null && mSelectedAccount.getBool(EAccountSetting.IsSMS)
                && getSettings().getBool(ESetting.Sms);
    }

    private boolean isSmsApiAccountPresent() {
        List<Account> smsApiAccounts = getAccounts().getAccounts(
                (account) -> account.getType() == EAccountType.SmsApi && account.isEnabled()
        );
        // Only the first enabled SMS API account is checked for its IsSMS flag, and the global Sms
        // setting must also be on.
        return smsApiAccounts.size() > 0 && smsApiAccounts.get(0).getBool(EAccountSetting.IsSMS)
                && getSettings().getBool(ESetting.Sms);
    }

    private boolean isTransferCallEnabled() {
        boolean isGuiCallControlTransferButtonVisible =
                ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) != EGuiVisibility.Hidden;

        // Transfer is offered only when the transfer control is not hidden, there is exactly one
        // call, the phone is in call, and that call's account nickname matches the selected
        // account.
        if (isGuiCallControlTransferButtonVisible && getPhoneCtrl().getCallCount() == 1
                && getPhoneCtrl().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall) {
            CallData cd = getPhoneCtrl().getCallListCopy().get(0);
            if (mSelectedAccount != null && cd.getAccountNickname().equals(mSelectedAccount.getNickname())) {
                return true;
            }
        }

        return false;
    }

    private boolean isCallBackEnabled() {
        return getPhoneCtrl().isCallbackEnabled();
    }

    protected void call(@NonNull CallType actionId) {
        if (mPhoneNumber == null || mSelectedAccount == null)
            return;

        // Reads the number without the show-domain flag used for the row label. Sanitizing below
        // applies only to numbers that are not softphone, SIP or custom IM entries.
        String numberToDial = mPhoneNumber.getNumber();

        // SIP and IM addresses are dialed unchanged, everything else is sanitized
        if (mPhoneNumber.getSubType() != PhoneNumber.SOFTPHONE_CODE &&
                mPhoneNumber.getMainType() != PhoneNumber.MainType.SIP_ADDRESS &&
                mPhoneNumber.getMainType() != PhoneNumber.MainType.IM_CUSTOM) {
            numberToDial = Validator.getSanitizedPhoneNumber(numberToDial);
        }

        boolean confirmDialing;
        String accountNickname = mSelectedAccount.getNickname();

        // Only the three call types are handled here. Any other value leaves mActionSuccess at its
        // previous value.
        switch (actionId) {
            case TYPE_VIDEO:
                mActionSuccess = getPhoneCtrl().callVideo(numberToDial, accountNickname,
                        mContactDisplayName);
                break;
            case TYPE_PREFIX:
                mActionSuccess = getPhoneCtrl().prefixCall(numberToDial, accountNickname,
                        mContactDisplayName);
                break;
            case TYPE_CALL:
                confirmDialing = getSettings().getBool(ESetting.FeatureConfirmDialing);
                // if req: go to dialer screen then make call
                if (confirmDialing) {
                    Bundle bundle = new Bundle(1);
                    bundle.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), numberToDial);
                    firePresenterEvent(Events.SHOW_DIALER, bundle);
                    // Handing off to the dialer counts as success, so the dialog closes now and
                    // again on any later subscribe.
                    mActionSuccess = true;
                } else {
                    mActionSuccess = getPhoneCtrl().call(numberToDial, accountNickname,
                            mContactDisplayName, CallData.ECallType.Generic);
                }
                break;
            default:
                break;
        }

        // On failure the phone controller's last error is shown if there is one. Otherwise the
        // dialog stays open with no message.
        if (!mActionSuccess) {
            BriaError error = getPhoneCtrl().getLastError();
            if (error != null) {
                firePresenterEvent(Events.SHOW_INFO, error.getDescription());
            }
        } else {
            firePresenterEvent(Events.DISMISS_DIALOG);
        }
    }

    protected void callBack() {
        if (mPhoneNumber != null) {
            // The outcome is not checked and no event is fired, so the dialog stays open after a
            // callback request.
            getPhoneCtrl().callBack(mPhoneNumber.getNumber());
        }
    }

    protected void transferCall() {
        if (mPhoneNumber == null)
            return;

        // The dialog is closed before the transfer is tried, so a SHOW_INFO below appears after it
        // has closed. If the call count is not exactly 1, nothing more happens.
        firePresenterEvent(Events.DISMISS_DIALOG);
        // Falls back to an empty nickname when no account is selected.
        String accountNickname = mSelectedAccount != null ? mSelectedAccount.getNickname() : "";
        if (getPhoneCtrl().getCallCount() == 1) {
            CallData cd = getPhoneCtrl().getCallListCopy().get(0);
            if (cd.isTransferPossible()) {
                getPhoneCtrl().transfer(cd.getCallId(), mPhoneNumber.getNumber(), accountNickname, false);
            } else {
                firePresenterEvent(Events.SHOW_INFO, getString(R.string.tPhoneTabTransferNotPossible));
            }
        }
    }

    protected void sendSMS() {
        // With the SMS API feature on, the first enabled SMS API account with IsSMS replaces
        // mSelectedAccount. This also changes the account used by later actions and shown in the
        // account name until setConfiguration runs again.
        if (getSettings().getBool(ESetting.FeatureSMSApi)) {
            List<Account> smsApiAccounts = getAccounts().getAccounts(
                    (account) -> account.getType() == EAccountType.SmsApi &&
                            account.getBool(EAccountSetting.IsSMS) && account.isEnabled()
            );
            if (smsApiAccounts.size() > 0) {
                mSelectedAccount = smsApiAccounts.get(0);
            }
        }
        // Sending requires an account that is currently Registered, not merely selected.
        if (mSelectedAccount == null || mPhoneNumber == null ||
                mSelectedAccount.getState() != ERegistrationState.Registered) {

            // Shows the Wi-Fi message when Wi-Fi-only registration is on and the connection is not
            // Wi-Fi, and the generic SMS-accounts message otherwise. The text is empty when there
            // is no context.
            String toastText = getContext() != null ?
                    (getSettings().getBool(ESetting.FeatureWifiOnlyRegistration)
                            && BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI) ?
                            getContext().getString(R.string.tNotConnectedToWiFi) :
                            getContext().getString(R.string.tNoBuddiesToastAccountsSMS) :
                    "";
            firePresenterEvent(Events.SHOW_INFO, toastText);
        } else {
            String nickname = mSelectedAccount.getNickname();
            // Go to new conversation with provided Account & SMS Number
            Bundle bundle = new Bundle();
            // KEY_ACCOUNT, CONVERSATION_TYPE and SMS_NUMBERS travel with GO_TO_CHAT to the
            // conversation screen.
            bundle.putString("KEY_ACCOUNT", nickname);
            ArrayList<String> sendNumbers = new ArrayList<>();
            if (mSelectedAccount.getType() == EAccountType.SmsApi) {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.getTypeId());
            } else {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
            }
            String number = mPhoneNumber.getNumber();
            if (mSelectedAccount.getType() == EAccountType.SmsApi) {
                // The dial plan result is written back into the configured PhoneNumber object, so
                // getSanitizedSMSNumber works on the dial-planned form and later actions see the
                // changed number.
                number = DialPlanHelper.applyDialPlan(number, mSelectedAccount);
                mPhoneNumber.setNumber(number);
                sendNumbers.add(ImpsUtils.getSanitizedSMSNumber(mPhoneNumber, mSelectedAccount));
            } else {
                sendNumbers.add(ImpsUtils.getSanitizedSMSNumber(mPhoneNumber, mSelectedAccount));
            }
            bundle.putStringArrayList("SMS_NUMBERS", sendNumbers);
            firePresenterEvent(Events.GO_TO_CHAT, bundle);
        }
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
    }
}
