/*
 * Keeps a local cache of one BroadWorks user's service settings and exposes it to the rest of the
 * app, with every server call run on its own background thread. Loading is a chain:
 * loadAvailableServices fetches the list of services the server offers, then reloadData fetches
 * each listed service into its own field, then observers are told through onDataChanged and
 * onReloadDataFinished. Getters hand out clones of the cached objects. Setters push a changed
 * object to the server and cache it only on success. Errors become log lines plus toast events
 * sent through the coordinated event aggregator. Provisioning login starts the chain, and logout
 * clears the cached service objects.
 */
package com.lanvino.common.controller.bw;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Listens to provisioning state so that a successful login copies the XSI credentials into the
 * BroadWorks account and reloads everything, and listens to settings so it can attach to or detach
 * from provisioning when BroadWorks is switched on or off.
 */
public class BWServiceMgtController implements IProvisioningObserver, ISettingsObserver {

	private static final String TAG = "BWServiceMgtController";
	@NonNull
	private final Context mContext;
	private final ISettingsReader<ESetting> mSettingsCtrl;
	private final IAccounts mAccounts;
	private final BroadworksModule mBroadworksModule;
	private final IProvisioning mProvisioning;
	private NetworkModule mNetworkModule;
	private final ICoordinatedEventAggregatorPublishSide mCoordinatedEventAggregatorPublishSide;
	/**
	 * Registered IObserver listeners; notifications go out on whichever worker thread finished the
	 * request, not on the main thread.
	 */
	private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<>();
	/**
	 * Services the server reports for this user. Every isXSupported check reads it, and
	 * loadAvailableServices replaces it as a whole. It stays empty until the first successful
	 * load, so before that every support check returns false.
	 */
	private List<Service> mAvailableServices = new ArrayList<>();
	/**
	 * Cached service objects. Each is null until its loader succeeds, and clearData or a failed
	 * load sets it back to null; getters turn null into a null result.
	 */
	private CallForwardingAlways mCallForwardingAlways = null;
	private CallForwardingBusy mCallForwardingBusy = null;
	private CallForwardingNoAnswer mCallForwardingNoAnswer = null;
	private DoNotDisturb mDoNotDisturb = null;
	private RemoteOffice mRemoteOffice = null;
	private SimultaneousRingPersonal mSimultaneousRingPersonal = null;
	private BroadWorksAnywhere mBroadWorksAnywhere = null;
	/**
	 * Length of the window, in milliseconds, after a successful enterprise call during which
	 * isEnterpriseCallTimePeriod answers true.
	 */
	private static long ENTERPRISE_CALL_TIME_PERIOD = 5000;// 5s
	/**
	 * Time in milliseconds of the last successful callEnterpriseNumber, or -1 when none is
	 * pending, after a failure, or once the value has been read.
	 */
	private long mLastEnterpriseCallTime = -1;

	/**
	 * Only stores its collaborators. It registers for provisioning events only when the BroadWorks
	 * feature setting is on; otherwise it waits until onSettingsChanged attaches it.
	 */
	public BWServiceMgtController(@NonNull final Context context, final ISettingsReader<ESetting> settingsCtrl, final IAccounts accounts, final BroadworksModule broadworksModule, final IProvisioning provisioning, final NetworkModule networkModule, final ICoordinatedEventAggregatorPublishSide coordinatedEventAggregatorPublishSide) {

		mContext = context;
		mSettingsCtrl = settingsCtrl;
		mAccounts = accounts;
		mBroadworksModule = broadworksModule;
		mProvisioning = provisioning;
		mNetworkModule = networkModule;
		mCoordinatedEventAggregatorPublishSide = coordinatedEventAggregatorPublishSide;
		// ready for Provisioning or manual login

		if(mSettingsCtrl.getBool(ESetting.FeatureBroadWorks))
			mProvisioning.attachObserver(this);
	}

