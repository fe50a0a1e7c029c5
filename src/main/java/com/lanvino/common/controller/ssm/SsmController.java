/*
 * Polls a service-message server on a repeating timer and tracks whether an announcement is
 * available, whether it has been read, and its full link. The constructor reads the SSM settings
 * and subscribes to settings, network and app background/foreground changes. On tablet builds that
 * are not in the background, it also schedules the first check. scheduleCheck posts an SsmRunnable
 * to a main-looper handler, which calls performCheck and re-posts itself every interval.
 * performCheck runs queryServer on an AsyncTask and hands the parsed messages to
 * resolveCurrentMessageId on the main thread, which updates the announcement state, persists the
 * last-read ID and notifies observers.
 */
package com.lanvino.common.controller.ssm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import io.reactivex.disposables.Disposable;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Controller responsible for querying the SSM server for new information and advertising link to such information.
 * Queries the server regularly according to timer triggered by interval ({@link ESetting#SsmCheckInterval})
 */
public class SsmController implements ISettingsObserver, INetworkObserver {
    private static final String TAG = "SsmController";
    private static final String SSM_DEBUG = "SsmController-DEBUG";
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int THIRTY_SECONDS = 30 * 1000;
    @NonNull
    private final Context mContext;
    private Handler mHandler;
    private SsmRunnable mSsmRunnable;
    private Settings mSettingsCtrl;
    /**
     * Floored Utils.getTimer value at the last check. scheduleCheck subtracts it from the current
     * timer and compares the result with mSsmCheckInterval, and the remaining delay is multiplied
     * by 1000, so both are treated as seconds.
     */
    protected int mLastCheckTime;
    /**
     * Written by queryServer and read and cleared in doInBackground, both on the AsyncTask thread.
     */
    private boolean mHttpRequestError;
    private NetworkModule mNetworkModule;
    /**
     * While true, scheduleCheck posts the runnable immediately. onNetworkConnected sets it back to
     * true so a queued check runs at once.
     */
    private boolean mFirstRun = true;
    /**
     * Set when scheduleCheck had to skip because of the network type or a missing permission;
     * consumed by onNetworkConnected.
     */
    private boolean mQueued;
    private IAccounts mAccountsCtrl;
    /**
     * Disposed in destroy to end the background/foreground subscription.
     */
    private final Disposable mBackgroundOrForegroundObservableDisposable;

    public SsmController(@NonNull Context context, Settings settings, IAccounts accounts, NetworkModule networkModule) {
        mContext = context;
        mSettingsCtrl = settings;
        mHandler = new Handler(Looper.getMainLooper());
        // mObservedSettings is a field initializer, so it is already set here; only the four SSM
        // settings in it reach onSettingsChanged.
        mSettingsCtrl.attachWeakObserver(this, mObservedSettings);
        mEnabled = mSettingsCtrl.getBool(ESetting.SsmEnabled);
        mSsmQueryServerUrl = mSettingsCtrl.getStr(ESetting.SsmQueryServerUrl);
        int intervalFromSettings = mSettingsCtrl.getInt(ESetting.SsmCheckInterval);
        // A stored interval of 0 keeps the field's default instead of scheduling with zero delay.
        mSsmCheckInterval = intervalFromSettings == 0 ? mSsmCheckInterval : intervalFromSettings;
        mCurrentAnnouncementId = mSettingsCtrl.getInt(ESetting.LastSsmMessageId);
        if (ClientConfig.get().isDebugMode()) {
            Log.d(SSM_DEBUG, String.valueOf(mEnabled));
            Log.d(SSM_DEBUG, String.valueOf(mSsmQueryServerUrl));
            Log.d(SSM_DEBUG, String.valueOf(mSsmCheckInterval));
        }
        mNetworkModule = networkModule;
        mNetworkModule.attachWeakObserver(this);
        mAccountsCtrl = accounts;

        // The first check is only scheduled on tablet builds while the app is not in the
        // background.
        if (Utils.Build.isTabletBuild(mContext) && !isAppInBackground()) {
            scheduleCheck();
        }
        mBackgroundOrForegroundObservableDisposable = BackgroundOrForegroundObservable.INSTANCE.getObservable().subscribe(
                this::handleBackgroundForegroundChanges,
                e -> CrashInDebug.with(TAG, e));
    }

    /**
     * Must be called to stop the timer and release the network observer and the app-state
     * subscription; the settings observer was attached weakly.
     */
    public void destroy() {
        Log.d(TAG, "Destroying controller. Removing runnables from handler.");
        mHandler.removeCallbacks(mSsmRunnable);
        mNetworkModule.detachObserver(this);
        if (null != mBackgroundOrForegroundObservableDisposable) {
            mBackgroundOrForegroundObservableDisposable.dispose();
        }
    }


    private boolean isAppInBackground() {
        return BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.Background;
    }

    /**
     * Starts or resumes the timer. It returns without doing anything when the feature is off, and
     * only queues the check when the network or permission does not allow it.
     */
    public void scheduleCheck() {
        if (!areSimplifiedServiceMessagesEnabled()) {
            return;
        }
        Log.d(TAG, "SSM is enabled. Running SSM check.");
        if (ClientConfig.get().isDebugMode()) {
            Log.d(SSM_DEBUG, "Current check interval is " + mSsmCheckInterval);
        }

        boolean isNetworkTypeNone = mNetworkModule.getConnectionType() == ENetworkType.NONE;
        boolean is3gNetwork = mNetworkModule.getConnectionType() == ENetworkType.MOBILE;
        boolean is3gNetworkDisabled = !mSettingsCtrl.getBool(ESetting.Allow3gCall);
        boolean is3gAndDisabled = is3gNetwork && is3gNetworkDisabled;
        boolean hasReadPhoneStatePermission = PermissionHandler.checkPermission(mContext, android.Manifest.permission.READ_PHONE_STATE);
        // With no network, with mobile data while Allow3gCall is off, or without READ_PHONE_STATE,
        // the check is deferred until onNetworkConnected sees a usable connection.
        if (isNetworkTypeNone || is3gAndDisabled || !hasReadPhoneStatePermission) {
            mQueued = true;
            return;
        }


        // The first run checks immediately and stamps the time, so later calls can compute how
        // much of the interval is left.
        if (mFirstRun) {
            mSsmRunnable = new SsmRunnable(this, mHandler, mSsmCheckInterval);
            mHandler.post(mSsmRunnable);
            mFirstRun = false;
            mLastCheckTime = (int) Math.floor(Utils.getTimer());
        } else {
            // Example: interval 300, last check at 1000, timer now 1120, so elapsed is 120 and the
            // runnable is posted after (300 − 120) × 1000 = 180000 ms.
            int elapsedTime = ((int) Math.floor(Utils.getTimer())) - mLastCheckTime;

            if (ClientConfig.get().isDebugMode()) {
                Log.d(SSM_DEBUG, String.format(Locale.getDefault(),
                        "SSM check interval: %d, elapsed time since last check: %d",
                        mSsmCheckInterval,
                        elapsedTime));
            }
            // Only the runnable stored here can later be removed. onSettingsChanged and
            // handleBackgroundForegroundChanges therefore remove the previous one before calling
            // in.
            mSsmRunnable = new SsmRunnable(this, mHandler, mSsmCheckInterval);
            if (elapsedTime >= mSsmCheckInterval) {
                mHandler.post(mSsmRunnable);
            } else {
                mHandler.postDelayed(mSsmRunnable, (mSsmCheckInterval - elapsedTime) * 1000L);
            }
        }
    }

    /**
     * Stops the pending timer and interrupts an in-flight query. A cancelled AsyncTask skips
     * onPostExecute, so the announcement state stays unchanged.
     */
    public void cancelAllOperations() {
        if (null != mHandler) {
            mHandler.removeCallbacks(mSsmRunnable);
        }
        if (mCheckerAsyncTask != null) {
            mCheckerAsyncTask.cancel(true);
        }
    }

    /**
     * @return true if there is announcement to display
     */
    public boolean isAnnouncementAvailable() {
        return mAnnouncementAvailable;
    }

    /**
     * With no announcement available, it reports read regardless of mAnnouncementRead.
     */
    public boolean isAnnouncementRead() {
        return !isAnnouncementAvailable() || mAnnouncementRead;
    }

    /**
     * Sets current message as read and stores last read message id in the preferences.
     */
    public void setAnnouncementRead(boolean read) {
        // Only a true value persists the ID; false just marks the current message unread. An event
        // is fired in both cases.
        mAnnouncementRead = read;
        if (read) {
            Log.d(TAG, "Current SSM message has been read. Setting last read ID to " + mCurrentAnnouncementId + ".");
            mSettingsCtrl.set(ESetting.LastSsmMessageId, mCurrentAnnouncementId);
        }

        fireSsmMessageRead();
    }

    /**
     * @return full SSM link to the web page included in the current message.
     */
    public String getCurrentAnnouncementLink() {
        return mCurrentAnnouncementLink;
    }

    /**
     * Each call replaces mCheckerAsyncTask, so cancelAllOperations can only cancel the most recent
     * task.
     */
    @SuppressLint("StaticFieldLeak")
    private void performCheck() {
        mCheckerAsyncTask = new AsyncTask<Void, Void, List<SsmMessage>>() {
            @Override
            protected List<SsmMessage> doInBackground(Void... params) {

                Thread.currentThread().setName("SSM Checker Task");

                String response = queryServer();
                // The flag is cleared so that the next query starts without an error, and null
                // makes onPostExecute treat the result as no messages.
                if (mHttpRequestError) {
                    Log.d(TAG, "Error stream received:\n" + response);
                    mHttpRequestError = false;
                    return null;
                } else {
                    if (ClientConfig.get().isDebugMode()) {
                        Log.d(SSM_DEBUG, "Raw server response: " + response);
                    }
                    Log.d(TAG, "Parsing JSON data received from server.");
                    return SsmUtils.parseJson(response);
                }
            }

            @Override
            protected void onPostExecute(List<SsmMessage> ssmMessages) {
                super.onPostExecute(ssmMessages);
                // A failed query thus flows through resolveCurrentMessageId as an empty list,
                // which hides the announcement and marks it read.
                if (ssmMessages == null) {
                    ssmMessages = new ArrayList<>();
                }
                if (ClientConfig.get().isDebugMode()) {
                    Log.d(SSM_DEBUG, "SSM server response: " + ssmMessages);
                }
                resolveCurrentMessageId(ssmMessages);
            }
        }.execute();
    }

    /**
     * Returns JSON string with messageId and contentUrl defined, or an error text if the request failed.
     */
    private String queryServer() {
        Log.d(TAG, "Querying SSM server for messages.");

        CpcHttpConnection conn = null;

        try {
            String lastMessageId = String.valueOf(mSettingsCtrl.getInt(ESetting.LastSsmMessageId));
            Log.d(TAG, "Current message ID is " + lastMessageId);

            // Every value is URL-encoded; last_read_id comes from the persisted setting, not from
            // mCurrentAnnouncementId.
            String queryParams = String.format("?platform=%s&last_read_id=%s&locale=%s&build_stamp=%s&uuid=%s&sip_hash=%s",
                    URLEncoder.encode("android", "UTF-8"),
                    URLEncoder.encode(lastMessageId, "UTF-8"),
                    URLEncoder.encode(getCurrentLocale(), "UTF-8"),
                    URLEncoder.encode(Utils.Build.getRevision(mContext), "UTF-8"),
                    URLEncoder.encode(getUuid(), "UTF-8"),
                    URLEncoder.encode(getSipHash(), "UTF-8"));

            // An empty URL is reported as an error before any connection is made.
            if (mSsmQueryServerUrl != null && mSsmQueryServerUrl.isEmpty()) {
                Log.e(TAG, "SsmQueryServerUrl is empty while SSM feature is enabled, this should never happen");
                mHttpRequestError = true;
                return "Exception while communicating with the server. SsmQueryServerUrl is empty";
            }

            String ssmQueryString = mSsmQueryServerUrl + queryParams;
            URL ssmQueryServerUrl = new URL(ssmQueryString);
            if (ClientConfig.get().isDebugMode()) {
                Log.d(SSM_DEBUG, "Sending request with URL string: "
                        + ssmQueryString
                        + ", URL object is: "
                        + ssmQueryServerUrl);
            }
            conn = Factories.getHttpClientFactory().newHttpConnection(ssmQueryServerUrl);
            conn.setConnectTimeout(THIRTY_SECONDS);
            conn.setReadTimeout(THIRTY_SECONDS);
            // Reading the response code sends the request and blocks up to the timeouts above.
            int responseCode = conn.getResponseCode();

            BufferedInputStream stream;
            if (responseCode == 200) {
                Log.d(TAG, "Received status OK from server");
                stream = new BufferedInputStream(conn.getInputStream());
            } else {
                Log.d(TAG, "Status received is not OK. Received " + responseCode);
                mHttpRequestError = true;
                // The error body is still read and returned, but the flag makes the caller log it
                // and discard it instead of parsing it.
                stream = new BufferedInputStream(conn.getErrorStream());
            }

            return SsmUtils.convertStreamToString(stream);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while fetching response from SSM server.", e);
            mHttpRequestError = true;
            return "Exception while communicating with the server. Look for exception above this line in the log.";
        } finally {
            // Runs after the return expression has already read the whole stream into a string.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It compares the newest server message with the
     * persisted last-read ID, builds the absolute link and then always fires an update.
     */
    private void resolveCurrentMessageId(List<SsmMessage> ssmMessageList) {
        Log.d(TAG, "Updating current message status.");
        if (!ssmMessageList.isEmpty()) {
            SsmMessage ssmMessage = SsmUtils.findMessageWithHighestId(ssmMessageList);

            int lastReadId = mSettingsCtrl.getInt(ESetting.LastSsmMessageId);
            // Example: persisted ID 7 and highest server ID 9 set the current ID to 9 and mark it
            // unread. The stored ID stays 7 until setAnnouncementRead(true).
            if (lastReadId != ssmMessage.getMessageId()) {
                Log.d(TAG, "Current SSM message ID differs from the last one. Setting new SSM message ID internally.");
                mCurrentAnnouncementId = ssmMessage.getMessageId();
                setAnnouncementRead(false);
            } else {
                Log.d(TAG, "Current SSM message ID is the same as the latest one from the server.");
            }
            try {
                String baseSsmUrl = mSettingsCtrl.getStr(ESetting.SsmBaseServerUrl);

                String relativePath = ssmMessage.getContentUrl();
                // The base must end in a slash, or the last path segment would be dropped when the
                // relative path is resolved.
                if (!baseSsmUrl.endsWith("/")) {
                    baseSsmUrl += "/";
                }

                Log.d(SSM_DEBUG, "resolveCurrentMessageId - baseSsmUrl=" + baseSsmUrl);
                Log.d(SSM_DEBUG, "resolveCurrentMessageId - relativePath=" + relativePath);

                // Prefixing "." makes a leading-slash content path resolve under the base
                // directory instead of the host root: a base ending "ssm/" plus "/a.html" gives
                // "ssm/a.html".
                mCurrentAnnouncementLink = new URL(new URL(baseSsmUrl), "." + relativePath).toString();

                mAnnouncementAvailable = true;
                Log.d(SSM_DEBUG, "Current message announcement link is " + mCurrentAnnouncementLink);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Parsing of URL failed. No SSM link available", e);
                mAnnouncementAvailable = false;
                mCurrentAnnouncementLink = "";
            }
        } else {
            Log.d(TAG, "No messages retrieved from the server. Hiding announcements.");
            mAnnouncementAvailable = false;
            mCurrentAnnouncementLink = "";
            // Marking read here also persists mCurrentAnnouncementId as the last-read ID.
            setAnnouncementRead(true);
        }
        fireSsmUpdate();
    }

    private void fireSsmUpdate() {
        Log.d(TAG, "Firing a new SSM update event.");
        notifyObserver(new INotificationAction<IObserver>() {
            @Override
            public void execute(IObserver observer) {
                observer.onSsmUpdate(new SsmUpdate(0));
            }
        });
    }

    /**
     * Sends the same SsmUpdate(0) payload as fireSsmUpdate, so observers cannot tell the two
     * events apart.
     */
    private void fireSsmMessageRead() {
        Log.d(TAG, "Firing an SSM message read event.");
        notifyObserver(new INotificationAction<IObserver>() {
            @Override
            public void execute(IObserver observer) {
                observer.onSsmUpdate(new SsmUpdate(0));
            }
        });
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Only the enabled flag, query URL and interval are compared. A change to the base URL
        // alone neither updates state nor restarts the timer.
        Log.d(TAG, "SSM settings have been changed");
        boolean newEnabledValue = mSettingsCtrl.getBool(ESetting.SsmEnabled);
        String newQueryServerUrlValue = mSettingsCtrl.getStr(ESetting.SsmQueryServerUrl);
        int newCheckIntervalValue = mSettingsCtrl.getInt(ESetting.SsmCheckInterval);
        String newSsmBaseServerUrlValue = mSettingsCtrl.getStr(ESetting.SsmBaseServerUrl);

        Log.d(SSM_DEBUG, "ssmEnabled=" + String.valueOf(newEnabledValue));
        Log.d(SSM_DEBUG, "baseServerUrl= " + newSsmBaseServerUrlValue);
        Log.d(SSM_DEBUG, "queryServerUrl= " + newQueryServerUrlValue);
        Log.d(SSM_DEBUG, "SsmCheckInterval=" + String.valueOf(newCheckIntervalValue));

        if ((newEnabledValue == mEnabled)
                && (newQueryServerUrlValue.equals(mSsmQueryServerUrl))
                && (newCheckIntervalValue == mSsmCheckInterval)) {
            Log.d(TAG, "No changes in new settings. Not doing anything.");
            return;
        } else {
            // Applying changes
            Log.d(TAG, "Settings differ from old ones. Applying changes and restarting the timer.");
            mEnabled = newEnabledValue;
            mSsmQueryServerUrl = newQueryServerUrlValue;
            // A zero interval keeps the current value, as in the constructor.
            mSsmCheckInterval = newCheckIntervalValue == 0 ? mSsmCheckInterval : newCheckIntervalValue;

            // The pending runnable is removed before rescheduling, so that two timers do not run
            // at once.
            mHandler.removeCallbacks(mSsmRunnable);
            scheduleCheck();
        }
    }

    private String getCurrentLocale() {
        try {
            return AndroidUtils.getCurrentLocale(mContext).toString();
        } catch (Exception e) {
            // Falls back to a fixed locale string so the query can still be built.
            Log.e(TAG, "An error has occurred while retrieving the current localed. Defaulting to en_US.");
            return "en_US";
        }
    }

    /**
     * Hashes the first account of type Sip. A fixed fallback string is returned when there is no
     * such account or on any exception.
     */
    private String getSipHash() {
        try {
            List<Account> accounts = mAccountsCtrl.getAccounts();
            Account sipAccount = null;
            for (Account acc : accounts) {
                if (acc.getType() == EAccountType.Sip) {
                    sipAccount = acc;
                    break;
                }
            }

            if (sipAccount == null) {
                Log.d(TAG, "No accounts are available. Using default SIP hash.");
                return "4c539a5743455f5dac62ae0b983ca174";
            }

            String sipUserName = sipAccount.getStr(EAccountSetting.UserName);
            String domain = sipAccount.getStr(EAccountSetting.Domain);
            // The hashed input has the form "sip_<username>@<domain>_hash".
            String sipHashString = "sip_" + sipUserName + "@" + domain + "_hash";
            return md5Hash(sipHashString);
        } catch (Exception e) {
            Log.w(TAG, "An error has occurred while retrieving the SIP hash. Using default.", e);
            return "4c539a5743455f5dac62ae0b983ca174";
        }
    }

    private String getUuid() {
        return Utils.System.getHashedDeviceId(mContext);
    }


    private String md5Hash(String s) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset.
        byte[] digest = m.digest(s.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte aDigest : digest) { // write full Hex for full length of 32 (MD5)
            // OR-ing with 0x100 forces three hex digits, and the substring keeps the last two. For
            // example, byte 0x0A gives "10a" and then "0a", so 16 bytes yield 32 characters.
            sb.append(Integer.toHexString(0x100 | (aDigest & 0xFF)).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * Called by SsmRunnable after each check, so scheduleCheck measures elapsed time from the
     * latest run.
     */
    private void resetElapsedTime() {
        mLastCheckTime = (int) Math.floor(Utils.getTimer());
    }

    /**
     * On tablet builds, going to the background restarts the timer and coming to the foreground
     * cancels both the timer and any running query.
     */
    private void handleBackgroundForegroundChanges(BackgroundOrForegroundState state) {
        if (state == BackgroundOrForegroundState.Background && Utils.Build.isTabletBuild(mContext)) {
            mHandler.removeCallbacks(mSsmRunnable);
            scheduleCheck();
        }
        if (state == BackgroundOrForegroundState.Foreground && Utils.Build.isTabletBuild(mContext)) {
            cancelAllOperations();
        }
    }

    @Override
    public void onNetworkConnected(@NotNull ENetworkType networkType, @NotNull EMobileType mobileType) {
        // A queued check resumes only on a connection that scheduleCheck would accept. Resetting
        // mFirstRun makes it run immediately.
        boolean is3gNetworkEnabled = mSettingsCtrl.getBool(ESetting.Allow3gCall);
        boolean is3gNetwork = networkType == ENetworkType.MOBILE;
        boolean isSupported = !is3gNetwork || is3gNetworkEnabled;
        if (mQueued && isSupported) {
            mFirstRun = true;
            mQueued = false;
            scheduleCheck();
        }
    }

    @Override
    public void onNetworkDisconnected() {

    }

    /**
     * Holds the controller and handler weakly, so a pending post does not keep the controller
     * alive.
     */
    private static class SsmRunnable implements Runnable {
        private WeakReference<SsmController> mSsmControllerWeakReference;
        private WeakReference<Handler> mRunnableHandler;
        private int mInterval;

        SsmRunnable(SsmController controller, Handler handler, int interval) {
            mSsmControllerWeakReference = new WeakReference<>(controller);
            mRunnableHandler = new WeakReference<>(handler);
            mInterval = interval;
        }

        @Override
        public void run() {
            // Once either reference is cleared, the chain of re-posts stops.
            if (mSsmControllerWeakReference.get() != null && mRunnableHandler.get() != null) {
                mSsmControllerWeakReference.get().performCheck();

                mSsmControllerWeakReference.get().resetElapsedTime();
                // It re-posts itself with the interval captured at construction. An interval
                // change therefore needs a new runnable, which scheduleCheck creates.
                mRunnableHandler.get().postDelayed(this, mInterval * 1000L);
            }
        }
    }

    /**
     * Called on whatever thread fires the event; both events fire from the main thread here.
     */
    public interface IObserver {
        void onSsmUpdate(SsmUpdate data);
    }

    /**
     * All three must hold: the feature flag, the SSM enabled setting and the base license type.
     */
    public boolean areSimplifiedServiceMessagesEnabled() {
        return mSettingsCtrl.getBool(ESetting.FeatureSimplifiedServiceMessages)
                && mSettingsCtrl.getBool(ESetting.SsmEnabled)
                && LicenseUtil.getAppBaseLicenseType(mContext) == EBaseLicenseType.eAndroidMarket;
    }

    private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<IObserver>();
    /**
     * Used only while the interval setting reports 0.
     */
    private int mSsmCheckInterval = (int) TimeUnit.MINUTES.toMillis(1);
    private int mCurrentAnnouncementId;
    private boolean mEnabled;
    private String mSsmQueryServerUrl;
    private boolean mAnnouncementRead = true;
    private boolean mAnnouncementAvailable;
    private String mCurrentAnnouncementLink;
    /**
     * Passed to attachWeakObserver in the constructor.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.SsmEnabled,
            ESetting.SsmQueryServerUrl,
            ESetting.SsmCheckInterval,
            ESetting.SsmBaseServerUrl);
    /**
     * The last started query task, kept so that cancelAllOperations can interrupt it.
     */
    private AsyncTask<Void, Void, List<SsmMessage>> mCheckerAsyncTask;

    private void notifyObserver(INotificationAction<IObserver> action) {
        mObservers.notifyObservers(action);
    }

    public IObservable<IObserver> getObservable() {
        return mObservers;
    }
}
