/*
 * Follows which remote users watch the local SIP user's presence through a watcher-info
 * subscription, and turns changes in that list into Genband buddy requests. Registration-channel
 * callbacks start the subscription when a qualifying SIP account registers and stop it when the
 * account unregisters. The SDK then delivers notifications to onIncomingWatcherInfo, which
 * compares them with mActiveWatcherMap and adds or removes BuddyRequests. acceptSubscription and
 * rejectSubscription look the watcher up in that same map and answer through the current
 * mSipWatcherInfo, so they rely on a subscription having been started. One instance lives in a
 * static field; the first getInstance call that has arguments creates it and registers it as an
 * accounts state observer.
 */
package com.lanvino.common.sdkwrapper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest;
import com.lanvino.common.controller.im.SplittedAddress;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.FriendUtils;
import com.rendator.sdk.SipWatcherInfo;
import com.rendator.sdk.SipWatcherInfoApi;
import com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler;
import com.rendator.sdk.pb.nano.Watcherinfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PresenceWatcherSubsClient implements SipWatcherInfoSubscriptionHandler, IAccountsStateObserver {
    private static final String LOG_TAG = "PresenceWatcherSubsClient";
    // Constants used for WatcherInfo events
    public static final String WATCHER_INFO_EVENT_APPROVED = "approved";
    public static final String WATCHER_INFO_EVENT_DEACTIVATED = "deactivated";
    public static final String WATCHER_INFO_EVENT_GIVEUP = "giveup";
    public static final String WATCHER_INFO_EVENT_PROBATION = "probation";
    public static final String WATCHER_INFO_EVENT_REJECTED = "rejected";
    public static final String WATCHER_INFO_EVENT_SUBSCRIBE = "subscribe";
    public static final String WATCHER_INFO_EVENT_TIMEOUT = "timeout";
    //Constants used in the WatcherInfo state
    public static final String WATCHER_INFO_STATE_ACTIVE = "active";
    public static final String WATCHER_INFO_STATE_PENDING = "pending";
    public static final String WATCHER_INFO_STATE_TERMINATED = "terminated";
    //SingleTon
    private static PresenceWatcherSubsClient mInstance;
    private final BuddyRequests mBuddyRequests;
    //--Member Variables--
    private SipWatcherInfo mSipWatcherInfo;
    Watcherinfo.WatcherList mActiveWatcherList = null;
    /**
     * Known watchers keyed by watcherURI. The map is replaced whole when a subscription starts and
     * when a full list arrives, and edited entry by entry for partial lists.
     */
    Map<String, Watcherinfo.Watcher> mActiveWatcherMap = new ConcurrentHashMap<String, Watcherinfo.Watcher>();
    private SipWatcherInfoApi sipWatcherInfoApi;
    /**
     * Held weakly: getStackManager returns null once the stack manager is collected, and
     * startPresenceWatcherSubscription then returns false.
     */
    private WeakReference<SipStackManager> mStackManagerRef;

    private PresenceWatcherSubsClient(SipStackManager stackManager, IAccounts accounts, BuddyRequests buddyRequest) {
        this.mStackManagerRef = new WeakReference<>(stackManager);
        mBuddyRequests = buddyRequest;
        accounts.attachStateObserver(this);
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static PresenceWatcherSubsClient getInstance(SipStackManager stackManager, IAccounts accounts, BuddyRequests buddyRequest) {
        if (mInstance == null) {
            mInstance = new PresenceWatcherSubsClient(stackManager, accounts, buddyRequest);
        }
        return mInstance;
    }

    @Nullable
    private SipStackManager getStackManager() {
        return mStackManagerRef == null ? null : mStackManagerRef.get();
    }

    /**
     * Returns null until the three-argument getInstance has run.
     */
    public static PresenceWatcherSubsClient getInstance() {
        return mInstance;
    }

    /**
     * Returns false only when the stack manager is gone or the SDK has no watcher-info API for the
     * account; an account that is not registered, or a registered non-SIP account, returns true
     * without subscribing.
     */
    public boolean startPresenceWatcherSubscription(Account acc) {
        if (getStackManager() == null) {
            return false;
        }
        Log.d(LOG_TAG, "startPresenceWatcherSubscription");
        if (acc.getState() == ERegistrationState.Registered) {
            if (acc.getType() != EAccountType.Sip) {
                return true;
            }
            // Ends any earlier subscription first, because mSipWatcherInfo and the handler
            // registration track one subscription at a time.
            stopPresenceWatcherSubscription();
            sipWatcherInfoApi = SipWatcherInfoApi.get(acc.getSdkSipAccount());
            if (sipWatcherInfoApi == null) {
                return false;
            }
            // Registers this object for the callbacks below before the subscription is created and
            // started.
            sipWatcherInfoApi.addHandler(this);

            final int subId = sipWatcherInfoApi.createSubscription();
            mSipWatcherInfo = sipWatcherInfoApi.getWatcherInfo(subId);
            Watcherinfo.WatcherInfoEventSubscriptionSettings subscriptionSettings = new Watcherinfo.WatcherInfoEventSubscriptionSettings();
            subscriptionSettings.eow = true;
            // The subscription expires after 3600 seconds, that is one hour.
            subscriptionSettings.expiresSeconds = 3600;
            mSipWatcherInfo.applySubscriptionSettings(subscriptionSettings);
            String userUri = FriendUtils.addPrefixSipToUri(acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain));
            Log.d(LOG_TAG, "startPresenceWatcherSubscription, Subscribing PWA for account " + acc.getNickname() + " user : " + userUri);
            mSipWatcherInfo.addParticipant(userUri);
            mSipWatcherInfo.start();

            mActiveWatcherList = new Watcherinfo.WatcherList();
            // Resets the watcher state, so the first full list from the new subscription is
            // compared with an empty map and every watcher in it counts as new.
            mActiveWatcherMap = new ConcurrentHashMap<String, Watcherinfo.Watcher>();
        }

        return true;
    }

    /**
     * Always returns true, and does nothing if no subscription was started. It ends the
     * subscription and removes the handler but leaves mSipWatcherInfo and mActiveWatcherMap as
     * they are.
     */
    public boolean stopPresenceWatcherSubscription() {
        Log.d(LOG_TAG, "stopPresenceWatcherSubscription");
        if (mSipWatcherInfo != null && sipWatcherInfoApi != null) {
            Log.d(LOG_TAG, "Unsubscribe PWA");
            mSipWatcherInfo.end();
            sipWatcherInfoApi.removeHandler(this);
        }

        return true;
    }

    @Override
    public void onNewSubscription(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.NewSubscriptionEvent newSubscriptionEvent) {
        Log.d(LOG_TAG, "onNewSubscription");
    }

    @Override
    public void onSubscriptionEnded(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent subscriptionEndedEvent) {
        Log.d(LOG_TAG, "onSubscriptionEnded");
    }

    /**
     * Sorts the watchers in a notification into pending, removed and changed lists, updates
     * mActiveWatcherMap, and then applies those lists to the buddy requests in that order.
     */
    @Override
    public void onIncomingWatcherInfo(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent incomingWatcherInfoEvent) {
        Log.d(LOG_TAG, "onIncomingWatcherInfo");
        List<Watcherinfo.Watcher> listOfPendingWatches = new ArrayList<Watcherinfo.Watcher>();
        List<Watcherinfo.Watcher> listOfRemovedWatches = new ArrayList<Watcherinfo.Watcher>();
        List<Watcherinfo.Watcher> listOfChangesWatches = new ArrayList<Watcherinfo.Watcher>();
        Map<String, Watcherinfo.Watcher> newWatcherMap = new ConcurrentHashMap<String, Watcherinfo.Watcher>();

        Watcherinfo.WatcherList watcherList = null;
        String sstate = "";
        Account acc = null;

        // A missing part of the event, such as a null field or an empty watcherLists array, is
        // caught here and leaves acc null, so the method returns early. Only the first watcher
        // list is read.
        try {
            watcherList = incomingWatcherInfoEvent.watcherInfoEventState.watcherInformation.watcherLists[0];
            sstate = incomingWatcherInfoEvent.watcherInfoEventState.watcherInformation.state;
            if (watcherList != null && watcherList.resource != null) {
                // The owning account is found by the domain of the list's resource URI.
                acc = getAccountFromUri(watcherList.resource);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "WatcherList not found!");
        }

        if (acc == null) {
            Log.d(LOG_TAG, "Unexpected case account not found");
            return;
        }

        // Keys the incoming watchers by URI; if a URI appears twice, the later watcher wins.
        if (watcherList.watchers.length != 0) {
            for (Watcherinfo.Watcher watcher : watcherList.watchers) {
                newWatcherMap.put(watcher.watcherURI, watcher);
            }
        }

        // A full list replaces everything known. Example: the active map holds {a, b} and the new
        // list holds {b, c}; c is new and is queued if its status is pending, a is removed, and b
        // is queued as changed only if its status differs.
        if (sstate.equals("full")) {
            Log.d(LOG_TAG, "Full Watcher List Arrived!");
            Set<String> watcherSet = new HashSet<String>();

            watcherSet.addAll(newWatcherMap.keySet());
            watcherSet.addAll(mActiveWatcherMap.keySet());

            for (String watcherKey : watcherSet) {
                if (newWatcherMap.containsKey(watcherKey) && !mActiveWatcherMap.containsKey(watcherKey)) {
                    Watcherinfo.Watcher watcher = newWatcherMap.get(watcherKey);
                    // A new watcher becomes a buddy request only when its status is pending.
                    if (watcher.status.equals(WATCHER_INFO_STATE_PENDING))
                        listOfPendingWatches.add(watcher);

                    Log.d(LOG_TAG, "New Buddy Request: " + watcherKey);
                } else if (!newWatcherMap.containsKey(watcherKey) && mActiveWatcherMap.containsKey(watcherKey)) {
                    Log.d(LOG_TAG, "Removed Buddy Request: " + watcherKey);
                    listOfRemovedWatches.add(mActiveWatcherMap.get(watcherKey));
                } else if (newWatcherMap.containsKey(watcherKey) && mActiveWatcherMap.containsKey(watcherKey)) {
                    Watcherinfo.Watcher newWatcher = newWatcherMap.get(watcherKey);
                    Watcherinfo.Watcher activeWatcher = mActiveWatcherMap.get(watcherKey);
                    if (!newWatcher.status.equals(activeWatcher.status))
                        listOfChangesWatches.add(newWatcher);
                }

            }

            // The new map is swapped in only after the comparison, which needs the old map.
            mActiveWatcherMap = newWatcherMap;
        } else if (sstate.equals("partial")) {
            Log.d(LOG_TAG, "Partial Watcher List Arrived!");
            for (Watcherinfo.Watcher watcher : newWatcherMap.values()) {
                Log.d(LOG_TAG, "Watcher: " + watcher.watcherURI + " Event: " + watcher.event);
                switch (watcher.event) {
                    case WATCHER_INFO_EVENT_APPROVED:
                    case WATCHER_INFO_EVENT_DEACTIVATED:
                    case WATCHER_INFO_EVENT_GIVEUP:
                    case WATCHER_INFO_EVENT_PROBATION:
                    case WATCHER_INFO_EVENT_REJECTED:
                    case WATCHER_INFO_EVENT_TIMEOUT:
                        if (mActiveWatcherMap.containsKey(watcher.watcherURI)) {
                            listOfRemovedWatches.add(mActiveWatcherMap.get(watcher.watcherURI));
                            mActiveWatcherMap.remove(watcher.watcherURI);
                        }
                        break;
                    case WATCHER_INFO_EVENT_SUBSCRIBE:
                        if (!mActiveWatcherMap.containsKey(watcher.watcherURI)) {
                            mActiveWatcherMap.put(watcher.watcherURI, watcher);

                            if (watcher.status.equals(WATCHER_INFO_STATE_PENDING)) {
                                listOfPendingWatches.add(watcher);
                            }
                        }
                        break;
                }
            }
        }

        // Each pending watcher becomes a Genband buddy request unless one already exists for its
        // URI. The countdown passes true only on the final add: with three pending watchers and no
        // existing requests, the calls get false, false, true.
        int numberOfPending = listOfPendingWatches.size();
        if (numberOfPending > 0) {
            for (Watcherinfo.Watcher watcher : listOfPendingWatches) {
                if (buddyRequestExists(watcher.watcherURI))
                    continue;

                String from = watcher.watcherURI;
                String displayName = watcher.displayName;

                // An empty display name falls back to the user name taken from the watcher's full
                // address.
                if (TextUtils.isEmpty(displayName)) {
                    displayName = FriendUtils.getUserNameFromFullAddress(from);
                    Log.i(LOG_TAG, "onIncomingWatcher display name:" + displayName);
                }

                String accNickname = acc.getNickname();
                BuddyRequest buddyRequest = new BuddyRequest(from, displayName, accNickname, IBuddyRequest.EBuddyRequestType.Genband, true);

                if (--numberOfPending > 0) {
                    mBuddyRequests.addNewBuddyRequest(buddyRequest, false);
                } else { // last one to save
                    mBuddyRequests.addNewBuddyRequest(buddyRequest, true);
                }
            }
        }

        // Removed watchers drop their matching request, if there is one.
        if (listOfRemovedWatches.size() > 0) {
            for (Watcherinfo.Watcher watcher : listOfRemovedWatches) {
                if (buddyRequestExists(watcher.watcherURI)) {
                    BuddyRequest br = getBuddyRequestByUri(watcher.watcherURI);
                    if (br != null)
                        mBuddyRequests.removeRequestFromList(br);
                }
            }
        }

        // Changed watchers come only from full lists, and only when their status text differs from
        // the stored one.
        if (listOfChangesWatches.size() > 0) {
            for (Watcherinfo.Watcher watcher : listOfChangesWatches) {
                if (buddyRequestExists(watcher.watcherURI)) {
                    // Only watchers whose new status is not pending drop their request. For
                    // example, a watcher stored as pending that now arrives as active is removed,
                    // while one that now arrives as pending is kept.
                    if (!watcher.status.equals(WATCHER_INFO_STATE_PENDING)) {
                        BuddyRequest br = getBuddyRequestByUri(watcher.watcherURI);
                        if (br != null)
                            mBuddyRequests.removeRequestFromList(br);
                    }
                }
            }
        }
    }

    /**
     * True only when the URI, matched exactly, is in the current map and its stored status is
     * pending.
     */
    public boolean isBuddyPendingAuthorization(String userUri) {
        if (mActiveWatcherMap.containsKey(userUri)) {
            Watcherinfo.Watcher watcher = mActiveWatcherMap.get(userUri);
            if (watcher.status.equals(WATCHER_INFO_STATE_PENDING))
                return true;
        }
        return false;
    }

    /**
     * Does nothing if remoteUserUri is not in the map. The stored watcher is edited in place
     * (status active, event approved), so isBuddyPendingAuthorization turns false for it at once.
     * The state sent through mSipWatcherInfo holds just that one watcher.
     */
    public void acceptSubscription(String localUserUri, String remoteUserUri) {
        Watcherinfo.Watcher watcherToAccept = null;

        if (mActiveWatcherMap.containsKey(remoteUserUri)) {
            watcherToAccept = mActiveWatcherMap.get(remoteUserUri);
        }

        if (watcherToAccept != null) {
            watcherToAccept.status = WATCHER_INFO_STATE_ACTIVE;

            Watcherinfo.WatcherInfoEventState stateToAccept = new Watcherinfo.WatcherInfoEventState();
            stateToAccept.eventPackage = "presence.winfo";
            stateToAccept.expiresTimeMs = 3600;
            stateToAccept.mimeType = "application";
            stateToAccept.mimeSubType = "watcherinfo+xml";

            Watcherinfo.WatcherList wl = new Watcherinfo.WatcherList();
            wl.watchers = new Watcherinfo.Watcher[1];
            watcherToAccept.event = WATCHER_INFO_EVENT_APPROVED;
            wl.watchers[0] = watcherToAccept;
            // The resource is the local user's URI with the SIP prefix added.
            wl.resource = FriendUtils.addPrefixSipToUri(localUserUri);
            wl.package_ = "presence";

            stateToAccept.watcherInformation = new Watcherinfo.WatcherInformation();
            stateToAccept.watcherInformation.state = WATCHER_INFO_STATE_ACTIVE;
            stateToAccept.watcherInformation.eow = true;
            stateToAccept.watcherInformation.watcherLists = new Watcherinfo.WatcherList[1];
            stateToAccept.watcherInformation.watcherLists[0] = wl;

            mSipWatcherInfo.accept(stateToAccept);
        }
    }

    /**
     * Works like acceptSubscription but sets status terminated and event rejected, sets no
     * resource on the list, and also sends through mSipWatcherInfo.accept. Does nothing for an
     * unknown URI.
     */
    public void rejectSubscription(String remotereUserUri) {
        Watcherinfo.Watcher watcherToReject = null;

        if (mActiveWatcherMap.containsKey(remotereUserUri)) {
            watcherToReject = mActiveWatcherMap.get(remotereUserUri);
        }

        if (watcherToReject != null) {
            watcherToReject.status = WATCHER_INFO_STATE_TERMINATED;

            Watcherinfo.WatcherInfoEventState stateToReject = new Watcherinfo.WatcherInfoEventState();
            stateToReject.eventPackage = "presence.winfo";
            stateToReject.expiresTimeMs = 3600;
            stateToReject.mimeType = "application";
            stateToReject.mimeSubType = "watcherinfo+xml";

            Watcherinfo.WatcherList wl = new Watcherinfo.WatcherList();
            wl.watchers = new Watcherinfo.Watcher[1];
            watcherToReject.event = WATCHER_INFO_EVENT_REJECTED;
            wl.watchers[0] = watcherToReject;
            wl.package_ = "presence";

            stateToReject.watcherInformation = new Watcherinfo.WatcherInformation();
            stateToReject.watcherInformation.state = WATCHER_INFO_STATE_ACTIVE;
            stateToReject.watcherInformation.eow = true;
            stateToReject.watcherInformation.watcherLists = new Watcherinfo.WatcherList[1];
            stateToReject.watcherInformation.watcherLists[0] = wl;

            mSipWatcherInfo.accept(stateToReject);
        }
    }

    /**
     * Linear scan of the Genband buddy requests, comparing URIs exactly.
     */
    private boolean buddyRequestExists(String buddyUri) {
        List<BuddyRequest> listOfActiveBuddyRequests = mBuddyRequests.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);
        for (BuddyRequest request : listOfActiveBuddyRequests) {
            if (request.getUri().equals(buddyUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as buddyRequestExists, but returns the first matching request, or null.
     */
    private BuddyRequest getBuddyRequestByUri(String buddyUri) {
        List<BuddyRequest> listOfActiveBuddyRequests = mBuddyRequests.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);
        for (BuddyRequest request : listOfActiveBuddyRequests) {
            if (request.getUri().equals(buddyUri)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Matches by domain alone and returns the first account whose Domain setting equals the URI's
     * domain, so two accounts on one domain both resolve to the first listed. A URI with no domain
     * gives null. Reads the accounts from BriaGraph, not from the IAccounts passed to the
     * constructor.
     */
    private Account getAccountFromUri(String uri) {
        SplittedAddress splittedToAddress = new SplittedAddress(uri);
        if (splittedToAddress.hasDomain()) {
            String domain = splittedToAddress.Domain;
            for (Account acc : BriaGraph.INSTANCE.getAccounts().getAccounts()) {
                if (TextUtils.equals(acc.getStr(EAccountSetting.Domain), domain)) {
                    return acc;
                }
            }
        }
        return null;
    }

    @Override
    public void onSubscriptionStateChanged(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent subscriptionStateChangedEvent) {
        Log.d(LOG_TAG, "onSubscriptionStateChanged");
    }

    @Override
    public void onNotifyWatcherInfoSuccess(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent notifyWatcherInfoSuccessEvent) {
        Log.d(LOG_TAG, "onNotifyWatcherInfoSuccess");
    }

    @Override
    public void onNotifyWatcherInfoFailure(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoFailureEvent notifyWatcherInfoFailureEvent) {
        Log.d(LOG_TAG, "onNotifyWatcherInfoFailure");
    }

    @Override
    public void onError(SipWatcherInfo sipWatcherInfo, Watcherinfo.WatcherInfoEvents.ErrorEvent errorEvent) {
        Log.d(LOG_TAG, "onError");
    }

    /**
     * Acts only on SIP-channel changes for SIP accounts that have both presence watcher and
     * personal address book enabled and a non-empty nickname. It goes by the account's overall
     * state, not by the state argument; states other than Registered and Unregistered leave the
     * subscription as it is.
     */
    @Override
    public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId regId,
                                      @NonNull IRegistrationChannelState state) {
        if (account.getType() != EAccountType.Sip || regId.getChannel() != ERegistrationChannel.Sip) {
            return;
        }

        if (!account.getBool(EAccountSetting.GenbandAccEnablePresenceWatcher) || !account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook) ||
                TextUtils.isEmpty(account.getNickname())) {
            return;
        }

        if (account.getState() == ERegistrationState.Registered) {
            startPresenceWatcherSubscription(account);
        } else if (account.getState() == ERegistrationState.Unregistered) {
            stopPresenceWatcherSubscription();
        }
    }

    /**
     * Registration is handled through onChannelStateChanged, so this callback does nothing.
     */
    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
    }
}
