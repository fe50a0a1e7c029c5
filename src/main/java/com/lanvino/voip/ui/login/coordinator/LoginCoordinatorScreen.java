/*
 * Hosts the login sub-screens in one container and carries out the presenter's
 * LoginCoordinatorEvents: it shows the login, import or onboarding screen, opens the
 * provisioning-options dialog, or leaves for the main activity. The inner Navigation keeps a back
 * stack kept in UiStorage under BACKSTACK, so a recreated screen reopens its last sub-screen
 * instead of deciding the flow again. An intent that arrived before login waits in mPendingIntent
 * and is launched after login if it is launchable.
 */
package com.lanvino.voip.ui.login.coordinator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

@Layout(R.layout.activity_login_p)
public class LoginCoordinatorScreen<Presenter extends LoginCoordinatorPresenter> extends AbstractScreen<Presenter> implements ICoordinator
{
	private static final String TAG = LoginCoordinatorScreen.class.getSimpleName();
	private static final int PROVISIONING_OPTIONS_DIALOG_ID = 0;

	/**
	 * UiStorage key for the back stack; it is cleared when the flow leaves for the next screen, so
	 * a later visit starts over through determineFlow.
	 */
	public static final String BACKSTACK = "login_backstack";

	@InjectView(R.id.activity_login_container) private ViewGroup mContainer;
	
	private LoginCoordinatorScreen<Presenter>.Navigation mNavigation;
	/**
	 * Intent to launch after login instead of the main activity. It comes from the ORIGINAL_INTENT
	 * extra or saved state, or the intent handler sets it when a forwarded intent is not an
	 * onboarding link.
	 */
	private Intent mPendingIntent;

	@NonNull
	@Override
	public Class<Presenter> getPresenterClass()
	{
		return (Class<Presenter>) LoginCoordinatorPresenter.class;
	}
	
	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		restoreOriginalIntent(savedInstanceState);
		// Subscribing before determineFlow lets the events it fires reach onPresenterEvent.
		getPresenter().subscribe(this);

