/*
 * Registers the device with a provisioning server, stores the credentials the server returns in
 * Settings, and tells observers whether registration succeeded. registerDevice picks one of two
 * paths from the DeviceRegNeedsActivationCode setting: an activation-code request, or a push-token
 * request that first fetches and saves a push token. Both paths use triggerRequest to POST an XML
 * body built by generateXmlForRequest, read the reply with parsedInputStreamRequest, parse it with
 * a SAX handler matching the same mode, and finish in fireRegisterDeviceResult. A push message of
 * a fixed form starts a refresh request whose reply may order a full data wipe. Settings is the
 * shared state: it holds the mode, the URLs, the credentials and the progress flags.
 */
package com.lanvino.common.controller.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OnboardingCtrl {


    private static final String TAG = "OnboardingCtrl";

    /**
     * Observers get one callback each time a registration attempt finishes, on success or failure,
     * delivered through notifyObserver.
     */
    public interface IObserver {
        void onRegisterDeviceResult(boolean success);
    }

    /**
     * Each Disposable belongs to one RxJava chain so that destroy can cancel it; a new request on
     * the same path replaces the reference without disposing the previous chain.
     */
    private Disposable disposablePushMessageContent;
    private Disposable disposableRegisterAiratelDevice;
    private Disposable disposableRegisterOnboardigDevice;

    /**
     * Backs getObservable; callers register IObserver instances here and fireRegisterDeviceResult
     * notifies them.
     */
    private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();

    @NonNull
    private final Context mContext;
    private Settings mSettingsCtrl;

    /**
     * Holds the connection opened by the most recent triggerRequest call; the calling callable
     * reads the response body from it right after checking the status code, so the two steps must
     * stay together in the same callable.
     */
    private CpcHttpConnection urlConnection;

    /**
     * Subscribes to push messages at once, so wipe requests are handled even before any
     * registration. In activation-code mode it returns without registering. Below API 23 it
     * registers right away; on API 23 and later registration waits for an explicit registerDevice
     * call.
     */
    @SuppressLint("RxSubscribeOnError")
    public OnboardingCtrl(@NonNull Context context, Settings settings, Observable<Bundle> pushMessageContentObservable) {
        mContext = context;
        mSettingsCtrl = settings;

        disposablePushMessageContent =
                pushMessageContentObservable
                        .observeOn(Schedulers.io())
                        .subscribe(pushMessage -> {

                            // Only the "cpc" entry of the push bundle matters; a missing or empty
                            // value is ignored.
                            String pushMessageBody = pushMessage.getString("cpc");
                            if (!TextUtils.isEmpty(pushMessageBody)) {
                                handlePushMessage(pushMessageBody);
                            }

                        });

        if (waitForActivationCode()) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            registerDevice();
        }
    }

    private void handlePushMessage(String pushMessageBody) {
        // The body must match this JSON text exactly apart from letter case, so a body with extra
        // whitespace such as {"event": "contentsAvailable"} does not start the refresh request.
        if (pushMessageBody.equalsIgnoreCase("{\"event\":\"contentsAvailable\"}")) {
            wipe();
        }
    }

    /**
     * Observers are notified before the flags change. OnboardingInProgress is always cleared, but
     * RegisterOnboardingComplete is only ever set to true here, so a failure after an earlier
     * success leaves the complete flag set.
     */
    private void fireRegisterDeviceResult(boolean isSuccess) {
        Log.i(TAG, "Finished register devices");
        notifyObserver(observer -> observer.onRegisterDeviceResult(isSuccess));

        mSettingsCtrl.set(ESetting.OnboardingInProgress, false);

        if (isSuccess) {
            mSettingsCtrl.set(ESetting.RegisterOnboardingComplete, true);
        }
    }

    /**
     * If Google Play services are unavailable it returns without notifying observers, so callers
     * waiting on onRegisterDeviceResult get no callback for that attempt.
     */
    @SuppressLint("MissingPermission")
    public void registerDevice() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
            return;
        }

        if (waitForActivationCode()) {
            registerOnboardingDevice();
        } else {
            registerAiratelDevice();
        }
    }

    /**
     * Activation-code path: stores the hashed device id as the username, then POSTs, reads, parses
     * and stores the result on the io scheduler. Any exception, including a null parse result,
     * which RxJava 2 turns into an error, reaches the error consumer and is reported as failure.
     */
    @SuppressLint("MissingPermission")
    private void registerOnboardingDevice() {
        Log.i(TAG, "Start register onboarding device: ");

        // Must run before triggerRequest, which reads ProvisioningUsername to fill the uuid
        // attribute of the request.
        updateUserNameSetting();

        disposableRegisterOnboardigDevice =
                Observable.fromCallable(() -> {
                    int responseCode = triggerRequest(RegisterType.REGISTER);
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        fireRegisterDeviceResult(false);
                        throw new Exception("Error performing HTTP post request for register devices" + responseCode);
                    }

                    return urlConnection.getInputStream();
                })
                        .subscribeOn(Schedulers.io())
                        .flatMap(inputStream -> Observable.fromCallable(() -> parsedInputStreamRequest(inputStream)))
                        .subscribeOn(Schedulers.io())
                        .flatMap(result -> Observable.fromCallable(() -> {
                            Log.i(TAG, "Server response length= " + result.length());
                            return parseResultToOnboardingData(result);
                        }))
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                onboardingData -> {
                                    Log.i(TAG, "Result from request register devices is successful");
                                    // The stream can succeed while updateDataSettingsFromResponse
                                    // still returns false, for example when the reply lacks a
                                    // username or password; observers then see false.
                                    fireRegisterDeviceResult(updateDataSettingsFromResponse(onboardingData));
                                }, throwable -> {
                                    fireRegisterDeviceResult(false);
                                    Log.i(TAG, "error", throwable);
                                });
    }


    /**
     * Push-token path. It does nothing unless both FeaturePush and FeatureDeviceRegistration are
     * on. If a username and password are already stored, it reports success at once with no
     * network call.
     */
    @SuppressLint("MissingPermission")
    private void registerAiratelDevice() {
        if (!mSettingsCtrl.getBool(ESetting.FeaturePush)) {
            return;
        }

        if (!mSettingsCtrl.getBool(ESetting.FeatureDeviceRegistration)) {
            return;
        }

        // This flag is set only on this path; fireRegisterDeviceResult clears it on every outcome,
        // including the early success below.
        mSettingsCtrl.set(ESetting.OnboardingInProgress, true);

        String userName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            fireRegisterDeviceResult(true);
            return;
        }

        Log.i(TAG, "Start register Airatel device: ");

        updateUserNameSetting();

        // Fetches the push token, saves it where triggerRequest reads it as GcmRegistrationId,
        // then runs the request, read and parse steps in order on the io scheduler.
        disposableRegisterAiratelDevice =
                PushMessageHelper.fetchPushToken(mContext).toObservable()
                .subscribeOn(Schedulers.io())
                .map(gcmRegistrationId -> {
                    Log.i(TAG, "Token from register devices is  =  " + gcmRegistrationId);
                    PushMessageHelper.savePushToken(mContext, gcmRegistrationId);

                    int responseCode = triggerRequest(RegisterType.REGISTER);
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        fireRegisterDeviceResult(false);
                        throw new Exception("Error performing HTTP post request for register devices" + responseCode);
                    }

                    return urlConnection.getInputStream();
                })
                .map(inputStream -> {
                    Log.i(TAG, "Found input stream= " + inputStream);
                    return parsedInputStreamRequest(inputStream);
                })
                .map(result -> {
                    Log.i(TAG, "Server response length= " + result.length());
                    return parseResultToOnboardingData(result);
                })
                .subscribe(onboardingData -> {
                    Log.i(TAG, "Result from request register devices is successful");
                    fireRegisterDeviceResult(updateDataSettingsFromResponse(onboardingData));
                }, throwable -> {
                    fireRegisterDeviceResult(false);
                    Log.i(TAG, "error", throwable);
                });
    }


    /**
     * Sends an UPDATE (login) request to ProvisioningRefreshUrl with the stored credentials; only
     * a parsed reply whose isWipe is true triggers handleWipeData. Errors are only logged.
     */
    private void wipe() {
        disposableRegisterAiratelDevice =
                Observable.fromCallable(() -> {
                            int responseCode = triggerRequest(RegisterType.UPDATE);
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                fireRegisterDeviceResult(false);
                                throw new Exception("Error performing HTTP post request for register devices" + responseCode);
                            }

                            return urlConnection.getInputStream();
                        })
                        .subscribeOn(Schedulers.io())
                        .flatMap(inputStream -> Observable.fromCallable(() -> parsedInputStreamRequest(inputStream)))
                        .subscribeOn(Schedulers.io())
                        .flatMap(result -> Observable.fromCallable(() -> parseResultToOnboardingData(result)))
                        .subscribe(onboardingData -> {
                            if (onboardingData.isWipe()) {
                                handleWipeData();
                            }
                        }, throwable -> Log.i(TAG, "error", throwable));
    }

    /**
     * readLine removes line endings, so the lines are joined with no separator: "<a>\n<b/>"
     * becomes "<a><b/>". This does not change how the XML parses, since the line breaks fall
     * between tags. The reader is closed only when reading finishes without an exception.
     */
    private String parsedInputStreamRequest(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder(4000);
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        reader.close();
        Log.i(TAG, "Server response length= " + result.length());

        return result.toString();
    }

    /**
     * Builds and sends the POST and returns only the status code. The body is left unread in
     * urlConnection for the caller. REGISTER goes to DeviceRegistrationUrl and UPDATE to
     * ProvisioningRefreshUrl.
     */
    private int triggerRequest(RegisterType registerType) throws IOException {
        String userName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        String gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);

        String provisioningUrl;
        if (registerType == RegisterType.REGISTER) {
            provisioningUrl = mSettingsCtrl.getStr(ESetting.DeviceRegistrationUrl);
        } else {
            provisioningUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);
        }

        String xmlRequest = generateXmlForRequest(userName, gcmRegistrationId, password, registerType);

        URL url = new URL(provisioningUrl);

        urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);

        // Custom certificate validation is enabled when either the setting or the client
        // configuration asks for it.
        boolean shouldIgnoreTlsCertVerify = mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify) ||
                ClientConfig.get().shouldForceSslIgnore();
        urlConnection.setCustomCpcCertValidation(shouldIgnoreTlsCertVerify);

        // Redirects are not followed, so a 302 comes back as 302 and callers treat it as failure
        // because it is not HTTP_OK.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestProperty("User-Agent", LocalString.getBrandedString(mContext, mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
        urlConnection.setRequestMethod("POST");
        // Connect and read timeouts are each 60000 ms, or 60 seconds.
        urlConnection.setConnectTimeout(60000);
        urlConnection.setReadTimeout(60000);
        urlConnection.setDoOutput(true);

        urlConnection.setRequestProperty("Content-Type", "text/xml");
        // The declared length comes from the same getBytes call that produces the bytes written
        // below, so both use the same charset and the counts match even for non-ASCII text.
        urlConnection.setFixedLengthStreamingMode(xmlRequest.getBytes().length);

        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(xmlRequest.getBytes());
        out.flush();
        out.close();

        return urlConnection.getResponseCode();
    }

    /**
     * REGISTER opens a register element, adding activationCode in activation-code mode and push
     * fields for the "Airatel" brand. UPDATE opens a login element with user and password. The
     * shared attributes then follow and close either element. For UPDATE with username abc this
     * gives <login user="abc" password="…" uuid="abc" man="Android" … type="android.phone" />.
     */
    @SuppressLint("MissingPermission")
    private String generateXmlForRequest(String userName, String gcmRegistrationId, String password, RegisterType registerType) {
        String spid = mSettingsCtrl.getStr(ESetting.ProvisioningSPID);

        String pushEnvironment = "production";
        String pushServerType = "GCM";

        String deviceType;
        if (Utils.Build.isTabletBuild(mContext)) {
            deviceType = "android.tablet";
        } else {
            deviceType = "android.phone";
        }

        Locale currentLocale = AndroidUtils.getCurrentLocale(mContext);
        String language = currentLocale.getLanguage();
        // For a US English locale, locale is "en_US" and language is "en".
        String locale = currentLocale.toString();

        StringBuilder requestBuilder = new StringBuilder(200);
        if (registerType == RegisterType.REGISTER) {
            requestBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            requestBuilder.append("<cpc_mobile version=\"1.0\">\n");
            requestBuilder.append(" <register\n");

            if (waitForActivationCode()) {
                String activationCode = mSettingsCtrl.getStr(ESetting.ActivationCode);
                requestBuilder.append("   activationCode=\"").append(TextUtils.htmlEncode(activationCode)).append("\"\n");
            }

            if (Utils.Brands.isBrand(mContext, "Airatel")) {
                requestBuilder
                        .append("   pushToken=\"").append(TextUtils.htmlEncode(gcmRegistrationId)).append("\"\n")
                        .append("   pushEnvironment=\"").append(pushEnvironment).append("\"\n")
                        .append("   pushServerType=\"").append(pushServerType).append("\"\n");
            }
        }

        if (registerType == RegisterType.UPDATE) {
            requestBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            requestBuilder.append("<cpc_mobile version=\"1.0\">\n");

            requestBuilder.append(" <login\n")
                    .append("   user=\"").append(TextUtils.htmlEncode(userName)).append("\"\n")
                    .append("   password=\"").append(TextUtils.htmlEncode(password)).append("\"\n");
        }

        // uuid repeats the username, which is the hashed device id stored by
        // updateUserNameSetting; the element is closed only here, so both request types depend on
        // this shared tail.
        requestBuilder
                .append("   uuid=\"").append(TextUtils.htmlEncode(userName)).append("\"\n")
                .append("   man=\"").append("Android").append("\"\n")
                .append("   device=\"").append(TextUtils.htmlEncode(Build.MODEL)).append("\"\n")
                .append("   os=\"").append(TextUtils.htmlEncode(Utils.getDevice(mContext).getFirmwareVersion())).append("\"\n")
                .append("   loc=\"").append(locale).append("\"\n")
                .append("   lang=\"").append(language).append("\"\n")
                .append("   spid=\"").append(TextUtils.htmlEncode(spid)).append("\"\n")
                .append("   build=\"").append(TextUtils.htmlEncode(Utils.Build.getFullVersion(mContext))).append("\"\n")
                .append("   type=\"").append(TextUtils.htmlEncode(deviceType)).append("\"\n")
                .append(" />\n")
                .append("</cpc_mobile>\n");


        return requestBuilder.toString();
    }

    /**
     * Returns null on any failure, including a parser that cannot be built or malformed XML.
     * Callers get that null inside an RxJava callable or map, where RxJava 2 turns it into an
     * error, so it reaches their error consumer.
     */
    private OnboardingData parseResultToOnboardingData(String response) {
        OnboardingData onboardingData;
        try {
            onboardingData = new OnboardingData();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Keep external entities out of the server response; parsers that lack these features still work
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            DefaultHandler handler;
            // The handler must match the request mode: activation-code replies go to
            // OnboardingHandler and push-token replies to AiratelOnboardingHandler, both filling
            // the same OnboardingData.
            if (waitForActivationCode()) {
                handler = new OnboardingHandler(onboardingData);
            } else {
                handler = new AiratelOnboardingHandler(onboardingData);
            }

            xr.setContentHandler(handler);
            // The string is turned back into UTF-8 bytes for the parser; handing the handler to
            // parse also sets it as the content handler.
            sp.parse(new ByteArrayInputStream(response.getBytes("UTF-8")), handler);
        } catch (Exception e) {
            Log.i(TAG, "Onboarding data is null ");
            onboardingData = null;
            e.printStackTrace();
        }

        return onboardingData;
    }

    /**
     * Activation-code mode needs both a username and a password in the reply and stores them in
     * one transaction. Otherwise a non-empty phone id becomes the provisioning password. Any
     * missing value returns false and nothing is written.
     */
    private boolean updateDataSettingsFromResponse(OnboardingData onboardingData) {
        if (waitForActivationCode()) {
            String provisioningUserName = onboardingData.getProvisioningUserName();
            String provisioningPassword = onboardingData.getProvisioningPassword();
            if (!TextUtils.isEmpty(provisioningUserName) && !TextUtils.isEmpty(provisioningPassword)) {
                Settings.Transaction transaction = mSettingsCtrl.startTransaction();
                transaction.set(ESetting.ProvisioningUsername, provisioningUserName);
                transaction.set(ESetting.ProvisioningPassword, provisioningPassword);
                transaction.commitUpdates();

                return true;
            }
        } else {
            String phoneId = onboardingData.getPhoneId();
            if (TextUtils.isEmpty(phoneId)) {
                return false;
            }

            Settings.Transaction transaction = mSettingsCtrl.startTransaction();
            transaction.set(ESetting.ProvisioningPassword, phoneId);
            transaction.commitUpdates();
            LogUtils.debug(TAG, "Provisioning password updated");

            return true;
        }

        return false;
    }

    private void handleWipeData() {
        Log.i(TAG, "Handle wipe data ");
        // The data wipe goes through MdmUtils.wipeAllDataWithPackageManager.
        MdmUtils.wipeAllDataWithPackageManager(mContext);
    }

    /**
     * Only acts when FeatureOnboarding is on. Clearing both values to empty strings means the next
     * push-token registration no longer returns early with success.
     */
    public void handleClearUsernameAndPassword() {
        if (!mSettingsCtrl.getBool(ESetting.FeatureOnboarding)) {
            return;
        }

        Log.i(TAG, "Handle clear provisioning username and password ");
        Settings.Transaction transaction = mSettingsCtrl.startTransaction();
        transaction.set(ESetting.ProvisioningUsername, "");
        transaction.set(ESetting.ProvisioningPassword, "");
        transaction.commitUpdates();
    }

    /**
     * Stores the hashed device id as ProvisioningUsername in its own transaction, replacing any
     * earlier username.
     */
    @SuppressLint("MissingPermission")
    private void updateUserNameSetting() {
        String userName = Utils.System.getHashedDeviceId(mContext);
        Settings.Transaction transaction = mSettingsCtrl.startTransaction();
        transaction.set(ESetting.ProvisioningUsername, userName);
        transaction.commitUpdates();
    }

    /**
     * This one setting picks the mode everywhere: the registration path, the activationCode
     * attribute, the reply handler and which reply fields are stored.
     */
    private boolean waitForActivationCode() {
        return mSettingsCtrl.getBool(ESetting.DeviceRegNeedsActivationCode);
    }

    /**
     * REGISTER selects the registration URL and register element; UPDATE selects the refresh URL
     * and login element.
     */
    private enum RegisterType {
        REGISTER,
        UPDATE
    }

    /**
     * Reads the flag that fireRegisterDeviceResult sets after a successful attempt.
     */
    public boolean isRegisterDeviceComplete() {
        return mSettingsCtrl.getBool(ESetting.RegisterOnboardingComplete);
    }

    /**
     * True only while a push-token attempt runs; the activation-code path never sets it.
     */
    public boolean isRegisterDeviceInProgress() {
        return mSettingsCtrl.getBool(ESetting.OnboardingInProgress);
    }

    /**
     * Returns the ForceLoginScreenOnCompletedOnboarding setting as stored; nothing else in this
     * class reads it.
     */
    public boolean forceLoginScreenOnCompletedOnboarding() {
        return mSettingsCtrl.getBool(ESetting.ForceLoginScreenOnCompletedOnboarding);
    }

    /***************************
     * Misc
     *************************************************/

    private final synchronized void dispose(@Nullable Disposable subscription) {
        // Skips null and already disposed subscriptions, so calling destroy twice or before a
        // chain exists does nothing extra.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Cancels the push subscription and both registration chains; the refresh request started by
     * wipe is stored in the push-token field and is cancelled with it.
     */
    public void destroy() {
        dispose(disposablePushMessageContent);
        dispose(disposableRegisterAiratelDevice);
        dispose(disposableRegisterOnboardigDevice);
    }

    /***************************
     * IObservable
     *************************************************/

    private void notifyObserver(final INotificationAction<IObserver> action) {
        // Passes the action to every registered observer through the SyncObservableDelegate.
        mObservers.notifyObservers(action);
    }

    /**
     * Returns the delegate itself, so callers can register and remove observers on it.
     */
    public IObservable<IObserver> getObservable() {
        return mObservers;
    }
}
