/*
 * Runs the tablet main screen as a two-pane coordinator: a tab strip picks the root screen shown
 * in the master pane, and deeper screens open in the details pane beside it. Every navigation
 * request goes through the inner Navigation object. It chooses the pane by checking
 * ROOT_SCREENS_SET, turns the dialer and presence screens into anchored popup dialogs, and keeps
 * the selected tab matched to the master screen. A secondary toolbar menu holds voice mail,
 * presence, mute and audio output buttons, and presenter events refresh them. Navigation state and
 * the last tab-switch bundle are saved and restored, so the panes come back after recreation.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.ActionMenuView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.customelements.internal.views.tabs.OnTabClickedListener;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.main.dialer.AccountInfo;
import com.lanvino.voip.ui.main.misc.EScreenList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen that handles two components of a dual-pane layout side by side replacing the
 * two-level navigation.
 * 
 */
@Layout(R.layout.tablet_coordinator_screen)
@Menu(R.menu.menu_primary_tablet)
public class TabletCoordinatorScreen extends AbstractMainCoordinatorScreen<TabletCoordinatorPresenter> implements OnTabClickedListener
{
	private static final String TAG = "TabletCoordinatorScreen";
	/**
	 * Written into the commands when a master screen is shown together with a details screen, both
	 * in matchMasterScreen and when restoring a saved details screen.
	 */
	public static final String FLAG_DO_NOT_AUTOSELECT = "DETAILS_SCREEN_RESTORED";
	/**
	 * Set once, when mIndicesBundle is first created by a tab click; showScreen checks it to
	 * decide whether to restore the new screen from mIndicesBundle.
	 */
	private static final String FLAG_TAB_CLICKED = "TAB_CLICKED_FLAG";
	private static final String KEY_NAVIGATION_STATE = "TAB_NAV_STATE";
	private static final String KEY_INDICES_STATE_BUNDLE = "TAB_INDICES_STATE_BUNDLE";
	/**
	 * Tag handed to updateSecondaryMenu when the secondary menu is rebuilt from scratch by
	 * invalidateSecondaryMenu.
	 */
	private static final String FLAG_SECONDARY_MENU_INVALIDATED_MANUALLY = "SECONDARY_MENU_INVALIDATED";
	/**
	 * Dialog ids matched in createDialog before falling back to the base class.
	 */
	private static final int DIALER_POPUP_DIALOG = 10485761;
	private static final int PRESENCE_POPUP_DIALOG = 10485762;
	private static final int DIALOG_GOOD_HELP	= 13631568;

	@InjectView(R.id.main_master_container)
	private FrameLayout mMasterContainer;
	
	@InjectView(R.id.main_tablet_details_container)
	private FrameLayout mDetailsContainer;
	
	@InjectView(R.id.tablet_coordinator_separator)
	private View mSeparator;

	@ColorView
	@InjectView(R.id.main_navigation_tabs)
	private TabsLayout mTabsLayout;
	
	/**
	 * Taken from ToolbarViewsInjector in initToolbarViews, so it stays null until that has run.
	 */
	private ActionMenuView mSecondaryActionMenuView;
	
	/** The side panes navigation delegate */
	private Navigation mNavigation;
	
	/**
	 * Created on the first tab click and reused by later ones: it receives the outgoing master
	 * screen's saved state and is restored into the incoming one. It is also written to and read
	 * from the saved instance state.
	 */
	@Nullable
	private Bundle mIndicesBundle;
	
	/**
	 * Dialer state saved when the dialer popup is dismissed; the next open merges its new commands
	 * into it, so the dialer comes back as it was left.
	 */
	@Nullable
	private Bundle mDialerBundle;
	
	private ToolbarViewsInjector mToolbarInjectorHelper; 
	
	/**
	 * Replaced on each balance request, and the previous subscription is disposed first, so only
	 * the latest account's stream writes into the balance view.
	 */
	private Disposable mAccountBalanceDisposable;
	private Disposable mAccountBalanceTimerDisposable;
	
	private TextView mAccountBalance;
	
	private TextView mAccountName;
	
	private TextView mAccountStatus;
	
	/**
	 * Holds references to the Toolbar views of this Screen that need to be colored.
	 * The views are injected from the Toolbar when the holder is created.
	 */
	private final class ToolbarViewsInjector
	{
		@InjectView(R.id.coordinator_toolbar_account_status)
		@ColorView(fore = ESetting.ColorSegControl, tag = 5)
		TextView accountStatus;
		
		@InjectView(R.id.coordinator_toolbar_account_name)
		@ColorView(fore = ESetting.ColorSegControl, tag = 5)
		TextView accountName;
		
		@InjectView(R.id.coordinator_toolbar_account_balance)
		@ColorView(fore = ESetting.ColorSegControl, tag = 5)
		TextView accountBalance;
		
		@InjectView(R.id.coordinator_toolbar_secondary_action_menu)
		ActionMenuView actionMenuView;
				
		private ToolbarViewsInjector()
		{
			// Injection reads from getToolbar(), so the toolbar must already exist when this
			// holder is built; recolor then applies the ColorView settings to the injected text
			// views.
			AnnotationParser.injectViews(this, getToolbar());
			recolor();
		}

