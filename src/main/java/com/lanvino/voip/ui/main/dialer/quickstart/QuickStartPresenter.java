/*
 * Drives the dialer's quick-start menu. It creates the data provider in onCreate, rebuilds the
 * list on each subscribe and signals ITEM_LIST_CHANGED, then runs whichever item the user picks.
 * Built-in items go through executeQuickStartItem, which first handles CallBack and PrefixCall,
 * then dispatches to the phone or collaboration controller and reports the outcome in an
 * EXECUTION_FINISHED bundle. Custom items place a call to their code and report in the same way.
 * The number given to setPhoneNumber is what the call-back and prefix paths dial, so it has to be
 * set before they run.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.R;

import io.reactivex.disposables.Disposable;

public class QuickStartPresenter extends AbstractPresenter {
    private static final String TAG = "QuickStartPresenter";

    private String mPhoneNumber;
    /**
     * Created in onCreate; getQuickStartItemDataProvider returns null before that.
     */
    private QuickStartDataProvider mQuickStartDataProvider;
    /**
     * Holds the latest invite-URL subscription. Each schedule or copy request disposes the
     * previous one, so only the newest request can fire its event.
     */
    private Disposable mInviteDisposable;

    /**
     * These getters look up the shared graph on every call instead of caching the controllers.
     */
    private ISettingsReader<ESetting> getSettings() { return BriaGraph.INSTANCE.getSettings(); }
    private IAccounts getAccounts() { return BriaGraph.INSTANCE.getAccounts(); }
    private NetworkModule getNetworkModule() { return BriaGraph.INSTANCE.getNetworkModule(); }
    private CollaborationController getCollaborationController() { return BriaGraph.INSTANCE.getCollaborationController(); }
    private PhoneController getPhoneCtrl() { return BriaGraph.INSTANCE.getPhoneCtrl(); }

    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();
        mQuickStartDataProvider = new QuickStartDataProvider(getContext(), getNetworkModule(),
                getCollaborationController(), getPhoneCtrl());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public ISimpleDataProvider<IconizedListItem> getQuickStartItemDataProvider(){
        return mQuickStartDataProvider;
    }


    public void setPhoneNumber(@NonNull String input){
        mPhoneNumber = input;
    }

    @MainThread
    @Override
    protected void onSubscribe() {
        super.onSubscribe();
        // Refreshing on every subscribe makes the items reflect the current call and account state
        // each time the view attaches.
        refreshItemList();
    }

    private void refreshItemList() {
        mQuickStartDataProvider.refresh(getContext());
        firePresenterEvent(Events.ITEM_LIST_CHANGED);
    }

    private boolean processDial() {

        final boolean stripDashes = getSettings().getBool(ESetting.StripDash);
        final boolean usePhoneFormatting = getSettings().getBool(ESetting.FeaturePhoneNumberFormatting);

        // Normalizes the stored number according to the formatting and strip-dash settings before
        // it is validated.
        String phoneNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(mPhoneNumber, usePhoneFormatting, stripDashes);

        // check if it is a valid user name or phone number
        final boolean isUsernameValid = Validator.isValidUserName(phoneNumber);
        final boolean isPhoneNumberValid = Validator.isValidPhoneNumber(phoneNumber);
        // The text is dialed when it is valid as either a username or a phone number. Otherwise
        // false is returned with no notification, and executeQuickStartItem then logs the item as
        // not handled and fires no result event.
        if (isUsernameValid || isPhoneNumberValid) {

            boolean isSuccess = getPhoneCtrl().prefixCall(phoneNumber,"", null);
            if (!isSuccess) {
                final BriaError lastError = getPhoneCtrl().getLastError();
                final String appName = Utils.Build.getApplicationName(getContext());
                // The failure notification carries the app name and the controller's last error
                // description, or the generic unknown-error text when there is no last error.
                String defaultText = lastError != null ? lastError.getDescription() : getString(R.string.tUnknownError);
                firePresenterEvent(Events.NOTIFICATION, new String[]{appName, defaultText});
            } else {
                if (getSettings().getBool(ESetting.FeatureGenband)){
                    final int code = getPhoneCtrl().getGenbandSpecificCallCode();
                    // When the call code is 100 or 101, a call-in-progress wait notice is fired.
                    // The call still counts as a success.
                    if (code == 100 || code == 101){
                        firePresenterEvent(Events.NOTIFICATION,
                                new String[]{Utils.Build.getApplicationName(getContext()),
                                        getString(R.string.tCallInProgressWait)});
                    }
                }
            }
            return isSuccess;
        }
        return false;
    }

    /**
     * Always reports success, so the CallBack item goes on to the switch and reports its result
     * from there.
     */
    public boolean callBack() {
        getPhoneCtrl().callBack(mPhoneNumber);
        return true;
    }

    public boolean prefixCall(){
        return processDial();
    }

    public void executeCustomQuickStartItem(CustomQuickStartMenuItem menuItem) {
        // With no primary account, no call is placed and success is reported. A failed call with
        // no last error also leaves errorMessage null and reports success.
        final Account primaryAccount = getAccounts().getPrimaryAccount();
        String errorMessage = null;
        if (primaryAccount != null &&
                !getPhoneCtrl().call(menuItem.code, primaryAccount.getNickname(), menuItem.displayText, CallData.ECallType.Generic)) {
            if (getPhoneCtrl().getLastError() != null) {
                errorMessage = getPhoneCtrl().getLastError().getDescription();
            }
        }
        Bundle extras = new Bundle();
        if (errorMessage != null) {
            Log.e(TAG, "Quick Start failed for item " + menuItem);
            // These are the same bundle keys that executeQuickStartItem uses, so the view reads
            // both results the same way.
            extras.putBoolean("KEY_QUICK_START_RESULT", false);
            extras.putString("KEY_ERROR_TITLE", Utils.Build.getApplicationName(getContext()));
            extras.putString("KEY_ERROR_MESSAGE", errorMessage);
        } else {
            extras.putBoolean("KEY_QUICK_START_RESULT", true);
        }
        firePresenterEvent(Events.EXECUTION_FINISHED, extras);
    }

    public void executeQuickStartItem(final QuickStartDataProvider.EQuickStartItem item) {

        // Only CallBack and PrefixCall can turn this false. In that case the method returns early
        // and fires no EXECUTION_FINISHED event.
        boolean isExecuted = true;
        if (item == QuickStartDataProvider.EQuickStartItem.CallBack){
            isExecuted = callBack();
        } else if (item == QuickStartDataProvider.EQuickStartItem.PrefixCall){
            isExecuted = prefixCall();
        }

        if (!isExecuted){
            Log.e(TAG, "QuickStartItem " + item + " not handled");
            return;
        }

        String errorMessage = null;
        // The title stays "Error" unless the PullCall case replaces it.
        String errorTitle = "Error";
        boolean callGrabberEnabled = false;
        boolean meetMeConferenceEnabled = false;
        final Account primaryAccount = getAccounts().getPrimaryAccount();

        // The flags are read again at execution time. An item listed while the account was
        // registered does nothing once it is not: CallGrabber then places no call and still
        // reports success.
        if (primaryAccount != null && primaryAccount.getState() == ERegistrationState.Registered) {
            callGrabberEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
            meetMeConferenceEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccEnableMeetMeConference);
        }
        boolean isOutgoingCallAvailable = getPhoneCtrl().isVoIPOutgoingCallAvailable();

        switch (item) {
            case VoiceMail:
                // callVoiceMail returns an error text or null. With no primary account nothing is
                // dialed and success is reported.
                if (primaryAccount != null) {
                    errorMessage = getPhoneCtrl().callVoiceMail(primaryAccount.getNickname());
                }
                break;
            case PullCall:
                if (primaryAccount == null || !getPhoneCtrl().pullCall(primaryAccount.getNickname())) {
                    errorMessage = getString(R.string.tPullCallFailed);
                    errorTitle = getString(R.string.tPullCall);
                }
                break;
            case CallGrabber:
                if (callGrabberEnabled) {
                    // primaryAccount is non-null here, because callGrabberEnabled is true only
                    // after the account was read.
                    errorMessage = getPhoneCtrl().callGrabber(primaryAccount.getNickname(), isOutgoingCallAvailable);
                }
                break;
            case PushToCell:
                // Without a primary account an empty nickname is passed. A false result becomes a
                // fixed error message.
                boolean isSet = getPhoneCtrl().pushToCell(primaryAccount != null ? primaryAccount.getNickname() : "");
                if (!isSet) {
                    errorMessage = "Failed to place Cell Call!";
                }
                break;
            case PushToVoip:
                errorMessage = getPhoneCtrl().pushToVoIP(primaryAccount != null ? primaryAccount.getNickname() : "");
                break;
            case MeetMe:
                if (meetMeConferenceEnabled) {
                    errorMessage = getPhoneCtrl().meetMeConference(primaryAccount.getNickname());
                }
                break;
            case StartCollabConference:
                // No result is checked here, so this item always reports success.
                getCollaborationController().startCollaboration(null);
                break;
            case ScheduleCollabConference:
                if(mInviteDisposable != null)
                    mInviteDisposable.dispose();
                // The invite arrives asynchronously as CALENDAR_INFO_READY with its text form.
                // EXECUTION_FINISHED with success fires at once, before the invite arrives, and a
                // failure is only logged.
                mInviteDisposable = getCollaborationController()
                        .rx()
                        .getInviteUrl()
                        .subscribe(
                                invite -> firePresenterEvent(Events.CALENDAR_INFO_READY, invite.getTextInvite()),
                                e -> android.util.Log.e(TAG, "ScheduleCollabConference: ", e)
                        );
                break;
            case CopyConferenceLinkToClipboard:
                if(mInviteDisposable != null)
                    mInviteDisposable.dispose();
                // Works like the schedule case, but delivers only the invite URL, through
                // COPY_VCCS_URL_READY.
                mInviteDisposable = getCollaborationController()
                        .rx()
                        .getInviteUrl()
                        .subscribe(
                                invite -> firePresenterEvent(Events.COPY_VCCS_URL_READY, invite.getUrl()),
                                e -> android.util.Log.e(TAG, "CopyConferenceLinkToClipboard: ", e)
                        );
                break;
            // CallBack and PrefixCall also reach the switch after their own handling and need no
            // further action.
            case CallBack:
            case PrefixCall:
                break;
            default:
                // Every current item has a case, so this runs only for an item added without one.
                // Debug builds throw; other builds log and then report success.
                String msg = "Unknown QuickStart item: " + item;
                if (ClientConfig.get().isDebugMode()) {
                    throw new RuntimeException(msg);
                } else {
                    Log.w(TAG, msg);
                }
        }

        // The result is success exactly when no case set errorMessage.
        final Bundle extras = new Bundle(4);
        if (errorMessage != null) {
            Log.e(TAG, "Quick Start failed for item " + item);
            extras.putBoolean("KEY_QUICK_START_RESULT", false);
            extras.putString("KEY_ERROR_TITLE", errorTitle);
            extras.putString("KEY_ERROR_MESSAGE", errorMessage);
        } else {
            extras.putBoolean("KEY_QUICK_START_RESULT", true);
        }
        firePresenterEvent(Events.EXECUTION_FINISHED, extras);
    }

    public boolean hasConference() {
        return getCollaborationController().hasConferenceCall();
    }

    public void startCollabAsHost() {
        // Starts a collaboration the same way as the StartCollabConference item, but fires no
        // EXECUTION_FINISHED event.
        getCollaborationController().startCollaboration(null);
    }

    /**
     * Payloads: NOTIFICATION carries a [title, text] array, EXECUTION_FINISHED a result bundle,
     * CALENDAR_INFO_READY the text invite, and COPY_VCCS_URL_READY the conference URL.
     */
    public enum Events implements IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        NOTIFICATION,
        EXECUTION_FINISHED,
        CALENDAR_INFO_READY,
        COPY_VCCS_URL_READY
    }
}
