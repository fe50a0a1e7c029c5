package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates settings migration between Bria apps. It serves the export side when another app
 * asks for data, and runs the import side with one settings transaction per import.
 */
public class MigrateCtrl {
    private static final String    LOG_TAG = "MigrateCtrl";
    

    private @NonNull final Context mContext;
    private final Settings mSettings;
    private final IAccounts mAccounts;
    /**
     * Created when an import starts; on a final state it is either committed or rolled back, so
     * the settings change as a whole or not at all.
     */
    private Settings.Transaction mImportSettingsTransaction;  // null when no import in progress, or used to apply/rollback settings

    private SyncObservableDelegate<IObserver> mObservers = new SyncObservableDelegate<IObserver>();
    
    /**
     * Filled once and never refreshed, so apps installed or removed later are not seen until a new
     * controller is created.
     */
    private ArrayList<EMigrateApp> mInstalledApps;              // memorized because we'll ask this many times (may change in app settings at runtime)

    private MigrateExport mMigrateExport = null;
    private MigrateImport mMigrateImport = null;
    
    private Account mHardwiredAccount;

    public MigrateCtrl(@NonNull Context c, Settings aSettings, IAccounts aAccounts) {
        mContext = c;
        mSettings = aSettings;
        mAccounts = aAccounts;
    }
    
    /** 
     * @return apps installed on this device, which can be migrated from. */
    public List<EMigrateApp> getInstalledApps() {
    	// The returned value is discarded, so this line has no effect.
    	System.currentTimeMillis();
    	
        if (mInstalledApps == null){
            mInstalledApps = new ArrayList<>();
            PackageManager pm = mContext.getPackageManager();

            String ownPackageName = mContext.getApplicationContext().getPackageName();
            
            for(EMigrateApp currApp : EMigrateApp.values()) {
                PackageInfo pi = getPackageInfo(currApp.getPackageName(), pm);
                // A source must be installed, new enough for this device type, and allowed for
                // this own package.
                if (pi != null && isValidVersionCode(pm, pi) && checksOut(currApp, ownPackageName)) {
                    mInstalledApps.add(currApp);
                }
            }
        }

        return mInstalledApps;
    }

    private PackageInfo getPackageInfo(@NonNull String packageName, @NonNull PackageManager packageManager) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean checksOut(@NonNull EMigrateApp migrateApp, @Nullable String ownPackageName) {
        // An app can't migrate from itself
        if (TextUtils.equals(ownPackageName, migrateApp.getPackageName()))
            return false;
        // Checking whether current app is in Whitelist app name set, then check whether current app is in Bria/BriaTablet name
        return !MigrateConst.RETAIL_ONLY_ACCEPTING_APPS.contains(ownPackageName) || migrateApp == EMigrateApp.Bria || migrateApp == EMigrateApp.BriaTablet;
    }

    private boolean isValidVersionCode(@NonNull PackageManager packageManager, @NonNull PackageInfo pi) {
        int versionCode;
        // getLongVersionCode exists from API 28 on; the cast keeps only the low 32 bits of the
        // long code.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = (int) pi.getLongVersionCode();
        } else {
            versionCode = pi.versionCode;
        }