		private void recolor()
		{
			AnnotationParser.recolorViews(this);
		}
	}
	
	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		// The toolbar views must be injected first, because invalidateSecondaryMenu and the
		// listener below both use mSecondaryActionMenuView.
		initToolbarViews();
		invalidateSecondaryMenu();
		super.onCreate(savedInstanceState);
		// Tabs are built before navigation is restored, because showing a master screen selects
		// its tab through matchTabsIndex.
		createTabs(getPresenter().isChatAllowed());
		mTabsLayout.setOnTabClickListener(this);
		mSecondaryActionMenuView.setOnMenuItemClickListener(this::onMenuItemClick);
		// The indices bundle is restored before the navigation, since restoring the navigation
		// shows screens and showScreen reads mIndicesBundle to restore a tab-switched screen.
		restoreIndicesBundle(savedInstanceState);
		restoreNavigation(savedInstanceState);
	}
	
	private void initToolbarViews()
	{
		mToolbarInjectorHelper = new ToolbarViewsInjector();
		mAccountStatus = mToolbarInjectorHelper.accountStatus;
		mAccountBalance = mToolbarInjectorHelper.accountBalance;
		mAccountName = mToolbarInjectorHelper.accountName;
		mSecondaryActionMenuView = mToolbarInjectorHelper.actionMenuView;
	}
	
	@MainThread
	@Override
	public void onStart(@Nullable Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);
		// Both menus are rebuilt on each start so that items removed for the last state (mute,
		// output, account selector) are re-evaluated.
		invalidateMenu();
		invalidateSecondaryMenu();
		getPresenter().updateAccountInfo();
	}
	
	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle bundle)
	{
		// Stores only the unbranded master and details descriptors; restoreNavigation feeds them
		// back through the normal goTo path.
		bundle.putBundle(KEY_NAVIGATION_STATE, mNavigation.onSaveState());
		bundle.putBundle(KEY_INDICES_STATE_BUNDLE, mIndicesBundle);
		super.onSaveState(bundle);
	}

	@Override
	@NonNull
	public Class<? extends TabletCoordinatorPresenter> getPresenterClass()
	{
		return TabletCoordinatorPresenter.class;
	}

	@NonNull
	@Override
	public INavigationFlow.NavigationProxy flow()
	{
		// Proxy with no default bundle; callers that need commands use the inherited flow(bundle)
		// variant, as onTabClicked does.
		return new INavigationFlow.NavigationProxy(mNavigation, null);
	}
	
	@Override
	@NonNull
	public Set<IScreenEnum> getVisibleScreens()
	{
		// Holds the branded descriptors, because the screen manager shows branded versions of the
		// stored unbranded enums; with only a master screen, the set has two entries.
		Set<IScreenEnum> visible = new HashSet<>();
		
		// The coordinator screen itself is visible
		visible.add(mDescriptor);
	
		if (mNavigation.currentMasterScreen != null)
		{
			visible.add(getScreenManager().getScreenBranding().brand(mNavigation.currentMasterScreen));
		}
		
		if (mNavigation.currentDetailsScreen != null)
		{
			visible.add(getScreenManager().getScreenBranding().brand(mNavigation.currentDetailsScreen));
		}
		
		return visible;
	}
	
	@Override
	public void onPresenterEvent(@NonNull final PresenterEvent event)
	{
		switch ((AbstractMainCoordinatorPresenter.Events) event.getType())
		{
			case PRESENCE_UPDATED:
			{
				updatePresenceIcon();
			} break;
			
			case ACCOUNT_INFO_UPDATED:
			{
				updateAccountInfo(event.getData());
			} break;

			case MUTE_BUTTON_UPDATED:
			{
				@SuppressWarnings("unchecked")
				Pair<Boolean, Boolean> data = (Pair<Boolean, Boolean>) event.getData();
				MenuItem item = mSecondaryActionMenuView.getMenu().findItem(R.id.secondary_tablet_menu_mute_calls);
				if (data == null || item == null || !(item.getActionView() instanceof TwoStateImageView))
				{
					Log.w(TAG, "onPresenterEvent(): Couldn't update the mute button.");
					return;
				}
				
				TwoStateImageView imageView = (TwoStateImageView) item.getActionView();
				imageView.setEnabled(data.first);
				imageView.setActive(data.second);
			} break;
			
			case OUTPUT_BUTTON_UPDATED:
			{
				@SuppressWarnings("unchecked")
				Pair<Boolean, Drawable> data = (Pair<Boolean, Drawable>) event.getData();
				MenuItem item = mSecondaryActionMenuView.getMenu().findItem(R.id.secondary_tablet_menu_output_chooser);
				
				if (data == null || item == null || !(item.getActionView() instanceof ImageView))
				{
					Log.w(TAG, "onPresenterEvent(): Couldn't update the speaker button.");
					return;
				}
				
				ImageView imageView = (ImageView) item.getActionView();
				imageView.setEnabled(data.first);
				
				Drawable drawable = data.second;
				
				if (!data.first)
				{
					// mutate() gives this view its own drawable state, so the gray filter for the
					// disabled look does not spread to other users of the same drawable.
					drawable = data.second != null ? data.second.mutate() : null;
					if (drawable != null)
						drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}
				imageView.setImageDrawable(drawable);
			} break;
			
			case ACTIVE_CALL_CHANGED:
			{
				// The secondary menu is rebuilt, so the mute and output buttons appear or
				// disappear with the call; when the call ends, any open popup such as the output
				// picker is closed too.
				invalidateSecondaryMenu();
				
				if (getPresenter().isNotInCall())
				{
					mSecondaryActionMenuView.dismissPopupMenus();
				}
			} break;
			
			default:
			{
				super.onPresenterEvent(event);
			} break;
		}
	}
	
	@Override
	protected void onChatVisibilityChanged()
	{
		// Remembers the selected tab by name, because indices shift when the chat tab comes or
		// goes. Example: with contacts, history, chat and settings, chat at index 2 is selected;
		// after chat is disabled, indexOf returns -1 and index becomes 3 - 1 = 2, which is now
		// settings.
		String selectedScreen = mTabsLayout.getSelectedTab().name;
		mTabsLayout.removeAll();
		createTabs(getPresenter().isChatAllowed());
		
		int index = mTabsLayout.indexOf(selectedScreen);
		if (index == -1)
		{
			index = mTabsLayout.getTabCount() -1;
		}
		
		mTabsLayout.setSelectedTab(index);
		updatePresenceIcon();
	}
	
	@Override
	public TabsLayout getTabsLayout()
	{
		return mTabsLayout;
	}
	
	@Override
	protected void updateBadge(final BadgeId badgeId)
    {
		// Passes false, so the voice mail badge is not forced hidden.
		updateBadge(badgeId, false);
    }
	
	@Override
	public void updateMenuItems(@NonNull final android.view.Menu menu, @Nullable final String tag)
	{
		super.updateMenuItems(menu, tag);
		
		// Audio output picker popup: hide unsupported devices and check the active one
    	if ("MENU_INFLATION_POPUP".equals(tag))
    	{
    		EnumSet<EAudioOutput> devices = getPresenter().getSupportedOutputDevices();
    		for (EAudioOutput audioDevice : EAudioOutput.values())
			{
    			if (!devices.contains(audioDevice))
    			{
    				menu.removeItem(audioDevice.getMenuId());
    			}
			}
    		EAudioOutput activeOutputDevice = getPresenter().getActiveOutputDevice();
    		menu.findItem(activeOutputDevice.getMenuId()).setChecked(true);
    		return;
    	}
    	
		// The account selector item is kept only with two or more SIP accounts; the presenter then
		// answers with ACCOUNT_INFO_UPDATED, which sets the item's icon.
		if (getPresenter().lessThanTwoSipAccounts())
		{
			menu.removeItem(R.id.primary_tablet_menu_account_state);
		}
		else
		{
			getPresenter().updateAccountInfo();
		}

		// Always removed from this menu; settings stay reachable through the settings tab.
		menu.removeItem(R.id.primary_tablet_menu_settings);
		
		makeActionViewsClickable(menu);
		updateSecondaryMenu(tag);
	}	
	
	@Override
	@MainThread
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.secondary_tablet_menu_voice_mail:
			{
				// VOICE_MAIL goes through Navigation.goTo, which picks the pane by checking
				// whether the screen is a root screen.
				flow().goTo(EScreenList.VOICE_MAIL);
				return true;
			}
			
			case R.id.secondary_tablet_menu_mute_calls:
			{
				getPresenter().toggleMuteState();
				return true;
			}
			
			case R.id.secondary_tablet_menu_presence_switcher:
			{
				if (getPresenter().isPresenceChangingPossible())
				{
					// PRESENCE_CHANGE is diverted by handledSpecialScreen into the anchored
					// presence popup dialog.
					flow().goTo(EScreenList.PRESENCE_CHANGE);
				}
				return true;
			}
			
			case R.id.secondary_tablet_menu_output_chooser:
			{
				// With more than two devices, a picker popup is shown; with two or fewer, a plain
				// toggle is enough. Example: earpiece and speaker give 2, so the speaker toggles;
				// adding bluetooth gives 3, so the picker opens.
				if (getPresenter().countOutputDevices() > 2)
				{
					MenuItem outputItem = mSecondaryActionMenuView.getMenu().findItem(R.id.secondary_tablet_menu_output_chooser);
					if (outputItem != null)
					{
						// The picker's entries arrive back here as the audio_output cases below.
						showPopupMenu(R.menu.audio_output_picker, outputItem.getActionView());
					}
					else
					{
						Log.e(TAG, "onMenuItemClick(): Output switcher "
							+ "button cannot be found. Cannot anchor output chooser menu to it.");
					}
				}
				else
				{
					getPresenter().toggleSpeaker();
				}
				return true;
			}
			
			case R.id.audio_output_headset:
			{
				getPresenter().setOutputDevice(EPhoneAudioOutput.eWiredHeadset);
				return true;
			}
			
			case R.id.audio_output_bluetooth:
			{
				getPresenter().setOutputDevice(EPhoneAudioOutput.eBluetooth);
				return true;
			}
			
			case R.id.audio_output_speaker:
			{
				getPresenter().setOutputDevice(EPhoneAudioOutput.eSpeakerPhone);
				return true;
			}
				
			case R.id.audio_output_earpiece:
			{
				getPresenter().setOutputDevice(EPhoneAudioOutput.eHandsetEarpiece);
				return true;
			}
			
			case R.id.secondary_tablet_menu_logo:
			{
				handleLogoClick();
				return true;
			}
			
			case R.id.primary_tablet_menu_account_state:
			{
				// The account select screen's reply is read in onNewMessage, which hands the
				// chosen id to the presenter.
				showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, getPresenter().getAccountSelectData());
				return true;
			}
			
			case R.id.primary_tablet_menu_settings:
			{
				flow().goTo(EScreenList.SETTINGS);
				return true;
			}
			
			case R.id.primary_tablet_menu_dialer:
			{
				// DIALER never takes a pane; handledSpecialScreen shows it as a popup dialog
				// anchored to this toolbar item.
				flow().goTo(EScreenList.DIALER);
				return true;
			}
			
			default:
			{
				Log.d(TAG, "onMenuItemClick(): Menu item has not been handled. Unknown ID");
				return super.onMenuItemClick(item);
			}
		}
	}
	
	@Override
	@MainThread
	public void onNewMessage(@NonNull Bundle message, @NonNull IScreenEnum sender)
	{
		super.onNewMessage(message, sender);
		
		if (sender == EScreenList.ACCOUNT_SELECT)
		{
			// A message without ACCOUNT_ID yields -1, which is passed to the presenter unchanged.
			int accountId = message.getInt("ACCOUNT_ID", -1);
			getPresenter().finishAccountSelection(accountId);
		}
	}
	
	@SuppressLint("RxSubscribeOnError")
	private void updateAccountBalancePoints(Account account)
	{
		// disposing of account balance if previous data haven't come
		if (account != null 
				&& BriaGraph.INSTANCE.getAccountBalanceModule() != null 
				&& BriaGraph.INSTANCE.getAccountBalanceModule().isFullEnabledAirtimesharing(account)
				&& !isInsideDialog())
		{
			if (account.getState() == ERegistrationState.Registered)
			{
				// The old balance is hidden before the new request, so another account's figure is
				// not shown while the reply is pending.
				hideAccontBalanceStatus();
				dispose(mAccountBalanceDisposable);
				mAccountBalanceDisposable = BriaGraph.INSTANCE.getAccountBalanceModule()
						.getAirTimeSharingObservable(account)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(airTimeSharingData -> {
							String amount = airTimeSharingData.getAmount();
							String currency = airTimeSharingData.getCurrency();
							mAccountBalance.setVisibility(View.VISIBLE);
							mAccountBalance.setText(BriaGraph.INSTANCE.getAccountBalanceModule()
									.getFormattedPoints(amount, currency));
							
							// storing points
							BriaGraph.INSTANCE.getAccountBalanceModule().storeAccountPoints(account, amount, currency);
						}, throwable -> Log.e(TAG, "updateAccountBalancePoints - error: " + throwable.getMessage()));
			}
			else
			{
				// An account that is not registered shows no balance at all.
				hideAccontBalanceStatus();
			}
		}
	}
	
	private void hideAccontBalanceStatus()
	{
		mAccountBalance.setVisibility(View.GONE);
		mAccountBalance.setText("");
	}
	
	@Override
	@Nullable
	protected Dialog createDialog(int nId, @Nullable Bundle data)
	{
		switch (nId)
		{
			case DIALER_POPUP_DIALOG:
			{
				// Anchored to the toolbar dialer item; the same color setting paints both the
				// arrow and the background, and data is mDialerBundle from handledSpecialScreen.
				View anchorView = getToolbar().findViewById(R.id.primary_tablet_menu_dialer);
				IScreenEnum brandedVersion = getScreenManager().getScreenBranding().brand(EScreenList.DIALER);
				int dialerColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorPhoneNumberBackground));
				return ScreenHolderDialog.builder(getActivity())
						.screen(brandedVersion)
						.anchorView(anchorView)
						.arrowColor(dialerColor)
						.bundle(data)
						.backgroundColor(dialerColor)
						.build();
			}
			
			case PRESENCE_POPUP_DIALOG:
			{
				// Anchored to the secondary menu's presence item; data is the commands bundle
				// passed to goTo.
				View anchorView = getToolbar().findViewById(R.id.secondary_tablet_menu_presence_switcher);
				IScreenEnum brandedVersion = getScreenManager().getScreenBranding().brand(EScreenList.PRESENCE_CHANGE);
				return ScreenHolderDialog.builder(getActivity())
						.screen(brandedVersion)
						.anchorView(anchorView)
						.bundle(data)
						.build();
			}			
			case DIALOG_GOOD_HELP:
	        {
				String url = null;
				
				if (data != null)
				{
					// handleLogoClick stores the help URL under this dialog's persistence key.
					url = data.getString(getDialogPersistenceKey(nId));
				}

                try
                {
					return AppKineticsHandler.createDialogForBrowserHandler(getActivity(), url);
				}
				catch (NoGoodServiceAppFoundException e)
				{
					// When no app can handle the URL, an error dialog is shown instead.
					return AppKineticsHandler.createNotFoundErrorDialog(getActivity());
				}
	        }
			
			default:
			{
				return super.createDialog(nId, data);
			}
		}
	}

	@Override
	public void onTabClicked(TabsLayout tabs, int position)
	{
		// The position is mapped with the chat shift applied, so the same position can mean
		// different screens depending on whether chat is allowed.
		IScreenEnum screen = EIndexedTab.getScreenForIndex(position, getPresenter().isChatAllowed());
		
		if (screen == null)
		{
			Log.e(TAG, "onTabClicked(): Invalid index passed. Not switching tab. Index: " + position);
			return;
		}
		
		// Clicking the tab of the current master screen does nothing, which keeps that screen's
		// state.
		if (screen == mNavigation.currentMasterScreen)
		{
			return;
		}
		
		// The flag is set only when the bundle is created; later clicks reuse the same bundle, and
		// the new state overwrites matching keys.
		if (mIndicesBundle == null)
		{
			mIndicesBundle = new Bundle();
			mIndicesBundle.putBoolean(FLAG_TAB_CLICKED, true);
		}
		
		// The outgoing master screen's state is saved into the same bundle that goTo carries, and
		// showScreen restores it into the incoming screen when FLAG_TAB_CLICKED is set.
		saveCurrentScreenState(mIndicesBundle);
		
		flow(mIndicesBundle).goTo(screen);
		
		// The details pane is cleared after the switch, so no details screen from the previous tab
		// stays beside the new master.
		mNavigation.removeDetailsScreen();
		updateMissedCalls(position, EIndexedTab.CALL_LOGS.getTabIndex(getPresenter().isChatAllowed()));
	}

	private void saveCurrentScreenState(@NonNull Bundle bundle)
	{
		// The master container's tag holds the name of the screen shown in it.
		AbstractScreen screen = mScreenManager.findScreenByName((String) mMasterContainer.getTag());
		if (screen != null)
		{
			screen.onSaveState(bundle);
		}
		
		// The dialog ids saved by the outgoing screen are stripped, so they are not restored into
		// the next screen.
		bundle.remove("KEY_DIALOG_IDS");
	}

	@Override
	@MainThread
	public void onColorsChanged(@NonNull Set<ESetting> modified)
	{
		super.onColorsChanged(modified);
		mToolbarInjectorHelper.recolor();
	}
	
	@Override
	@MainThread
	public boolean onBackPressed(boolean byEvent)
	{
		// Returns false once the navigation has nothing left to undo, which is when no details
		// screen consumes back and none sits deeper than level 2.
		return flow().goBack();
	}
	
	@Override
	public void onDialogDismissed(int nId, @Nullable Object resultData, @NonNull DialogInterface dialog)
	{
		super.onDialogDismissed(nId, resultData, dialog);
		
		// The dialer's state is saved into a fresh bundle on dismiss, and handledSpecialScreen
		// reuses it for the next popup.
		if (nId == DIALER_POPUP_DIALOG)
		{
			AbstractScreen dialer = getScreenManager().getScreen(EScreenList.DIALER);
			if (dialer != null)
			{
				mDialerBundle = new Bundle();
				dialer.onSaveState(mDialerBundle);
			}
		}
	}

	// ================================================================================
	// PRIVATE HELPER CLASSES AND ENUMS
	// ================================================================================

	/**
	 * Object that provides navigation logic in this Screen's master and details panes.
	 */
	private class Navigation implements INavigationFlow
	{
		private static final String KEY_CURRENT_MASTER_SCREEN = "TAB_CURRENT_MASTER_KEY";
		private static final String KEY_CURRENT_DETAILS_SCREEN = "TAB_CURRENT_DETAILS_SCREEN";
		
		@Nullable
		private IScreenEnum currentMasterScreen;
		
		@Nullable
		private IScreenEnum currentDetailsScreen;

		@Override
		public boolean goBack(@Nullable Bundle bundle)
		{
			// The details screen gets the back press first. If it does not consume it, only
			// screens deeper than level 2 go up, so a level-2 details screen or a bare master
			// screen returns false.
			if (currentDetailsScreen != null)
			{
				AbstractScreen detailsScreen = mScreenManager.getScreen(currentDetailsScreen);
				
				if (detailsScreen != null && detailsScreen.onBackPressed(true))
				{
					debug("goBack(): Screen handling onBackPressed().");
					return true;
				}
				
				if (mScreenManager.getHierarchyLevel(currentDetailsScreen) > 2)
				{
					debug("goBack(): Calling goUp() with no Bundle.");
					return goUp(null);
				}
			}
			return false;
		}

		@Override
		public boolean goUp(@Nullable Bundle bundle)
		{
			// Level 2 is the first details level under a tab. Going up from there, or with no
			// details, clears the details pane and reports false.
			boolean isRootLevel = currentDetailsScreen == null
							   || mScreenManager.getHierarchyLevel(currentDetailsScreen) == 2;
			
			// Master-level screens cannot go up another lower level.
			if (isRootLevel)
			{
				removeDetailsScreen();
				return false;
			}
			
			IScreenEnum parent = currentDetailsScreen.getParent();
			
			// Parent screens undefined forbid going up.
			if (parent == null)
			{
				// A details screen without a parent cannot go up, and the pane stays as is.
				return false;
			}
			
			if (bundle == null)
			{
				bundle = new Bundle(1);
			}
			
			// Marks the navigation as coming from goUp for the parent screen; the parent may be a
			// root screen and then lands in the master pane.
			bundle.putString("KEY_ORIGIN", "TabletCoordinatorScreen#goUp()");
			goTo(parent, bundle);
			return true;
		}

		@Override
		public void goTo(@NonNull IScreenEnum screen, @Nullable Bundle commands)
		{
			goTo(screen, commands, true);
		}

		private void goTo(@NonNull IScreenEnum screen, @Nullable Bundle commands, boolean askPresenterIfShouldOpenChats)
		{
			// Chat screens are silently ignored while chat is not allowed.
			if(!getPresenter().isChatAllowed() && screen.getScreenSet() == EScreenSet.CHAT)
			{
				return;
			}
			
			if (commands == null)
			{
				// A bundle is always created, because the steps below write flags into the
				// commands.
				commands = new Bundle();
			}
			
			// The dialer and presence screens never reach a pane.
			if (handledSpecialScreen(screen, commands))
			{
				return;
			}
			
			if (isRootScreen(screen))
			{
				showInMasterPane(screen, commands);
			}
			else
			{
				showInDetailsPane(screen, commands);
			}
		}
		
		private void showInMasterPane(@NonNull IScreenEnum master, @NonNull Bundle commands)
		{
			// Stores the unbranded descriptor, which is what onTabClicked and getVisibleScreens
			// compare and brand; only the shown screen is branded.
			currentMasterScreen = master;
			showScreen(getScreenManager().getScreenBranding().brand(master), commands, mMasterContainer);
			matchTabsIndex(master);
		}
		
		private void showInDetailsPane(@NonNull IScreenEnum details, @NonNull Bundle commands)
		{
			// A details screen directly under a tab root is told to drop its up button, since
			// going up would only clear the pane.
			if (isParentRootScreen(details))
			{
				commands.putBoolean("IGNORE_UP_BUTTON", true);
			}
			currentDetailsScreen = details;
			
			// currentDetailsScreen keeps the unbranded enum; the branded one is used for showing
			// and for matching the master's screen set.
			details = getScreenManager().getScreenBranding().brand(details);
			showScreen(details, commands, mDetailsContainer);
			matchMasterScreen(details, commands);
		}

		private void showScreen(@NonNull IScreenEnum screen, @NonNull Bundle commands, @NonNull ViewGroup container)
		{
			// The screen is shown without resuming, so that state from a tab switch can be
			// restored into it before resumeScreen runs below.
			commands.putBoolean("KEY_SKIP_RESUME", true);
			
			// Only true for commands built by onTabClicked, because only that bundle carries
			// FLAG_TAB_CLICKED.
			final boolean isRestoredAfterTabClick = commands.getBoolean(FLAG_TAB_CLICKED, false) && mIndicesBundle != null;
			
			if (isRestoredAfterTabClick)
			{
				commands.putBoolean("KEY_SAVED_STATE", true);
			}
			
			mScreenManager.synchronousShow(screen, container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), commands);
			AbstractScreen newFront = mScreenManager.getScreen(screen);
			
			if (newFront != null)
			{
				if (isRestoredAfterTabClick)
				{
					newFront.onRestoreState(mIndicesBundle);
				}
				mScreenManager.resumeScreen(screen, false);
			}
			else
			{
				Log.w(TAG, "The screen that was synchronously shown cannot be found."
					+ " It cannot be set visible nor resumed at this point.");
			}
		}

		private boolean isRootScreen(@Nullable IScreenEnum screen)
		{
			return ROOT_SCREENS_SET.contains(screen);
		}

		private boolean isParentRootScreen(@NonNull IScreenEnum screen)
		{
			return isRootScreen(screen.getParent());
		}
		
		private void matchMasterScreen(@NonNull IScreenEnum details, @NonNull Bundle commands)
		{
			AbstractScreen master = mScreenManager.findScreenByName((String) mMasterContainer.getTag());
			
			if (master != null)
			{
				IScreenSetEnum screenSet = details.getScreenSet();

				if (master.getDescriptor().getScreenSet() != screenSet)
				{
					commands.putBoolean(FLAG_DO_NOT_AUTOSELECT, true);
					for (IScreenEnum root : ROOT_SCREENS)
					{
						if (root.getScreenSet() == screenSet)
						{
							showInMasterPane(root, commands);
							return;
						}
					}
				}
			}
		}

		private void removeDetailsScreen()
		{
			// Hides whatever the details container shows and forgets the descriptor, so goBack and
			// goUp see an empty details pane.
			mScreenManager.hide(mDetailsContainer);
			currentDetailsScreen = null;
		}

		private boolean handledSpecialScreen(@NonNull IScreenEnum desired, @NonNull Bundle commands)
		{
			if (desired == EScreenList.DIALER)
			{
				// The first open uses the commands bundle itself; later opens merge the new
				// commands into the dialer's saved state, so new keys override old ones.
				if (mDialerBundle == null)
				{
					mDialerBundle = commands;
				}
				else
				{
					mDialerBundle.putAll(commands);
				}
				showDialog(DIALER_POPUP_DIALOG, mDialerBundle);
				return true;
			}
			else if (desired == EScreenList.PRESENCE_CHANGE)
			{
				showDialog(PRESENCE_POPUP_DIALOG, commands);
				return true;
			}
			
			return false;
		}
		
