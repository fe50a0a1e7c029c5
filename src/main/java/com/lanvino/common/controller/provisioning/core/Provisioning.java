/*
 * Runs the client's provisioning login and refresh cycle as a lazily created singleton. It posts
 * the user's credentials as XML to a provisioning server, parses the reply, and passes it through
 * a fixed set of XML processors that write into a settings transaction. A request goes from logIn
 * or refresh through startRequest to a background AsyncTask running queryServer. It then comes
 * back on the main thread into handleResponse, which ends in finishRequestLogIn or
 * finishRequestLogOut. The login state lives in mState and is mirrored into settings, so
 * initialize can restore it on the next start, and a main-looper Handler schedules the next
 * refresh and delivers every observer callback.
 */
package com.lanvino.common.controller.provisioning.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestState;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest.ERequestType;
import com.lanvino.common.controller.provisioning.core.processors.AccountListProcessor;
import com.lanvino.common.controller.provisioning.core.processors.AppDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.BlfDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.BriaXProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CallBlockingDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CoreDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.CustomWebTabsProcessor;
import com.lanvino.common.controller.provisioning.core.processors.GuiBehavioursProcessor;
import com.lanvino.common.controller.provisioning.core.processors.GuiDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.GuiViewListProcessor;
import com.lanvino.common.controller.provisioning.core.processors.IProvisioningXmlProcessor;
import com.lanvino.common.controller.provisioning.core.processors.IntercomDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.LdapDataProcessor;
import com.lanvino.common.controller.provisioning.core.processors.LoginResponseProcessor;
import com.lanvino.common.controller.provisioning.core.processors.ScaDataProcessor;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.Settings.OwnerTransaction;
import com.lanvino.common.controller.settings.core.Settings.Transaction;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Instances come only from get. mRequest, mAsyncTask and mRefreshRunnable hold the latest request,
 * task and scheduled refresh, and starting a new one replaces the previous references.
 */
public final class Provisioning implements IProvisioning{

	private static final String TAG = "Provisioning";
	
	/**
	 * Filled through attachObserver. Every notification to these observers in this class is posted
	 * to mHandler, so observers run on the main thread.
	 */
	private ProvisioningObservers mObservers = new ProvisioningObservers();

	/**
	 * Created lazily in get; InitializerLock guards only that creation.
	 */
	private static Provisioning Instance;
	private static final Object InitializerLock = new Object();

	private Settings mSettings;
	private NetworkModule mNetwork;
	private Handler mHandler;
	/**
	 * Pending refresh callback on mHandler, or null. It is kept so a new schedule or an immediate
	 * refresh can remove it first.
	 */
	private Runnable mRefreshRunnable;
	private ProvisioningAsyncTask mAsyncTask;
	/**
	 * Current login state. initialize fills it from the persisted ProvisioningState setting, and
	 * setState writes each change back to that setting.
	 */
	private EProvisioningState mState;
	
	/**
	 * Processors keyed by their own class, so handleResponse and applyResponseData can fetch each
	 * one by type. The map is filled once in the constructor and reused for every request.
	 */
	private Map<Class<?>, IProvisioningXmlProcessor> mProcessors = new HashMap<Class<?>, IProvisioningXmlProcessor>();

	/**
	 * Held weakly so the singleton does not keep the caller's Context alive. get() on it returns
	 * null once the context has been collected, and destroy drops the reference itself.
	 */
	private WeakReference<Context> mContextRef;
	
	/**
	 * Request most recently passed to startRequest. A Refresh parked in WaitingNetwork stays here
	 * without being sent.
	 */
	private ProvisioningRequest mRequest;
	
	/**
	 * Double-checked creation: the unlocked null test avoids locking on every call, and the second
	 * test inside the lock stops two threads that both saw null from building two instances. Only
	 * the first caller's context is kept; later callers' contexts are ignored.
	 */
	public static Provisioning get(Context aContext) {  
		
		if ( Instance == null) {	
			synchronized ( InitializerLock ){
				if ( Instance == null ){	
					Instance = new Provisioning(aContext);
				}
			}
		}
		return Instance;
	}
	
	/**
	 * Stops the current instance's pending work and clears the singleton, so the next get builds a
	 * new one and runs initialize again against the current settings.
	 */
	public static void destroyInstance(){
		if ( Instance != null ){
			Instance.destroy();
			Instance = null;
		}		
	}

	/**
	 * Order matters. initialize can call logOut or refresh, which use mHandler, mContextRef and
	 * mSettings, and a refresh started here later needs the processors once its response arrives.
	 */
	private Provisioning(Context aContext){
		
		// Bound to the main looper, so scheduled refreshes and observer callbacks run on the main
		// thread whichever thread called get.
		mHandler = new Handler(Looper.getMainLooper());
		mContextRef = new WeakReference<Context>(aContext);
		
		mSettings = BriaGraph.INSTANCE.getSettings();
		mNetwork = BriaGraph.INSTANCE.getNetworkModule();

		initializeProcessors();
		initialize();		
	}
	
	/**
	 * cancel(true) interrupts a running request task, and a cancelled AsyncTask does not call
	 * onPostExecute, so handleResponse is not run for that request.
	 */
	public void destroy() {

		if (mRefreshRunnable != null) {
			mHandler.removeCallbacks(mRefreshRunnable);
		}

		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
		}