	public boolean isServiceSupported(String serviceKey) {
		// Both sides are lowercased, so "do not disturb" matches a server name of "Do Not
		// Disturb"; a null key throws before the loop.
		serviceKey = serviceKey.toLowerCase();

		// Linear scan over the cached list. An empty list, before loading or after a failed load,
		// makes this return false.
		for(Service service : mAvailableServices) {
			String availableServiceKey = service.getName().toLowerCase();
			if(availableServiceKey.equals(serviceKey))
				return true;
		}

		return false;
	}

    public boolean isEnhancedCallLogsSupported() {
        return isServiceSupported("Enhanced Call Logs");
    }

    public boolean isBasicCallLogsSupported() {
        return isServiceSupported("Basic Call Logs");
    }

	public void reloadAllBroadWorksData() {
		// Starts the whole chain: loading the service list leads to the per-service loads and the
		// observer events.
		loadAvailableServices();// this method will load all other BW data...
	}

	private void loadAvailableServices() {

		// Runs on a new thread because the XSI request is a blocking network call.
		Runnable loadData = () -> {
			try {
				Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
				mAvailableServices = BroadWorksConnectionManager.loadAvailableServices(
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
			} catch (BroadWorksException e) {
				Log.w(TAG, e.getMessage());
				// On failure the list is emptied, so every support check now fails and the reload
				// that follows fetches no service objects.
				mAvailableServices.clear();
			}

			// Runs on this worker thread whether or not the list loaded, so observers always get
			// their events.
			onAvailableServicesLoaded();
		};

		new Thread(loadData, "LoadAvailableServicesThread").start();
	}

	private void onAvailableServicesLoaded() {
		// Has to come after the list is set, because reloadData decides which services to fetch
		// from it.
		reloadData();

		// When the enterprise call log setting is on, puts a new CallLogEntity into the call log
		// API with the flag false.
		if(mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog))
			BriaGraph.INSTANCE.getCallLogApi().put(new CallLogEntity(), false);

		// Contact data is reloaded only when full BroadWorks mode is on.
		if(BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled())
			BriaGraph.INSTANCE.getBroadWorksModule().reloadContactData();
	}

	private void reloadData() {

		// Runs on the caller's thread before the worker starts, so getters return null from here
		// until each service finishes loading.
		clearData();
		Runnable loadData = () -> {
			try {
				Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

				// Services load one after another in this fixed order, and each only if the server
				// listed it. A failure in one loader is toasted inside that loader and does not
				// stop the rest.
				if(isBroadWorksAnywhereSupported())
					doLoadBroadWorksAnywhere(bwAccount);

				if(isCallForwardingAlwaysSupported())
					doLoadCallForwardingAlways(bwAccount);

				if(isCallForwardingBusySupported())
					doLoadCallForwardingBusy(bwAccount);

				if(isCallForwardingNoAnswerSupported())
					doLoadCallForwardingNoAnswer(bwAccount);

				if(isDoNotDisturbSupported())
					doLoadDoNotDisturb(bwAccount);

				if(isRemoteOfficeSupported())
					doLoadRemoteOffice(bwAccount);

				if(isSimultaneousRingPersonalSupported())
					doLoadSimultaneousRingPersonal(bwAccount);

			} catch (BroadWorksException e) {
				// Reached only for a BroadWorksException that escapes the steps above; each
				// per-service loader already catches its own.
				String error;
				// With no data network, a localized "no data network" text is shown in place of
				// the exception message.
				if(mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE)
					error = mContext.getString(R.string.tNoDataNetworkAvailable);
				else
					error = e.getLocalizedMessage();
				showMessage(error);
			}

			// Both events fire after success or failure, onDataChanged first, so listeners can
			// tell that a full reload has ended.
			fireOnDataChanged();
			fireOnReloadDataFinished();
		};

		new Thread(loadData, "ReloadAllBroadWorksDataThread").start();
	}