/** Navigation state save / restore methods */
		
		private Bundle onSaveState()
		{
			Bundle savedState = new Bundle();
			savedState.putSerializable(KEY_CURRENT_MASTER_SCREEN, currentMasterScreen);
			savedState.putSerializable(KEY_CURRENT_DETAILS_SCREEN, currentDetailsScreen);
			return savedState;
		}
		
		private boolean onRestoreState(@Nullable Bundle savedState, @NonNull Bundle localCommands)
		{
			if (savedState == null)
			{
				Log.e(TAG, "onRestoreState() called, but no Navigation State bundle has been passed.");
				return false;
			}
			
			// Without a master descriptor nothing is restored, and restoreNavigation falls back to
			// the landing screen.
			IScreenEnum master = (IScreenEnum) savedState.getSerializable(KEY_CURRENT_MASTER_SCREEN);
			
			if (master == null)
			{
				Log.w(TAG, "Not restoring state, because the master screen descriptor is missing.");
				return false;
			}
			
			IScreenEnum details = (IScreenEnum) savedState.getSerializable(KEY_CURRENT_DETAILS_SCREEN);
			
			if (details != null)
			{
				// The saved instance state itself serves as the commands here; the master is shown
				// first so the details screen lands beside the right tab.
				localCommands.putBoolean(FLAG_DO_NOT_AUTOSELECT, true);
				
				flow(localCommands).goTo(master);
				flow(localCommands).goTo(details);
			}
			else
			{
				flow(localCommands).goTo(master);
			}
			return true;
		}
		
	}
	
	/**
	 * Simply maps currently existing root screens to an associated numeric index.
	 * This numbers are what set an order to tabs in the action bar. If we add a tab, it should
	 * be mapped here or we'll have bugs. 
	 */
	private enum EIndexedTab
	{
		/**
		 * Indices must follow the tab order built by createTabs: contacts, history, chat if
		 * enabled, then settings.
		 */
		CONTACTS(EScreenList.CONTACT_LIST, 0),
		CALL_LOGS(EScreenList.CALL_LOG_LIST, 1),
		CHATS(EScreenList.CONVERSATION_LIST, 2),
		SETTINGS(EScreenList.SETTINGS, 3);
		
		private int tabIndex;
		private IScreenEnum screenEnum;
		
		private EIndexedTab(IScreenEnum sEnum, int index)
		{
			screenEnum = sEnum;
			tabIndex = index;
		}
		
		public int getTabIndex(boolean isChatEnabled)
		{
			// Without chat, every index above CHATS moves down by one. Example: SETTINGS is 3 with
			// chat and 2 without it.
			return !isChatEnabled && tabIndex > CHATS.tabIndex ? tabIndex - 1 : tabIndex;
		}
		
		public IScreenEnum getScreenEnum()
		{
			return screenEnum;
		}
		
		@Nullable
		public static IScreenEnum getScreenForIndex(int pos, boolean isChatAllowed)
		{
			for (EIndexedTab tab : values())
			{
				// CHATS is skipped when chat is off; otherwise its index 2 would collide with the
				// shifted SETTINGS index.
				if (isChatAllowed || tab != CHATS)
				{
					if (tab.getTabIndex(isChatAllowed) == pos)
					{
						return tab.getScreenEnum();
					}
				}
			}
			return null;
		}
		
		public static int getIndexForScreen(@NonNull IScreenEnum screen, boolean isChatAllowed)
		{
			for (EIndexedTab tab : values())
			{
				if (tab.getScreenEnum() == screen)
				{
					return tab.getTabIndex(isChatAllowed);
				}
			}
			// Screens that are not tab roots give -1, and matchTabsIndex logs and ignores that.
			return -1;
		}
	}
	
	private static abstract class AbstractActionViewListener implements View.OnClickListener, View.OnLongClickListener
	{
	    private View view;
	    private CharSequence hint;

	    AbstractActionViewListener(View view, CharSequence hint)
	    {
	        this.view = view;
	        this.hint = hint;
	        
	        // Constructing the listener attaches it to the view for both clicks and long clicks,
	        // replacing any listener set before.
	        view.setOnClickListener(this);
	        view.setOnLongClickListener(this);
	    }

	    @Override
	    public abstract void onClick(View v); // we need to implement that method in anonymous subclasses

	    @Override
		@SuppressLint("RtlHardcoded")
	    public boolean onLongClick(View v)
	    {
	        final int[] screenPosition = new int[2];
	        final Rect displayFrame = new Rect();
	        view.getLocationOnScreen(screenPosition);
	        view.getWindowVisibleDisplayFrame(displayFrame);

	        final Context context = view.getContext();
	        final int width = view.getWidth();
	        final int height = view.getHeight();
	        // The vertical middle of the view in screen coordinates decides whether the hint goes
	        // near the view or at the bottom of the screen.
	        final int midy = screenPosition[1] + height / 2;
	        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

	        Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
	        // With RIGHT gravity the x offset counts from the right edge. Example: screen width
	        // 1280, view left 1000, width 80 gives 1280 - 1000 - 40 = 240, so the toast's right
	        // edge sits at 1040, the view's center.
	        if (midy < displayFrame.height())
	            cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPosition[0] - width / 2, height);
	        else
	            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
	        cheatSheet.show();

	        return true;
	    }
	}