		mSettings = null;
		mNetwork = null;
		mContextRef = null;
	}
	
	/**
	 * Every processor class fetched in handleResponse and applyResponseData must be registered
	 * here, because those methods look processors up by class.
	 */
	private void initializeProcessors() {
		
		mProcessors.put(LoginResponseProcessor.class, new LoginResponseProcessor());
		mProcessors.put(CoreDataProcessor.class, new CoreDataProcessor());
		mProcessors.put(AppDataProcessor.class, new AppDataProcessor());
		mProcessors.put(AccountListProcessor.class, new AccountListProcessor());
		mProcessors.put(GuiViewListProcessor.class, new GuiViewListProcessor());
		mProcessors.put(CustomWebTabsProcessor.class, new CustomWebTabsProcessor());
		mProcessors.put(IntercomDataProcessor.class, new IntercomDataProcessor());
		mProcessors.put(BlfDataProcessor.class, new BlfDataProcessor());
		mProcessors.put(ScaDataProcessor.class, new ScaDataProcessor());
		mProcessors.put(LdapDataProcessor.class, new LdapDataProcessor());
		mProcessors.put(GuiBehavioursProcessor.class, new GuiBehavioursProcessor());
		mProcessors.put(GuiDataProcessor.class, new GuiDataProcessor());
		mProcessors.put(BriaXProcessor.class, new BriaXProcessor());
		mProcessors.put(CallBlockingDataProcessor.class, new CallBlockingDataProcessor());
	}
	
	/**
	 * Restores the login state at start-up. With provisioning off, or with a persisted state other
	 * than LoggedIn, it stops early. A persisted LoggedIn is kept only when login-once is on, auto
	 * login is set or a push registration exists. In the last two cases a refresh is then either
	 * run at once or scheduled.
	 */
	private void initialize(){
		
		// If provisioning is disabled, any following sections are irrelevant - switch automatically to LoggedIn state
		if ( !mSettings.getBool(ESetting.FeatureProvisioning) ){
			// Assigned directly rather than through setState, so this state is neither persisted
			// nor announced to observers.
			mState = EProvisioningState.LoggedIn;
			return;
		}

		// Get persisted provisioning state from settings and if it's logged in we continue with initialization
		mState = (EProvisioningState)mSettings.getEnum(ESetting.ProvisioningState, EProvisioningState.class);
		Log.d(TAG, "initialize() - persisted state: " + mState);		
		// A persisted InProgress, left by a request that never finished, becomes LoggedOut here.
		// For a persisted LoggedOut, setState sees no change, so only the settings owner is reset.
		if ( mState != EProvisioningState.LoggedIn ){
			logOut();
			return;
		}
		
		// Check other conditions necessary to stick with login
		boolean autoLogin = mSettings.getBool(ESetting.ProvisioningAutoLogin);
		boolean pushRegistered = isPushRegistered();
		boolean loginOnce = mSettings.getBool(ESetting.FeatureProvisioningOnce);
		Log.d(TAG, "initialize() - autoLogin: " + autoLogin + " pushRegistered: " + pushRegistered + " loginOnce: " + loginOnce);
		// Login-once keeps the persisted LoggedIn state and skips both the refresh and the
		// auto-login and push checks.
		if ( loginOnce ){
			Log.d(TAG, "initialize() - login once is active, not doing refreshes");
			return;
		}
		if ( autoLogin || pushRegistered){		
			
			// If refresh time expired, initiate refresh
			if ( System.currentTimeMillis() > mSettings.getLong(ESetting.ProvisioningRefreshTime) ){
				Log.d(TAG, "initialize() - refresh time expired, refreshing");
				refresh();
			} else {
				// otherwise schedule refreshing
				Log.d(TAG, "initialize() - scheduling refreshing");
				scheduleRefresh();
			}
		} else {
			// Not auto-logged in and no valid push, we force logout even when the state was persisted as LoggedIn
			logOut();
		}
	}
	
	/**
	 * Walks account slots from 0 to MaxAccounts-1 and reads each slot's stored map from the
	 * setting named Account plus the index, for example Account0, then Account1. A slot with no
	 * stored map is passed over. With no stored account at all, or MaxAccounts of 0, the result is
	 * false.
	 */
	private boolean isPushRegistered(){
		
		// Check if we have a successful push registration; only the first existing account is checked
		int maxAccount = mSettings.getInt(ESetting.MaxAccounts);
		AccountData accData;
		for (int accountId = 0; accountId < maxAccount; accountId++){
			ESetting accountSetting = ESetting.valueOf("Account"+accountId);
			Map<EAccountSetting, AbstractSettingValue> stored = (Map<EAccountSetting, AbstractSettingValue>)mSettings.getSettingValue(accountSetting).convert(null);
			accData = (stored == null) ? null : new AccountData(stored);
			
			if ( accData != null ){

				// Check registration states
				IRegistrationChannelState pushState, pushStateLegacy;
				Map<ERegistrationChannel, IRegistrationChannelState> registrationStates = accData.getRegistrationState();
				pushState = registrationStates.get(ERegistrationChannel.PublicPush);
				pushStateLegacy = registrationStates.get(ERegistrationChannel.LegacyPush);
				// By operator precedence this is (public push registered) OR (legacy push
				// registered). A channel missing from the map counts as not registered.
				return pushState != null && pushState.getState() == ERegistrationState.Registered || 
						pushStateLegacy != null && pushStateLegacy.getState() == ERegistrationState.Registered;
			}
		}	
		return false;
	}

	/**
	 * Reuses the stored remember-password flag and writes the given server URL to settings.
	 */
	@Override
	public void logIn(String aUsername, String aPassword, String aServerUrl) {
		logIn(aUsername, aPassword, aServerUrl, mSettings.getBool(ESetting.ProvisioningRememberPassword), false);
	}
	
	@Override
	public void logIn(String aUsername, String aPassword, String aServerUrl, boolean aSavePassword) {
		logIn(aUsername, aPassword, aServerUrl, aSavePassword, false);
	}

	/**
	 * Stores the trimmed credentials in one committed transaction, then sends a Login request
	 * built from the same values; the outcome reaches callers later through observers. The request
	 * always targets aServerUrl, even when aSkipLoginFallback keeps the previously stored URL in
	 * settings. The request's own transaction, committed only when the login is kept, writes the
	 * request URL again.
	 */
	@Override
	public void logIn(String aUsername, String aPassword, String aServerUrl, boolean aSavePassword, boolean aSkipLoginFallback) {

		Transaction transaction = mSettings.startTransaction();

		// Trim whitespace both ends for username, password, server url
		aUsername = (aUsername==null)?null:aUsername.trim();
		aPassword = (aPassword==null)?null:aPassword.trim();
		aServerUrl = (aServerUrl==null)?null:aServerUrl.trim();

		// Read before the transaction so that skip-fallback mode writes back the URL already
		// stored instead of the one passed in.
		String storedUrl = mSettings.getStr(ESetting.ProvisioningServerUrl);
		transaction.set(ESetting.ProvisioningUsername, aUsername);
		transaction.set(ESetting.ProvisioningPassword, aPassword);
		transaction.set(ESetting.ProvisioningRememberPassword, aSavePassword);
		transaction.set(ESetting.ProvisioningServerUrl, aSkipLoginFallback ? storedUrl : aServerUrl);
		// Committed at once, so the stored credentials are in place even if the request fails.
		// finishRequestLogOut later blanks the password of a refused login.
		transaction.commitUpdates();


		ProvisioningRequest req = new ProvisioningRequest(ERequestType.Login, aServerUrl, aUsername, aPassword, 
				ProvisioningUtils.generateProvRequestXml(
						mContextRef.get(),
						aUsername,
						aPassword,
						mSettings.getStr(ESetting.ProvisioningSPID)
				), mContextRef.get());

		// Set before the request starts so observers see InProgress first. setState also persists
		// it, and initialize treats a persisted InProgress as not logged in.
		setState(EProvisioningState.InProgress);
        startRequest(req);
	}
	
	/**
	 * Cancels a scheduled refresh and clears the settings owner before switching to LoggedOut. A
	 * request task already running is left alone, and its handleResponse still runs when the task
	 * ends.
	 */
	@Override
	public void logOut() {
		mHandler.removeCallbacks(mRefreshRunnable);

		// An empty owner marks the signed-out state. skipLogin sets a fixed placeholder owner
		// instead, and refresh switches the owner back to the stored username.
		mSettings.setOwner(mContextRef.get(), "");
		setState(EProvisioningState.LoggedOut);
	}

	/**
	 * Runs a refresh now and removes any scheduled one. With login-once active it does nothing.
	 */
	@Override
	public void triggerRefresh() {
		refresh();
	}

	/**
	 * Enters LoggedIn without a server request, so no provisioning data is applied and no refresh
	 * is scheduled.
	 */
	@Override
	public void skipLogin() {
		// set owner to skip user, true logout sets it to empty ''
		mSettings.setOwner(mContextRef.get(), "skipuser@skiplogin");

		// go to provisioned into the app
		setState(EProvisioningState.LoggedIn);
	}

	@Override
	public EProvisioningState getLoginState() {
		return mState;
	}
	
	@Override
	public void attachObserver(IProvisioningObserver aObserver) {
		mObservers.attachObserver(aObserver);
	}

	@Override
	public void detachObserver(IProvisioningObserver aObserver) {
		mObservers.detachObserver(aObserver);
	}	
	
	/**
	 * A Refresh with no network is parked in WaitingNetwork, and no task is started for it. A
	 * Login is sent regardless of connectivity, and its failure comes back through handleResponse.
	 */
	private void startRequest( final ProvisioningRequest aRequest ){

		mRequest = aRequest;
		
		if ( mRequest.getType() == ERequestType.Refresh && mNetwork.getConnectionType() == ENetworkType.NONE ){
			mRequest.setState(ERequestState.WaitingNetwork);		
		} else {

            mRequest.setState(ERequestState.SendingRequest);
			
			mAsyncTask = new ProvisioningAsyncTask();
			// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
			// queueing behind them on the default serial executor.
			mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aRequest);
		}	
	}
	

	/**
	 * Runs queryServer off the main thread and hands the same request object to handleResponse on
	 * the main thread. As a non-static inner class it keeps a reference to the enclosing
	 * Provisioning while it runs.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ProvisioningAsyncTask extends AsyncTask<ProvisioningRequest, Void, ProvisioningRequest>{

		@Override
		protected ProvisioningRequest doInBackground(ProvisioningRequest... params) {
			queryServer(params[0]);
			return params[0];
		}
		
		@Override
		protected void onPostExecute(ProvisioningRequest req) {
			handleResponse(req);
		}		
	}


	/**
	 * Sends the request in up to five attempts and records the outcome on aRequest: the HTTP code,
	 * the body on a 200, or an error. Each attempt builds a new connection to currUrl, and a 3xx
	 * reply replaces currUrl with its Location header, so redirects use up the same five attempts.
	 * A failure while writing the body or reading the status code moves on to the next attempt.
	 * Any other exception ends the method with HttpException.
	 */
	private void queryServer(ProvisioningRequest aRequest){

		String currUrl;
        String previousIpv6Pref = null;
        String ownIp;

        //response message wont be "", unless connection was successful
		// Send request
		// -- setup connection - catch any errors to terminate with an error
		// -- if response is a success (200), continue with reading data
		// -- if response is a redirect (3xx), change URL and loop round again
		// -- if response is some other error (4xx/5xx except 404, 408, 503), don't try again - we won't be logging in anyway
        Log.d(TAG, "queryServer - start");

		aRequest.setState(ProvisioningRequest.ERequestState.SendingRequest);
		// Starts from an empty body; only a 200 reply fills it.
		aRequest.setResponseData("");

		currUrl = aRequest.getServerUrl();

        // For an IPv6 local address, the JVM-wide preferIPv6Addresses property is switched on for
        // the attempts below. Its earlier value is saved and written back after the loop when it
        // was non-empty.
        ownIp = mNetwork.getLocalIpAddress(null);
        if (Validator.isValidIpv6Address(ownIp)) {
            //if its an ipv6 address, we need to set this system prop.
            previousIpv6Pref = System.getProperty("java.net.preferIPv6Addresses");
            System.setProperty("java.net.preferIPv6Addresses", "true");
        }
		int tries = 0;
		boolean done = false; // Did we manage to connect successfully?

		// Each pass is one attempt. done turns true only on a 200 or on a hard 4xx/5xx error. So
		// retries happen on 3xx, 404, 408, 503, other codes below 400, and the caught write or
		// status-read failures.
		while(!done && tries < 5) {
			tries++;

			Log.d(TAG, "queryServer - attempt " + tries);

			CpcHttpConnection connection = null;
			try {
				Log.d(TAG, "queryServer - sending request to: " + aRequest.getServerUrl());

				// The setting is in seconds; for example 30 gives 30000 ms, used for both the
				// connect and the read timeout.
				int timeout = mSettings.getInt(ESetting.ProvisioningTimeoutSeconds)*1000;

				Log.d(TAG, "queryServer - creating connection");
				URL url = new URL(currUrl);

				connection = Factories.getHttpClientFactory().newHttpConnection(url);
				Log.d(TAG, "queryServer - created connection");

				// Certificate checks are skipped when the setting asks for it or when ClientConfig
				// forces it; otherwise full validation applies. The pinned public-key hashes and
				// the strict-pinning flag are passed to the connection in both cases.
				boolean ignoreInvalidCerts = mSettings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify);
				if (!ignoreInvalidCerts) {
					if (! ClientConfig.get().shouldForceSslIgnore()) {
						ignoreInvalidCerts = false;
					} else {
						ignoreInvalidCerts = true;
					}
				}
				List<String> publicKeyHashes = mSettings.getList(ESetting.ProvisioningSslPublicKeys, String.class);
				boolean bMandatePublicKeyPinning = mSettings.getBool(ESetting.ProvisioningStrictSslCertPinning);

				Log.d(TAG, "queryServer - setting up cert validation");

				// Set SSL safety to required setting
				connection.setCustomCpcCertValidation(ignoreInvalidCerts, publicKeyHashes, bMandatePublicKeyPinning);

				Log.d(TAG, "queryServer - cert validation set up ");

				// Redirects are followed by hand in the loop, so each new URL gets the same
				// certificate setup, headers and body as the first.
				connection.setInstanceFollowRedirects(false); // handle redirects manually

				connection.setRequestProperty("User-Agent", LocalString.getBrandedString(mContextRef.get(),
						mSettings.getStr(ESetting.HttpUserAgent)));

				//Basic HTTP AUTHENTICATION
				if(mSettings.getInt(ESetting.ProvisioningServerType) == 1) {
					// Server type 1 does a GET through HttpBasicUtility with the request's
					// credentials and the same timeout. No XML body is written in this branch, and
					// the returned connection replaces the one built above.
					final String username = aRequest.getUsername();
					final String pass = aRequest.getPassword();
					String uagent = LocalString.getBrandedString(aRequest.getContext(), mSettings.getStr(ESetting.HttpUserAgent));
					connection = HttpBasicUtility.handleHttpAuthentication(connection, username,
							pass, "GET", timeout, uagent, true, false, null);
				}
				else {
					// All other server types POST the request XML.
					connection.setRequestMethod("POST");

					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);

					// Optional Basic header: the credentials are joined as user:password and
					// Base64-encoded without line breaks, so user:pw becomes dXNlcjpwdw==.
					if(mSettings.getBool(ESetting.ProvisioningServHttpAuth)) {
						connection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
						connection.setRequestProperty("Authorization", "Basic " +
								Base64.encodeToString((aRequest.getUsername() + ":" + aRequest.getPassword())
										.getBytes(), Base64.NO_WRAP));
					}

					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/xml");
					// Fixed-length streaming needs the exact byte count. It is taken from the same
					// getBytes() form as the write below, and both use the default charset.
					connection.setFixedLengthStreamingMode(aRequest.getRequestData().getBytes().length);

					try {
						OutputStream out = new BufferedOutputStream(connection.getOutputStream());

						Log.d(TAG, "queryServer - writing bytes...");
						out.write(aRequest.getRequestData().getBytes());
						out.flush();
						out.close();
						Log.d(TAG, "queryServer - all written...");
					} catch (Exception e) {
						Log.e(TAG, "queryServer - error performing HTTP post request" + e);
						continue;
					}
				}

				// Wait for the response (GOOD)
				Log.d(TAG, "queryServer - waiting for response...");
				try {
					// Reading the code waits until the server replies or the read timeout expires.
					// A failure here uses up one attempt.
					aRequest.setHttpResponseCode(connection.getResponseCode());
				} catch (Exception e) {
					// no response this time, try again
					Log.e(TAG, "queryServer - error performing HTTP post request" + e);
					continue;
				}
				Log.d(TAG, "queryServer - response ready.");
				Log.d(TAG, "queryServer - response code is " + aRequest.getHttpResponseCode());

				if ( aRequest.getHttpResponseCode() == HttpURLConnection.HTTP_OK ) {

					// successful retrieved data, prepare for processing next..
					StringBuilder sb;
					// Lines are joined with single newlines, so the reply's line terminators
					// become plain \n and a trailing newline is dropped. The 4000-char capacity is
					// only an initial size.
					BufferedReader br = new BufferedReader(new InputStreamReader( connection.getInputStream( )));
					int charBuffLength = 4 * 1000;

					sb = new StringBuilder(charBuffLength);
					String line;

					Log.d(TAG, "queryServer - reading response...");
					while ((line = br.readLine()) != null) {
						if (sb.length() > 0) sb.append("\n");
						sb.append(line);
					}

					br.close();
					Log.d(TAG, "queryServer - response read.");

					aRequest.setResponseData(sb.toString());
					done = true;
				} else if (aRequest.getHttpResponseCode() >= 300 && aRequest.getHttpResponseCode() < 400) {
					// connect again with new url, we got redirected
					done = false;

                    // The next pass passes this header to new URL, so only an absolute URL gets
                    // another attempt. Otherwise the malformed-URL exception ends the request in
                    // the outer catch.
                    currUrl = connection.getHeaderField("Location");
                    Log.d(TAG, "queryServer - got redirect to: " + currUrl);
				} else if (aRequest.getHttpResponseCode() >= 400 && aRequest.getHttpResponseCode() != HttpURLConnection.HTTP_NOT_FOUND
										&& aRequest.getHttpResponseCode() != HttpURLConnection.HTTP_CLIENT_TIMEOUT
										&& aRequest.getHttpResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE){
								// hard server error, stop any retries, we wont get better response later either
								done = true;
								// Leaves the loop at once with the error code kept, so the status
								// handling after the loop turns it into an error, for example
								// Unauthorized for a 401.
								break;
						} else {
								// we got 404 not found, 408 timeout, 503 unavailable or some non-error code
								// Possibly we got in non responsive multi home server which will reply in the future.
								// Give it some more tries
								done = false;
						}

            } catch (Exception e) {
                // Reached for failures outside the two inner catches, such as a malformed URL or
                // an error reading the body. The request ends immediately with HttpException and
                // no further attempts.
                Log.e(TAG, "queryServer - error performing HTTP post request" + e);
                aRequest.getError().set(ProvisioningError.EError.ErrorContactingServer,
						ProvisioningError.EReason.HttpException, e.toString());
                return;
            } finally {
				// Runs on every path, including continue and break, so each attempt's connection
				// is released.
				if (connection != null)
					connection.disconnect();
			}
		}

        if (!TextUtils.isEmpty(previousIpv6Pref)) {
            System.setProperty("java.net.preferIPv6Addresses", previousIpv6Pref);
        }

		// Reached after attempts without a 200 or after a hard error. The error is NoNetwork when
		// there is currently no connection, Unauthorized for a 401, and otherwise a contact error
		// with no reason; for example, five 503 replies give ErrorContactingServer alone.
		if ( aRequest.getHttpResponseCode() != HttpURLConnection.HTTP_OK ) {
			Log.e(TAG, "queryServer - unable to retrieve provisioning data, server status code = " + aRequest.getHttpResponseCode());

			if ( mNetwork.getConnectionType() == ENetworkType.NONE ){
				aRequest.getError().set(ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.NoNetwork, null);
			} else {
				if(aRequest.getHttpResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
					aRequest.getError().set(ProvisioningError.EError.ErrorContactingServer, ProvisioningError.EReason.Unauthorized, null);
				} else {
					aRequest.getError().set(ProvisioningError.EError.ErrorContactingServer, null, null);
				}
			}

		} else {
			Log.d(TAG, "queryServer - received response");
		}
	}
	
	/**
	 * Runs on the main thread after queryServer. It parses the body into a DOM, then opens a
	 * settings transaction; for a Login, that is an owner transaction created with the username.
	 * LoginResponseProcessor runs next, then either the rest of the data is applied and the login
	 * kept, or one of the failure outcomes is chosen. Every path ends by storing the request info
	 * as the last success or the last failure, and by calling cleanup.
	 */
	private void handleResponse(ProvisioningRequest aRequest){
		
		aRequest.setState(ERequestState.ProcessingResponse);
		
		// If there was an error, don't bother parsing anything - otherwise, try to parse
		if ( !aRequest.getError().isError() ){
			try{
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilderFactory.setIgnoringElementContentWhitespace(true);
				// Don't load external entities from the server response, where the parser supports it
				try {
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
				}
	
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();   
				
				Document doc = documentBuilder.parse(new InputSource(new StringReader(aRequest.getResponseData())));
				// normalize merges adjacent text nodes, so each element's text is read as a single
				// node.
				doc.getDocumentElement().normalize();
				
				aRequest.setResponseDoc(doc);
			}
			catch(Exception e){
				Log.e(TAG, "handleResponse - exception while parsing server response xml: " + e, e);
				// A parse failure sets ErrorProcessingResponse while the HTTP code can still be
				// 200, which sends the flow into the failure branch below.
				aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlParsingException, null);
			}		
		}

		// Create settings transaction, set basic provisioning params
		if ( aRequest.getType() == ERequestType.Login ){
			// A Login needs the owner transaction because finishRequestLogIn commits it with
			// commitUpdatesAndSetOwner. A Refresh uses a plain transaction.
			aRequest.setSettings(mSettings.startOwnerTransaction(mContextRef.get(), aRequest.getUsername()));
		} else {
			aRequest.setSettings(mSettings.startTransaction());
		}	
		// The request's credentials and URL go into the transaction on every outcome, but they
		// reach settings only if a finishRequestLogIn path commits it.
		aRequest.getSettings().set(ESetting.ProvisioningUsername, aRequest.getUsername());
		aRequest.getSettings().set(ESetting.ProvisioningPassword, aRequest.getPassword());
		aRequest.getSettings().set(ESetting.ProvisioningServerUrl, aRequest.getServerUrl());

		// Process the main response data
		if ( !aRequest.getError().isError() ) {
			try {
				// Runs before the 200 check below, so an exception while processing the login
				// response is also treated as a failure.
				mProcessors.get(LoginResponseProcessor.class).process(aRequest);
			} catch (Exception e) {
				Log.e(TAG, "handleResponse - Error processing login response: " + e, e);
				aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlProcessingError, null);
			}
		}
		
		// If we have a response from the server with successful code (200) and the response of the server was positive,
		// continue with processing the rest of the response data. Otherwise act on it according to rules - for a failed refresh,
		// it depends on setting ProvisioningLogoutOnRefreshFailure whether we're logged out
		if (aRequest.getHttpResponseCode() == HttpURLConnection.HTTP_OK && !aRequest.getError().isError()){
			
			// A 200 reply with a negative verdict. A Refresh with logout-on-refresh-failure off
			// keeps the session. Anything else reports ErrorFromServer with the server's message
			// and logs out.
			if ( !aRequest.isResponseSuccess() ){
				if ( aRequest.getType() == ERequestType.Refresh && !aRequest.getSettings().getBool(ESetting.ProvisioningLogoutOnRefreshFailure) ){
					finishRequestLogIn(aRequest, ERequestState.FinishedFailButNotLoggedOut);
				} else {
					aRequest.getError().set(ProvisioningError.EError.ErrorFromServer, null, aRequest.getResponseMessage());
					mHandler.post(() -> mObservers.onProvisioningError(aRequest.getError()));
                    finishRequestLogOut(aRequest);
				}
			} else {

				// Any exception from the remaining processors is turned into the request's error
				// inside applyResponseData, so the check right after decides the outcome.
				applyResponseData(aRequest);
				if ( aRequest.getError().isError() ){
					mHandler.post(() -> mObservers.onProvisioningError(aRequest.getError()));
					Log.d(TAG, "handleResponse - logging out because of improper response");						
					finishRequestLogOut(aRequest);
				} else {
					// With login-once, the accepted credentials are saved, so a later failed login
					// with the same ones can stay logged in through the FinishedFailLoginOnceSkip
					// branch.
					if (aRequest.getSettings().getBool(ESetting.FeatureProvisioningOnce)){
						aRequest.getSettings().set(ESetting.StoredProvisioningUsername, aRequest.getUsername());
						aRequest.getSettings().set(ESetting.StoredProvisioningPassword, aRequest.getPassword());
					}
					finishRequestLogIn(aRequest, ERequestState.FinishedSuccess);
				}				
			}
		} else {
			
			// ProvisioningLoginExpiration is an epoch time in ms set on success. For example, a
			// 3600 s grace period stored at time T keeps the user logged in on failures before
			// T+3600000; a value of 0 turns the grace period off.
			long loginExpire = aRequest.getSettings().getLong(ESetting.ProvisioningLoginExpiration);
			if (loginExpire > 0 && loginExpire > System.currentTimeMillis()) {
				// If we're still in grace period for provisioning timeout, do nothing, just keep running
				finishRequestLogIn(aRequest, ERequestState.FinishedFailInGracePeriod);
			} else {
				if ( aRequest.getType() == ERequestType.Refresh && !aRequest.getSettings().getBool(ESetting.ProvisioningLogoutOnRefreshFailure)){
					finishRequestLogIn(aRequest, ERequestState.FinishedFailButNotLoggedOut);
				} else {
					// For "Login once" feature we don't logout if the credentials are the same as the stored ones
					if (aRequest.getSettings().getBool(ESetting.FeatureProvisioningOnce) &&
							aRequest.getUsername().equals(aRequest.getSettings().getStr(ESetting.StoredProvisioningUsername)) &&
							aRequest.getPassword().equals(aRequest.getSettings().getStr(ESetting.StoredProvisioningPassword))) {
						finishRequestLogIn(aRequest, ERequestState.FinishedFailLoginOnceSkip);
					} else {
						mHandler.post(() -> mObservers.onProvisioningError(aRequest.getError()));
						Log.d(TAG, "handleResponse - logging out because of improper response");
						finishRequestLogOut(aRequest);
					}
				}
			}
		} 
		
		// Commit settings and persisted provisioning info 
		ProvisioningRequestInfo info = aRequest.getRequestInfo();
		// Only FinishedSuccess counts as success, so grace-period and other kept-login outcomes
		// are stored as failures. These records go straight to mSettings, so they persist even
		// when the request's transaction is dropped on logout.
		Log.d(TAG, info.toString(null, "Provisioning info"));
		if(aRequest.getState() == ERequestState.FinishedSuccess) {			
			mSettings.set(ESetting.ProvisioningLastSuccessRequest, info);
		} else {			
			mSettings.set(ESetting.ProvisioningLastFailRequest, info);
		}
		
		// Clean-up
		aRequest.cleanup();
	}

	/**
	 * Shared end of every outcome that keeps the user logged in. It stores the next absolute
	 * refresh time and, on full success only, the new grace-period expiry in the transaction. It
	 * then commits the transaction and reschedules the refresh from the committed values.
	 */
	private void finishRequestLogIn(ProvisioningRequest aRequest, ERequestState aFinishedState){

		aRequest.setState(aFinishedState);
		
		// If we have "refresh time interval" available, re-set refresh time
		long timeInterval = ProvisioningUtils.getRefreshTimeInterval(aRequest.getSettings().getStr(ESetting.ProvisioningRefreshTimeValue));
		// Worked example: an interval of 3600000 ms at time T stores T+3600000. An interval of 0
		// stores 0, which scheduleRefresh sees as past, so nothing is scheduled.
		long refreshTime = (timeInterval == 0) ? 0 : System.currentTimeMillis() + timeInterval;
		aRequest.getSettings().set(ESetting.ProvisioningRefreshTime, refreshTime);

		// See if we have a setting to enable provisioning timeout, and if so, set the expiration time here
		long timeoutInterval = aRequest.getSettings().getInt(ESetting.ProvisioningLoginExpireGracePeriod);
		if (aFinishedState == ERequestState.FinishedSuccess) {
			// The grace setting is in seconds, and the cast to long before multiplying keeps large
			// values from overflowing int. Failed-but-kept outcomes leave the old expiry in place,
			// so the grace window is not extended.
			long loginExpire = (timeoutInterval == 0) ? 0 : System.currentTimeMillis() + (long) timeoutInterval * 1000;
			aRequest.getSettings().set(ESetting.ProvisioningLoginExpiration, loginExpire);
		}

		// Commit settings updates to really turn on whatever was done during login and send the settings-update without waiting for
		// potential async responses to account edits
		setState(EProvisioningState.LoggedIn, false, false);
		// A Login commit also switches the settings owner to the new username; a Refresh only
		// commits its values.
		if ( aRequest.getType() == ERequestType.Login ){
			((OwnerTransaction)aRequest.getSettings()).commitUpdatesAndSetOwner();
		} else {
			((Transaction)aRequest.getSettings()).commitUpdates();
		}		
		setState(EProvisioningState.LoggedIn, true, true);
		
		// Schedule refresh
		scheduleRefresh();		
	}

	/**
	 * The request's settings transaction is not committed here, so the processed data is dropped.
	 * Only the writes from logOut and the password reset below reach settings.
	 */
	private void finishRequestLogOut(ProvisioningRequest aRequest){

		aRequest.setState(ERequestState.FinishedFail);
		logOut();
		// A refused login keeps no password, so the onboarding screens, which log in with the
		// stored credentials, do not send it again by themselves
		if (aRequest.getType() == ERequestType.Login) mSettings.set(ESetting.ProvisioningPassword, "");
	}
	
	/**
	 * Replaces any pending refresh with one due at ProvisioningRefreshTime. A time already in the
	 * past gives a negative delay, and nothing is scheduled. For example, T+60000 read at time T
	 * posts a refresh 60000 ms later on the main thread.
	 */
	private void scheduleRefresh(){

		if (mSettings.getBool(ESetting.FeatureProvisioningOnce)){
			Log.d(TAG, "scheduleRefresh() - login once is active, not doing refreshes");
			return;
		}

		// remove any possibly scheduled refreshes
		if ( mRefreshRunnable != null ){
			mHandler.removeCallbacks(mRefreshRunnable);
			mRefreshRunnable = null;
		}
		
		// calculate the refresh time from now
		long refreshTime = mSettings.getLong(ESetting.ProvisioningRefreshTime);
		long delay = refreshTime - System.currentTimeMillis(); 			
		
		if (delay >= 0){
			mRefreshRunnable = () -> refresh();
			mHandler.postDelayed(mRefreshRunnable, delay);
		}
	}

	/**
	 * Builds a Refresh request from the stored credentials, using ProvisioningRefreshUrl when set
	 * and the login URL otherwise, and hands it to startRequest. Unlike logIn, it does not set
	 * InProgress, so observers keep seeing LoggedIn while a refresh runs.
	 */
	private void refresh() {

		if (mSettings.getBool(ESetting.FeatureProvisioningOnce)){
			Log.d(TAG, "refresh() - login once is active, not doing refreshes");
			return;
		}

		// remove scheduled refresh if any
		if ( mRefreshRunnable != null ){
			mHandler.removeCallbacks(mRefreshRunnable);
			mRefreshRunnable = null;
		}

		// check ownership..
		String username = mSettings.getStr(ESetting.ProvisioningUsername);
		// Repairs an owner that no longer matches the stored username before the request is built,
		// for example after skipLogin set its placeholder owner or logOut emptied it.
		if ( !mSettings.getOwner().equals(username)){
			Log.w(TAG, "refresh - settings owner not matching provisioning username, switching owner to: " + username);
			mSettings.setOwner(mContextRef.get(), username);
		}


		String refreshUrl = mSettings.getStr(ESetting.ProvisioningRefreshUrl);
		String loginUrl = mSettings.getStr(ESetting.ProvisioningServerUrl);
		String serverUrl = refreshUrl;
		String guiProfile = mSettings.getStr(ESetting.ProvisioningSPID);
		String uname = mSettings.getStr(ESetting.ProvisioningUsername);
		String upass = mSettings.getStr(ESetting.ProvisioningPassword);

		/* Use refresh URL only if set, else use Login URL */
		if(TextUtils.isEmpty(refreshUrl)) {
			serverUrl = loginUrl;
		}

		// Send refresh requests with username and password of the last login
		ProvisioningRequest req = new ProvisioningRequest(ERequestType.Refresh, serverUrl, uname, upass,
				ProvisioningUtils.generateProvRequestXml(
						mContextRef.get(),
						uname,
						upass, guiProfile)
				, mContextRef.get());

		startRequest(req);		
	}
	
	/**
	 * The default form notifies only on a real change.
	 */
	private void setState(EProvisioningState aState){
		setState(aState, true, false);
	}
	
	/**
	 * aNotifyForce skips the change check: it persists the same state again and, together with
	 * aNotify, posts a notification anyway. With aNotify false, the state changes silently.
	 */
	private void setState(EProvisioningState aState, boolean aNotify, boolean aNotifyForce){

		// only update provisioning state when the state actually changed
		if( aState != mState || aNotifyForce){

			mState = aState;
			mSettings.set(ESetting.ProvisioningState, mState);

			if ( aNotify ){
				mHandler.post(() -> mObservers.onProvisioningStateChanged());
			}
		}
	}
	
	/**
	 * Runs the processors in a fixed order: core data and the account list first, then app, GUI,
	 * web-tab and call-blocking data. LDAP, X, intercom, BLF and SCA run only when their feature
	 * flags, read from the request's transaction, are on. The first exception stops the remaining
	 * processors and is recorded as XmlProcessingError.
	 */
	private void applyResponseData(ProvisioningRequest aRequest) {

		try {
			aRequest.setState(ERequestState.ApplyingData);
			mProcessors.get(CoreDataProcessor.class).process(aRequest);
			mProcessors.get(AccountListProcessor.class).process(aRequest);
			if (aRequest.getSettings().getBool(ESetting.FeatureLdap))
				mProcessors.get(LdapDataProcessor.class).process(aRequest);
			mProcessors.get(AppDataProcessor.class).process(aRequest);
			mProcessors.get(GuiBehavioursProcessor.class).process(aRequest);
			mProcessors.get(GuiDataProcessor.class).process(aRequest);
			mProcessors.get(GuiViewListProcessor.class).process(aRequest);
			mProcessors.get(CustomWebTabsProcessor.class).process(aRequest);
			mProcessors.get(CallBlockingDataProcessor.class).process(aRequest);

			if ( aRequest.getSettings().getBool(ESetting.FeatureX) ){
				mProcessors.get(BriaXProcessor.class).process(aRequest);
			}

			if ( aRequest.getSettings().getBool(ESetting.FeatureIntercom) ){
				mProcessors.get(IntercomDataProcessor.class).process(aRequest);
			}

			if (aRequest.getSettings().getBool(ESetting.FeatureBusyLampField) ){
				mProcessors.get(BlfDataProcessor.class).process(aRequest);
			}

			if (aRequest.getSettings().getBool(ESetting.FeatureSharedCallAppearance) ){
				mProcessors.get(ScaDataProcessor.class).process(aRequest);
			}

		} catch (Exception e) {
			Log.e(TAG, "applyResponseData - Error processing response: " + e, e);
			aRequest.getError().set(ProvisioningError.EError.ErrorProcessingResponse, ProvisioningError.EReason.XmlProcessingError, null);
		}
	}
}
