/*
 * Counts calls, instant messages, account registration failures, provisioning results and crashes
 * into a local analytics database, then periodically posts a report built from that data to a
 * configured server. Events arrive through observers of accounts, provisioning and the phone, and
 * through RxJava subscriptions to new-message streams. All of them funnel into a synchronized
 * collector that writes counters or call rows through the database helper. A one-minute timer
 * initializes misc values on its first tick and then checks on every tick whether the reporting
 * period has passed. When it has, the timer purges vanished accounts and starts a background task
 * that builds the report, posts it with a challenge-then-authorized request pair, and resets the
 * stored data on success.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.LruCache;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.roomdb.ChatId;
import com.lanvino.common.controller.im.roomdb.entities.ChatData;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.StringUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.rendator.sdk.pb.Conversation;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import static com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccountRegistation_Failed;
import static com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash;
import static com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Provisioning_Error;
import static com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Provisioning_LoggedIn;

/**
 * Collects analytics data and periodically reports it to the server.
 */
public class GenericAnalyticsController {
    private static final String TAG = "GenericAnalyticsController";

    /**
     * Lower bound for the reporting period in seconds; a configured AnalyticsReportingFrequency
     * below this value is raised to it before the period check.
     */
    private static final int MIN_REPORTING_FREQ_IN_SEC = 21600; // 6 hours

    /**
     * Held by a report-sending background task while it inserts, builds and posts a report, so two
     * tasks never post or reset the same stored data at once.
     */
    private final ReentrantLock mSendReportLock = new ReentrantLock();
    private final CompositeDisposable mImDisposable = new CompositeDisposable();

    /**
     * Maps a chat key to its account id, so that repeated messages in the same chat skip the
     * repository lookup; it keeps at most 50 entries and evicts the least recently used one beyond
     * that.
     */
    LruCache<ChatId, String> mLruCache = new LruCache<>(50);

    /**
     * Misc-table key holding the epoch second at which the current reporting period began; onTock
     * compares it with now, and a successful send or a corrupt value rewrites it.
     */
    private final String DB_MISC_START_TIME = "startTime";
    private final AnalyticsDatabaseHelper mDbHelper;
    private final AnalyticsTemplateManager mTemplateManager;

    private final NetworkModule mNetworkModule;

    private final ISettingsReader<ESetting> mSettingsCtrl;
    private final IAccounts mAccountsCtrl;
    private final IProvisioning mProvisioningCtrlActions;
    private final IPhoneCtrlEvents mPhoneCtrl;
    private final IObservable<IPhoneCtrlObserver> mPhoneCtrlObservable;

    /**
     * Held weakly so the controller does not keep the Context alive; every get() on it may return
     * null once that Context is collected.
     */
    private WeakReference<Context> mContextRef;

    /**
     * Subscription of the per-minute timer that drives onTock; disposing it in destroy stops all
     * periodic reporting.
     */
    private final Disposable mIntervalDisposable;

    private final IImData mImData;

    /**
     * Stores the collaborators, attaches every observer, subscribes to the message streams and
     * starts the timer, so events can be collected as soon as the constructor returns, even before
     * the first tick initializes the misc data.
     */
    public GenericAnalyticsController(@NonNull Context ctx,
                                      ISettingsReader<ESetting> settingsCtrl,
                                      IAccounts accountsCtrl,
                                      IProvisioning provisioningCtrl,
                                      IPhoneCtrlEvents phoneCtrl,
                                      IObservable<IPhoneCtrlObserver> phoneCtrlObservable,
                                      NetworkModule networkModule,
                                      IImData imData) {

        Log.d(TAG, "GenericAnalyticsController ctor [start]");

        mContextRef = new WeakReference<>(ctx);
        mSettingsCtrl = settingsCtrl;
        mAccountsCtrl = accountsCtrl;
        mProvisioningCtrlActions = provisioningCtrl;
        mPhoneCtrl = phoneCtrl;
        mPhoneCtrlObservable = phoneCtrlObservable;
        mImData = imData;
        // The database helper is a shared instance built from the application context, while the
        // template manager receives whatever the weak reference yields at this moment.
        mDbHelper = AnalyticsDatabaseHelper.getInstance(ctx.getApplicationContext());
        mTemplateManager = AnalyticsTemplateManager.getInstance(mContextRef.get(), mSettingsCtrl, mAccountsCtrl, mDbHelper);
        mNetworkModule = networkModule;

        mAccountsCtrl.attachStateObserver(mAccountsStateObserver);
        mAccountsCtrl.attachChangeObserver(mAccountsChangeObserver);
        mProvisioningCtrlActions.attachObserver(mProvisioningCtrlObserver);
        // New messages from the chat repository are counted as NewIM events per account; observeOn
        // moves the loop onto an io thread so the blocking lookups below do not run on the
        // emitting thread.
        mImDisposable.add(mImData.getChatRepo().getOnMessagesAddedObservable()
                .observeOn(Schedulers.io()) // Offload work to background thread
                .subscribe(messages -> {
                    for (Message message : messages) {
                        // The cache key combines chat id and chat type, so a chat room and another
                        // chat with the same numeric id are cached apart.
                        ChatId chatId = new ChatId(message.getChatId(), message.getChatType());
                        String accountId = mLruCache.get(chatId);
                        if (accountId == null) {
                            // Chat rooms and other chats live in different repository tables, so
                            // the account id is read from whichever entity matches the message's
                            // type.
                            if (message.getChatType() == ChatType.CHAT_ROOM) {
                                ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(message.getChatId());
                                if (chatRoom != null) {
                                    accountId = chatRoom.getAccountId();
                                    mLruCache.put(chatId, accountId);
                                }
                            } else {
                                // blockingGet waits for the repository query to finish; this is
                                // acceptable only because the subscription runs on the io
                                // scheduler.
                                ChatData chatData = mImData.getChatRepo().getChatById(message.getChatId()).blockingGet();
                                if (chatData != null) {
                                    accountId = chatData.getAccountId();
                                    mLruCache.put(chatId, accountId);
                                }
                            }
                        }

                        // A message whose chat cannot be found yields no account id, is not cached
                        // and is not counted.
                        if (accountId != null) {
                            AnalyticsData analyticsData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_NewIM);
                            analyticsData.setParam("accountid", accountId);
                            analyticsData.setParam("direction", message.isIncoming() ? "incoming" : "outgoing");
                            // The provisioning username is passed as the report owner;
                            // collectAnalyticsData drops the event if it is empty.
                            collectAnalyticsData(analyticsData, getUsername());
                        }
                    }
                }, e -> {
                    // TODO - handle error case if necessary
                })
        );