		mNavigation = new Navigation();
		mNavigation.restoreState((Deque<IScreenEnum>) BriaGraph.INSTANCE.getUiStorage().restore(BACKSTACK));
		// An empty restored stack means no sub-screen was shown yet, so the presenter chooses;
		// otherwise the last screen is shown again with the saved bundle.
		if (mNavigation.isEmpty())
		{
			getPresenter().determineFlow();
		}
		else
		{
			flow().withBundle(savedInstanceState).goTo(mNavigation.getLastScreen()); //restoring the last shown sub screen
		}
	}

	@Override
	@MainThread
	public void onStart(@Nullable Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);
		// When already logged in, determineFlow fires PERFORM_IMPORT or TRANSITION_TO_NEXT_SCREEN,
		// so a login that finished meanwhile leaves the login screens.
		if (getPresenter().isLoggedIn())//re-check login status on start
		{
			getPresenter().determineFlow();
		}
	}

	@Override
	@MainThread
	public void onSaveState(@NonNull final Bundle outState)
	{
		outState.putParcelable("ORIGINAL_INTENT", mPendingIntent);
		// The back stack goes to UiStorage rather than the bundle; onCreate reads it back under
		// the same key.
		BriaGraph.INSTANCE.getUiStorage().save(BACKSTACK, mNavigation.saveState());
		super.onSaveState(outState);
	}

	@Override
	@MainThread
	public void onDestroy(boolean changingConfigurations)
	{
		getPresenter().unsubscribe();
		super.onDestroy(changingConfigurations);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event)
	{
		switch ((LoginCoordinatorPresenter.LoginCoordinatorEvents) event.getType())
		{
			case TRANSITION_TO_NEXT_SCREEN:
			{
				BriaGraph.INSTANCE.getUiStorage().clear(BACKSTACK);

				if (mPendingIntent != null)
				{
					// Strips the four URI-permission grant flags, so launching the pending intent
					// does not pass on grants it carried in.
					mPendingIntent.setFlags(mPendingIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				}

				// Falls back to the main activity, with AVOID_WIZARD set, when there is no pending
				// intent or it is not launchable.
				if (mPendingIntent == null || !isLaunchableIntent(mPendingIntent))
				{
					Bundle args = new Bundle();
					args.putBoolean("AVOID_WIZARD", true);
					Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, args, true);
				}
				else
				{
					Log.d(TAG, "Starting activity: " + mPendingIntent);
					getActivity().startActivity(mPendingIntent);
					getActivity().finish();
				}

				break;
			}
			case PROMPT_FOR_CREDENTIALS:
				// fall through is intentional
			case DISPLAY_PROGRESS:
				flow().goTo(ELoginScreenList.LOGIN_SCREEN);
				break;
			case PERFORM_IMPORT:
				flow().goTo(ELoginScreenList.IMPORT_SCREEN);
				break;
			case PROMPT_FOR_USAGE_MODE:
				showDialog(PROVISIONING_OPTIONS_DIALOG_ID);
				break;
			case TRIGGER_ONBOARDING:
				// The event data, if any, must be a Bundle; it becomes the onboarding screen's
				// properties.
				flow((Bundle) event.getData()).goTo(ELoginScreenList.ONBOARDING_SCREEN);
				break;
		}
	}

    @NonNull
	@Override
	public INavigationFlow.NavigationProxy flow()
	{
		return new INavigationFlow.NavigationProxy(mNavigation, null);
	}

    @NonNull
	@Override
	public INavigationFlow.NavigationProxy flow(@Nullable final Bundle properties)
	{
		return flow().withBundle(properties);
	}

	@Nullable
	@Override
	public AbstractIntentHandler getIntentHandler()
	{
		return new AbstractIntentHandler(getActivity(), getScreenManager(), this)
		{
			@Override
			public boolean handle(@NonNull final Intent intent)
			{
				debug("[Onboarding] handle(): Intercepted Intent action is: " + intent.getAction());
				if (Intent.ACTION_VIEW.equals(intent.getAction()))
				{
					return getPresenter().handleOnboardingUri(intent.getData());
				}
				else
				{
					// For other actions, only an intent forwarded in the ORIGINAL_INTENT extra is
					// considered. It is tried as an onboarding link and, if not used, is kept as
					// the pending intent for after login.
					Intent originalIntent = intent.getParcelableExtra("ORIGINAL_INTENT");
					if (originalIntent == null) return false;

					String scheme = originalIntent.getScheme();
					debug("[Onboarding] handle(): Intercepted ACTION_VIEW scheme is " + scheme);
					boolean used = getPresenter().handleOnboardingUri(originalIntent.getData());
					if (!used)
					{
						mPendingIntent = originalIntent;
					}
					return used;
				}
			}
		};
	}

	@Nullable
	@Override
	protected Dialog createDialog(final int id, @Nullable final Bundle args)
	{
		switch (id)
		{
		case PROVISIONING_OPTIONS_DIALOG_ID:
			// The dialog cannot be cancelled, so the user must answer. Yes stores
			// FeatureProvisioning true and reruns determineFlow, which now skips this dialog
			// because its show flag was cleared. No stores false and goes straight to the next
			// screen.
			return new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.app_name))
					.setMessage(LocalString.getBrandedString(getActivity(), getString(R.string.tPhytterLoginOptionsMsg)))
					.setCancelable(false)
					.setPositiveButton(getActivity().getString(R.string.tYes), (DialogInterface dialog, int which) -> {
						getPresenter().handleProvisioningOptionsResponse(true);
						getPresenter().determineFlow();
					})
					.setNegativeButton(getActivity().getString(R.string.tNo), (DialogInterface dialog, int which) -> {
						getPresenter().handleProvisioningOptionsResponse(false);
						getPresenter().skipProvisioning();
					})
					.setIcon(R.drawable.icon)
					.create();
		}
		return super.createDialog(id, args);
	}

	@MainThread
	@Override
	public boolean onBackPressed(boolean performHwButtonAction)
	{
		// goBack pops the current screen and shows the previous one. Example: with the stack at
		// [LOGIN_SCREEN], the pop empties it, goBack returns false and exit() runs, which shuts
		// down and finishes only when logged out.
		boolean consumed = flow().goBack() || exit();
		return consumed || super.onBackPressed(performHwButtonAction);
	}

	private void restoreOriginalIntent(@Nullable Bundle savedInstanceState)
	{
		// Saved state takes precedence; the launching activity's extra is read only when nothing
		// was restored.
		if (savedInstanceState != null && hasSavedState())
		{
			mPendingIntent = savedInstanceState.getParcelable("ORIGINAL_INTENT");
		}

		if (mPendingIntent == null)
		{
			mPendingIntent = getActivity().getIntent().getParcelableExtra("ORIGINAL_INTENT");
		}
	}

	/**
	 * Any resolvable activity in another package counts as launchable. An activity in this package
	 * counts only if it is exported, and a failed lookup counts as not launchable.
	 */
	private boolean isLaunchableIntent(@NonNull Intent intent)
	{
		PackageManager packageManager = getActivity().getPackageManager();
		ComponentName component = intent.resolveActivity(packageManager);
		if (component == null)
		{
			return false;
		}
		if (!getActivity().getPackageName().equals(component.getPackageName()))
		{
			return true;
		}
		try
		{
			return packageManager.getActivityInfo(component, 0).exported;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private boolean exit()
	{
		if (getPresenter().isLoggedOut())
		{
			getPresenter().shutDown();
			getActivity().finish();
			return true;
		}
		return false;
	}

	@NonNull
	@Override
	public Set<IScreenEnum> getVisibleScreens()
	{
		Set<IScreenEnum> result = new HashSet<>();
		result.add(mDescriptor);
		// Holds the branded variant of the last goTo target, so it may differ from the enum that
		// was requested.
		IScreenEnum currentlyShownScreen = mNavigation.currentlyShownScreen;
		if (currentlyShownScreen != null)
		{
			result.add(currentlyShownScreen);
		}
		return result;
	}

	@Override
	public String getTitle()
	{
		return "";
	}

	private class Navigation implements INavigationFlow
	{
		/**
		 * Ordered oldest to newest, with the current screen at the tail; each screen appears at
		 * most once.
		 */
		private Deque<IScreenEnum> mBackStack = new ArrayDeque<>();
		IScreenEnum currentlyShownScreen;

		@Override
		public boolean goUp(@Nullable final Bundle args)
		{
			return false;
		}

		@Override
		public boolean goBack(@Nullable final Bundle args)
		{
			debug("goBack() called with: " + mBackStack);
			mBackStack.pollLast();
			if (!mBackStack.isEmpty())
			{
				goTo(mBackStack.peekLast(), args);
				return true;
			}
			return false;
		}

		@Override
		public void goTo(@NonNull final IScreenEnum screenEnum, @Nullable final Bundle args)
		{
			// The about screen opens as a bottom-sheet dialog and never enters the back stack or
			// changes currentlyShownScreen.
			if (screenEnum == ELoginScreenList.LOGIN_ABOUT_SCREEN)
			{
				ScreenHolderDialog.builder(getActivity()).screen(screenEnum).bottomSheet().build().show();
			}
			else
			{
				// A screen already on the stack is not moved to the tail. Example: with [A, B],
				// goTo(A) shows A but leaves [A, B], so a back press pops B and shows A again.
				if (!mBackStack.contains(screenEnum))//newest screen is kept at the tail of the back stack
				{
					mBackStack.add(screenEnum);
				}

				Bundle properties = args == null ? new Bundle(1) : args;
				currentlyShownScreen = getScreenManager().getScreenBranding().brand(screenEnum);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				getScreenManager().synchronousShow(screenEnum, mContainer, layoutParams, properties);
			}
		}

		boolean isEmpty()
		{
			return mBackStack.isEmpty();
		}

		IScreenEnum getLastScreen()
		{
			return mBackStack.peekLast();
		}

		Deque<IScreenEnum> saveState()
		{
			// Returns the live deque itself, not a copy.
			return mBackStack;
		}

		void restoreState(@Nullable Deque<IScreenEnum> backStack)
		{
			// A null restore keeps the empty deque, which onCreate treats as a first start.
			if (backStack != null)
			{
				mBackStack = backStack;
			}
		}
	}
}