	/**
	 * Leaves mAvailableServices alone, so support checks still answer from the last loaded list.
	 */
	private void clearData() {
		mCallForwardingAlways = null;
		mCallForwardingBusy = null;
		mCallForwardingNoAnswer = null;
		mDoNotDisturb = null;
		mRemoteOffice = null;
		mSimultaneousRingPersonal = null;
		mBroadWorksAnywhere = null;
	}

	/**
	 * Logs the text and publishes a SHOW_TOAST_EVENT whose Bundle holds the text under
	 * "SHOW_TOAST_KEY", for whoever subscribes to show it.
	 */
	private void showMessage(String msg) {
		Log.w(TAG, msg);

		Bundle eventData = new Bundle(1);
		eventData.putString("SHOW_TOAST_KEY", msg);
		mCoordinatedEventAggregatorPublishSide.sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, eventData);
	}

	/**
	 * Makes a blocking call and must run off the main thread. On failure the field is nulled and a
	 * toast is sent; no observer event fires here, so each caller fires its own.
	 */
	private void doLoadBroadWorksAnywhere(Account bwAccount) {
		try {
			mBroadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mBroadWorksAnywhere = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	private void doLoadCallForwardingAlways(Account bwAccount) {
		try {
			mCallForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mCallForwardingAlways = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	private void doLoadCallForwardingBusy(Account bwAccount) {
		try {
			mCallForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mCallForwardingBusy = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	private void doLoadCallForwardingNoAnswer(Account bwAccount) {
		try {
			mCallForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mCallForwardingNoAnswer = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	private void doLoadDoNotDisturb(Account bwAccount) {
		try {
			mDoNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mDoNotDisturb = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	private void doLoadRemoteOffice(Account bwAccount) {
		try {
			mRemoteOffice = BroadWorksConnectionManager.loadRemoteOffice(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mRemoteOffice = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	private void doLoadSimultaneousRingPersonal(Account bwAccount) {
		try {
			mSimultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(
					bwAccount.getStr(EAccountSetting.BwUserName),
					bwAccount.getStr(EAccountSetting.Domain),
					bwAccount.getStr(EAccountSetting.BwPassword),
					mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
			);
		} catch (BroadWorksException e) {
			mSimultaneousRingPersonal = null;
			showMessage(e.getLocalizedMessage());
		}
	}

	//region: broad works anywhere
	public boolean isBroadWorksAnywhereSupported() {
		return isServiceSupported("BroadWorks Anywhere");
	}

	/**
	 * Reads the field once into a local, so the null check and the clone see the same object even
	 * if a worker thread replaces the field in between, and returns clone() rather than the cached
	 * instance.
	 */
	public BroadWorksAnywhere getBroadWorksAnywhere() {
		BroadWorksAnywhere broadWorksAnywhere = mBroadWorksAnywhere;
		return broadWorksAnywhere != null ? broadWorksAnywhere.clone() : null;
	}

	/**
	 * Takes the account on the calling thread, then sends the object on a worker. The method
	 * returns at once, and success or failure shows up later through the cache, an event or a
	 * toast.
	 */
	public void setBroadWorksAnywhere(BroadWorksAnywhere broadWorksAnywhere) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setBroadWorksAnywhere(
						broadWorksAnywhere,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				// The cache takes the caller's object only after the server accepts it; on failure
				// the old cached value stays.
				mBroadWorksAnywhere = broadWorksAnywhere;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());

				// Only the failure path notifies observers, so a screen can re-read the unchanged
				// value; a successful set fires no event.
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetBroadWorksAnywhereThread").start();
	}

	/**
	 * Reloads this one service on a worker thread and then fires onDataChanged, whether the load
	 * worked or not.
	 */
	public void loadBroadWorksAnywhere() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadBroadWorksAnywhere(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadBroadWorksAnywhereThread").start();
	}

	/**
	 * Deletes the named location on the server and then reloads the whole BroadWorks Anywhere
	 * object, so the cache matches the server.
	 */
	public void deleteBWBroadWorksAnywhereLocation(final String broadWorksAnywhereLocationName) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable deleteData = () -> {
			try {
				BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer),
						broadWorksAnywhereLocationName
				);
				// Starts a second worker thread, and that thread fires onDataChanged once the
				// reload is done.
				loadBroadWorksAnywhere();
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(deleteData, "DeleteBroadWorksAnywhereLocationThread").start();
	}

	/**
	 * Same flow as the delete: create on the server, then reload BroadWorks Anywhere through a
	 * second thread.
	 */
	public void createBWBroadWorksAnywhereLocation(final BroadWorksAnywhereLocation location) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable createData = () -> {
			try {
				BroadWorksConnectionManager.createBroadWorksAnywhereLocation(
						location,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				loadBroadWorksAnywhere();
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(createData, "CreateBroadWorksAnywhereLocationThread").start();
	}
	//endregion

	//region: call forwarding always
	public boolean isCallForwardingAlwaysSupported() {
		return isServiceSupported("Call Forwarding Always");
	}

	/**
	 * Same single-read-then-clone pattern as getBroadWorksAnywhere.
	 */
	public CallForwardingAlways getCallForwardingAlways() {
		CallForwardingAlways callForwardingAlways = mCallForwardingAlways;
		return callForwardingAlways != null ? callForwardingAlways.clone() : null;
	}

	/**
	 * Same asynchronous set flow as setBroadWorksAnywhere: the cache changes only after the server
	 * accepts, and only a failure notifies observers.
	 */
	public void setCallForwardingAlways(final CallForwardingAlways callForwardingAlways) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setCallForwardingAlways(
						callForwardingAlways,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				mCallForwardingAlways = callForwardingAlways;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetCallForwardingAlwaysThread").start();
	}

	/**
	 * Fetches only this service, without checking isCallForwardingAlwaysSupported first.
	 */
	public void loadCallForwardingAlways() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadCallForwardingAlways(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadCallForwardingAlwaysThread").start();
	}
	//endregion

	//region: call forwarding busy
	public boolean isCallForwardingBusySupported() {
		return isServiceSupported("Call Forwarding Busy");
	}

	public CallForwardingBusy getCallForwardingBusy() {
		CallForwardingBusy callForwardingBusy = mCallForwardingBusy;
		return callForwardingBusy != null ? callForwardingBusy.clone() : null;
	}

	/**
	 * Caches the object after a successful send; a failure toasts and fires onDataChanged.
	 */
	public void setCallForwardingBusy(final CallForwardingBusy callForwardingBusy) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setCallForwardingBusy(
						callForwardingBusy,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				mCallForwardingBusy = callForwardingBusy;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetCallForwardingBusyThread").start();
	}

	public void loadCallForwardingBusy() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadCallForwardingBusy(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadCallForwardingBusyThread").start();
	}
	//endregion

	//region: call forwarding no answer
	public boolean isCallForwardingNoAnswerSupported() {
		return isServiceSupported("Call Forwarding No Answer");
	}

	public CallForwardingNoAnswer getCallForwardingNoAnswer() {
		CallForwardingNoAnswer callForwardingNoAnswer = mCallForwardingNoAnswer;
		return callForwardingNoAnswer != null ? callForwardingNoAnswer.clone() : null;
	}

	/**
	 * Same set flow as the other forwarding services: send on a worker, cache on success, notify
	 * only on failure.
	 */
	public void setCallForwardingNoAnswer(final CallForwardingNoAnswer callForwardingNoAnswer) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setCallForwardingNoAnswer(
						callForwardingNoAnswer,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				mCallForwardingNoAnswer = callForwardingNoAnswer;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetCallForwardingNoAnswerThread").start();
	}

	public void loadCallForwardingNoAnswer() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadCallForwardingNoAnswer(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadCallForwardingNoAnswerThread").start();
	}
	//endregion

	//region: do not disturb
	public boolean isDoNotDisturbSupported() {
		return isServiceSupported("Do Not Disturb");
	}

	public DoNotDisturb getDoNotDisturb() {
		DoNotDisturb doNotDisturb = mDoNotDisturb;
		return doNotDisturb != null ? doNotDisturb.clone() : null;
	}

	/**
	 * Sets Do Not Disturb on the server asynchronously; the cached value follows only when the
	 * request succeeds.
	 */
	public void setDoNotDisturb(final DoNotDisturb doNotDisturb) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setDoNotDisturb(
						doNotDisturb,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				mDoNotDisturb = doNotDisturb;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetDoNotDisturbThread").start();
	}

	public void loadDoNotDisturb() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadDoNotDisturb(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadDoNotDisturbThread").start();
	}
	//endregion

	//region: remote office
	public boolean isRemoteOfficeSupported() {
		return isServiceSupported("Remote Office");
	}

	public RemoteOffice getRemoteOffice() {
		RemoteOffice remoteOffice = mRemoteOffice;
		return remoteOffice != null ? remoteOffice.clone() : null;
	}

	/**
	 * Same asynchronous set pattern as the other services.
	 */
	public void setRemoteOffice(final RemoteOffice remoteOffice) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setRemoteOffice(
						remoteOffice,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				mRemoteOffice = remoteOffice;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetRemoteOfficeThread").start();
	}

	public void loadRemoteOffice() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadRemoteOffice(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadRemoteOfficeThread").start();
	}
	//endregion

	//region: simultaneous ring personal
	public boolean isSimultaneousRingPersonalSupported() {
		return isServiceSupported("Simultaneous Ring Personal");
	}

	public SimultaneousRingPersonal getSimultaneousRingPersonal() {
		SimultaneousRingPersonal simultaneousRingPersonal = mSimultaneousRingPersonal;
		return simultaneousRingPersonal != null ? simultaneousRingPersonal.clone() : null;
	}

	/**
	 * Same asynchronous set pattern; observers hear of a failure only through onDataChanged and
	 * the toast.
	 */
	public void setSimultaneousRingPersonal(final SimultaneousRingPersonal simultaneousRingPersonal) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable setData = () -> {
			try {
				BroadWorksConnectionManager.setSimultaneousRingPersonal(
						simultaneousRingPersonal,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				mSimultaneousRingPersonal = simultaneousRingPersonal;
			} catch (BroadWorksException e) {
				showMessage(e.getLocalizedMessage());
				fireOnDataChanged();
			}
		};

		new Thread(setData, "SetSimultaneousRingPersonalThread").start();
	}

	public void loadSimultaneousRingPersonal() throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			doLoadSimultaneousRingPersonal(bwAccount);
			fireOnDataChanged();
		};

		new Thread(loadData, "LoadSimultaneousRingPersonalThread").start();
	}
	//endregion

	//region: call enterprise number
	public void callEnterpriseNumber(final String number) throws BroadWorksException {
		final Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

		Runnable loadData = () -> {
			try {
				BroadWorksConnectionManager.callEnterpriseNumber(
						number,
						bwAccount.getStr(EAccountSetting.BwUserName),
						bwAccount.getStr(EAccountSetting.Domain),
						bwAccount.getStr(EAccountSetting.BwPassword),
						mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
				);
				// Stamps success so isEnterpriseCallTimePeriod can spot a call that follows within
				// the window.
				mLastEnterpriseCallTime = System.currentTimeMillis();
			} catch (BroadWorksException e) {
				// A failed request clears any earlier stamp, so the window check returns false.
				mLastEnterpriseCallTime = -1;
				showMessage(e.getLocalizedMessage());
			}
		};

		new Thread(loadData, "CallEnterpriseNumberThread").start();
	}

	/**
	 * Reads the stamp and clears it in one call, so it answers true at most once for each
	 * successful call. Example: a call succeeds at 10000 ms and this is called at 13000 ms; 3000 <
	 * 5000 gives true, and a second call returns false because the stamp is now -1.
	 */
	public boolean isEnterpriseCallTimePeriod() {
		long lastEnterpriseCallTime = mLastEnterpriseCallTime;
		mLastEnterpriseCallTime = -1;
		if(lastEnterpriseCallTime < 0)
			return false;

		long now = System.currentTimeMillis();
		return now - lastEnterpriseCallTime < ENTERPRISE_CALL_TIME_PERIOD;
	}
	//endregion

	//region: observer
	private void fireOnDataChanged() {
		// Wraps the callback in an INotificationAction so the observable delegate can apply it to
		// every registered observer.
		notifyObserver(new INotificationAction<BWServiceMgtController.IObserver>() {
			@Override
			public void execute(BWServiceMgtController.IObserver observer) {
				observer.onDataChanged();
			}
		});
	}

	/**
	 * Sent only at the end of reloadData, after onDataChanged.
	 */
	private void fireOnReloadDataFinished() {
		notifyObserver(new INotificationAction<BWServiceMgtController.IObserver>() {
			@Override
			public void execute(BWServiceMgtController.IObserver observer) {
				observer.onReloadDataFinished();
			}
		});
	}

	@Override
	public void onProvisioningStateChanged() {
		// On login, XSI credentials are chosen from settings and written into the BroadWorks
		// account before the reload, because every server call reads the user name and password
		// from that account.
		if(mProvisioning.getLoginState() == EProvisioningState.LoggedIn) {
			String broadworksXsiUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
			String broadworksXsiPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);

			// Fall back to the provisioning credentials when no XSI credentials are set
			if(TextUtils.isEmpty(broadworksXsiUsername))
				broadworksXsiUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);

			if(TextUtils.isEmpty(broadworksXsiPassword))
				broadworksXsiPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);

			// TextUtils.isEmpty treats null like an empty string, so the fallback already covers
			// null XSI values; this check skips the update only when the provisioning value is
			// null too.
			if(broadworksXsiUsername != null && broadworksXsiPassword != null) {
				try {
					Account bwAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

					// Update Account Data
					AccountData.Transaction transaction = bwAccount.getData().getTransaction();
					transaction.set(EAccountSetting.BwUserName, broadworksXsiUsername);
					transaction.set(EAccountSetting.BwPassword, broadworksXsiPassword);
					// The account must be updated before reloadAllBroadWorksData, because the
					// reload thread reads the credentials from it.
					mAccounts.updateAccount(bwAccount, transaction);

					// Reload Available Services (includes Broadworks data)
					reloadAllBroadWorksData();
				} catch (BroadWorksException e) {
					Log.i(TAG, e.getMessage());
				}
			}

		} else if(mProvisioning.getLoginState() == EProvisioningState.LoggedOut) {
			// Logout drops the cached service objects but keeps the service list.
			clearData();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError perror) {}

	@Override
	public void onSettingsChanged(Set<ESetting> keys) {
		// Reacts only when the BroadWorks-enabled key is among the changed keys, and checks
		// full-enabled mode to decide whether to listen to provisioning.
		if(keys.contains(ESetting.BroadWorksEnabled)) {
			if(BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled()) {
				mProvisioning.attachObserver(this);
			} else {
				mProvisioning.detachObserver(this);
			}
		}
	}

	/**
	 * Every observer event passes through this method to the synchronized observable delegate.
	 */
	private void notifyObserver(INotificationAction<IObserver> action) {
		mObservers.notifyObservers(action);
	}

	/**
	 * Callers register and unregister IObserver instances through this; the delegate itself is
	 * returned.
	 */
	public IObservable<IObserver> getObservable() {
		return mObservers;
	}

	/**
	 * Callbacks may arrive on background threads, so implementations that touch UI must switch
	 * threads themselves.
	 */
	public interface IObserver {
		void onDataChanged();

		void onReloadDataFinished();
	}
	//endregion
}
