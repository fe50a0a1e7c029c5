/*
 * Collects usage events from the app and posts each one through the CpBIEventsApi SDK as a header
 * plus a list of name/value pairs. initializeBIEvent sets up a single lazily created instance: it
 * configures and enables the SDK and subscribes to account, setting and message streams. Nothing
 * is posted through the gated paths until the SDK's onServerInfo callback stores a druid and sets
 * mInitialized. Most report methods then check a gate, build a header with createHeader, add typed
 * pairs through the createBIPair overloads and pass both to post while holding the static
 * mBIEventLock. reportBIEvent queues bundles that arrive before that point, and closeBIEvent posts
 * CLBYE, destroys the SDK handle and disposes every Rx subscription.
 */
package com.lanvino.common.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.roomdb.ChatRepo;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.kotlin.ListUtils;
import com.rendator.sdk.CpBIEventsApi;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.CpBIEventsHandler;
import com.rendator.sdk.pb.Bievents;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BIAnalytics {

    public static final String DIAL_FROM_CALL_LOG_LISTING = "dial-from-CallLog-listing";
    /**
     * Codes accepted by reportProvisioningState.
     */
    public static final int PROVISIONING_LOGGED_IN = 0;
    public static final int PROVISIONING_LOGGED_OUT = 1;
    public static final int PROVISIONING_ERROR = 2;

    private final static String TAG = "BIAnalytics";
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Fixed context and group numbers that createHeader writes into every event header.
     */
    private static final int BIEVENT_CONTEXT = 1000;
    private static final int BIEVENT_GROUP = 2000;
    /**
     * Static lock held around each header-and-post sequence, the pending queue and the PiP start
     * time.
     */
    private static final Object mBIEventLock = new Object();

    /**
     * Set only by onServerInfo and cleared by closeBIEvent. While it is false, report methods
     * return early, or queue in the case of reportBIEvent. Several gates read it outside the lock.
     */
    private boolean mInitialized;

    private Settings mSettings;
    private IAccounts mAccounts;
    private Context mContext;
    private IImData mImData;
    private ChatRepo mChatRepo;
    private CallLogApi mCallLogApi;
    private ContactsApi mContactsApi;
    private Buddies mBuddies;
    private XmppBuddies mXmppBuddies;
    private FavoritesApi mFavoritesApi;
    private OwnPresenceManager mOwnPresenceManager;

    /**
     * Id handed back by the server in onServerInfo. It is empty until then and again after
     * closeBIEvent, and reportBIEvent treats an empty value as not ready.
     */
    private String mDruid = "";
    /**
     * Handle returned by Create and passed to every later SDK call: configure, purge, enable,
     * post, disable and destroy.
     */
    private int mBIEventHandle;
    private CpBIEventsApi mBIEventApi;
    private static final String STATE_INACTIVE = "INACTIVE";
    private static final String STATE_ACTIVE = "ACTIVE";
    /**
     * Holds the two message subscriptions and every CLPNG timer, so closeBIEvent can stop all of
     * them with one dispose.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    private BIAnalytics() {
    }

    /**
     * Returns the one shared instance, which is created the first time LazyHolder is touched.
     */
    public static BIAnalytics get() {
        return LazyHolder.mInstance;
    }

    /********
     * Class to ensure lazy, thread-safe initialization of Singleton
     */
    private static class LazyHolder {
        static final BIAnalytics mInstance = new BIAnalytics();
    }

    /**
     * Static entry point that forwards every dependency to the singleton. It must run before any
     * report method, because those methods read mSettings, which is assigned only here.
     */
    public static void initializeBIEvent(Context context, SipPhoneAndroid phone, final Settings settings
                                         , IAccounts accounts, IImData imData, ChatRepo chatRepo, CallLogApi callLogApi
                                         , Buddies buddies, ContactsApi contactsApi,XmppBuddies xmppBuddies, FavoritesApi favoritesApi, OwnPresenceManager ownPresenceManager) {
        get().doInitialize(context, phone, settings, accounts, imData, chatRepo, callLogApi, buddies, contactsApi,xmppBuddies,favoritesApi, ownPresenceManager);
    }

    /**
     * The collaborators are stored before the feature check, so they are kept even when business
     * intelligence is off. In that case the method returns before any SDK object exists,
     * mInitialized stays false, and every report path returns early.
     */
    private void doInitialize(Context ctx, SipPhoneAndroid phone, final Settings settings, IAccounts accounts, IImData imData, ChatRepo chatRepo, CallLogApi callLogApi, Buddies buddies, ContactsApi contactsApi,XmppBuddies xmppBuddies, FavoritesApi favoritesApi, OwnPresenceManager ownPresenceManager) {
        mContext = ctx;
        mAccounts = accounts;
        mImData = imData;
        mChatRepo = chatRepo;
        mCallLogApi = callLogApi;
        mBuddies = buddies;
        mContactsApi = contactsApi;
        mXmppBuddies = xmppBuddies;
        mFavoritesApi = favoritesApi;
        mOwnPresenceManager = ownPresenceManager;

        // mSettings is assigned inside the lock, so the configuration and subscriptions below
        // happen as one step with respect to other locked callers.
        synchronized (mBIEventLock) {
            mSettings = settings;
            if (!mSettings.getBool(ESetting.FeatureBusinessIntel)) {
                return;
            }
            // Create yields the handle, and the handler is registered before Enable. onServerInfo
            // on that handler is the only place that later sets mInitialized.
            mBIEventApi = CpBIEventsApi.get(phone);
            mBIEventHandle = mBIEventApi.Create();
            mBIEventApi.addHandler(mBiEventHandler);

            // The server URL and credentials come from settings. The HTTP auth and user name
            // fields are filled with empty strings, and the SDK cache lives in the app's private
            // files directory.
            Bievents.BIEventsSettings bs = new Bievents.BIEventsSettings();
            bs.setServerLocationURL(mSettings.getStr(ESetting.BIServerUrl));
            bs.setAuthUser(mSettings.getStr(ESetting.BIUsername));
            bs.setAuthPass(mSettings.getStr(ESetting.BIPassword));
            bs.setHttpAuthUser("");
            bs.setHttpAuthPasswd("");
            bs.setStrettoUserNameOrID("");
            String absDir = mContext.getFilesDir().getAbsolutePath();
            bs.setCacheDirectory(absDir);
            mBIEventApi.ConfigureSettings(mBIEventHandle, bs);

            // Clears anything the SDK cached for this handle before it is enabled.
            mBIEventApi.PurgeCache(mBIEventHandle);
            mBIEventApi.Enable(mBIEventHandle);

            // Only changes to these two settings reach mSettingsObserver, which posts opt-in
            // status events for them.
            EnumSet<ESetting> settingSet = EnumSet.of(ESetting.ShareAnonymousUsageData, ESetting.EnableBiometricAuthentication);
            mSettings.attachWeakObserver(mSettingsObserver, settingSet);
            mAccounts.attachChangeObserver(mAccountsChangeObserver);
            // New one-to-one messages are handled on the computation scheduler, so the
            // conversation lookups and hashing in reportClientImOneOnOne run off the emitting
            // thread. Stream errors go to CrashInDebug.
            Disposable disposable = mImData.getObservableOnListMessagesAdded().observeOn(Schedulers.computation()).subscribe(instantMessageData -> {
                reportClientImOneOnOne(instantMessageData);
            }, error -> {
                CrashInDebug.with(TAG, error);
            });
            mDisposables.add(disposable);
            // Chat-room messages get the same treatment through reportClientImChatRoom.
            disposable = mChatRepo.getOnMessagesAddedObservable()//
                    .observeOn(Schedulers.computation())//
                    .subscribe(messages -> {
                        reportClientImChatRoom(messages);
                    }, error -> {
                        CrashInDebug.with(TAG, error);
                    });
            mDisposables.add(disposable);
        }
    }

    /**
     * Tears down in a fixed order: post CLBYE while the handle is still enabled, detach the
     * observers, disable and destroy the handle, then reset druid and mInitialized so later calls
     * return or queue. It returns at once when the feature flag is off, matching doInitialize,
     * which created nothing in that case.
     */
    public void closeBIEvent() {
        synchronized (mBIEventLock) {
            if (!mSettings.getBool(ESetting.FeatureBusinessIntel)) {
                return;
            }
            // CLBYE goes through report directly, so it skips canReportBI. The bundle has no
            // timestamp key, so report gives the header a time of 0, which is Bundle.getLong's
            // default.
            Bundle bundle = new Bundle();
            bundle.putString("druid", mDruid);
            report("CLBYE", bundle);
            mAccounts.detachChangeObserver(mAccountsChangeObserver);
            mSettings.detachObserver(mSettingsObserver);
            mBIEventApi.Disable(mBIEventHandle);
            mBIEventApi.Destroy(mBIEventHandle);
            mInitialized = false;
            mDruid = "";
            // Disposes the message subscriptions together with every CLPNG timer started by
            // reportCLHEL.
            mDisposables.dispose();
        }
    }

    /**
     * Builds the header shared by all events: fixed context and group, source from settings, the
     * caller's type and time, an empty summary and one fixed label.
     */
    private Bievents.BIEventHeader createHeader(String EventType, long timestamp) {
        Bievents.BIEventHeader header = new Bievents.BIEventHeader();
        header.setContext(BIEVENT_CONTEXT);
        header.setGroup(BIEVENT_GROUP);
        header.setSource(mSettings.getStr(ESetting.BISource));
        header.setType(EventType);
        header.setMillisSinceEpoch(timestamp);
        header.setSummary("");
        String[] labels = {
                "Android Bria Mobile"
        };
        header.setLabels(labels);
        return header;
    }

    /**
     * Turns every bundle entry into a string pair, including the timestamp key added by
     * reportBIEvent. Numbers and booleans become their String.valueOf text, and a null value stays
     * null rather than becoming the "" used by createBIPair. The header time comes from the
     * "timestamp" entry, or 0 when that entry is absent. Callers hold mBIEventLock.
     */
    private void report(String EventType, Bundle bundle) {
        Bievents.BIEventHeader header = createHeader(EventType, bundle.getLong("timestamp"));
        ArrayList<Bievents.BIPair> biPairs = new ArrayList<>();
        for (String key : bundle.keySet()) {
            Bievents.BIPair pair = new Bievents.BIPair();
            pair.name = key;
            pair.value = new Bievents.BIValue();
            pair.value.valueType = Bievents.BIValueType.BIValueType_string;
            Object value = bundle.get(key);
            pair.value.stringValue = (null == value) ? null : String.valueOf(value);
            biPairs.add(pair);
        }
        post(header, biPairs);
    }

    /**
     * SDK callbacks. Only onServerInfo changes state; the other three just log the error or event
     * id.
     */
    private CpBIEventsHandler mBiEventHandler = new CpBIEventsHandler() {

        @Override
        public void onServerInfo(CpBIEventsApi callback, Bievents.onServerInfoEvent eventInfo) {
            // Both the druid and the flag must be set before reportCLHEL runs. Its canReportBI
            // gate reads mInitialized, and its body carries the druid.
            mDruid = eventInfo.getDruId();
            mInitialized = true;
            // Posts CLHEL and starts a periodic CLPNG timer; each onServerInfo call starts one
            // more timer.
            reportCLHEL();
            Log.d(TAG, "Initialized.");
        }

        @Override
        public void onError(CpBIEventsApi callback, Bievents.onErrorEvent eventInfo) {
            Log.e(TAG, "errorType:" + eventInfo.getErrorType() + " errorMessage:" + eventInfo.getErrorMessage());
        }

        @Override
        public void onEventSuccess(CpBIEventsApi callback, Bievents.onPostSuccessEvent eventInfo) {
            Log.d(TAG, "id:" + eventInfo.getId());
        }

        @Override
        public void onEventFailure(CpBIEventsApi callback, Bievents.onPostFailureEvent eventInfo) {
            Log.e(TAG, "id:" + eventInfo.getId());
        }

    };

    /**
     * Generic entry point for caller-built bundles. The bundle is stamped with the current time
     * before queueing, so a queued event keeps the time it was reported, not the time it is sent,
     * and the caller's bundle is modified. It is gated on the feature flag, not on
     * ShareAnonymousUsageData.
     */
    public void reportBIEvent(String EventType, Bundle bundle) {
        if (!mSettings.getBool(ESetting.FeatureBusinessIntel)) {
            return;
        }
        if (null == bundle) {
            return;
        }
        bundle.putLong("timestamp", System.currentTimeMillis());
        synchronized (mBIEventLock) {
            // Not ready means server info has not arrived yet, or closeBIEvent has run. The queue
            // is drained only by a later call that finds the class ready. For example, events A
            // and B sent before onServerInfo and C sent after it are posted as A, B, C.
            if (!mInitialized || mDruid.isEmpty()) {
                if (null == mRequestQueue) {
                    mRequestQueue = new LinkedList<PendingBiRequest>();
                }
                mRequestQueue.add(new PendingBiRequest(EventType, bundle));
                mHasPendingQueue = true;
            } else {
                if (mHasPendingQueue) {
                    for (PendingBiRequest request : mRequestQueue) {
                        report(request.type, request.bundle);
                    }
                    mRequestQueue.clear();
                    mHasPendingQueue = false;
                }
                report(EventType, bundle);
            }
        }
    }

    /**
     * Called from onServerInfo. crashed is true only when the crash handler is enabled and
     * CpcExceptionHandler.checkIfCrashed returns true; otherwise it is false.
     */
    private void reportCLHEL() {
        if (!canReportBI()) {
            return;
        }
        boolean crashed = false;
        if (Utils.Build.isCpcCrashHandlerEnabled(mContext)) {
            crashed = CpcExceptionHandler.checkIfCrashed(mContext);
        }
        Bievents.BIEventHeader header = createHeader("CLHEL", System.currentTimeMillis());
        ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
        biPairs.add(createBIPair("druid", mDruid));
        if (crashed) {
            biPairs.add(createBIPair("crashed", TRUE));
        } else {
            biPairs.add(createBIPair("crashed", FALSE));
        }
        // The app name reads "Name (LongName)" and the OS reads like "Android 9 (API Level 28)",
        // built from the firmware version and SDK_INT.
        String application = Utils.Build.getApplicationName(mContext) + " (" + Utils.Build.getLongApplicationName(mContext) + ")";
        String device = Utils.getDevice(mContext).getDeviceModelVerbose();
        String version = Utils.Build.getFullVersion(mContext);
        String OperatingSystem = "Android " + Utils.getDevice(mContext).getFirmwareVersion() + " (API Level " + Build.VERSION.SDK_INT + ")";
        biPairs.add(createBIPair("appName", application));
        biPairs.add(createBIPair("device", device));
        biPairs.add(createBIPair("version", version));
        biPairs.add(createBIPair("os", OperatingSystem));
        post(header, biPairs);
        // The first tick comes 10 seconds after CLHEL and then one every 300 seconds, for example
        // at 10 s, 310 s and 610 s. Each tick posts CLPNG only while reporting is allowed and the
        // app is in the foreground.
        Disposable disposable = Observable.interval(10, 300, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe(aLong -> {
                    if (canReportBI() && BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.Foreground) {
                        reportCLPNG();
                    }
                }, error -> {
                    CrashInDebug.with(TAG, error);
                });
        mDisposables.add(disposable);
    }

    /**
     * Snapshot event covering foreground state, call log, buddy, contact and favorite counts,
     * screen state and own presence. Its callers have already passed canReportBI, so here it
     * checks only the feature flag. The counts use blockingGet, so this blocks the calling thread:
     * the computation scheduler for timer ticks, or the caller's thread for reportAppState and
     * reportConnectionState.
     */
    private void reportCLPNG() {
        try {
            if (!mSettings.getBool(ESetting.FeatureBusinessIntel)) {
                return;
            }
            synchronized (mBIEventLock) {
                Bievents.BIEventHeader header = createHeader("CLPNG", System.currentTimeMillis());
                ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
                biPairs.add(createBIPair("druid", mDruid));
                String state = STATE_INACTIVE;
                if (BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.Foreground) {
                    state = STATE_ACTIVE;
                }
                biPairs.add(createBIPair("state", state));
                // Counts are capped at 10000, so 12500 call log entries are sent as 10000.
                int count = mCallLogApi.getCount().blockingGet();
                if (count > 10000) {
                    count = 10000;
                }
                biPairs.add(createBIPair("historyRec", count));
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // The screen is assumed locked when no PowerManager is available. From API 23 (M)
                // the value is the inverse of isInteractive; before that it is the inverse of
                // isScreenOn.
                boolean screenLocked = true;
                if (powerManager != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        screenLocked = !powerManager.isInteractive();
                    } else {
                        screenLocked = !powerManager.isScreenOn();
                    }
                }
                biPairs.add(createBIPair("screenLock", screenLocked));
                Collection<Buddy> buddies = mBuddies.getAllBuddies();
                // The online and offline counts split the same collection fetched once above, so
                // together they add up to its size.
                List<Buddy> onlineBuddies = ListUtils.filter(buddies, buddy -> buddy.isOnline());
                biPairs.add(createBIPair("buddyOnline", onlineBuddies.size()));
                // A failing local contacts count is logged and treated as 0. XMPP buddies are
                // added before the cap, so 9800 local plus 300 IM contacts gives 10100, which is
                // sent as 10000.
                Integer contactsNum = 0;
                try {
                    contactsNum = mContactsApi.count().blockingGet();
                } catch (Exception e) {
                    Log.fail(TAG, "", e);
                }
                Integer imContactsNum = mXmppBuddies.getAllBuddies().size();
                contactsNum = contactsNum + imContactsNum;
                if (contactsNum > 10000) {
                    contactsNum = 10000;
                }
                biPairs.add(createBIPair("contactsNum", contactsNum));
                List<Buddy> offlineBuddies = ListUtils.filter(buddies, buddy -> !buddy.isOnline());
                biPairs.add(createBIPair("buddyOffline", offlineBuddies.size()));
                Integer favoritesCount = mFavoritesApi.count().blockingGet();
                if (favoritesCount > 10000) {
                    favoritesCount = 10000;
                }
                biPairs.add(createBIPair("favuritesNum", favoritesCount));
                // Own presence is folded into five labels; any status not listed in the switch
                // keeps "UKN".
                String statusString = "UKN";
                switch (mOwnPresenceManager.getPresence().getStatus()) {
                    case DoNotDisturb:
                    case Busy:
                        statusString = "DND";
                        break;
                    case OnThePhone:
                        statusString = "PHONE";
                        break;
                    case Available:
                    case Connected:
                        statusString = "AVAILABLE";
                        break;
                    case Idle:
                    case Away:
                    case OutToLunch:
                    case OnVacation:
                    case BeRightBack:
                    case OnHoliday:
                        statusString = "IDLE";
                        break;
                    case Offline:
                    case AppearOffline:
                        statusString = "OFFLINE";
                        break;
                }
                biPairs.add(createBIPair("presenceStatus", statusString));
                Log.d(TAG, "Client ping. state: " + state + " call log count: " + count + " screen lock: " + screenLocked + " online buddies: "
                        + onlineBuddies.size() + " all contacts count: " + contactsNum + " offline buddies:" + offlineBuddies.size()
                        + " favorites count: " + favoritesCount + " presence status: " + statusString);
                post(header, biPairs);
            }
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Posts APPST with OPEN for 0 and CLOSE for any other value. It then sends a CLPNG once the
     * lock is released, so the new foreground state goes out without waiting for the timer.
     */
    public void reportAppState(int state) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("APPST", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            if (state == 0) {
                biPairs.add(createBIPair("Appstate", "OPEN"));
            } else {
                biPairs.add(createBIPair("Appstate", "CLOSE"));
            }
            post(header, biPairs);
        }
        reportCLPNG(); // change state immediately
    }

    /**
     * Any value other than the two known codes, including PROVISIONING_ERROR, is sent as FAILURE.
     */
    public void reportProvisioningState(int state) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("PRVSN", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            if (state == PROVISIONING_LOGGED_IN) {
                biPairs.add(createBIPair("State", "LOGIN"));
            } else if (state == PROVISIONING_LOGGED_OUT) {
                biPairs.add(createBIPair("State", "LOGOUT"));
            } else {
                biPairs.add(createBIPair("State", "FAILURE"));
            }
            post(header, biPairs);
        }
    }

    /**
     * MOBILE is sent as CELLKNOWN, and a type outside the three cases posts CONST with an empty
     * body. A CLPNG follows, as in reportAppState.
     */
    public void reportConnectionState(INetworkObserver.ENetworkType type) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("CONST", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            switch (type) {
                case WIFI:
                    biPairs.add(createBIPair("ConState", "WIFI"));
                    break;
                case MOBILE:
                    biPairs.add(createBIPair("ConState", "CELLKNOWN"));
                    break;
                case NONE:
                    biPairs.add(createBIPair("ConState", "NONE"));
                    break;
            }
            post(header, biPairs);
        }
        reportCLPNG(); // change state immediately
    }

    public void reportUIClick(String target) {
        // Logged before the gate, so the target appears in debug logs even when reporting is off.
        Log.inDebug(TAG, target);
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("UICLK", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("Target", target));
            post(header, biPairs);
        }
    }

    /**
     * The call id goes as a string pair here and in CAEND.
     */
    public void reportCallStart(boolean incoming, int callID) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("CASTR", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("id", String.valueOf(callID)));
            biPairs.add(createBIPair("incoming", incoming));
            post(header, biPairs);
        }
    }

    public void reportCallEnd(int id, int reason) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("CAEND", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("id", String.valueOf(id)));
            biPairs.add(createBIPair("reason", reason));
            post(header, biPairs);
        }
    }

    /**
     * Here the call id is sent as an int pair, unlike the string id in CASTR and CAEND.
     */
    public void reportCallInfo(int id, String accountId, ICallStateObserver.ECallStates state) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("CAINF", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("id", id));
            biPairs.add(createBIPair("account", accountId));
            post(header, biPairs);
        }
    }

    /**
     * Reads named string entries from the caller's bundle. A missing key gives null from
     * getString, which createBIPair sends as "". The account name is posted under "id".
     */
    public void reportAccountInfo(Bundle bundle) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            String accountName = bundle.getString("accountName");
            String accountStatus = bundle.getString("accountStatus");
            String accountType = bundle.getString("accountType");
            String accountDomain = bundle.getString("accountDomain");
            String transport = bundle.getString("transport");
            String pushEnabled = bundle.getString("pushEnabled");
            Bievents.BIEventHeader header = createHeader("ACCIN", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("id", accountName));
            biPairs.add(createBIPair("type", accountType));
            biPairs.add(createBIPair("domain", accountDomain));
            biPairs.add(createBIPair("transport", transport));
            biPairs.add(createBIPair("pushEnabled", pushEnabled));
            post(header, biPairs);
        }
    }

    public void reportAccountStatus(String accountId, String accountStatus) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("ACCST", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("id", accountId));
            biPairs.add(createBIPair("status", accountStatus));
            post(header, biPairs);
        }
    }

    /**
     * The current server is added before the previous one.
     */
    public void reportPushServerTransit(String accountId, String prevServer, String curServer) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("PSHTR", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("accountid", accountId));
            biPairs.add(createBIPair("currentServer", curServer));
            biPairs.add(createBIPair("previousServer", prevServer));
            post(header, biPairs);
        }
    }

    public void reportPushStatus(String accountId, String status) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("PUSHS", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("accountid", accountId));
            biPairs.add(createBIPair("STATUS", status));
            post(header, biPairs);
        }
    }

    /**
     * Gated only on mInitialized, not on canReportBI, so turning ShareAnonymousUsageData off still
     * posts BIOPT with optin "false".
     */
    private void reportBIReportStatus(boolean enabled) {
        if (!mInitialized) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("BIOPT", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            String optin = FALSE;
            if (enabled) {
                optin = TRUE;
            }
            biPairs.add(createBIPair("optin", optin));
            post(header, biPairs);
        }
    }

    /**
     * Like BIOPT, this is gated only on mInitialized, so a change is reported whatever the sharing
     * setting is.
     */
    private void reportTouchIdSettingStatus(boolean enabled) {
        if (!mInitialized) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("BAOPT", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            String optin = FALSE;
            if (enabled) {
                optin = TRUE;
            }
            biPairs.add(createBIPair("optin", optin));
            biPairs.add(createBIPair("type", "Touch"));
            post(header, biPairs);
        }
    }

    /**
     * It will compute md5 from string specified in parameter.
     *
     * @param data text to hash
     */
    private static String md5(@NonNull String data) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(data.getBytes());
            // Sign 1 makes BigInteger read the digest as positive, and %032x restores leading
            // zeros. A digest whose first byte is 0x00 would otherwise give 30 hex digits; it
            // still gives 32.
            byte messageDigest[] = digest.digest();

            // Create Hex String
            return String.format("%032x", new BigInteger(1, messageDigest));
        } catch (NoSuchAlgorithmException e) {
            AndroidLog.w(TAG, "md5hash failed", e);
        }
        // Reached only when the MD5 algorithm is unavailable, which turns calcAccountId's result
        // into just "_1".
        return "";
    }

    /**
     * It will return account id computed from user and domain set as parameter.
     */
    @NonNull
    public static String calcAccountId(@NonNull String user, @NonNull String domain) {
        //Recipe for id: md5(“account_” + UserName + “@“ + DomainName + “_ID”) + "_1";
        return md5("account_" + user + "@" + domain + "_ID") + "_1";
    }

    /**
     * A reportBIEvent call held until the class is ready; its bundle already carries its
     * timestamp.
     */
    static class PendingBiRequest {
        String type;
        Bundle bundle;

        PendingBiRequest(String EventType, Bundle bundle) {
            this.type = EventType;
            this.bundle = bundle;
        }
    }

    /**
     * Both are guarded by mBIEventLock. The queue is created on first use, and the flag is true
     * while it holds entries added since the last drain.
     */
    private List<PendingBiRequest> mRequestQueue;
    private boolean mHasPendingQueue;

    /**
     * Messages whose conversation is not found are skipped. A null message text counts as length
     * 0. An exception ends the rest of the batch and goes to CrashInDebug.
     */
    private void reportClientImOneOnOne(List<InstantMessageData> data) {
        try {
            for (InstantMessageData messageData : data) {
                ImConversationData conv = mImData.getConversationById(messageData.getConversationId());
                if (conv != null) {
                    String user = SipAddressUtils.getUser(conv.getAccountId());
                    String domain = SipAddressUtils.getDomain(conv.getAccountId());
                    // The account address is split into user and domain and hashed, so the event
                    // carries the hash rather than the address. For example, user u1 and domain d1
                    // hash "account_u1@d1_ID", giving 32 hex digits followed by "_1".
                    String hash = calcAccountId(user, domain);
                    reportClientIM(FileTransferExtensionsKt.isImageTransfer(messageData), hash, messageData.isIncoming(), messageData.getMessage() != null ? messageData.getMessage().length() : 0, FileTransferExtensionsKt.isFileTransfer(messageData));
                }
            }
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Same flow for chat rooms, found by the message's chat id; rooms that are not found are
     * skipped.
     */
    private void reportClientImChatRoom(List<Message> messages) {
        try {
            for (Message message : messages) {
                ChatRoom chatRoom = mChatRepo.getChatRoom(message.getChatId());
                if (chatRoom != null) {

                    String user = SipAddressUtils.getUser(chatRoom.getAccountId());
                    String domain = SipAddressUtils.getDomain(chatRoom.getAccountId());
                    String hash = calcAccountId(user, domain);
                    reportClientIM(FileTransferExtensionsKt.isImageTransfer(message), hash, message.isIncoming(), message.getText().length(), FileTransferExtensionsKt.isFileTransfer(message));
                }
            }
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Posts CLIMS with the image flag as MMS, the hashed account, IN or OUT, the text length and
     * the file flag, each as a typed pair.
     */
    private void reportClientIM(boolean mms, String accountId, boolean isIncoming, int messageLen, boolean isFileTransfer) {
        try {
            if (!canReportBI()) {
                return;
            }
            synchronized (mBIEventLock) {
                Bievents.BIEventHeader header = createHeader("CLIMS", System.currentTimeMillis());
                ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
                biPairs.add(createBIPair("MMS", mms));
                biPairs.add(createBIPair("accountID", accountId));
                String direction = isIncoming ? "IN" : "OUT";
                biPairs.add(createBIPair("direction", direction));
                biPairs.add(createBIPair("message_len", messageLen));
                biPairs.add(createBIPair("fileTransfer", isFileTransfer));
                Log.d(TAG, "Client IM event. MMS: " + mms + " accountID: " + accountId + " direction: "
                        + direction + " message length: " + messageLen + " file transfer: " + isFileTransfer);
                post(header, biPairs);
            }
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Gated only on mInitialized, like the opt-in events.
     */
    public void reportTouchIdLogin(boolean success) {
        if (!mInitialized) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("BALOG", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("success", success ? TRUE : FALSE));
            biPairs.add(createBIPair("type", "Touch"));
            post(header, biPairs);
        }
    }

    public void reportRingtoneChanged(String newRingtone) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("RTCHG", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("RingTone", newRingtone));
            post(header, biPairs);
        }
    }

    /**
     * Also gated only on mInitialized, so it posts whatever the sharing setting is.
     */
    public void reportNetworkLostIndicator(boolean enabled) {
        if (!mInitialized) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("NETAT", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("value", enabled ? TRUE : FALSE));
            post(header, biPairs);
        }
    }

    /**
     * Event with just a type and time and no pairs.
     */
    public void reportGoodCallRater() {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("GDCRT", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            post(header, biPairs);
        }
    }

    /**
     * Posts FTSOK with no pairs.
     */
    public void reportFireTransferSent() {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("FTSOK", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            post(header, biPairs);
        }
    }

    public void reportFireTransferReceived() {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("FTSOK", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            post(header, biPairs);
        }
    }

    /**
     * The count goes as an int pair.
     */
    public void reportWearableCount(int count) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("WEARC", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("count", count));
            post(header, biPairs);
        }
    }

    /**
     * Epoch seconds of the last PiP start, guarded by mBIEventLock; 0 until the first start.
     */
    private int mStartPipTime = 0;

    /**
     * A start posts "started" with time 0 and records the second. A finish posts the seconds since
     * that start, so starting at second S and finishing at S+90 gives 90. One timeStamp feeds both
     * the header and the duration.
     */
    public void reportPiPModeChange(boolean enabled) {
        if (!canReportBI()) {
            return;
        }
        int time = 0;
        String status = "started";
        long timeStamp = System.currentTimeMillis();
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("PIPMD", timeStamp);
            if (enabled) {
                mStartPipTime = (int) (timeStamp / 1000);
            } else {
                time = (int) (timeStamp / 1000) - mStartPipTime;
                status = "finished";
            }
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("PiPStatus", status));
            biPairs.add(createBIPair("timeInPiPMode", time));
            post(header, biPairs);
        }
    }

    /**
     * accountId goes as an int pair here and in PUSHM, while PUSHS and PSHTR send a string id.
     */
    public void reportPushTestStatus(int accountId, boolean status, String reason) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("PUSHT", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("accountId", accountId));
            biPairs.add(createBIPair("success", status ? TRUE : FALSE));
            biPairs.add(createBIPair("reason", reason));
            post(header, biPairs);
        }
    }

    public void reportPushMode(int accountId, String pushMode) {
        if (!canReportBI()) {
            return;
        }
        synchronized (mBIEventLock) {
            Bievents.BIEventHeader header = createHeader("PUSHM", System.currentTimeMillis());
            ArrayList<Bievents.BIPair> biPairs = new ArrayList<Bievents.BIPair>();
            biPairs.add(createBIPair("accountId", accountId));
            biPairs.add(createBIPair("regMode", pushMode));
            post(header, biPairs);
        }
    }

    /**
     * Null strings become "", so no pair built here carries a null string value.
     */
    private Bievents.BIPair createBIPair(String key, String paramValue) {
        Bievents.BIPair pair = new Bievents.BIPair();
        pair.name = key;
        pair.value = new Bievents.BIValue();
        pair.value.valueType = Bievents.BIValueType.BIValueType_string;
        pair.value.stringValue = (null == paramValue) ? "" : paramValue;
        return pair;
    }

    /**
     * The int and boolean overloads keep the value typed instead of converting it to text.
     */
    private Bievents.BIPair createBIPair(String key, int paramValue) {
        Bievents.BIPair pair = new Bievents.BIPair();
        pair.name = key;
        pair.value = new Bievents.BIValue();
        pair.value.valueType = Bievents.BIValueType.BIValueType_int;
        pair.value.intValue = paramValue;
        return pair;
    }

    private Bievents.BIPair createBIPair(String key, boolean paramValue) {
        Bievents.BIPair pair = new Bievents.BIPair();
        pair.name = key;
        pair.value = new Bievents.BIValue();
        pair.value.valueType = Bievents.BIValueType.BIValueType_bool;
        pair.value.boolValue = paramValue;
        return pair;
    }

    /**
     * Copies the list into the SDK body array and posts on the current handle. Callers reach this
     * only past a gate that requires doInitialize to have created mBIEventApi.
     */
    private void post(Bievents.BIEventHeader header, ArrayList<Bievents.BIPair> biPairs) {
        Bievents.BIEventBody body = new Bievents.BIEventBody();
        body.setBody(biPairs.toArray(new Bievents.BIPair[biPairs.size()]));
        mBIEventApi.PostEvent(mBIEventHandle, header, body);
    }

    /**
     * For each updated account whose PublicPushMode changed, posts PUSHM with the account id and
     * the enum constant's name; other setting changes are ignored.
     */
    private IAccountsChangeObserver mAccountsChangeObserver = (AccountsChangeInfo accountChanges) -> {
        if (accountChanges.hasUpdatedAccounts()) {
            for (Account account : accountChanges.getUpdatedAccounts()) {
                Set<EAccountSetting> accountChangedSettings = accountChanges.getChangedSettings(account);

                if (accountChangedSettings.contains(EAccountSetting.PublicPushMode)) {
                    EPublicPushType pushMode = account.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
                    reportPushMode(account.getId(), pushMode.name());
                }
            }
        }
    };
    /**
     * Reacts to the two settings registered in doInitialize, reading each new value back from
     * mSettings.
     */
    private ISettingsObserver mSettingsObserver = new ISettingsObserver() {

        @Override
        public void onSettingsChanged(@NonNull Set<ESetting> changedSettings) {
            if (changedSettings.contains(ESetting.ShareAnonymousUsageData)) {
                reportBIReportStatus(mSettings.getBool(ESetting.ShareAnonymousUsageData));
            }
            if (changedSettings.contains(ESetting.EnableBiometricAuthentication)) {
                reportTouchIdSettingStatus(mSettings.getBool(ESetting.EnableBiometricAuthentication));
            }
        }
    };

    /**
     * Main gate: server info has been received and the ShareAnonymousUsageData setting is on. The
     * feature flag is not checked here because mInitialized can only become true after
     * doInitialize got past it.
     */
    private boolean canReportBI() {
        return mInitialized && mSettings.getBool(ESetting.ShareAnonymousUsageData);
    }

}
