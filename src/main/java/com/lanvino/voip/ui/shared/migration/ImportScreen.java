/*
 * Shows the prompts for importing data from another app, and picks each dialog from the
 * presenter's current state instead of keeping that state itself. User choices in the dialogs call
 * presenter methods, which change the state and fire events back. onPresenterEvent turns those
 * events into a redrawn dialog, a toast or leaving the screen. The presenter subscription lasts
 * from onStart to onStop, and onResume redraws the dialog for the current state. A marker in the
 * saved bundle keeps a recreated screen from resetting the presenter's state.
 */
package com.lanvino.voip.ui.shared.migration;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.widget.ImageView;

import com.lanvino.common.controller.migrate.EMigrateApp;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.dialogs.MigrationDialog;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

@Layout(R.layout.import_screen)
public class ImportScreen extends AbstractScreen<ImportScreenPresenter>
{
	private static final String TAG = "ImportScreen";
	/**
	 * The logo is injected from the layout and tinted with the about-text color setting.
	 */
	@InjectView(R.id.fragment_login_logo)
	@ColorView(fore = ESetting.ColorAboutText, tag = 0)
	private ImageView mLogo;

	/**
	 * Only one migration dialog reference is kept; each show replaces it, and dismissDialog closes
	 * whichever one is current.
	 */
	private MigrationDialog mMigrateDialog;
	private ProgressDialog mImportProgressDialog;


	@MainThread
	@Override
	public void onCreate(final @Nullable Bundle bundle)
	{
		super.onCreate(bundle);

		// If we received null bundle, tell the presenter to re-init its state
		if (bundle == null || !bundle.containsKey(FAKE_KEY))
		{
			getPresenter().reInitImportState();
		}
	}

	@MainThread
	@Override
	public void onDestroy(final boolean aIsFinishing)
	{
		// Closing both dialogs before teardown keeps them from outliving the screen's activity.
		dismissDialog();
		super.onDestroy(aIsFinishing);
	}

	@MainThread
	@Override
	public void onStart(final @Nullable Bundle pSavedInstanceState)
	{
		super.onStart(pSavedInstanceState);
		// Subscription starts here and ends in onStop, so presenter events reach this screen only
		// while it is started.
		getPresenter().subscribe(this);
	}

