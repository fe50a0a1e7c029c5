/*
 * Backs a screen for changing one's own presence status and note. EditabilityDecider combines a
 * feature or setting check with account capability from OwnPresenceManager into an
 * EditingIsPossible verdict, and the presenter turns the verdict into booleans. While subscribed,
 * it listens to own-presence changes and to the presence status list, and re-fires them as
 * presenter events. publishPresence fires a TOAST warning when Do Not Disturb is chosen while SIP
 * or XMPP accounts are active, then sends analytics and saves the presence.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.OrFilter;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider;
import com.lanvino.common.controller.presence.PresenceStatuses;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;

import java.util.Locale;

public class ImStatusChangePresenter extends AbstractPresenter {

	/**
	 * Each check tests the feature switch first, so a disabled feature reports No_FeatureMissing
	 * even when accounts could support the change.
	 */
	public static class EditabilityDecider {
		private final ISettingsReader<ESetting> mSettings;
		private final PresenceStatusChangeEnabledProvider mPresenceStatusChangeEnabledProvider;
		private final OwnPresenceManager mPresenceCtrl;

		public EditabilityDecider(final ISettingsReader<ESetting> settings,
								  final PresenceStatusChangeEnabledProvider presenceStatusChangeEnabledProvider,
								  final OwnPresenceManager presenceCtrl) {
			mSettings = settings;
			mPresenceStatusChangeEnabledProvider = presenceStatusChangeEnabledProvider;
			mPresenceCtrl = presenceCtrl;
		}

		/**
		 * Yes wins if either check allows editing, then No_AcccountMissing if either reports it;
		 * otherwise both checks gave No_FeatureMissing. Example: status No_FeatureMissing and note
		 * No_AcccountMissing gives No_AcccountMissing.
		 */
		public EditingIsPossible canChangeAnything() {
			final EditingIsPossible canChangeStatus = canChangeStatus();
			final EditingIsPossible canChangeCustomNote = canChangeCustomNote();
			if (canChangeStatus == EditingIsPossible.Yes
					|| canChangeCustomNote == EditingIsPossible.Yes) {
				return EditingIsPossible.Yes;
			}
			else if (canChangeStatus == EditingIsPossible.No_AcccountMissing
					|| canChangeCustomNote == EditingIsPossible.No_AcccountMissing) {
				return EditingIsPossible.No_AcccountMissing;
			}
			else
				return canChangeStatus;
		}

		public EditingIsPossible canChangeStatus() {
			// The manager's ability to switch to DnD stands in as the account test for any status
			// change.
			if (!mPresenceStatusChangeEnabledProvider.isPresenceStatusChangeEnabled())
				return EditingIsPossible.No_FeatureMissing;
			else if (!mPresenceCtrl.canChangeToDnDStatus())
				return EditingIsPossible.No_AcccountMissing;
			else
				return EditingIsPossible.Yes;
		}

		public EditingIsPossible canChangeCustomNote() {
			// The setting disables the note when true, the opposite sense of the status feature
			// check.
			if (mSettings.getBool(ESetting.FeatureDisableMyStatusNote))
				return EditingIsPossible.No_FeatureMissing;
			else if (!mPresenceCtrl.canChangeCustomNote())
				return EditingIsPossible.No_AcccountMissing;
			else
				return EditingIsPossible.Yes;
		}
	}

	public enum EditingIsPossible {
		Yes,
		No_FeatureMissing, No_AcccountMissing,
	}

	public enum Events implements IPresenterEventTypeEnum {
		PRESENCE_UPDATED_IN_CONTROLLERS,
		TOAST,
		PRESENCE_LIST_UPDATED,
	}

	/**
	 * Supplies the license controller, settings, presence statuses, accounts controller and status
	 * data provider used below.
	 */
	private final ImStatusChangePresenterDependencies mDependencies =
		new ImStatusChangePresenterDependencies();

	/**
	 * Fetched from the graph on every call, so each check reflects the current settings and
	 * accounts.
	 */
	private EditabilityDecider getEditabilityDecider() {
		return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
	}

	private OwnPresenceManager getOwnPresenceManager() {
		return BriaGraph.INSTANCE.getOwnPresenceManager();
	}

	public boolean isPresenceEnabled()
	{
		// Presence needs both the IMPS license feature and the ImPresence setting; either one off
		// gives false.
		return mDependencies.getLicenseController().checkFeature(EFeature.IMPS) &&
				mDependencies.getSettings().getBool(ESetting.ImPresence);
	}

	/**
	 * Kept as fields because they are attached as weak observers; without these references they
	 * could be collected and stop receiving updates.
	 */
	private PresenceStatuses.IPresenceStatusesObserver mPresenceStatusesObserver = new PresenceStatuses.IPresenceStatusesObserver() {
		@Override
		public void onPresenceListUpdated()
		{
			firePresenterEvent(Events.PRESENCE_LIST_UPDATED);
		}
	};

	private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver =
		new OwnPresenceManager.IObserver() {
			@Override
			public void onPresenceUpdate(final OwnPresence oldPresence, final OwnPresence newPresence) {
				firePresenterEvent(Events.PRESENCE_UPDATED_IN_CONTROLLERS);
			}
		};

	@Override
	@MainThread
	protected void onSubscribe()
	{
		super.onSubscribe();
		// Both observers are attached here and detached in onUnsubscribe, so events fire only
		// while a view is subscribed.
		getOwnPresenceManager().getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);

		mDependencies.getPresenceStatuses().getObservable().attachWeakObserver(mPresenceStatusesObserver);
	}

	@Override
	@MainThread
	protected void onUnsubscribe()
	{
		super.onUnsubscribe();
		getOwnPresenceManager().getObservable().detachObserver(mSelfPresenceUpdateObserver);

		mDependencies.getPresenceStatuses().getObservable().detachObserver(mPresenceStatusesObserver);
	}

	public boolean canChangeStatus() {
		final EditabilityDecider decider = getEditabilityDecider();
		return decider.canChangeStatus() == EditingIsPossible.Yes;
	}

	public boolean isCustomNoteVisible() {
		final EditabilityDecider decider = getEditabilityDecider();
		return decider.canChangeCustomNote() == EditingIsPossible.Yes;
	}

	public void publishPresence(final OwnPresence presence) {
		// The warning only fires for Do Not Disturb when at least one active SIP or XMPP account
		// exists; the presence is saved either way.
		if (presence.getStatus() == EPresenceStatus.DoNotDisturb &&
			!mDependencies.getAccountsController().getAccounts(
				    OrFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_XMPP)).isEmpty()) {
			final String message = getContext().getString(R.string.pr_message_dnd_warning);
			firePresenterEvent(Events.TOAST, message);
		}
		sendAnalytics(presence);
		getOwnPresenceManager().updateAndSavePresence(presence);
	}
	
	public ISimpleDataProvider<EPresenceStatus> getDataProvider() {
		return mDependencies.getPresenceDataProvider();
	}
	
	public OwnPresence getActivePresence() {
		return getOwnPresenceManager().getPresence();
	}

	private void sendAnalytics(final OwnPresence newPresence) {
		final Bundle bundle = new Bundle();
		bundle.putString("presence_status", getStatusStringForAnalytics(newPresence.getStatus()));
		// String.valueOf turns a null note into the text "null".
		bundle.putString("presence_note", String.valueOf(newPresence.getRealPresenceNote()));
		Analytics.send("presence_status_changed", bundle);
	}

	public static String getStatusStringForAnalytics(final EPresenceStatus status) {
		// A null status gives "no_presence"; otherwise the status's string form is lower-cased
		// with the device locale, e.g. "DoNotDisturb" becomes "donotdisturb".
		return status != null? String.valueOf(status).toLowerCase(Locale.getDefault()) : "no_presence";
	}
}
