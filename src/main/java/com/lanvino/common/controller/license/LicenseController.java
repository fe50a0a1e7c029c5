/*
 * Decides whether the app is licensed, answers feature checks through a FeatureManager, and runs
 * an SDK license validation through the SIP stack's licensing API. onStartCtrl wires the
 * dependencies and observers and must run before the other methods, which dereference the fields
 * it sets. onStackManagerInitialized creates the licensing API, and destroy detaches everything
 * again. Two flags shared by validateSdkLicense and the licensing callbacks stop overlapping or
 * repeated validations. A login with a different provisioning username clears the checked flag,
 * and a channel entering Registering triggers a new attempt.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.aml.AmlLicenseContoller;
import com.lanvino.common.controller.license.aml.IAmlLicenceObserver;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.license.features.FeatureManager;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpLicensing;
import com.rendator.sdk.CpLicensingApi;
import com.rendator.sdk.handler.CpLicensingHandler;
import com.rendator.sdk.pb.Licensing;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LicenseController implements ILicenseCtrlActions, CpLicensingHandler,
		IAccountsChangeObserver, IAccountsStateObserver, IProvisioningObserver,
		IAmlLicenceObserver, INetworkObserver {

	private static final String LOG_TAG = "LicenseController";
	/**
	 * Listeners that fireOnRequestedLicenseNotAllowed and fireOnSdkLicenseValidateFailure notify
	 * through notifyObserver; callers attach them via getObservable.
	 */
	private final SyncObservableDelegate<ILicenseCtrlObserver> mObservers = new SyncObservableDelegate<>();
		
	private IAccounts mAccountsCtrl;
	private IBillingCtrlActions mBillingController;
	private Settings mSettingsCtrl;
	private AmlLicenseContoller mAilLicenseController;
	private FeatureManager mFeatureManager;
    
	private CpLicensingApi mLicensingApi;
    /**
     * Set at the start of validateSdkLicense and cleared by its early returns and by the success,
     * failure and error callbacks; while true, further validation requests return at once.
     */
    private boolean mSdkLicenseCheckInProgress;
    /**
     * Set by both the success and the failure callback and cleared only when the provisioning
     * username changes; onError leaves it false, so a later trigger tries again.
     */
    private boolean mSdkLicenseChecked;

	/**
	 * Last known connection type; onNetworkConnected compares against it to detect a return from
	 * no network.
	 */
	private ENetworkType mConnType;

	private NetworkModule mNetworkModule;
	private String mUser;
	/**
	 * Held weakly so this controller does not keep the stack alive; getStackManager yields null
	 * when it was never set or has been cleared.
	 */
	private WeakReference<SipStackManager> mStackManagerRef;
	@NonNull private final Context mContext;

	public LicenseController(@NonNull final Context context) {
		mContext = context;
	}

	private IProvisioning getProvisioning() {
		return BriaGraph.INSTANCE.getProvisioning();
	}

	@Nullable
	private SipStackManager getStackManager() {
		// The reference is null until onStackManagerInitialized runs, so earlier or late callers
		// get null plus an error log.
		if (mStackManagerRef != null) {
			return mStackManagerRef.get();
		}
		Log.e(getClass().getSimpleName(), "getStackManager: method invocation after the app is destroyed"
				+ ", check your callbacks on "
				+ Thread.currentThread().getName());
		return null;
	}

	@NonNull
	private Context getContext() {
		return mContext;
	}

	/**
	 * Seeding mConnType here lets the first onNetworkConnected compare against the real starting
	 * state rather than null.
	 */
	public void onStartCtrl() {
		mSettingsCtrl = BriaGraph.INSTANCE.getSettings();
		mAccountsCtrl = BriaGraph.INSTANCE.getAccounts();
		mBillingController = BriaGraph.INSTANCE.getBillingCtrl(); 			
		mFeatureManager = new FeatureManager(mSettingsCtrl, mBillingController, getContext());

		mAccountsCtrl.attachStateObserver(this);
		mAccountsCtrl.attachChangeObserver(this);
		getProvisioning().attachObserver(this);

		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
		mNetworkModule.attachWeakObserver(this);
		mConnType = mNetworkModule.getConnectionType();
	}

	/**
	 * Created lazily on first use with this controller as its observer, so its onDontAllow and
	 * onAllow callbacks arrive here.
	 */
	private AmlLicenseContoller getAmlLicenseCtrl(){
		if(mAilLicenseController == null) {
			mAilLicenseController = new AmlLicenseContoller(getContext(), this, mSettingsCtrl);
		}
		
		return mAilLicenseController;
	}

	public void onStackManagerInitialized(@NonNull SipStackManager stackManager) {
		// An existing reference is replaced only when it is absent or its target has been
		// collected.
		if (mStackManagerRef == null || mStackManagerRef.get() == null) {
			mStackManagerRef = new WeakReference<>(stackManager);
		}
		mLicensingApi = CpLicensingApi.get(stackManager.getSipPhone());
		mLicensingApi.addHandler(this);

		// With no accounts, validation waits until a registration channel reports Registering.
		if(!mAccountsCtrl.getAccounts().isEmpty()){
			validateSdkLicense();
		}
	}
	
	/**
	 * Relies on onStartCtrl having run, since the network module, accounts, provisioning and
	 * feature manager fields are used without null checks.
	 */
	public void destroy() {
		if(mAilLicenseController != null) {
			mAilLicenseController.shutDown();
		}
		
		mNetworkModule.detachObserver(this);
		mAccountsCtrl.detachStateObserver(this);
		mAccountsCtrl.detachChangeObserver(this);	
		getProvisioning().detachObserver(this);
		mFeatureManager.destroy();

		SipStackManager stackManager = getStackManager();
		// The licensing handler is removed only while the stack manager is still reachable.
		if (stackManager != null) {
			mLicensingApi.removeHandler(this);
		}
	}

	public void switchStorage(boolean isDeviceUnlocked) {
		// The flag argument is not read; validation reruns only once the licensing API exists, and
		// validateSdkLicense still returns early if a result was already recorded.
		if (mLicensingApi != null){
			validateSdkLicense();
		}
	}
	
	@Override
	public boolean isLicensed() {
		EBaseLicenseType appType = LicenseUtil.getAppBaseLicenseType(getContext());
		
		// Free and trial builds are always licensed; a market build needs the AML licence, plus an
		// active subscription when subscription licensing is on. For example, a market build with
		// the AML licence but no subscription returns true with the setting off and false with it
		// on.
		switch(appType) {
			
			case eFree:
				return true;
			case eTrial:
				return true;
			case eAndroidMarket:
			{
				Log.d(LOG_TAG, appType.getLicenseTypeString() + " version, licensed = " + getAmlLicenseCtrl().isLicensed());
				if(isSubscriptionLicensingEnabled()) {
					return getAmlLicenseCtrl().isLicensed() && mBillingController.isSubscribed();
				}
				return getAmlLicenseCtrl().isLicensed();
			}
			
			default:
			{
				Log.e(LOG_TAG, "Invalid base license type!");
				return false;
			}
		}
	}
	
	@Override
	public boolean checkFeature(@NonNull EFeature feature) {
		return mFeatureManager.check(feature);
	}
	
	@Override
	public boolean isFeatureAvailable(@NonNull EFeature feature) {
		return mFeatureManager.isAvailable(feature);
	}
	
	public boolean isSubscriptionLicensingEnabled() {
		// Both conditions must hold: billing must be available and the subscription licensing
		// setting must be enabled.
		return BillingUtils.isBillingAvailable()
		 && Settings.get(getContext()).getBool(ESetting.FeatureSubscriptionLicensing);
	}
	
	void fireOnRequestedLicenseNotAllowed() {
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
			
			@Override
			public void execute(ILicenseCtrlObserver observer) {
				observer.onLicenseNotAllowed();
			}
		});
	}

    private void fireOnSdkLicenseValidateFailure(final String title, final String msg) {
        notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
            
            @Override
            public void execute(ILicenseCtrlObserver observer) {
                observer.onSdkLicenseValidateFailure(title, msg);
            }
        });
    }

	
	// IAmlLicenceObserver
	
	@Override
	public void onDontAllow() {
		// Every AML refusal is forwarded to observers as a license-not-allowed event.
		fireOnRequestedLicenseNotAllowed();

	}

	@Override
	public void onAllow() {
	}
	
	// INetworkObserver

	@Override
	public void onNetworkDisconnected() {
		// Recording NONE makes the next onNetworkConnected count as a reconnection.
		mConnType = ENetworkType.NONE;

	}

	@Override
	public void onNetworkConnected(@NotNull ENetworkType connectionType, @NotNull EMobileType mobileType) {
		EBaseLicenseType appType = LicenseUtil.getAppBaseLicenseType(getContext());
		
		if(appType == EBaseLicenseType.eAndroidMarket) {		
			// The AML server is retried only on a change from no network to a connection, and only
			// while the app is not yet AML-licensed.
			if(mConnType == ENetworkType.NONE && connectionType != ENetworkType.NONE) { // There's a network again, let's try AML server again
				if (!getAmlLicenseCtrl().isLicensed()){
					getAmlLicenseCtrl().Refresh();
				}
			}
		}

		// Updated for every app type so that later changes from NONE are detected correctly.
		mConnType = connectionType;
	}
	
	// IAccountsChangeObserver

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChange) {    }
    
    // IAccountsStateObserver

    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState registrationState) {
    }

	@Override
	public void onChannelStateChanged(@NonNull Account account,
									  @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
									  @NonNull IRegistrationChannelState state) {
        
        // Only the Registering state triggers validation, and only until a success or failure
        // result has been recorded.
        if(!mSdkLicenseChecked){
            if(state.getState() == ERegistrationState.Registering){
                validateSdkLicense();
            }
        }
	}

	// IProvisioningObserver
    @Override
	public void onProvisioningError(ProvisioningError error) {
	}
    
    @Override
    public void onProvisioningStateChanged() {
        if(getProvisioning().getLoginState() == EProvisioningState.LoggedIn){
            String newUser = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
            // TextUtils.equals treats two nulls as equal; logging in again as the same user keeps
            // the earlier result.
            if (!TextUtils.equals(newUser, mUser)) {
                mUser = newUser;
                mSdkLicenseChecked = false;
            }
        }
    }

	// CpLicensingHandler

	@Override
	public void onValidateLicensesSuccess(CpLicensing cpLicensing, Licensing.LicensingEvents.ValidateLicensesSuccessEvent validateLicensesSuccessEvent) {
		
		Log.d(LOG_TAG, "Validate SDK Licenses - onValidateLicensesSuccess");
		mSdkLicenseChecked = true;
		mSdkLicenseCheckInProgress = false;
	}

	@Override
	public void onValidateLicensesFailure(CpLicensing cpLicensing, Licensing.LicensingEvents.ValidateLicensesFailureEvent validateLicensesFailureEvent) {
			
		int errorCode = validateLicensesFailureEvent.getErrorCode();
		// Codes of -1 or lower are logged as "no error code", and the same text ends up in the
		// user-facing message.
		String errorCodeString = (errorCode > -1) ? "" + errorCode : "no error code";			
		Log.d(LOG_TAG, "Validate SDK Licenses - onValidateLicensesFailure " + errorCodeString);
		
		// A failure also counts as checked, so no automatic retry happens until the provisioning
		// user changes.
		mSdkLicenseChecked = true;
		mSdkLicenseCheckInProgress = false;
			
		int status = validateLicensesFailureEvent.getStatus();
		
		// Negative statuses are only logged; statuses 0 to 5 and 12 notify observers. For example,
		// status 3 produces the title plus "no longer valid: <code>" and a contact line, while
		// status 7 only logs.
		if( status > -1 ) {
			if(status < 6 || status == 12) {
				fireOnSdkLicenseValidateFailure(
						getContext().getString(R.string.tLicenseErrorTitle),
						getContext().getString(R.string.tLicenseNoLongerValid) + ": "
								+ errorCodeString + "\n" + getContext().getString(R.string.tContactServiceProvider));
			}
		}

	}

	@Override
	public void onError(CpLicensing cpLicensing, Licensing.LicensingEvents.ErrorEvent errorEvent) {
		String errorText = (errorEvent.getErrorText() != null) ? errorEvent.getErrorText() : "no error text";
		// The checked flag is left false here, so the next Registering state or storage switch
		// starts a fresh validation.
		mSdkLicenseCheckInProgress = false;
		Log.d(LOG_TAG, "Validate SDK Licenses - onError: " + errorText);
	}

    private void validateSdkLicense(){

		// Prevent 2 license key checking process from running at same time
		if(mSdkLicenseCheckInProgress){
			return;
		} else {
			mSdkLicenseCheckInProgress = true;
		}

		if(mSdkLicenseChecked){
			mSdkLicenseCheckInProgress = false;
			return;
        }
        
		if(mLicensingApi == null){
			Log.e(LOG_TAG, "validateSdkLicense - SDK not initialized");
			mSdkLicenseCheckInProgress = false;
			return;
		}
        
		Log.d(LOG_TAG, "validateSdkLicense");
        
        String licenseKey = mSettingsCtrl.getStr(ESetting.LtsProductionKey);
        // A missing key skips validation without marking it checked, so a key added later is
        // picked up on the next trigger.
        if(TextUtils.isEmpty(licenseKey)){
			Log.d(LOG_TAG, "validateSdkLicense - license key not defined, skipping");
			mSdkLicenseCheckInProgress = false;
            return;
        }
        
		CpLicensing licensing = mLicensingApi.CreateLicensing();
		Licensing.LicensingApi.LicensingClientSettings licensingSettings = new Licensing.LicensingApi.LicensingClientSettings();
		
		licensingSettings.setClientVersion(Utils.Build.getFullVersion(getContext()));
		licensingSettings.setLicenseUrl(mSettingsCtrl.getStr(ESetting.CpLicenseServerUrl));

		licensingSettings.addLicenseKeys(licenseKey);
		   
		for (Account acc : mAccountsCtrl.getAccounts()) {
			Licensing.LicensingApi.AccountInfo accountInfo = new Licensing.LicensingApi.AccountInfo();
			accountInfo.setDefaultAccount(mAccountsCtrl.isPrimaryAccount(acc));
			accountInfo.setEnabled(acc.isEnabled());
			accountInfo.setType(acc.getType().toString().toUpperCase(Locale.CANADA));
			accountInfo.setUser("sip:" + acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain));
			
			licensingSettings.addAccounts(accountInfo);
		}

		File storageDirectory;
		// On API 24+ before the user unlocks the device, credential-protected storage is
		// unavailable, so the LtsCache directory is placed in device-protected storage instead.
		if (Build.VERSION.SDK_INT >= 24 && !UserManagerCompat.isUserUnlocked(getContext())) {
			final Context deviceProtectedContext = getContext().createDeviceProtectedStorageContext();
			storageDirectory = Factories.getIOFactory().newFile(deviceProtectedContext.getFilesDir(), "LtsCache");
		} else {
			storageDirectory = Factories.getIOFactory().newFile(getContext().getFilesDir(), "LtsCache");
		}

		// Failing to create the directory is only logged; its path is still passed to the SDK.
		if(!storageDirectory.exists() && !storageDirectory.mkdirs()){
			Log.e(LOG_TAG, "Unable to create directory: " + storageDirectory.getAbsolutePath());
		}		
			
		licensingSettings.setLicenseDocumentLocation(storageDirectory.getAbsolutePath());
		licensingSettings.setBrand(mSettingsCtrl.getStr(ESetting.BaseLicenseBrand));
		
		String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		// A null or empty username is sent as an empty string.
		if(TextUtils.isEmpty(username)){
			username = "";
		}
		licensingSettings.setUser(username);
		licensingSettings.setOsVersion("Android " + Utils.getDevice(getContext()).getFirmwareVersion() + " (API Level " + Build.VERSION.SDK_INT + ")");
		
		// Settings must be applied before ValidateLicenses; the outcome comes back through the
		// CpLicensingHandler callbacks, which clear the in-progress flag.
		licensing.ApplySettings(licensingSettings);
		licensing.ValidateLicenses();
   }

	private void notifyObserver(final INotificationAction<ILicenseCtrlObserver> action) {
		mObservers.notifyObservers(action);
	}

	/**
	 * Callers attach ILicenseCtrlObserver listeners here to receive license-not-allowed and SDK
	 * validation failure events.
	 */
	public IObservable<ILicenseCtrlObserver> getObservable() {
		return mObservers;
	}
}