        // A second message source keyed by conversation id; it uses ChatType.INVALID in the cache
        // key, the same key the conversation-removal subscription below evicts.
        mImDisposable.add(mImData.getObservableOnListMessagesAdded()
                .subscribe(messages -> {
                    for (InstantMessageData message : messages) {
                        // Unlike the first subscription there is no observeOn here, so the lookup
                        // and collection run on whatever thread emits the message list.
                        ChatId chatId = new ChatId(message.getConversationId(), ChatType.INVALID);
                        String accountId = mLruCache.get(chatId);
                        if (accountId == null) {
                            ImConversationData imConversationData = mImData.getConversationById(message.getConversationId());
                            if (imConversationData != null) {
                                accountId = imConversationData.getAccountId();
                                mLruCache.put(chatId, accountId);
                            }
                        }
                        if (accountId != null) {
                            AnalyticsData analyticsData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_NewIM);
                            analyticsData.setParam("accountid", accountId);
                            analyticsData.setParam("direction", message.isIncoming() ? "incoming" : "outgoing");
                            collectAnalyticsData(analyticsData, getUsername());
                        }
                    }
                }, e -> {
                    // TODO - handle error case if necessary
                })
        );
        // Evicts the cached account id of a deleted conversation, so a later conversation reusing
        // that id is looked up afresh instead of inheriting a stale account.
        mImDisposable.add(mImData.getObservableOnConversationRemove()
                .subscribe(imConversationData -> {
                       mLruCache.remove(new ChatId(imConversationData.getId(), ChatType.INVALID));
                    },
                    e -> {
                        // TODO - handle error case if necessary
                    })
        );
        // Attached weakly; the listener field keeps it reachable for as long as this controller
        // lives.
        mPhoneCtrlObservable.attachWeakObserver(mPhoneListener);

        // The first emission comes one minute after construction with tick 0, then one every
        // minute on an io thread; a timer error is passed to CrashInDebug and ends the ticking.
        mIntervalDisposable =
                Observable.interval(1, 1, TimeUnit.MINUTES, Schedulers.io())
                        .subscribe(
                                this::onTock,
                                e -> CrashInDebug.with(TAG, e)
                        );

        Log.d(TAG, "GenericAnalyticsController ctor [end]");
    }

    /**
     * Runs once a minute; it sends only when analytics is enabled, the user is logged in, the
     * username is non-empty, the stored start time parses, and at least the reporting period has
     * passed since it.
     */
    private void onTock(long tick) {
        // Tick 0 fills in the launch time and any missing counters once per controller, before the
        // first period check on the same tick.
        if (tick == 0) {
            initializeMiscData();
        }

        // When analytics is disabled nothing is checked or sent, but the timer keeps ticking so
        // reporting resumes as soon as the settings enable it.
        if (!isCallAnalyticsEnabled()) return;

        // skip sending analytics data in case we are not logged in
        if (mProvisioningCtrlActions.getLoginState() != EProvisioningState.LoggedIn) {
            Log.d(TAG, "User not logged in. State: " + mProvisioningCtrlActions.getLoginState());
            return;
        } else {
            String username = getUsername();
            if (TextUtils.isEmpty(username)) {
                Log.e(TAG, "Username is empty");
                return;
            }

            // Check whether it is time to report usage data...
            String startTime = mDbHelper.getMiscDataValue(DB_MISC_START_TIME);
            Optional<Long> lastSyncAtInSecondsOpt = StringUtils.tryParseLong(startTime);

            // A missing or unparsable start time is replaced with now and the tick ends, so a
            // fresh full period must pass before the first report.
            if (!lastSyncAtInSecondsOpt.getHasValue()) {
                Log.d(TAG, "Invalid data in " + DB_MISC_START_TIME + ": " + startTime);
                mDbHelper.setMiscDataValue(DB_MISC_START_TIME, getSecondsFromEpochAsString(new Date()));
                return;
            }


            // Example: a configured 3600 is below 21600 and is corrected to 21600; a configured
            // 43200 is used as is.
            int configuredReportFreqInSeconds = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency);

            int reportingPeriodInSeconds;

            if (configuredReportFreqInSeconds < MIN_REPORTING_FREQ_IN_SEC) {
                Log.d(TAG, "AnalyticsReportingFrequency set to: " + configuredReportFreqInSeconds + " " +
                        "which is less than the minimum of: " + MIN_REPORTING_FREQ_IN_SEC + ". Correcting.");
                reportingPeriodInSeconds = MIN_REPORTING_FREQ_IN_SEC;
            } else {
                reportingPeriodInSeconds = configuredReportFreqInSeconds;
            }

            // Example: with a stored start of 1000 and now at 23000, 22000 seconds have passed,
            // which is at least 21600, so a report is sent; at now 22000 only 21000 have passed
            // and the tick returns.
            long nowInSeconds = new Date().getTime() / 1000;
            long lastSyncAtInSeconds = lastSyncAtInSecondsOpt.getValue();
            long secondsSinceLastSync = nowInSeconds - lastSyncAtInSeconds;

            if (secondsSinceLastSync < reportingPeriodInSeconds) {
                Log.d(TAG, "Still not time for sync.  nowInSeconds: " + nowInSeconds + " " +
                        "lastSyncAtInSeconds: " + lastSyncAtInSeconds + " " +
                        "reportingPeriodInSeconds: " + reportingPeriodInSeconds);
                return;
            }

            Log.d(TAG, "All prerequisites met, now sending.");

            // Removes stored rows for accounts that no longer exist before the report is built, so
            // they do not appear in it.
            purgeDeletedAccounts(username);

            // ... send data to server
            sendReport(null, username);

        }
    }

    // to be invoked when it is time to remove the controller
    public void destroy() {
        mAccountsCtrl.detachStateObserver(mAccountsStateObserver);
        mAccountsCtrl.detachChangeObserver(mAccountsChangeObserver);
        mProvisioningCtrlActions.detachObserver(mProvisioningCtrlObserver);
        mPhoneCtrlObservable.detachObserver(mPhoneListener);
        mImDisposable.dispose();

        AnalyticsDatabaseHelper.destroyInstance();
        if (mIntervalDisposable != null) {
            mIntervalDisposable.dispose();
        }
    }

    /**
     * A null date means now; the result is whole seconds, for example a time of 1500999
     * milliseconds gives "1500".
     */
    public static String getSecondsFromEpochAsString(Date date) {
        if (date == null) {
            date = new Date();
        }

        return getSecondsFromEpochAsString(date.getTime());
    }

    private static String getSecondsFromEpochAsString(long timeInMillis) {
        // Integer division truncates toward zero, dropping the milliseconds.
        return String.valueOf(timeInMillis / 1000);
    }


    /**
     * Crash and provisioning-error events go straight to their misc counters, so they are counted
     * even when analytics is disabled or the username is empty; every other event goes through the
     * synchronized collector with the current username.
     */
    public void collectAnalyticsData(EAnalyticsEvents event) {
        if (event == null) {
            return;
        }

        if (event == EAnalyticsEvent_Application_Crash) {
            mDbHelper.incMiscDataValue("numCrashes");
        } else if (event == EAnalyticsEvent_Provisioning_Error) {
            mDbHelper.incMiscDataValue("failedProvisionAttempts");
        } else {
            collectAnalyticsData(new AnalyticsData(event), getUsername());
        }
    }

    /**
     * Synchronized because it is called from the io-thread subscriptions, the emitting thread of
     * the second message stream and observer callbacks, and each branch reads then writes stored
     * counters or rows.
     */
    private synchronized void collectAnalyticsData(AnalyticsData analyticsData, String userName) {
        if (!isCallAnalyticsEnabled()) return;

        if (analyticsData == null || analyticsData.getAnalyticsEvent() == null) {
            Log.e(TAG, "collectAnalyticsData error, analytics data or event is null");
            return;
        }

        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "No provisioning username");
            return;
        }

        EAnalyticsEvents event = analyticsData.getAnalyticsEvent();
        Log.d(TAG, "collectAnalyticsData Analytics event: " + event.name());

        switch (event) {

            // Builds one call row from the CallData in the callData parameter plus optional video
            // and statistics parameters, then either posts it at once or stores it for the next
            // periodic report.
            case EAnalyticsEvent_CallEnd:

                if (!analyticsData.containsParam("callData") ||
                        !(analyticsData.getParam("callData") instanceof CallData)) {
                    Log.e(TAG, "collectAnalyticsData error invalid callData set for analytics event: " + event.name());
                    return;
                }
                CallData callData = (CallData) analyticsData.getParam("callData");


                AnalyticsDO analyticsDO = new AnalyticsDO();

                analyticsDO.setValue("userName", userName);
                // The call row's accountId holds the account nickname, the same identifier the
                // account tables use.
                analyticsDO.setValue("accountId", callData.getAccountNickname());
                analyticsDO.setValue("callStart", getSecondsFromEpochAsString(callData.getCallStartTimestamp()));

                // Example: answered at 10000 ms and disconnected at 75500 ms gives 65 seconds
                // after integer division; an unanswered call with an answer timestamp of 0 stays
                // at 0.
                long callDurationInSeconds = 0;
                if (callData.getCallAnswerTimestamp() > 0) {
                    callDurationInSeconds = (callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp()) / 1000;
                }

                analyticsDO.setValue("callDuration", String.valueOf(callDurationInSeconds));
                // Direction 1 marks the call as incoming; direction 0 is the value for which
                // dialed digits are counted below.
                analyticsDO.setValue("incoming", callData.getDirection() == 1);
                // A call counts as successful on status 200, or on status 0 when it lasted at
                // least one second.
                analyticsDO.setValue("callSuccessful",
                        (callData.getStatusCode() == 200) ||
                                (callData.getStatusCode() == 0 && callDurationInSeconds > 0));


                // Status codes of 300 or more are recorded as the failure reason; anything lower
                // stores an empty string, which the skip check below relies on.
                analyticsDO.setValue("failedDialedCallReason",
                        callData.getStatusCode() >= 300 ? callData.getStatusCode() : "");

                // calculate no. of dialed digits
                int noOfDigits = 0;
                String callee = callData.getRemoteUser();

                // Only digits are counted, so separators and symbols are ignored; for example a
                // remote user of "ext 12-34" gives 4.
                if (callData.getDirection() == 0) {
                    // parse the callee data and count no. of digits
                    int len = callee.length();
                    for (int jj = 0; jj < len; ++jj) {
                        if (Character.isDigit(callee.charAt(jj))) {
                            ++noOfDigits;
                        }
                    }
                }

                String callAudioCodecSetting = callData.getAnalyticsData().getAudioCodec();
                String callVideoCodecSetting = callData.getAnalyticsData().getVideoCodec();

                analyticsDO.setValue("numDigitsDialed", noOfDigits);
                analyticsDO.setValue("callTransfer", callData.getTransferStatus() != 0);

                analyticsDO.setValue("localConference", callData.getAnalyticsData().wasInConference());

                // The participant count is a fixed "3" for any call that was in a conference and
                // "0" otherwise.
                analyticsDO.setValue("maxConferenceParticipants", callData.getAnalyticsData().wasInConference() ? "3" : "0");

                analyticsDO.setValue("videoConference", "false");
                // The same codec string is written to both the incoming and outgoing audio fields.
                analyticsDO.setValue("audioInCodec", callAudioCodecSetting);
                analyticsDO.setValue("audioOutCodec", callAudioCodecSetting);
                analyticsDO.setValue("mediaEncryption", callData.getIsAudioEncrypted() ? "SRTP" : "None");
                analyticsDO.setValue("recordedCall", callData.isCallRecorded());

                // Only Bluetooth output sets bluetoothDevice; for any other output the field is
                // left unset.
                switch (mPhoneCtrl.getPhoneAudioOutput()) {

                    case eBluetooth:
                        analyticsDO.setValue("bluetoothDevice", "headset"); // TODO - we should supply platform depended value
                        break;

                    default:
                        break;
                }

                // Both parameters are optional; a missing one is read as null and the cast still
                // succeeds, so the video and quality fields are then skipped.
                VideoData videoData = (VideoData) analyticsData.getParam("videoData");
                Conversation.ConversationStatistics callStatistics = (Conversation.ConversationStatistics) analyticsData.getParam("conversationStatistics");

                if (callStatistics != null) {
                    // Video fields are filled only when camera data was supplied and the
                    // statistics report at least one video channel; only the first channel is
                    // used.
                    if (videoData != null && callStatistics.getVideoChannelsCount() > 0) {
                        analyticsDO.setValue("videoOutDevice", videoData.getCameraFacing() == VideoData.ECameraFacing.Front ?
                                "front camera" :
                                "rear camera");
                        analyticsDO.setValue("videoOutCodec", callVideoCodecSetting);
                        analyticsDO.setValue("videoInCodec", callVideoCodecSetting);

                        Conversation.ConversationStatistics.VideoStatistics videoChannel = callStatistics.getVideoChannels(0);
                        int outWidth = videoChannel.getEncoder().getWidth();
                        int outHeight = videoChannel.getEncoder().getHeight();
                        analyticsDO.setValue("videoOutWidth", outWidth);
                        analyticsDO.setValue("videoOutHeight", outHeight);
                        // A frame counts as landscape only when strictly wider than tall; 640 by
                        // 480 is landscape, while 480 by 480 is reported as portrait.
                        analyticsDO.setValue("videoOutLayout", outWidth > outHeight ? "landscape" : "portrait");

                        int inWidth = videoChannel.getDecoder().getWidth();
                        int inHeight = videoChannel.getDecoder().getHeight();
                        analyticsDO.setValue("videoInWidth", inWidth);
                        analyticsDO.setValue("videoInHeight", inHeight);
                        analyticsDO.setValue("videoInLayout", inWidth > inHeight ? "landscape" : "portrait");
                    }

                    // Compares the raw call quality in the statistics message with the SDK value
                    // of CallQuality.Poor.
                    analyticsDO.setValue("poorNetworkQualityIndicated", callStatistics.getNano().callQuality == CallQuality.Poor.getSdkValue() ? true : false);
                }

                analyticsDO.setValue("oneWayAudio", callData.getAnalyticsData().isOneWayAudio());

                INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
                String dataNetworkType = "";

                // Maps the current connection to a label: mobile becomes "4G" only for e4G and
                // "3G" for every other cell type, Wi-Fi becomes "WIFI", and any other connection
                // type becomes "NONE".
                switch (networkType) {
                    case MOBILE:
                        INetworkObserver.EMobileType mobileNetworkType = mNetworkModule.getCellModeType();
                        Log.i(TAG, "collectAnalyticsData cell network type: " + mobileNetworkType);

                        dataNetworkType = "3G";     // value set by default

                        switch (mobileNetworkType) {
                            case eEvDoA:
                            case eEvDo0:
                            case e3G:
                            case e3_5G:
                            case e3_75G:
                                dataNetworkType = "3G";
                                break;

                            case e4G:
                                dataNetworkType = "4G";
                                break;

                            default:
                                dataNetworkType = "3G";
                        }

                        break;
                    case WIFI:
                        Log.i(TAG, "collectAnalyticsData cell network type: wifi ");
                        dataNetworkType = "WIFI";
                        break;
                    default:
                        Log.e(TAG, "collectAnalyticsData cell unknown network type");
                        dataNetworkType = "NONE";
                }

                analyticsDO.setValue("dataNetworkType", dataNetworkType);

                analyticsDO.setValue("networkIpChange", callData.getAnalyticsData().isNetworkAddressChanged());

                String vQmonReport = callData.getAnalyticsData().getVQmonReport();
                // A report that is blank after trimming is not stored, so vqmReport is absent
                // instead of empty.
                if (!TextUtils.isEmpty(vQmonReport.trim())) {
                    analyticsDO.setValue("vqmReport", vQmonReport);
                }

                // If audio codec is not set and the call is marked as 0 seconds incomplete call, just ignore the call and do not send the report
                if (TextUtils.isEmpty(analyticsDO.getValue("audioInCodec")) &&
                        TextUtils.equals(analyticsDO.getValue("callDuration"), "0")) {
                    if (TextUtils.isEmpty(analyticsDO.getValue("failedDialedCallReason"))) {
                        Log.d(TAG, "collectAnalyticsData - no audioCodec data, callDuration is 0 and no failedDialedCallReason, skip save/send report");
                        return;
                    }
                }

                // With send-after-call enabled the row is handed to sendReport, which inserts it
                // and posts a full report right away; otherwise the row waits in the database for
                // the periodic report.
                if (mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled)) {
                    sendReport(analyticsDO, userName);
                } else {
                    mDbHelper.insertCall(analyticsDO);
                }

                break;

            // Increments the incoming or outgoing IM counter of an account; any exception in this
            // branch, including a string without "@" that makes substring throw, is logged and the
            // event is dropped.
            case EAnalyticsEvent_NewIM:
                try {
                    String direction = (String) analyticsData.getParam("direction");
                    String accountId = (String) analyticsData.getParam("accountid");
                    boolean eventAdded = false;

                    // lookup username first.
                    List<Account> accounts = mAccountsCtrl.getAccounts();

                    for (Account account : accounts) {
                        // If any account's user name equals the part of the provisioning username
                        // before "@", that account's nickname is used whatever account the message
                        // came from; for a username "u1@host" an account with user name "u1"
                        // matches.
                        if (account.getStr(EAccountSetting.UserName).
                                contentEquals(userName.substring(0, userName.indexOf("@")))) {
                            accountId = account.getNickname();
                            eventAdded = true;
                            break;
                        }
                    }

                    if (!eventAdded) {
                        // Otherwise the part of the message's account id before "@" is matched
                        // against account user names; if nothing matches, the raw account id is
                        // used as the key.
                        for (Account account : accounts) {
                            if (account.getStr(EAccountSetting.UserName).
                                    contentEquals(accountId.substring(0, accountId.indexOf("@")))) {
                                accountId = account.getNickname();
                                break;
                            }
                        }
                    }

                    // Any direction other than "incoming" is counted as outgoing.
                    if (direction.equals("incoming")) {
                        mDbHelper.incAccountIncomingIMs(accountId, userName);
                    } else {
                        mDbHelper.incAccountOutgoingIMs(accountId, userName);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "collectAnalyticsData error: ", e);
                }
                break;

            case EAnalyticsEvent_AccountRegistation_Failed:
                // The account id must be supplied as a String; anything else is logged and the
                // event is not counted.
                if (!analyticsData.containsParam("accountId") ||
                        !(analyticsData.getParam("accountId") instanceof String)) {
                    Log.e(TAG, "collectAnalyticsData error invalid accountId set for analytics event: " + event.name());
                    return;
                }

                String accountId = (String) analyticsData.getParam("accountId");
                mDbHelper.incAccountFailedRegs(accountId, userName);
                break;

            case EAnalyticsEvent_Provisioning_LoggedIn:
                mDbHelper.incMiscDataValue("successfulProvisionAttempts");
                // Besides the stored counter, the provisioning state is also reported to
                // BIAnalytics.
                BIAnalytics.get().reportProvisioningState(BIAnalytics.PROVISIONING_LOGGED_IN);
                break;

            // The public entry handles this event on its own, so this branch and the crash branch
            // are reached only for AnalyticsData passed in through the phone listener.
            case EAnalyticsEvent_Provisioning_Error:
                mDbHelper.incMiscDataValue("failedProvisionAttempts");
                BIAnalytics.get().reportProvisioningState(BIAnalytics.PROVISIONING_ERROR);
                break;

            case EAnalyticsEvent_Application_Crash:
                mDbHelper.incMiscDataValue("numCrashes");
                break;

            default:
                break;
        }

    }

    /**
     * Runs on the first tick; the launch time is overwritten on every controller start, while the
     * installation date, period start and three counters are set only when still empty, so
     * existing values survive restarts.
     */
    private void initializeMiscData() {
        // set client launch time and initial values of fields that are not set yet.
        // Leave them alone otherwise.
        Log.d(TAG, "Initializing misc data");
        String currentTime = getSecondsFromEpochAsString(new Date());
        mDbHelper.setMiscDataValue("clientLaunchTime", currentTime);

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("installationDate"))) {
            mDbHelper.setMiscDataValue("installationDate", currentTime);
        }

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(DB_MISC_START_TIME))) {
            mDbHelper.setMiscDataValue(DB_MISC_START_TIME, currentTime);
        }

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("successfulProvisionAttempts"))) {
            mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        }

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("failedProvisionAttempts"))) {
            mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        }

        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("numCrashes"))) {
            mDbHelper.setMiscDataValue("numCrashes", "0");
        }
    }


    /**
     * Deletes the stored rows of each of the user's account nicknames that the accounts controller
     * no longer knows.
     */
    private void purgeDeletedAccounts(String userName) {
        // Check for account deletion...lazily
        for (String accId : mDbHelper.getAllAccountNicknamesForUser(userName)) {
            Account account = mAccountsCtrl.getAccountByNickname(accId);
            if (account == null) {
                mDbHelper.deleteUserAccount(accId, userName);
            }
        }
    }

    /**
     * Returns at once for an empty username; otherwise the insert, template build and post run on
     * an AsyncTask background thread, and the caller does not wait for the result.
     */
    private void sendReport(AnalyticsDO analyticsEntry, String userName) {
        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "Username is empty");
            return;
        }

        new AsyncTask<AnalyticsDO, Void, Boolean>() {
            // Set only on a 200 response; it becomes the task's result.
            boolean reportSent = false;

            @Override
            protected Boolean doInBackground(AnalyticsDO... analyticsDO) {
                try {
                    Log.d(TAG, "sendReport - acquiring sendReport lock");
                    // Tries the lock without waiting first, then waits up to 30 seconds; if it is
                    // still held after that, this task sends nothing and returns false.
                    if (mSendReportLock.tryLock() || mSendReportLock.tryLock(30, TimeUnit.SECONDS)) {

                        Log.d(TAG, "sendReport - sendReport lock acquired");

                        // The row is inserted under the lock, so the report built next already
                        // contains it.
                        if (analyticsDO != null && analyticsDO.length > 0 && analyticsDO[0] != null) {
                            mDbHelper.insertCall(analyticsDO[0]);
                        }

                        Log.d(TAG, "sendReport - parse template");
                        String report = mTemplateManager.parseTemplate(mContextRef.get(), 100, userName);

                        // An empty report is not posted, and the stored data stays for the next
                        // attempt.
                        if (TextUtils.isEmpty(report)) {
                            Log.e(TAG, "sendReport error - unexpected case: analytics report is null/empty");
                            return false;
                        }

                        int maxAttempts = 3;
                        int attemptsDone = 0;

                        boolean shouldAttemptAgain = true;
                        int resultCode = -1;
                        // Each pass posts the report once and sorts the response code into
                        // stop-and-reset, stop-and-drop-calls, retry, or stop.
                        while (shouldAttemptAgain) {
                            Log.d(TAG, "sendReport - send report to server" + (attemptsDone > 0 ? ", attempt No " + (attemptsDone + 1) : ""));
                            resultCode = postToServer(report);
                            ++attemptsDone;

                            switch (resultCode) {

                                case 200:
                                    shouldAttemptAgain = false;
                                    reportSent = true;
                                    Log.d(TAG, "sendReport - success, reset all analytics data");
                                    // Clears counters and call rows and moves the period start to
                                    // now, which restarts the reporting period.
                                    resetAnalyticsData(userName);
                                    break;

                                case 400:
                                case 413:
                                case 500:
                                    shouldAttemptAgain = false;
                                    Log.w(TAG, "sendReport error - code: " + resultCode + " flushing all call data");
                                    // These codes drop stored call rows but leave counters and the
                                    // period start unchanged, so the next tick again finds the
                                    // period elapsed and posts the remaining data.
                                    mDbHelper.deleteAllUserCalls(userName);
                                    break;

                                case 401:
                                case 503:
                                case 403:
                                    // These codes leave shouldAttemptAgain true, so the loop posts
                                    // again subject to the attempt limit below.
                                    Log.w(TAG, "sendReport error - code: " + resultCode + (attemptsDone < maxAttempts ? " trying again" : ""));
                                    break;

                                default:
                                    shouldAttemptAgain = false;
                                    Log.w(TAG, "sendReport error - code: " + resultCode + " unexpected case, unknown error code");
                                    break;
                            }

                            if (shouldAttemptAgain) {
                                // The check runs after attemptsDone is incremented and allows
                                // attemptsDone equal to maxAttempts, so with a limit of 3 these
                                // codes can cause up to four posts in one task.
                                shouldAttemptAgain = attemptsDone <= maxAttempts;
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting for the lock ends the task without sending;
                    // finally releases nothing because the lock was not acquired.
                    Log.d(TAG, "sendReport - InterruptedException", e);
                } finally {
                    // Unlocks only when this thread actually holds the lock, since the
                    // failed-acquire and interrupted paths reach here without it.
                    if (mSendReportLock.isHeldByCurrentThread()) {
                        Log.d(TAG, "sendReport - releasing sendReport lock");
                        mSendReportLock.unlock();
                        Log.d(TAG, "sendReport - sendReport lock released");
                    }
                }


                return reportSent;
            }

            @Override
            protected void onPostExecute(Boolean reportSent) {
                super.onPostExecute(reportSent);
            }
        }.execute(analyticsEntry);

    }

    /**
     * Returns the HTTP status of the final request, or -1 when the report is empty or any
     * exception occurs before a status is read.
     */
    private int postToServer(String analyticsReport) {

        if (TextUtils.isEmpty(analyticsReport)) {
            Log.e(TAG, "postToServer error - unexpected case, analytics report is null/empty");
            return -1;
        }

        CpcHttpConnection httpConn = null;
        int responseCode = -1;
        try {
            String vqmonUrlStr = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
            String vqmonUser = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
            String vqmonPass = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);
            String userAgent = LocalString.getBrandedString(mContextRef.get(), mSettingsCtrl.getStr(ESetting.HttpUserAgent));

            // Query parameters are the app name, provisioning username, a fresh random 8-character
            // hex token in upper case and a hashed device id.
            HashMap<String, String> params = new HashMap<>(4);
            params.put("app", Utils.Build.getApplicationName(mContextRef.get()));
            params.put("user", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
            params.put("token", Utils.Text.makeRandomHex(8).toUpperCase(Locale.getDefault()));
            params.put("device", Utils.System.getHashedDeviceId(mContextRef.get()));

            String query = HttpBasicUtility.getQuery(params);
            // The query is appended after "?" to the configured post URL.
            URL urll = new URL(vqmonUrlStr + "?" + query);


            boolean onlyAuthorize = true;
            String authorizationRequest = "";

            // first request obtains the authorization challenge, second one sends the report authorized
            while (true) {
                Log.d(TAG, "postToServer - authorization: " + (onlyAuthorize ? "start" : "complete"));

                // Each pass uses a new connection, so the previous one is closed first.
                if (httpConn != null) {
                    httpConn.disconnect();
                }

                httpConn = Factories.getHttpClientFactory().newHttpConnection(urll);
                httpConn.setRequestMethod("POST");
                httpConn.setConnectTimeout(5000);
                httpConn.setRequestProperty("User-Agent", userAgent);
                httpConn.setRequestProperty("Accept", "text/plain");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Content-Type", "application/xml");
                httpConn.setRequestProperty("Expect", "100-continue");
                // The length is taken from the report's bytes in the platform default charset.
                httpConn.setRequestProperty("Content-Length", String.valueOf(analyticsReport.getBytes(Charset.defaultCharset()).length));

                if (!TextUtils.isEmpty(authorizationRequest)) {
                    httpConn.setRequestProperty("authorization", authorizationRequest);
                }

                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(httpConn.getOutputStream());
                HttpBasicUtility.writeToOutputStream(os, analyticsReport);
                httpConn.connect();


                if (!onlyAuthorize) {
                    break;
                }
                onlyAuthorize = false;
                authorizationRequest = HttpBasicUtility.getAuthorizationRequest(httpConn, vqmonUser, vqmonPass);
                // If no authorization header can be built, the loop stops after the first pass and
                // that pass's status code is returned.
                if (TextUtils.isEmpty(authorizationRequest)) {
                    Log.e(TAG, "postToServer - authorization: authorizationRequest is null or empty! Seems something went wrong on server side...");
                    break;
                }
            }

            // Read from the last connection used, which is the authorized one when both passes
            // ran.
            responseCode = httpConn.getResponseCode();

            Log.d(TAG, "postToServer - response code is " + responseCode + "; " + HttpBasicUtility.readFromInputStream(httpConn.getInputStream()));
        } catch (Exception e) {
            Log.e(TAG, "postToServer error: " + e.getMessage(), e);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return responseCode;
    }


    /**
     * Called only after a successful post; it zeroes the user's account counters, deletes the
     * user's call rows, zeroes the three misc counters and starts a new reporting period at now.
     */
    private void resetAnalyticsData(String userName) {
        mDbHelper.resetUserAccData(userName);
        mDbHelper.deleteAllUserCalls(userName);
        mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        mDbHelper.setMiscDataValue("numCrashes", "0");
        mDbHelper.setMiscDataValue(DB_MISC_START_TIME, getSecondsFromEpochAsString(new Date()));
    }

    /**
     * Read from settings on each call, so events always use the current provisioning username.
     */
    private String getUsername() {
        return mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    }


    private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {

        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {

            // Only a failure with an attached error is counted; any other state change is ignored.
            if (account.getError() != null && account.getState() == ERegistrationState.RegistrationFailed) {
                AnalyticsData analyticsEventData = new AnalyticsData(EAnalyticsEvent_AccountRegistation_Failed);
                analyticsEventData.setParam("accountId", account.getNickname());
                collectAnalyticsData(analyticsEventData, getUsername());

                Bundle eventDetails = new Bundle();
                eventDetails.putString("SubEvent", EAnalyticsEvent_AccountRegistation_Failed.toString());
                eventDetails.putString("accountId", account.getNickname());

            }
        }

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState channelState) {

        }
    };

    private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {

        @Override
        public void onAccountsChanged(AccountsChangeInfo diff) {
            String userName = getUsername();
            if (TextUtils.isEmpty(userName)) {
                Log.e(TAG, "Username is empty");
                return;
            }
            // Delete removed accounts
            for (Account account : diff.getRemovedAccounts()) {
                mDbHelper.deleteUserAccount(account.getNickname(), userName);
            }
            // Add new accounts as such
            for (Account account : diff.getAddedAccounts()) {
                mDbHelper.insertUserAccountIfNotExist(account.getNickname(), userName);
            }

            // make sure updated accounts exist in DB...
            for (Account account : diff.getUpdatedAccounts()) {
                mDbHelper.insertUserAccountIfNotExist(account.getNickname(), userName);
            }
        }
    };

    private IProvisioningObserver mProvisioningCtrlObserver = new IProvisioningObserver() {

        @Override
        public void onProvisioningStateChanged() {
            // Every provisioning state change that leaves the user logged in counts one successful
            // provisioning attempt.
            if (mProvisioningCtrlActions.getLoginState() == EProvisioningState.LoggedIn) {
                collectAnalyticsData(EAnalyticsEvent_Provisioning_LoggedIn);
            }
        }

        @Override
        public void onProvisioningError(ProvisioningError e) {
            collectAnalyticsData(EAnalyticsEvent_Provisioning_Error);
            Bundle eventDetails = new Bundle();
            eventDetails.putString("SubEvent", EAnalyticsEvent_Provisioning_Error.toString());

        }
    };

    private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter() {

        @Override
        public void onCallWithDialDataOfferVideoDetermined(boolean offeredVideo) {
            // Counts the call as a video call when video was offered, otherwise as a voice call.
            AnalyticsControllerConstants.EAnalyticsEvents event = offeredVideo ?
                    AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VideoCall :
                    AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VoiceCall;
            collectAnalyticsData(event);

        }

        @Override
        public void onCallEndedForAnalytics(AnalyticsData analyticsData) {
            // The ready-built call data goes straight to the collector, which for CallEnd builds
            // and stores or sends the call row.
            collectAnalyticsData(analyticsData, getUsername());
        }
    };


    /**
     * Both the feature flag and the user-facing enable flag must be true; the static form serves
     * callers that only have a settings reader.
     */
    public static boolean isCallAnalyticsEnabled(ISettingsReader<ESetting> settingsReader) {
        return settingsReader.getBool(ESetting.FeatureAnalytics) && settingsReader.getBool(ESetting.EnableAnalytics);
    }

    public boolean isCallAnalyticsEnabled() {
        return mSettingsCtrl.getBool(ESetting.FeatureAnalytics) && mSettingsCtrl.getBool(ESetting.EnableAnalytics);
    }
}