/** Secondary Toolbar menu building and picking logic */
	
	private void invalidateSecondaryMenu()
	{
		// Cleared and re-inflated so items removed earlier come back; updateSecondaryMenu then
		// removes what does not apply now.
		mSecondaryActionMenuView.getMenu().clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_secondary_tablet, mSecondaryActionMenuView.getMenu());
		updateSecondaryMenu(FLAG_SECONDARY_MENU_INVALIDATED_MANUALLY);
		recolorToolbar();
	}
	
	/**
	 * Creates the navigation tabs together with their badges. The chat tab is only added
	 * when chat is enabled.
	 */
	private void createTabs(boolean isChatEnabled)
	{
		// The order of the tabs here must match the indices in EIndexedTab, or tab clicks open the
		// wrong screen.
		List<SimpleTab> tabs = new ArrayList<>();
		
		SimpleTab tab = createTab(EScreenTab.CONTACTS);
		tab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS);
		tabs.add(tab);
		
		tab = createTab(EScreenTab.HISTORY);
		tab.badge = getPresenter().getTabBadgeInfo(EScreenSet.HISTORY);
		tabs.add(tab);
		
		if (isChatEnabled)
		{
			tab = createTab(EScreenTab.CHAT);
			tab.badge = getPresenter().getTabBadgeInfo(EScreenSet.CHAT);
			tabs.add(tab);
		}
		
		tab = createTab(EScreenTab.SETTINGS);
		tab.badge = getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS);
		tabs.add(tab);
		
		mTabsLayout.addAll(tabs);
	}

	/**
	 * Updates the items of the secondary Toolbar menu: makes action views clickable, removes
	 * the voice mail and in-call buttons when they don't apply, and refreshes the presence
	 * icon and the voice mail badge.
	 */
	private void updateSecondaryMenu(@Nullable final String tag)
	{
		android.view.Menu menu = mSecondaryActionMenuView.getMenu();
		
    	// Each rebuild creates new action views, so the click listeners are attached again.
    	makeActionViewsClickable(menu);
    	
        if (!getPresenter().isVoiceMailVisible())
		{
            menu.removeItem(R.id.secondary_tablet_menu_voice_mail);
        }        	
        
        if (getPresenter().isNotInCall())
        {
        	menu.removeItem(R.id.secondary_tablet_menu_mute_calls);
        	menu.removeItem(R.id.secondary_tablet_menu_output_chooser);
        }
        else
        {
        	// The presenter answers with OUTPUT_BUTTON_UPDATED and MUTE_BUTTON_UPDATED events,
        	// which set the button states in onPresenterEvent.
        	getPresenter().updateOutputButton();
        	getPresenter().updateMuteButton();
        }
        
        updatePresenceIcon();
        updateBadge(BadgeId.PHONE);
	}

	private void updatePresenceIcon()
	{
		android.view.Menu menu = mSecondaryActionMenuView.getMenu();
		// Update the presence icon
		int presenceIcon = getPresenter().getPresenceIcon();
		// An icon id of 0 means no presence, so the switcher item is removed.
		if (presenceIcon == 0)
		{
			menu.removeItem(R.id.secondary_tablet_menu_presence_switcher);
		}
		else
		{
			MenuItem presenceItem = menu.findItem(R.id.secondary_tablet_menu_presence_switcher);
			if (presenceItem != null)
			{
				presenceItem.setIcon(presenceIcon);
			}
			else
			{
				// A nonzero icon with no item means the item was removed earlier; rebuilding the
				// menu brings it back, and this method runs again through updateSecondaryMenu.
				invalidateSecondaryMenu();
			}
		}
	}