        // The minimum depends on whether this app is a tablet build, not on the type of the source
        // app.
        if(Utils.Build.isTabletBuild(mContext)) {
            return versionCode >= MigrateConst.RETAIL_VERSION_CODE_TABLET;
        } else {
            return versionCode >= MigrateConst.RETAIL_VERSION_CODE_SMARTPHONE;
        }
    }

    /** @return true if the import option should be offered to the user. */
    public boolean isImportEligible(){
        List<EMigrateApp> migrateApps = getInstalledApps();
        
        EBriaXUserType userType = (EBriaXUserType)mSettings.getEnum(ESetting.BriaXUserType, EBriaXUserType.class);
        boolean isImportEnabled = mSettings.getBool(ESetting.SettingsImportEnabled);
        
        // once user makes an import decision, Import CTA should never be shown again unless app is reinstalled, thus deleting the settings.db
        boolean importDecided = mSettings.getEnum(ESetting.ImportDecision, EImportDecision.class) != EImportDecision.UNDECIDED;
        boolean thereAreOtherApps = !migrateApps.isEmpty();
        boolean provisioningEnabled = mSettings.getBool(ESetting.FeatureProvisioning);
        boolean isEnterpriseApp = ((userType == EBriaXUserType.Solo) || (userType == EBriaXUserType.Managed));
        boolean isSoloWithSolo = (userType == EBriaXUserType.Solo) && migrateApps.size() == 1 && ( migrateApps.get(0) == EMigrateApp.BriaStretto || migrateApps.get(0) == EMigrateApp.BriaStrettoTablet);
        // With provisioning on, enterprise users (Solo or Managed) may import only when they are
        // Solo and the single source found is a Stretto app.
        boolean okToImport = !provisioningEnabled || (!isEnterpriseApp || isSoloWithSolo); 

        // With nothing to import from, the decision is stored as final, so the offer stays hidden
        // even if a source app is installed later.
        if( ! thereAreOtherApps ) {
            // set import decision as "not imported" and mark import as completed when there are no migrate apps to import from
            mSettings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED); 
            mSettings.set(ESetting.ImportCompleted, true);
        }
        boolean result = isImportEnabled && !importDecided && thereAreOtherApps && okToImport;

        Log.d(LOG_TAG, "importEnabled: " + isImportEnabled +
        			", dialogNeverRespondedTo: " + !importDecided +
        			", otherClientsExist: " + thereAreOtherApps +
        			", okToImport: " + okToImport +
        			", result: " + result);
        return result;
    }
    
    /** @return true if an import started in this session has not completed yet. */
    public boolean isImportInProgress() {
        // once user makes an import decision, Import is considered in progress until import completes
        boolean dialogRespondedTo = mSettings.getEnum(ESetting.ImportDecision, EImportDecision.class) != EImportDecision.UNDECIDED;
        boolean importWasInThisSession = mMigrateImport != null;
        boolean importEndConfirmed = mSettings.getBool(ESetting.ImportCompleted);
        // Needs an import object created in this process; after a restart this returns false even
        // when ImportCompleted was never set.
        boolean result = dialogRespondedTo && !importEndConfirmed && importWasInThisSession;

        Log.d(LOG_TAG, "dialogRespondedTo: " + dialogRespondedTo
        			+", importEndConfirmed: " + importEndConfirmed
        			+", importWasInThisSession: " + importWasInThisSession
        			+", result: " + result);
        return result;
    }
    
    /** Handle relevant part of received intent when data requested from another Bria app. i.e. this method is called on Bria app 
     * which provides its data to another Bria app. */
    public void migrateExport(Intent intent){
        // Export requests are ignored silently when this setting is off, so the requesting app
        // gets no answer and relies on its own timeout.
        if( !mSettings.getBool(ESetting.SettingsExportEnabled) ) {
            Log.d(LOG_TAG, "migrateExport - settings export not enabled");
            return;
        }

        if( mMigrateExport == null ) {
            mMigrateExport = new MigrateExport( mContext );
        }
        mMigrateExport.handleRequest(mSettings, intent, mAccounts);
    }

    /** Imports all data blocks (settings, IM messages, Contacts, Call Log) from another Bria app. i.e. this method is called on Bria app 
     * which receives another app's data. */
    public void migrateImport(EMigrateApp migrateApp){
    	migrateImport(migrateApp, MigrateImport.EImportBlock.Settings, MigrateImport.EImportBlock.Im, MigrateImport.EImportBlock.Contacts, MigrateImport.EImportBlock.CallLog);
    }
    
    /** Sends the request to migrate from a selected app. Individual blocks of data (settings, IM messages, Contacts, Call Log)
     * may be requested separately. */
    public void migrateImport(EMigrateApp migrateApp, MigrateImport.EImportBlock... aData) {
        if( !mSettings.getBool(ESetting.SettingsImportEnabled) ) {
            Log.d(LOG_TAG, "migrateExport - import not enabled");
            return;
        }

		// Every call replaces the previous import and its transaction; the observer then works on
		// the newest transaction only.
		mMigrateImport = new MigrateImport( mContext );
		mImportSettingsTransaction = mSettings.startTransaction();
		// The Solo hardwired account is captured before import, because imported settings may
		// remove it; reAddHardwiredAccount restores it on success.
		mHardwiredAccount = getHardwiredAccountForSolo();
		mMigrateImport.sendRequest(migrateApp, mImportSettingsTransaction, mImportStateObserver, aData);
    }
    
    public void fireOnImportStateChanged(MigrateImport.EMigrateImportState state) {
    	notifyObserver(observer -> observer.onImportStateChanged(state));
    }
    
    /** Checks if this is a Solo account and if so, if it has exactly 1 hardwired account */
    @Nullable
    public Account getHardwiredAccountForSolo() {
    	EBriaXUserType briaXUserType = (EBriaXUserType) mSettings.getEnum(ESetting.BriaXUserType, EBriaXUserType.class);
    	Account hardwiredSoloAccount = null;
    	if (briaXUserType == EBriaXUserType.Solo) {
    		// Exactly one hardwired account is required; none or several gives null.
    		List<Account> hardwiredAccounts = mAccounts.getAccounts((Account theAccount) -> theAccount.getBool(EAccountSetting.Hardwired));
    		if (hardwiredAccounts.size() == 1) {
    			hardwiredSoloAccount = hardwiredAccounts.get(0);
    		}
    	}
    	return hardwiredSoloAccount;
    }

    private void reAddHardwiredAccount() {
        // Restores the account only if it existed before the import and is gone now, and only for
        // an XMPP account with a provisioned XMPP template.
        if (mHardwiredAccount != null && getHardwiredAccountForSolo() == null) {
			AccountTemplate accountTemplate = mSettings.getAccountTemplatesProvider().getProvisionedTemplate(EAccountType.Xmpp);
			if (mHardwiredAccount.getType() == EAccountType.Xmpp && accountTemplate != null) {
				mAccounts.createAccount(mHardwiredAccount.getData().copyValuesToTemplate(accountTemplate));
			}
		}
	}
    
    private MigrateImport.IMigrateImportStateObserver mImportStateObserver = new MigrateImport.IMigrateImportStateObserver(){
    	@Override
        public void onImportStateChanged(MigrateImport.EMigrateImportState state) {
    		Log.d(LOG_TAG, "onImportStateChanged - " + state);
            if( state.isFinalState() ) {
            	if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
					// Commit comes first so the account re-creation and IM conversion work on the
					// imported settings.
					mImportSettingsTransaction.commitUpdates();
					reAddHardwiredAccount();
                    BriaGraph.INSTANCE.getImData().setupConvert();
				} else {
                	mImportSettingsTransaction.rollbackUpdates();
				}
            }
            // Observers are told about every state, including states that are not final, and only
            // after commit or rollback.
            fireOnImportStateChanged(state);
    	}
    };
    
    public interface IObserver {
        void onImportStateChanged(MigrateImport.EMigrateImportState state);
    }

    private void notifyObserver(INotificationAction<IObserver> action){
        mObservers.notifyObservers(action);
    }

    public IObservable<IObserver> getObservable(){
        return mObservers;
    }
}
