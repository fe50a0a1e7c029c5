package com.lanvino.voip.ui.shared.migration;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.EMigrateApp;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IMayHaveUnfinishedBusiness;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ImportScreenPresenter extends AbstractPresenter implements MigrateCtrl.IObserver, IMayHaveUnfinishedBusiness
{
	private static final String TAG = "ImportScreenPresenter";
	/**
	 * onRequestPermissionsResult reacts only to this code; any other permission request in the
	 * same activity must use a different code.
	 */
	private static final int REQ_CODE_PERMISSIONS_FOR_IMPORT = 123;
	private EMigrateApp mImportApp;
	private State mCurrentState = State.STATE_FIRST_PROMPT;
	/**
	 * -1 marks the cache as unset; a decoded color that is itself -1 (opaque white as an ARGB int)
	 * will be decoded again on every call.
	 */
	private int mAccentColor = -1; // -1 means it hasn't been initialized; first get will initialize it

	public ImportScreenPresenter()
	{
		super();
	}

	private ISettings<ESetting> getSettings()
	{
		return BriaGraph.INSTANCE.getSettings();
	}

	private MigrateCtrl getMigrateCtrl()
	{
		return BriaGraph.INSTANCE.getMigrateCtrl();
	}

	/**
	 * A fresh set each call, so callers may change it without affecting others.
	 */
	private static Set<String> STORAGE_PERMISSIONS()
	{
		final HashSet<String> s = new HashSet<>();

		s.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		s.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		return s;
	}

	/**
	 * Called by the screen when it starts without saved state; the chosen app is forgotten too, so
	 * performImport needs a new importFrom first.
	 */
	void reInitImportState()
	{
		mCurrentState = State.STATE_FIRST_PROMPT;
		mImportApp = null;
	}

	@MainThread
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "onCreate() received. Attaching to the Migration Controller.");
		getMigrateCtrl().getObservable().attachWeakObserver(this);
	}

	@MainThread
	@Override
	public void onDestroy()
	{
		Log.d(TAG, String.format("onDestroy() received. [Instance state: %s]", mCurrentState));
		getMigrateCtrl().getObservable().detachObserver(this);
		super.onDestroy();
	}

	public int getImportPromptMessageId()
	{
		return getSettings().getEnum(ESetting.BriaXUserType, EBriaXUserType.class) == EBriaXUserType.Solo ? R.string.tImportDialogMessageForSolo : R.string.tImportDialogMessageForManaged;
	}

	public State getCurrentState()
	{
		return mCurrentState;
	}

	public void setCurrentState(final State aCurrentState)
	{
		mCurrentState = aCurrentState;
		Log.d(TAG, "Current state set to " + mCurrentState);
	}

	private void performImport()
	{
		Log.d(TAG, "performImport()");

		// Set the import decision
		getSettings().set(ESetting.ImportDecision, EImportDecision.IMPORTED);
		Log.d(TAG, "Import decision: Set the user decision to \"imported\"");

		if (mImportApp == null)
		{
			Log.e(TAG, "No app to import from chosen! Bad state!");
			return;
		}

		// Voila, time for a real migration.
		Log.i(TAG, "Migrating from: " + mImportApp.getTitle());
		// The state is set before firing the event so the screen's showNeededDialog reads
		// STATE_IN_PROGRESS and shows the progress dialog.
		setCurrentState(State.STATE_IN_PROGRESS);
		firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG);
		EBriaXUserType type = getSettings().getEnum(ESetting.BriaXUserType, EBriaXUserType.class);

		// Stretto sources or Managed users get only call log, contacts and IM; everyone else gets
		// a full import.
		if (strettoOrManaged(mImportApp, type))
		{
			Log.i(TAG, "Starting limited import.");

			getMigrateCtrl().migrateImport(mImportApp,
					MigrateImport.EImportBlock.CallLog,
					MigrateImport.EImportBlock.Contacts,
					MigrateImport.EImportBlock.Im);
		}
		else
		{
			Log.i(TAG, "Starting full import");
			getMigrateCtrl().migrateImport(mImportApp);
		}
	}

	private boolean strettoOrManaged(final EMigrateApp aApp, final EBriaXUserType aType)
	{
		return aApp == EMigrateApp.BriaStretto || aApp == EMigrateApp.BriaStrettoTablet || aType == EBriaXUserType.Managed;
	}

	private void checkPermissionsAndImport()
	{
		Log.d(TAG, "checkPermissionsAndImport()");
		// (!) We use REQ_CODE_PERMISSIONS_FOR_IMPORT in onRequestPermissionsResult() to check if we came from the right request.
		// if you have to use more request codes in your activity/fragment think about changing REQ_CODE_PERMISSIONS_FOR_IMPORT
		// to the request code that will not be used anywhere else or change the activity/fragment behaviour

		// Call recordings import needs the storage perms. If we don't have them, ask for them.
		Set<String> unhandledPermissions = PermissionHandler.checkMultiplePermissions(getContext(), STORAGE_PERMISSIONS());
		// Missing storage permissions do not stop the import: every outcome of the request, or
		// cancelling the explanation, ends in performImport, and only call recordings depend on
		// the grant.
		if (!unhandledPermissions.isEmpty())
		{
			setCurrentState(State.STATE_PERMISSION_PROMPT);

			// showing explanation dialog before asking for permissions
			String explanation = getContext().getString(R.string.tImportStoragePermissionExplanation);
			requestMultiplePermissions(STORAGE_PERMISSIONS(), REQ_CODE_PERMISSIONS_FOR_IMPORT, explanation);
			return;
		}

		// If we have the perms, just import.
		performImport();
	}

	@Override
	public void onImportStateChanged(MigrateImport.EMigrateImportState aState)
	{
		Log.d(TAG, "onImportStateChanged(). New state: " + aState.name());
		// Non-final states are ignored; the progress dialog stays until one of the final states
		// arrives.
		if (aState.isFinalState())
		{
			switch (aState)
			{
				case RequestTimeout:
					Log.e(TAG, "Import request timed out.");
					firePresenterEvent(ImportPresenterEvents.SHOW_TOAST, getString(R.string.tImportImportWasNotSuccessful));
					// On failure the flow returns to the first prompt so the user can retry or
					// decline.
					setCurrentState(State.STATE_FIRST_PROMPT);
					firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG);
					break;

				case RequestDenied:
					Log.e(TAG, "Import request denied.");
					firePresenterEvent(ImportPresenterEvents.SHOW_TOAST, getString(R.string.tImportAnErrorOccurredDuringImport));
					setCurrentState(State.STATE_FIRST_PROMPT);
					firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG);
					break;

				case ImportSuccess:
					Log.d(TAG, "Import successfully accomplished.");
					setCurrentState(State.STATE_IMPORT_SUCCESS);
					firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG);
					break;

				default:
					break;
			}
		}
	}

	public int getAccentColor()
	{
		if (mAccentColor == -1)
		{
			mAccentColor = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
		}
		return mAccentColor;
	}

	public void importFrom(EMigrateApp aApp)
	{
		mImportApp = aApp;
		checkPermissionsAndImport();
	}

	public void skipImport()
	{
		getSettings().set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
		Log.d(TAG, "Import decision: Set the user decision to \"not imported\"");
		getSettings().set(ESetting.ImportCompleted, true);
		setCurrentState(State.STATE_FINAL_PROMPT_ACKNOWLEDGED);
		firePresenterEvent(ImportPresenterEvents.PROCEED);
	}


	@Override
	public void explanationDialogCancelled(int requestCode)
	{
		super.explanationDialogCancelled(requestCode);
		// in case the explanation dialog gets cancelled - proceeding as if permissions are granted
		performImport();
	}

	@MainThread
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   @NonNull final String[] permissions,
										   @NonNull final int[] grantResults)
	{
		Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + Arrays.toString(permissions) + "], grantResults = [" + Arrays.toString(grantResults) + "]");
		// Two results are expected, one per storage permission; any other length skips
		// performImport and leaves the state at STATE_PERMISSION_PROMPT.
		if(requestCode == REQ_CODE_PERMISSIONS_FOR_IMPORT && grantResults.length == 2)
		{
			if( grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED )
				Log.d(TAG, "Permissions granted for the migration of call recordings. Call recordings will be migrated.");
			else
				Log.d(TAG, "Permissions not granted for the migration of call recordings. Call recordings will not be migrated.");

			performImport();
		}

		// The base handler is called for every request code, including the import one.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void userDeclinedToImport()
	{
		setCurrentState(State.STATE_NAG_PROMPT);
		firePresenterEvent(ImportPresenterEvents.SHOW_NEEDED_DIALOG);
	}

	public void userAcknowledgedSuccessfulImport()
	{
		// The user has politely clicked the "Ok" button.
		setCurrentState(State.STATE_FINAL_PROMPT_ACKNOWLEDGED);
		// ImportCompleted is set only here and in skipImport, the two exits that fire PROCEED.
		getSettings().set(ESetting.ImportCompleted, true);
		firePresenterEvent(ImportPresenterEvents.PROCEED);
	}

	@Override
	public boolean getIHaveUnfinishedBusiness()
	{
		// While a prompt is pending, permissions are asked or the import runs, the screen reports
		// unfinished business; after success or skipping it does not.
		switch (getCurrentState())
		{
			case STATE_FIRST_PROMPT:
			case STATE_NAG_PROMPT:
			case STATE_PERMISSION_PROMPT:
			case STATE_IN_PROGRESS:
				return true;

			case STATE_FINAL_PROMPT_ACKNOWLEDGED:
			case STATE_IMPORT_SUCCESS:
				return false;
		}
		// Reached only if a new state is added without a case here.
		return false;
	}

	public enum ImportPresenterEvents implements IPresenterEventTypeEnum
	{
		PROCEED,
		SHOW_NEEDED_DIALOG,
		SHOW_TOAST;
	}

	/* Import flow:
	 * 1. Start with first prompt.
	 * 2. If user chooses not to import, proceed to Nag prompt.
	 * 3. If user declines again, give the import up.
	 * 4. If user chooses to import in any stage, perform the import, and show a message if it fails.
	 * 5. If import goes fine, inform so and advise not to have both accounts with the same credentials.
	 */
	enum State
	{
		// Default state -- user will be shown the default import prompt
		STATE_FIRST_PROMPT,
		// If user declines during the first prompt, show them a nagging prompt
		STATE_NAG_PROMPT,
		// Waiting for permissions returned by the dialog
		STATE_PERMISSION_PROMPT,
		// Import in progress
		STATE_IN_PROGRESS,
		// Import successful!
		STATE_IMPORT_SUCCESS,
		// Import finished or skipped; nothing left to show
		STATE_FINAL_PROMPT_ACKNOWLEDGED
	}
}
