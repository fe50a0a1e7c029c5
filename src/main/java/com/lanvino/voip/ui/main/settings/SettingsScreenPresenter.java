/*
 * Builds the ordered list of entries shown on a settings screen and hands it to the view through a
 * data provider that reads under a lock. onCreate creates the list and subscribes to settings
 * changes, service-message updates, remote-sync state and errors, and dev-mode changes. Each of
 * these sources, and onSubscribe, calls refreshSettingsItemList. That method recomputes the
 * visible entries from feature flags, the GUI visibility map, the licence type and controller
 * state, rebuilds the list under mItemListSyncObj, then fires ITEM_LIST_CHANGED. onDestroy
 * detaches and disposes the same sources, and the public helpers supply URLs, names and logout
 * behaviour to the view.
 */
package com.lanvino.voip.ui.main.settings;

import android.annotation.SuppressLint;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule;
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.CustomWebTab;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.voip.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both a settings observer and a service-message observer, so it can rebuild the list when
 * forwarding, GUI visibility or announcement state changes.
 */
public class SettingsScreenPresenter extends AbstractPresenter implements ISettingsObserver, SsmController.IObserver {

    /**
     * Fired after every rebuild, outside the list lock, so the view can re-read the data provider.
     */
    public enum Events implements IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED

    }

    /**
     * Each constant pairs a string resource with a drawable. Declaration order is not display
     * order; getVisibleItems decides which constants appear and in what sequence.
     */
    public enum ESettingsListItem {
        Accounts(R.string.tAccounts, R.drawable.more_accounts),
        Preferences(R.string.tPreferences, R.drawable.more_preferences),
        Advanced(R.string.tAdvancedSettings, R.drawable.more_settings),
        CollabSettings(R.string.tCollabConferenceSettings, R.drawable.more_confsettings),
        Help(R.string.tHelp, R.drawable.more_help),
        About(R.string.tAboutApp, R.drawable.more_about),
        Share(R.string.tSocialMediaShareTitle, R.drawable.more_share),
        ExtraItem(R.string.tExtraSettingsItemOne, R.drawable.more_about),
        HelpDesk(R.string.tSupportService, R.drawable.more_helpdesk),
        Logout(R.string.tLogoutButton, R.drawable.more_signout),
        Premium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
        Developer(R.string.tDeveloperOptions, R.drawable.ic_developer_mode),

        //call management items
        Dnd(R.string.call_management_DoNotDisturb, R.drawable.icon_rmr_dnd_normal),
        Fwd(R.string.call_management_CallForwarding, R.drawable.icon_rmr_forward_normal),
        Rmn(R.string.call_management_RingMyNumbers, R.drawable.icon_rmr_ringnumbers_normal),
        Blocked(R.string.call_management_BlockNumbers, R.drawable.more_about),
        E911(R.string.call_management_911,R.drawable.more_e911),
        Broadworks(R.string.tBroadWorks,R.drawable.more_broadband),
        Announcements(R.string.tAnnouncements,R.drawable.ic_announcements),//feature ssm
        UpdateEmergencyAddress(R.string.tUpdateEmergencyAddress,R.drawable.more_address);


        private int mStringId;
        private int mIconId;

        ESettingsListItem(int aStringId, int aIconId) {
            mStringId = aStringId;
            mIconId = aIconId;
        }

        public int getStringId() {
            return mStringId;
        }

        public int getIconId() {
            return mIconId;
        }
    }

    /**
     * Null until onCreate runs; getItemsCount reports 0 while it is null.
     */
    private List<IconizedListItem> mItemList;
    /**
     * Guards mItemList between rebuilds and provider reads. The sync-state subscription has no
     * observeOn, so a rebuild may run on whatever thread emits.
     */
    private final Object mItemListSyncObj = new Object();
    /**
     * Each call takes the lock on its own, so a rebuild can run between getItemsCount and
     * getItemAt; a position is only valid against the size seen in the same snapshot.
     */
    private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {

        @Override
        public int getItemsCount() {
            synchronized (mItemListSyncObj) { //lock out all changes to mItemList
                return (mItemList != null ? mItemList.size() : 0);
            }
        }

        @Override
        public IconizedListItem getItemAt(int position) {
            synchronized (mItemListSyncObj) { //lock out all changes to mItemList
                return mItemList.get(position);
            }
        }

        @Override
        public void clean() {
            synchronized (mItemListSyncObj) { //lock out all changes to mItemList
                mItemList.clear();
            }
        }
    };

    private Disposable syncDisposable;

    /**
     * These getters look up the shared object graph on every call, so the presenter caches no
     * controller references.
     */
    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private SsmController getSsmController() {
        return BriaGraph.INSTANCE.getSsmController();
    }

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }

    private BillingCtrl getBillingCtrl() {
        return BriaGraph.INSTANCE.getBillingCtrl();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    private RemoteDebugController getRemoteDebugController() {
        return BriaGraph.INSTANCE.getRemoteDebugController();
    }

    private RemoteSyncMessagesModule getMessageSync() {
        return BriaGraph.INSTANCE.getRemoteSyncMessages();
    }

    private RemoteSyncCallLogModule getCallLogSync() {
        return BriaGraph.INSTANCE.getRemoteSyncCallLog();
    }

    /**
     * The same three settings are checked again in onSettingsChanged, so registering a new one
     * here has no effect unless that check is widened too.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.GuiVisibilities,
            ESetting.ForwardCalls,
            ESetting.ForwardToNumber);


    private Disposable mDevModeDisposable;


    @SuppressLint("RxSubscribeOnError")
    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        mItemList = new LinkedList<IconizedListItem>();
        // Both observers are attached weakly and are detached again in onDestroy.
        getSettings().attachWeakObserver(this, mObservedSettings);
        getSsmController().getObservable().attachWeakObserver(this);
        // The Accounts badge depends on sync connectivity, so any state or error emission from
        // either sync module triggers a full rebuild. Under Rx merge rules, an onError from the
        // merged stream ends this subscription, and the handler below only swallows it.
        syncDisposable =
                Observable.merge(
                        getMessageSync().getState(), getMessageSync().getError(),
                        getCallLogSync().getState(), getCallLogSync().getError()
                ).subscribe((synState) -> {
                    refreshSettingsItemList();
                }, e -> {
                    // errors are ignored
                });

        // Dev-mode changes add or remove the Developer and possibly Premium entries. The callback
        // is moved to the main thread before it rebuilds the list.
        mDevModeDisposable = ClientConfig.get().getDevModeObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devModeChanged -> {
                    refreshSettingsItemList();
                });
    }

    @Override
    @MainThread
    public void onDestroy() {
        // Unsubscribes everything registered in onCreate, so no callback rebuilds the list after
        // the presenter is gone.
        dispose(mDevModeDisposable);
        getSsmController().getObservable().detachObserver(this);
        getSettings().detachObserver(this);
        syncDisposable.dispose();
        super.onDestroy();
    }


    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // A freshly attached view gets a current list immediately instead of waiting for the next
        // change event.
        refreshSettingsItemList();
    }

    public ISimpleDataProvider<IconizedListItem> getSettingsItemListDataProvider() {
        return mItemDataProvider;
    }

    private void refreshSettingsItemList() {
        // Computed before the lock is taken, so controller and settings queries don't run while
        // readers are blocked.
        List<ESettingsListItem> visibleItems = getVisibleItems();
        synchronized (mItemListSyncObj) { //lock out all changes to mItemList
            mItemList.clear();

            // Custom web tabs always come before the standard entries. They are sorted by index
            // and capped at three, so tabs with indexes 5, 1, 3, 2 yield the tabs at 1, 2 and 3.
            if (getSettings().getBool(ESetting.FeatureCustomWebTabs)) {
                List<CustomWebTab> tabs = getSettings().getList(ESetting.CustomWebTabs, CustomWebTab.class);
                if (tabs != null) {
                    tabs = ListUtils.sortedBy(tabs, v -> v.index);
                    tabs = ListUtils.take(tabs, 3);
                    for (CustomWebTab tab : tabs) {
                        int iconId = 0;
                        // Android's getIdentifier returns 0 when no drawable with that name exists
                        // in the app package, so an unknown icon name ends up with the same id, 0,
                        // as an empty one.
                        if (!TextUtils.isEmpty(tab.icon))
                            iconId = getContext().getResources().getIdentifier(tab.icon, "drawable", getContext().getPackageName());
                        // The tab object itself is stored as the item's tag, letting a click
                        // handler tell tabs from ESettingsListItem entries; tabs never carry a
                        // badge.
                        mItemList.add(new IconizedListItem(tab, tab.title, iconId, null));
                    }
                }
            }
            for (ESettingsListItem itemType : visibleItems) {
                String itemName = LocalString.getBrandedString(getContext(), getString(itemType.getStringId()));
                // When subscription licensing is enabled, the Premium entry keeps its icon but is
                // relabelled with the subscription string.
                if (itemType == ESettingsListItem.Premium
                        && getBillingCtrl().isSubscriptionLicensingEnabled()) {
                    itemName = LocalString.getBrandedString(getContext(), getString(R.string.tSubscription));
                }
                if (itemType == ESettingsListItem.ExtraItem) {
                    // The ExtraItem label comes straight from the WebName setting and replaces the
                    // branded resource string computed above.
                    itemName = getSettings().getStr(ESetting.WebName);
                }
                IconizedListItem.BadgeInfo badge = getBadge(itemType);
                mItemList.add(new IconizedListItem(itemType, itemName, itemType.getIconId(), badge));
            }
        }
        firePresenterEvent(Events.ITEM_LIST_CHANGED);
    }

    private List<ESettingsListItem> getVisibleItems() {
        // An element absent from this map returns null, which is not Hidden, so every check below
        // treats a missing entry as visible.
        Map<EGuiElement, EGuiVisibility> visMap = ClientConfig.get().getGuiVisibilities();

        List<ESettingsListItem> visibleItems = new ArrayList<ESettingsListItem>();
        // ExtraItem comes first among the standard entries, but only when the web-tab feature is
        // on and a URL is configured.
        if (getSettings().getBool(ESetting.FeatureShowWebTab) && !TextUtils.isEmpty(getSettings().getStr(ESetting.WebUrl))) {
            visibleItems.add(ESettingsListItem.ExtraItem);
        }

        if (visMap.get(EGuiElement.Accounts) != EGuiVisibility.Hidden) {
            visibleItems.add(ESettingsListItem.Accounts);
        }

        if (visMap.get(EGuiElement.UserPrefsScreen) != EGuiVisibility.Hidden) {
            visibleItems.add(ESettingsListItem.Preferences);
        }

        if (visMap.get(EGuiElement.AdvancedSettingsGlobalScreen) != EGuiVisibility.Hidden) {
            visibleItems.add(ESettingsListItem.Advanced);
        }

        if (getCollaborationController().isCollabAvailable()) {
            visibleItems.add(ESettingsListItem.CollabSettings);
        }

        if (BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled()) {
            visibleItems.add(ESettingsListItem.Broadworks);
        }

        // Premium is offered only for the free and store licence types. Billing must be available,
        // and debug mode overrides a Hidden visibility for it.
        switch (LicenseUtil.getAppBaseLicenseType(getContext())) {
            case eFree:
            case eAndroidMarket:
                if (BillingUtils.isBillingAvailable() &&
                    (ClientConfig.get().isDebugMode() || visMap.get(EGuiElement.PremiumFeatures) != EGuiVisibility.Hidden)) {
                    visibleItems.add(ESettingsListItem.Premium);
                }
                break;
            default:
                break;
        }
        
        //call management
        if( getSettings().getBool(ESetting.FeatureRogersCallManagement)){
            // A single feature flag controls all four call-management entries, so they appear or
            // disappear together.
            visibleItems.add(ESettingsListItem.Dnd);
            visibleItems.add(ESettingsListItem.Fwd);
            visibleItems.add(ESettingsListItem.Rmn);
            visibleItems.add(ESettingsListItem.Blocked);
        }
        
        if( getSettings().getBool(ESetting.FeatureRogersE911Address)){
            visibleItems.add(ESettingsListItem.E911);
        }

        // Help needs three things at once: the hide-help flag must be off, the map must not mark
        // it Hidden, and web help must be enabled.
        if(!getSettings().getBool(ESetting.FeatureHideHelpScreen) &&  visMap.get(EGuiElement.Help) != EGuiVisibility.Hidden) {
            if (getSettings().getBool(ESetting.FeatureWebHelp)){
                visibleItems.add(ESettingsListItem.Help);
            }
        }

        if (getSettings().getBool(ESetting.FeatureWifiOnlyRegistration)) {
            visibleItems.add(ESettingsListItem.UpdateEmergencyAddress);
        }

        if (getRemoteDebugController().remoteDebugEnabled()) {
            visibleItems.add(ESettingsListItem.HelpDesk);
        }

        // About is the one entry added unconditionally, so the list is never empty after onCreate.
        visibleItems.add(ESettingsListItem.About);

        if (getSettings().getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)){
            visibleItems.add(ESettingsListItem.Logout);
        }

        // Announcements need both the service-message feature and at least one available
        // announcement.
        if(getSsmController().areSimplifiedServiceMessagesEnabled()

              //announcements visible only if at least one is available
              && getSsmController().isAnnouncementAvailable()
                ){
            visibleItems.add(ESettingsListItem.Announcements);
        }
        if(ClientConfig.get().isDebugMode()) {
            // Added last, so it always appears at the bottom when debug mode is on.
            visibleItems.add(ESettingsListItem.Developer);
        }

        return visibleItems;
    }

    /**
     * Only Accounts, Preferences and Announcements can carry a badge; every other entry falls
     * through to null.
     */
    private IconizedListItem.BadgeInfo getBadge(ESettingsListItem itemType) {
        if (itemType == ESettingsListItem.Accounts)
        {
            if ( getSettings().getBool(ESetting.FeatureRemoteSync))
            {
                // Evaluates to false when no message-sync accounts are enabled, so a disconnected
                // state only shows a badge if sync is actually in use.
                boolean messageSyncIndicator =
                        getMessageSync().enabledSyncAccountsPresent() ?
                                !getMessageSync().areAllAccountsConnected() : false;
                // Call-log connectivity counts only when call-history sync is turned on in
                // settings.
                boolean callLogSyncIndicator =
                        getSettings().getBool(ESetting.UseCallHistoryStrettoSync) ?
                                !getCallLogSync().areAllAccountsConnected() : false;
                if ( messageSyncIndicator || callLogSyncIndicator)
                    return new IconizedListItem.BadgeInfo(R.drawable.ic_tab_im_sync_indicator, null);
            }
            return null;
        }
        else if (itemType == ESettingsListItem.Preferences) {
            if (getSettings().getBool(ESetting.ForwardCalls)) {
                if (!TextUtils.isEmpty(getSettings().getStr(ESetting.ForwardToNumber))) {
                    // The badge shows the short forwarding text, and only when forwarding is on
                    // and a target number is set; forwarding with an empty number gets no badge.
                    return new IconizedListItem.BadgeInfo(-1, getString(R.string.tForwardCallsShort));
                }
            }
        } else if  (itemType == ESettingsListItem.Announcements)
        {
            //show "!" sign if announcement not read
            if( !getSsmController().isAnnouncementRead())
            {
                // The unread marker stays until the controller reports the announcement as read,
                // and the next SSM update refresh then removes it.
                return new IconizedListItem.BadgeInfo( -1, "!" );
            }
        }
        
        return null;
    }

    public String getExtraItemUrl() {
        // Every literal "loginusername" in the URL is replaced by the provisioning username before
        // branding. For example, "...?user=loginusername" with username "u123" becomes
        // "...?user=u123".
        String url = getSettings().getStr(ESetting.WebUrl).replace("loginusername", getSettings().getStr(ESetting.ProvisioningUsername));
        return LocalString.getBrandedString(getContext(), url);
    }

    public String getExtraItemName() {
        return getSettings().getStr(ESetting.WebName);
    }

    //gives current announcement link
    public String getSsmLink(){
        return getSsmController().getCurrentAnnouncementLink();
    }

    public boolean showLogoutWarning() {
        // True while at least one call exists, so the view can warn that logging out affects
        // active calls.
        return getPhoneCtrl().getCallCount() > 0;
    }

    public void logout() {
        // Does nothing unless provisioning is enabled. The stored password is cleared and
        // committed before logOut runs, so it is already empty when provisioning logs out.
        if (getSettings().getBool(ESetting.FeatureProvisioning)) {
            if (getSettings().getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
                Settings.Transaction t = getSettings().startTransaction();
                t.set(ESetting.ProvisioningPassword, "");
                t.commitUpdates();
            }
            getProvisioning().logOut();
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChanges) {
        // Repeats the observed-settings filter, so a callback for any other setting does not
        // rebuild the list.
        if (aChanges.contains(ESetting.GuiVisibilities) || aChanges.contains(ESetting.ForwardCalls) || aChanges.contains(ESetting.ForwardToNumber)){
            refreshSettingsItemList();
        }
    }

    //refresh the list (and the announcement badge) when an announcement is updated
    @Override
    public void onSsmUpdate(SsmUpdate aUpdate){
        // Updates with any other id leave the list untouched, including the unread-announcement
        // badge.
        if(aUpdate.getSsmId() == 0 ) { //announcement updated
            refreshSettingsItemList();
        }
    }


    public String getUpdateEmergencyAddressUrl() {
        // Returns the branded form of the configured emergency-address URL, with no username
        // substitution, unlike getExtraItemUrl.
        return LocalString.getBrandedString(getContext(), getSettings().getStr(ESetting.UpdateEmergencyAddressUrl));
    }
}