	@MainThread
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, String.format("onStart() received. Showing dialog according to current state. [%s]", getPresenter().getCurrentState()));
		// Dialogs are built only while the screen is visible, and the dialog for the current state
		// is rebuilt on every resume.
		if(isVisible())
			showNeededDialog();
	}

	private static final String FAKE_KEY = "FAKE_KEY";
	@Override
	public void onSaveState(@NonNull final Bundle savedInstanceState)
	{
		// An empty string is stored only so that onCreate can tell a restored bundle apart from a
		// brand-new screen.
		savedInstanceState.putString(FAKE_KEY, ""); // fill something into the bundle to indicate it's not null
		super.onSaveState(savedInstanceState);
	}

	@MainThread
	@Override
	public void onStop(final boolean aIsFinishing)
	{
		super.onStop(aIsFinishing);
		getPresenter().unsubscribe();
	}

	@NonNull
	@Override
	public Class<? extends ImportScreenPresenter> getPresenterClass()
	{
		return ImportScreenPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent aEvent)
	{
		// The cast expects every event from this presenter to be an ImportPresenterEvents value;
		// SHOW_TOAST carries its message text as the event data.
		switch ((ImportScreenPresenter.ImportPresenterEvents) aEvent.getType())
		{
		case PROCEED:
			onMigrationFinished();
			break;
		case SHOW_NEEDED_DIALOG:
			showNeededDialog();
			break;
		case SHOW_TOAST:
			toastLong((String)aEvent.getData());
			break;
		default:
			break;
		}
	}

	private void onMigrationFinished()
	{
		Log.i(TAG, "Migration of data completed. Moving on.");

		// if we came from the wizard - just navigate further
		if(getActivity().getDescriptor() == EPhoneActivityList.WIZARD)
			getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT); // Go to next wizard page
		else // otherwise open the main screen, skipping the wizard
		{
			BriaGraph.INSTANCE.getUiStorage().clear("login_backstack");

			Bundle b = new Bundle();
			b.putBoolean("AVOID_WIZARD", true);

			Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, b, true);
		}
	}


	// ================================= IMPORT DIALOGS =================================

	private void showNeededDialog()
	{
		// Any open dialog is closed first, so each state change leaves at most one dialog on
		// screen. STATE_PERMISSION_PROMPT shows nothing here because the presenter's permission
		// request supplies its own explanation text, and after acknowledgment the PROCEED event
		// has already moved the flow on.
		dismissDialog();
		switch (getPresenter().getCurrentState())
		{
			case STATE_FIRST_PROMPT:
				showImportDialog();
				break;
			case STATE_NAG_PROMPT:
				showNagDialog();
				break;
			case STATE_IN_PROGRESS:
				showImportProgressDialog();
				break;
			case STATE_IMPORT_SUCCESS:
				showImportSuccessDialog();
				break;
			case STATE_FINAL_PROMPT_ACKNOWLEDGED:
			case STATE_PERMISSION_PROMPT:
				// No UI needed here
				break;
		}
	}

	private void showImportDialog()
	{
		Log.d(TAG, "showImportDialog()");
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(getActivity(), BriaGraph.INSTANCE.getMigrateCtrl());
		builder.setAccentColor(getPresenter().getAccentColor())
				.setTitle(R.string.tImportDialogTitle)
				.setMessage(getPresenter().getImportPromptMessageId())
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(getString(R.string.tImportDialogCancelButtonText));

		// Picking an app starts the presenter's permission check and import; cancelling this first
		// prompt does not skip the import but moves the state to the nag prompt.
		builder.setListener(new MigrationDialog.OnClickListener()
		{
			@Override
			public void onPerformImport(EMigrateApp app)
			{
				Log.d(TAG, "ImportDialog: user chose to import from: " + app);
				getPresenter().importFrom(app);
			}

			@Override
			public void onCanceled()
			{
				Log.d(TAG, "ImportDialog: user declined to import");
				getPresenter().userDeclinedToImport();
			}
		});


		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}

	private void showNagDialog()
	{
		Log.d(TAG, "showNagDialog()");
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(getActivity(), BriaGraph.INSTANCE.getMigrateCtrl());
		builder.setAccentColor(getPresenter().getAccentColor())
				.setTitle(R.string.tImportAreYouSureTitle)
				.setMessage(R.string.tImportAreYouSureMessage)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(getString(R.string.tImportAreYouSureCancelButtonText));

		builder.setListener(new MigrationDialog.OnClickListener()
		{
			@Override
			public void onPerformImport(EMigrateApp app)
			{
				Log.d(TAG, "NagDialog: user chose to import from: " + app);
				getPresenter().importFrom(app);
			}

			@Override
			public void onCanceled()
			{
				Log.d(TAG, "NagDialog: user declined to import");
				// Cancelling the nag dialog is final: the presenter records the decision as not
				// imported, marks the import completed and fires PROCEED.
				getPresenter().skipImport();
			}
		});

		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}

	private void showImportProgressDialog()
	{
		Log.d(TAG, "Showing import progress dialog");
		// Builds a new indeterminate dialog unless one is still showing; the user cannot cancel it
		// by back or outside touch, so it closes only through dismissDialog.
		if (mImportProgressDialog == null || !mImportProgressDialog.isShowing())
		{
			mImportProgressDialog = new ProgressDialog(getActivity());
			mImportProgressDialog.setCancelable(false);
			mImportProgressDialog.setCanceledOnTouchOutside(false);
			mImportProgressDialog.setMessage(getString(R.string.tImportProgressDialogMessage));
			mImportProgressDialog.setIndeterminate(true);

			mImportProgressDialog.show();
		}
	}

	private void showImportSuccessDialog()
	{
		Log.d(TAG, "showImportSuccessPrompt()");
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(getActivity(), BriaGraph.INSTANCE.getMigrateCtrl());
		builder.setAccentColor(getPresenter().getAccentColor())
				.setTitle(R.string.tImportDuplicateAccountsPromptTitle)
				.setMessage(R.string.tImportDuplicateAccountsPromptMessage)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(getString(R.string.tOk))
				.hideOptionButtons();

		builder.setListener(new MigrationDialog.OnClickListener()
		{
			@Override
			public void onPerformImport(EMigrateApp aApp)
			{
			}

			@Override
			public void onCanceled()
			{
				// The presenter sets STATE_FINAL_PROMPT_ACKNOWLEDGED, marks the import completed
				// and fires PROCEED, which leads to onMigrationFinished.
				getPresenter().userAcknowledgedSuccessfulImport();
			}
		});

		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}

	private void dismissImportDialog()
	{
		// The reference is null only until the first migration dialog has been shown.
		if (mMigrateDialog != null)
		{
			Log.d(TAG, "Dismissing current import dialog");
			mMigrateDialog.dismiss();
		}
	}

	private void dismissImportProgressDialog()
	{
		Log.d(TAG, "dismissImportProgressDialog()");
		if (mImportProgressDialog != null && mImportProgressDialog.isShowing())
		{
			Log.d(TAG, "Dismissing import progress dialog");
			mImportProgressDialog.dismiss();
		}
		else
		{
			Log.d(TAG, "Not dismissing import progress dialog");
		}
	}

	private void dismissDialog()
	{
		dismissImportDialog();
		dismissImportProgressDialog();
	}

	@Override
	public String getTitle()
	{
		return "Fix me";
	}

}