/** Utility methods */
	
	private void restoreIndicesBundle(@Nullable Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			mIndicesBundle = savedInstanceState.getBundle(KEY_INDICES_STATE_BUNDLE);
		}
	}

	private void restoreNavigation(@Nullable Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			// A fresh start always opens the landing screen.
			mNavigation = new Navigation();
			goToLandingScreen(null);
			return;
		}
		
		Bundle savedState = savedInstanceState.getBundle(KEY_NAVIGATION_STATE);
		// mNavigation is created whether or not a saved instance state exists.
		mNavigation = new Navigation();
		
		// A missing navigation bundle or a failed restore also falls back to the landing screen,
		// with the saved state as commands.
		if (savedState == null || !mNavigation.onRestoreState(savedState, savedInstanceState))
		{
			goToLandingScreen(savedInstanceState);
		}
	}

	private void matchTabsIndex(IScreenEnum master)
	{
		int index = EIndexedTab.getIndexForScreen(master, getPresenter().isChatAllowed());
		
		if (index == -1)
		{
			Log.e(TAG, "matchTabsIndex(): Null or invalid " 
				+ "screen enum passed for tab matching. Enum: " + master);
			return;
		}
		mTabsLayout.setSelectedTab(index);
		// Refreshes missed-call handling with the selected index and the call log tab's current
		// index.
		updateMissedCalls(index, EIndexedTab.CALL_LOGS.getTabIndex(getPresenter().isChatAllowed()));
	}

	private void goToLandingScreen(@Nullable Bundle savedInstanceState)
	{
		// The presenter picks which of these candidates takes precedence. Account list and premium
		// features send the user to settings; any other result opens contacts, and SEND_LOG also
		// shows the send log dialog.
		IScreenEnum precedence = getPresenter().verifyComponents(getActivity(), 
				new IScreenEnum[]{EScreenList.DIALER, 
			                      EScreenList.ACCOUNT_LIST,
			                      EScreenList.SEND_LOG,
			                      EScreenList.PREMIUM_FEATURES});
		
		if (precedence == EScreenList.ACCOUNT_LIST || precedence == EScreenList.PREMIUM_FEATURES)
		{
			flow().goTo(EScreenList.SETTINGS);
		}
		else
		{
			flow(savedInstanceState).goTo(EScreenList.CONTACT_LIST);
			if (precedence == EScreenList.SEND_LOG)
			{
				showDialog(DIALOG_SEND_LOG, savedInstanceState);
			}
		}
	}
	
	private void makeActionViewsClickable(@NonNull final android.view.Menu menu)
	{
		int size = menu.size();
		
		for (int index = 0; index < size; index++)
		{
			// Menu items with an action view do not route clicks through the menu by themselves,
			// so each gets a listener that forwards to onMenuItemClick and shows its title as a
			// hint on long press.
			try
			{
				final MenuItem menuItem = menu.getItem(index);
				final View actionView = menuItem.getActionView();
				
				if (actionView != null)
				{
					new AbstractActionViewListener(actionView, menuItem.getTitle())
					{
						@Override
						public void onClick(View v)
						{
							onMenuItemClick(menuItem);
						}
					};
				}
			}
			catch (NullPointerException npe) {}
		}
	}
	
	private void updateAccountInfo(@Nullable Object data)
	{
		// Events without data leave the toolbar unchanged.
		if (data == null)
		{
			return;
		}
		
		AccountInfo info = (AccountInfo) data;
		mAccountStatus.setText(info.accountStatus);
		mAccountName.setText(info.accountName);
		
		updateAccountSelector(info);
		updateAccountBalancePoints(getPresenter().getPrimaryAccount());
	}
	
	private void updateAccountSelector(AccountInfo info)
	{
		MenuItem accountItem = getToolbar().getMenu().findItem(R.id.primary_tablet_menu_account_state);
		// When selection is possible but the item was removed earlier, the primary menu is rebuilt
		// so the item can return.
		if (info.isAccountSelectionPossible)
		{
			if (accountItem != null)
			{
				accountItem.setIcon(AndroidUtils.getDrawable(getActivity(), info.accountStatusIconResId));
			}
			else
			{
				invalidateMenu();
			}
		}
		else
		{
			getToolbar().getMenu().removeItem(R.id.primary_tablet_menu_account_state);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The balance is requested again on each resume for the primary account.
		updateAccountBalancePoints(getPresenter().getPrimaryAccount());
	}
	
	private void handleLogoClick()
	{
		String helpUrl = Utils.getHelpUrl(getActivity(), BriaGraph.INSTANCE.getSettings());
		// Without a help URL, the logo click does nothing.
		if (TextUtils.isEmpty(helpUrl))
		{
			return;
		}
		
		if (Utils.Build.isGoodDynamicsBuild(getActivity()))
		{
			Bundle params = new Bundle(1);
			// The URL travels under the dialog's persistence key, which createDialog reads back.
			params.putString(getDialogPersistenceKey(DIALOG_GOOD_HELP), helpUrl);
			showDialog(DIALOG_GOOD_HELP, params);
		}
		else
		{
			Bundle params = new Bundle(1);
			params.putString("webview_url", helpUrl);
			params.putString("webview_title", getString(R.string.tHelp));
			// Setting SETTINGS as parent changes the shared enum constant, so going up from the
			// web view leads to settings.
			EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
			mCoordinator.flow(params).goTo(EScreenList.WEBVIEW);
		}
	}
	
	private void updateBadge(BadgeId badgeId, boolean ignoreSetVisibility)
	{
		// Chat badges also require the chat tab to exist, since the tabs may not have been rebuilt
		// yet after a chat change.
		boolean isChatEnabled = getPresenter().isChatAllowed() && mTabsLayout.hasTab(EScreenTab.CHAT);
		
		try
		{
			switch (badgeId)
			{
				case PHONE:
				{
					// PHONE has no tab; its badge goes on the voice mail item of the secondary
					// menu.
					drawBadgeOnToolbarItem(EScreenSet.DIALER, R.id.secondary_tablet_menu_voice_mail, ignoreSetVisibility);
				} break;
				case CONTACTS:
				{
					mTabsLayout.setTabBadge(EScreenTab.CONTACTS, getPresenter().getTabBadgeInfo(EScreenSet.CONTACTS));
				} break;
				case HISTORY:
				{
					mTabsLayout.setTabBadge(EScreenTab.HISTORY, getPresenter().getTabBadgeInfo(EScreenSet.HISTORY));
				} break;
				case CHAT:
				{
					if (isChatEnabled)
					{
						mTabsLayout.setTabBadge(EScreenTab.CHAT, getPresenter().getTabBadgeInfo(EScreenSet.CHAT));
					}
				} break;
				case SETTINGS:
				{
					mTabsLayout.setTabBadge(EScreenTab.SETTINGS, getPresenter().getTabBadgeInfo(EScreenSet.SETTINGS));
				} break;
				default:
				{
					CrashInDebug.with(TAG, "Updating invalid badge " + badgeId + ". How is that possible?");
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while updating badges is passed to CrashInDebug instead of being thrown
			// to the caller.
			CrashInDebug.with(TAG, e);
		}
	}

	private void drawBadgeOnToolbarItem(EScreenSet targetScreenSet, int itemId, boolean hideBadge)
	{
		BadgeInfo bInfo = getPresenter().getTabBadgeInfo(targetScreenSet);
		
		// The primary toolbar menu is searched first, then the secondary menu; an item in neither
		// is skipped.
		MenuItem item = getToolbar().getMenu().findItem(itemId);
		if (item == null)
		{
			item = mSecondaryActionMenuView.getMenu().findItem(itemId);
		}
		if (item == null)
		{
			return;
		}
		
		// The item must use a FrameLayout action view that contains badgeable_item_badge.
		FrameLayout actionView = (FrameLayout) item.getActionView();
		
		if (actionView == null)
		{
			throw new RuntimeException("If you're gonna draw a badge on an icon in a Toolbar with " 
									+ "this method, you need to use a specific layout.");
		}
		
		TextView badgeTextView = (TextView) actionView.findViewById(R.id.badgeable_item_badge);
		if (bInfo == null || hideBadge)
		{
			badgeTextView.setVisibility(View.GONE);
			return;
		}
		
		// The icon is tinted with the contrast color of red and sets visibility first.
		if (bInfo.icon == null)
		{
			badgeTextView.setCompoundDrawables(null, null, null, null);
			badgeTextView.setVisibility(View.GONE);
		}
		else
		{
			Drawable iconToDraw = bInfo.icon;
			int coloredBadge = Coloring.getContrastColor(Color.RED);
			iconToDraw = BriaGraph.INSTANCE.getColoring().colorDrawable(iconToDraw, coloredBadge);
			badgeTextView.setCompoundDrawablesWithIntrinsicBounds(iconToDraw, null, null, null);
			badgeTextView.setVisibility(View.VISIBLE);
		}
		
		// The text check runs last and decides the final visibility: a badge with an icon but
		// empty text ends up hidden.
		if (bInfo.text == null || bInfo.text.trim().isEmpty())
		{
			badgeTextView.setText("");
			badgeTextView.setVisibility(View.GONE);
		}
		else
		{
			badgeTextView.setText(bInfo.text.trim());
			badgeTextView.setTextColor(Coloring.getContrastColor(Color.RED));
			badgeTextView.setVisibility(View.VISIBLE);
		}
	}
}
