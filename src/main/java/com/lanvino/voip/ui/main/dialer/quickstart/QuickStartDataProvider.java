/*
 * Builds the list of quick-start menu entries for the dialer and serves it by position through the
 * simple data provider interface. refresh rebuilds the whole list. Custom items from the branding
 * settings come first. Built-in items follow, chosen by getAvailableQuickStartItems from the
 * primary account's registration and settings, the phone controller's call state and flags, the
 * collaboration controller, and the network type through getCallingMode. The accessors all share
 * the one list field, so a position is valid only below the count produced by the latest refresh.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class QuickStartDataProvider implements ISimpleDataProvider<IconizedListItem> {
    private static final String TAG = "QuickStartDataProvider";

    /**
     * Each built-in item carries a string resource for its title and a drawable id for its icon.
     * CallBack and PrefixCall carry 0 as the icon id, the same value given to custom items whose
     * icon name has no mapping.
     */
    public enum EQuickStartItem {
        StartCollabConference(R.string.tCollab_CreateNewConference, R.drawable.quickmenu_startconf),
        ScheduleCollabConference(R.string.tCollab_ScheduleConference, R.drawable.quickmenu_conference_schedule),
        CopyConferenceLinkToClipboard(R.string.tCollab_CopyConferenceLinkToClipboard, R.drawable.qickmenu_copylink),
        VoiceMail(R.string.tVoiceMail, R.drawable.btn_dialpad_voice_mail),
        CallGrabber(R.string.tCallGrabberItem, R.drawable.icon_callgrabber),
        PushToCell(R.string.tPushToCellItem, R.drawable.icon_pushcell),
        PushToVoip(R.string.tPushToVoIPItem, R.drawable.icon_callvoip),
        MeetMe(R.string.tMeetMeConferenceItem, R.drawable.ic_meet),
        PullCall(R.string.tPullCall, R.drawable.icon_pushcell),
        CallBack(R.string.tCallBack, 0),
        PrefixCall(R.string.tPrefixCall, 0);

        private int mStringId;
        private int mIconId;

        EQuickStartItem(int stringId, int iconId) {
            this.mStringId = stringId;
            this.mIconId = iconId;
        }

        public int getStringId() { return mStringId; }

        public int getIconId() { return mIconId; }
    }

    private final QuickStartCustomItemsProvider mQuickStartCustomItemsProvider;
    private List<IconizedListItem> mQuickStartItemList = new ArrayList<>();
    private final PhoneController mPhoneController;
    private final CollaborationController mCollaborationController;
    private final NetworkModule mNetworkModule;

    /**
     * The constructor fills the list right away through refresh, so the provider has items before
     * anyone subscribes. The custom-items provider reads its settings from the shared graph, not
     * from these parameters.
     */
    public QuickStartDataProvider(@NonNull Context context,
                                  NetworkModule networkModule,
                                  CollaborationController collaborationController,
                                  PhoneController phoneController) {
        mNetworkModule = networkModule;
        mCollaborationController = collaborationController;
        mPhoneController = phoneController;
        mQuickStartCustomItemsProvider = new QuickStartCustomItemsProvider(BriaGraph.INSTANCE.getSettings());
        refresh(context);
    }

    @Override
    public int getItemsCount() {
        return mQuickStartItemList != null ? mQuickStartItemList.size() : 0;
    }

    @Override
    public IconizedListItem getItemAt(int position) {
        // The position must lie below getItemsCount(); List.get throws IndexOutOfBoundsException
        // otherwise.
        return mQuickStartItemList.get(position);
    }

    @Override
    public void clean() {
        mQuickStartItemList.clear();
    }

    public void destroy() {
        clean();
    }

    public void refresh(@NonNull Context cntx) {
        // Clearing first makes each refresh rebuild the list instead of appending, so repeated
        // refreshes do not duplicate entries.
        mQuickStartItemList.clear();
        for (CustomQuickStartMenuItem itm : mQuickStartCustomItemsProvider.getCustomQuickStartItems()) {
            // An icon name with no mapping gives null, which is stored as icon id 0.
            Integer iconId = QuickStartCustomItemIconMap.INSTANCE.mapStringToId(itm.icon);
            mQuickStartItemList.add(new IconizedListItem(itm, itm.displayText, iconId == null ? 0 : iconId, null));
        }
        List<EQuickStartItem> availableItems = getAvailableQuickStartItems();
        if (availableItems.isEmpty()) {
            return;
        }
        for (EQuickStartItem i : availableItems) {
            final String itemTitle = cntx.getString(i.getStringId());
            mQuickStartItemList.add(new IconizedListItem(i, itemTitle, i.getIconId(), null));
        }
    }

    /**
     * The order of additions is the display order after the custom items: MeetMe, then the
     * call-transfer item, PullCall, CallBack, PrefixCall, the collaboration items, and finally
     * VoiceMail, which is added in every case.
     */
    private List<EQuickStartItem> getAvailableQuickStartItems() {
        final ArrayList<EQuickStartItem> result = new ArrayList<>();

        final int callCount = mPhoneController.getCallCount();
        final boolean pushedToCell = mPhoneController.isPushedToCell();
        final boolean isOutgoingCallAvailable = mPhoneController.isVoIPOutgoingCallAvailable();

        // These defaults hide the account-dependent items when there is no registered primary
        // account. A callingMode of -1 fails every "> 0" test and never equals 2.
        boolean callGrabberEnabled = false;
        boolean meetMeConferenceEnabled = false;
        boolean grabCallEnabled = false;
        boolean pushToCellEnabled = false;
        int callingMode = -1;
        final Account primaryAccount = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();

        if (primaryAccount != null && primaryAccount.getState() == ERegistrationState.Registered) {
            callGrabberEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
            meetMeConferenceEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccEnableMeetMeConference);
            grabCallEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
            pushToCellEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccEnablePushToCell);
            callingMode = getCallingMode(primaryAccount);
        } else {
            Log.w(TAG, "Primary account is null or not registered!");
        }

        // MeetMe needs the account flag, outgoing VoIP, and a calling mode that is positive but
        // not 2. Mode 1 passes, while modes 2 and -1 do not. primaryAccount cannot be null here,
        // because meetMeConferenceEnabled is true only when the account was read above.
        if (meetMeConferenceEnabled && isOutgoingCallAvailable && isMeetMeConfAllowed(callingMode)) {
            result.add(EQuickStartItem.MeetMe);
            Log.d(TAG, "meet-me-conference Uri: " + primaryAccount.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri));
            Log.d(TAG, "meet-me-conference access code set: " + !TextUtils.isEmpty(primaryAccount.getStr(EAccountSetting.GenbandAccMeetMeAccessCode)));
        }

        // With no calls and the call pushed to cell, PushToVoip needs grab-call, outgoing VoIP and
        // a positive mode. Otherwise CallGrabber needs its flag together with either outgoing VoIP
        // and a positive mode, or mode 2 whatever the outgoing state. For example, mode 2 with
        // outgoing unavailable still shows CallGrabber.
        if (callCount == 0) {
            if (pushedToCell) {
                if (grabCallEnabled && isOutgoingCallAvailable && callingMode > 0) {
                    result.add(EQuickStartItem.PushToVoip);
                } else {
                    Log.w(TAG, "PushToVoIP is not available. Can not move back to VoIP!");
                }
            } else if (callGrabberEnabled && ((isOutgoingCallAvailable && callingMode > 0) || callingMode == 2)) {
                result.add(EQuickStartItem.CallGrabber);
            }
        } else if (callCount >= 1) {
            if (pushToCellEnabled) {
                result.add(EQuickStartItem.PushToCell);
            }
        }

        // PullCall needs the controller flag, the account flag and a non-empty hand-off number.
        // Unlike the items above, it does not need the account to be registered.
        if (mPhoneController.isPullCallEnabled() && primaryAccount != null) {
            if (primaryAccount.getBool(EAccountSetting.PullCallEnabled) &&
                    !TextUtils.isEmpty(primaryAccount.getStr(EAccountSetting.HandOffNumber))) {
                result.add(EQuickStartItem.PullCall);
            }
        }

        if (mPhoneController.isCallbackEnabled()) {
            result.add(EQuickStartItem.CallBack);
        }

        if (mPhoneController.isPrefixCallingEnabled()){
            result.add(EQuickStartItem.PrefixCall);
        }

        // StartCollabConference is hidden only while a conference call exists and the monitored
        // conference is missing or hosted locally. The schedule and copy-link items are added
        // whenever collaboration is available.
        if (mCollaborationController.isCollabAvailable()) {
            SimpleVccsConference monitoredConference = mCollaborationController.getMonitoredConference();
            if (mCollaborationController.hasConferenceCall()) {
                if (monitoredConference != null && !monitoredConference.isHost()) {
                    result.add(EQuickStartItem.StartCollabConference);
                }
            } else {
                result.add(EQuickStartItem.StartCollabConference);
            }
            result.add(EQuickStartItem.ScheduleCollabConference);
            result.add(EQuickStartItem.CopyConferenceLinkToClipboard);
        }

        result.add(EQuickStartItem.VoiceMail);
        return result;
    }

    /**
     * On Wi-Fi the mode is 1, unless the account enables a per-account Wi-Fi calling mode; then
     * the stored value is used. Any other connection type reads the mobile-data mode. Wi-Fi with
     * that setting off gives 1, which satisfies both the MeetMe and the CallGrabber tests.
     */
    private int getCallingMode(Account primaryAccount) {
        int callingMode;
        INetworkObserver.ENetworkType connectionType = mNetworkModule.getConnectionType();

        boolean enableWifiCM;
        if (connectionType == INetworkObserver.ENetworkType.WIFI) {
            callingMode = 1;
            enableWifiCM = primaryAccount.getBool(EAccountSetting.GenbandAccEnableWifiCM);
            if (enableWifiCM) {
                callingMode = primaryAccount.getInt(EAccountSetting.GenbandAccWifiCallingMode);
            }
        } else {
            callingMode = primaryAccount.getInt(EAccountSetting.GenbandMobileDataCallingMode);
        }

        return callingMode;
    }

    /**
     * Mode 1 gives true; modes 2, 0 and -1 give false.
     */
    private boolean isMeetMeConfAllowed(int callingMode) {
        return callingMode > 0 && callingMode != 2;
    }

}
