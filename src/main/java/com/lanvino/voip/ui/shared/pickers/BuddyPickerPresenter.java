/*
 * Shows the buddies a user can add as chat participants and turns the chosen ones into a result
 * Bundle. One BuddyPickerProvider is built lazily and cached, so the availability, buddy class,
 * already-present and first-selected filters all land on the instance that the list reads. Between
 * onSubscribe and onUnsubscribe the presenter observes buddy-list, presence and network changes,
 * re-runs the filter and fires events that the screen handles. onCreate must run first, because it
 * sets the network module that subscription and isNetworkAvailable use.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyComparator;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.BuddyPickerChipsProvider;
import com.lanvino.common.uireusable.dataprovider.BuddyPickerProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.Optional;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BuddyPickerPresenter
		extends AbstractAdvancedPickerPresenter<Buddy>
		implements Buddies.IObserver, INetworkObserver
{
	/**
	 * Default cap on participants, used by calculateParticipantLimit when the input gives no
	 * explicit maximum.
	 */
	public static final int MAX_GROUP_CHAT_PARTICIPANTS = 10;

	/**
	 * Supplies the chat API that setFirstSelectedBuddy asks whether a buddy can join a group chat.
	 */
	private BuddyPickerPresenterDependencies mDependencies = new BuddyPickerPresenterDependencies();

	private Buddies getBuddies()
	{
		return BriaGraph.INSTANCE.getBuddies();
	}

	private XmppBuddies getXmppBuddies()
	{
		return BriaGraph.INSTANCE.getXmppBuddies();
	}

	private BuddyComparator getBuddyComparator()
	{
		return BriaGraph.INSTANCE.getBuddyComparator();
	}

	@Nullable
	private BuddyPickerProvider mDataProvider;
	private NetworkModule mNetworkModule;
	private BuddyPickerChipsProvider mBuddyPickerChipsProvider;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
	}

	@Override
	@MainThread
	protected void onSubscribe()
	{
		super.onSubscribe();
		// Both observers are attached weakly here and detached in onUnsubscribe, so callbacks
		// arrive only while the screen is subscribed.
		getBuddies().getObservable().attachWeakObserver(this);
		mNetworkModule.attachWeakObserver(this);
	}

	@Override
	@MainThread
	protected void onUnsubscribe()
	{
		super.onUnsubscribe();
		getBuddies().getObservable().detachObserver(this);
		mNetworkModule.detachObserver(this);
	}

	@Override
	protected IFilterableDataProvider<Buddy> createDataProvider()
	{
		// Caching matters because the filter setters below act on this field, and a second
		// instance would not get their settings.
		if (mDataProvider == null)
			mDataProvider = new BuddyPickerProvider(getBuddies(), getXmppBuddies(), getBuddyComparator());
		return mDataProvider;
	}

	@Override
	public IChipsViewDataProvider<Buddy> getChipsDataProvider()
	{
		if (mBuddyPickerChipsProvider == null)
		{
			// The chips provider has its own instance over the same buddy list, separate from the
			// list provider.
			mBuddyPickerChipsProvider = new BuddyPickerChipsProvider(BriaGraph.INSTANCE.getBuddies());
		}
		return mBuddyPickerChipsProvider;
	}

	@Override
	protected Object processDataInBackground(@NonNull List<Buddy> sourceData)
	{
		// These are three parallel lists, so index i in each describes the same buddy; two chosen
		// buddies give three lists of two entries.
		ArrayList<String> list = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> addresses = new ArrayList<>();

		for (Buddy buddy : sourceData)
		{
			list.add(buddy.getUniqueIdentifier());
			names.add(buddy.getDisplayName());
			addresses.add(buddy.getImAddress());
		}

		Bundle output = new Bundle();
		output.putStringArrayList("BUDDY_IDS", list);
		output.putStringArrayList(BuddyPickerScreen.CHOSEN_BUDDY_NAMES, names);
		output.putStringArrayList(BuddyPickerScreen.CHOSEN_BUDDY_ADDRESSES, addresses);
		return output;
	}

	boolean isGroupChatNotCapable()
	{
		// Reports true while no provider exists yet.
		return mDataProvider == null || mDataProvider.isGroupChatNotCapable();
	}

	void showAllBuddies()
	{
		if (mDataProvider != null)
		{
			// Setting the query alone does not change the visible rows, so refilter applies it.
			mDataProvider.setAvailabilityQuery(BuddyAvailability.All);
			refilter();
		}
	}

	void showOnlineBuddies()
	{
		if (mDataProvider != null)
		{
			mDataProvider.setAvailabilityQuery(BuddyAvailability.Online);
			refilter();
		}
	}

	void removeAlreadyPresentBuddies(Bundle input)
	{
		List<String> present = input.getStringArrayList(BuddyPickerScreen.ALREADY_PRESENT_PARTICIPANTS);
		// A missing or empty list leaves the provider's exclusions unchanged.
		if (mDataProvider != null && present != null && !present.isEmpty())
		{
			mDataProvider.setAlreadyPresentParticipantKeys(present);
		}
	}

	int calculateParticipantLimit(Bundle input)
	{
		// An explicit "max_number_of_choices" wins; otherwise the cap shrinks by the participants
		// already present, so 3 present gives 10 - 3 = 7.
		if (input.containsKey("max_number_of_choices"))
		{
			return input.getInt("max_number_of_choices");
		}
		List<String> present = input.getStringArrayList(BuddyPickerScreen.ALREADY_PRESENT_PARTICIPANTS);
		return present != null ? MAX_GROUP_CHAT_PARTICIPANTS - present.size() : MAX_GROUP_CHAT_PARTICIPANTS;
	}

	public boolean isNetworkAvailable()
	{
		// Any connection type other than NONE counts as available.
		return mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE;
	}

	@Override
	public void onBuddyListUpdated()
	{
		refilter();
	}

	@Override
	public void onBuddyPresenceChanged(Buddy buddy)
	{
		if (mDataProvider == null)
			return;

		// Under the online filter a presence change can add or drop rows, so the whole list is
		// filtered again.
		if (mDataProvider.getAvailabilityQuery() == BuddyAvailability.Online)
		{
			// filter only available buddies
			refilter();
			return;
		}

		// Under any other filter the rows stay the same, so only rows whose identifier matches get
		// a PRESENCE_CHANGED event with their position.
		for (int i = 0; i < mDataProvider.getItemsCount(); i++)
		{
			Buddy item = mDataProvider.getItemAt(i);

			if (Objects.equals(buddy.getUniqueIdentifier(), item.getUniqueIdentifier()))
			{
				firePresenterEvent(BuddyPickerPresenterEvents.PRESENCE_CHANGED, i);
			}
		}
	}

	@Override
	public void onNetworkConnected(@NotNull ENetworkType connType, @NotNull EMobileType mobileType)
	{
		refilter();

	}

	@Override
	public void onNetworkDisconnected()
	{
		// The refilter runs before the event so the list is current when the screen clears its
		// selections.
		refilter();
		firePresenterEvent(BuddyPickerPresenterEvents.NETWORK_CONNECTION_LOST);
	}

	public void setBuddyClassFilter(Optional<Class<? extends Buddy>> filter)
	{
		// Ensures the provider exists, since this can be called before the list asks for one.
		createDataProvider();
		mDataProvider.setBuddyClass(filter);
	}

	public void setFirstSelectedBuddy(Buddy item)
	{
		// a first buddy that is not group chat capable is submitted right away

		if (item != null && !mDependencies.getChatApi().isGroupChatCapable(BuddyKeyUtils.getNewBuddyKey(item)))
		{
			firePresenterEvent(BuddyPickerPresenterEvents.SUBMIT);
			return;
		}
		// A null item clears the first selection, which the screen does when its last chip is
		// removed.
		mDataProvider.setFirstSelectedBuddy(item);
	}

	/**
	 * Event types the BuddyPickerScreen handles in onPresenterEvent; PRESENCE_CHANGED carries an
	 * int row position.
	 */
	public enum BuddyPickerPresenterEvents implements IPresenterEventTypeEnum
	{
		NETWORK_CONNECTION_LOST,
		PRESENCE_CHANGED,
		SUBMIT
	}
}
