/*
 * Keeps one account's registration channels in a map keyed by channel type plus id, and merges
 * their states into one account-level state for an observer. Channels are created lazily through a
 * factory and report back through one shared observer, which refreshes the merged state or drops
 * destroyed channels from the map. Lifecycle hooks such as onCreate, onEnable and onDelete return
 * a request context tagged with its origin, and subclasses override them to drive channels.
 * Account and global setting changes rebuild the affected channels at once. While haveCall() is
 * true, they are instead queued until onAllCallsEnded replays them.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelFactory;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.internal.SetUtils;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract class for any registration manager.
 *
 * !!! Important !!!
 * Any underlying derived class need create, delete, register and unregister all alive channels during processing of their
 * own events. Don't call create, delete, register and unregister of registration channels outside the registration manager.
 */
public abstract class AbstractRegistrationManager {

	/**
	 * Interface for callback when update of registration channel state is completed.
	 */
	protected interface IChannelStateMonitor {
		/**
		 * Monitor state changed callback.
		 * @param channel Registration channel
		 */
		boolean onChannelStateChanged(AbstractRegistrationChannel channel);
	}

	/**
	 * Map key for a channel instance: the channel type plus an id string. The one-argument
	 * constructor uses an empty id, so a type's default instance and its instances with ids are
	 * separate keys.
	 */
	public static class RegistrationChannelId {
		private ERegistrationChannel mChannel;
		private String mId;

		RegistrationChannelId(@NonNull ERegistrationChannel channel) {
			this(channel, "");
		}

		public RegistrationChannelId(@NonNull ERegistrationChannel channel, @NonNull String id) {
			mChannel = channel;
			mId = id;
		}

		public ERegistrationChannel getChannel() {
			return mChannel;
		}

		public String getId() {
			return mId;
		}

		@Override
		public boolean equals(Object o) {
			// The type is compared by identity, as enum constants are unique, and the id by string
			// equality. This matches hashCode, so equal keys find the same map entry.
			return o instanceof RegistrationChannelId && mChannel == ((RegistrationChannelId) o).mChannel && mId.equals(((RegistrationChannelId) o).mId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mChannel, mId);
		}

		@NotNull
		@Override
		public String toString() {
			// For example, RemoteSync with an empty id prints "RemoteSync", and with id "2" prints
			// "RemoteSync#2".
			return mChannel.name() + (TextUtils.isEmpty(mId) ? "" : "#" + mId);
		}
	}

	/**
	 * Holds every live channel. It is a ConcurrentHashMap, so loops over its values do not throw
	 * ConcurrentModificationException when a channel callback, such as onDestroyed, removes an
	 * entry during the loop.
	 */
	private Map<RegistrationChannelId, AbstractRegistrationChannel> mChannels = new ConcurrentHashMap<>();
	/**
	 * Passed to each channel at creation in createChannelInstance. It routes state changes to
	 * onChannelStateChanged and destruction to onChannelDestroyed, so overriding those methods
	 * changes how every channel is handled.
	 */
	protected IRegistrationChannelObserver mRegistrationChannelObserver = new IRegistrationChannelObserver() {
		@Override
		public void onStateChanged(final AbstractRegistrationChannel channel, final RegistrationRequestContext requestContext) {
			onChannelStateChanged(channel, requestContext);
		}

		@Override
		public void onDestroyed(final AbstractRegistrationChannel channel, final RegistrationRequestContext requestContext) {
			onChannelDestroyed(channel, requestContext);
		}
	};
	/**
	 * Settings changed while a call was active. They build up across several onUpdate or
	 * onSettingsChanged calls and are applied once in onAllCallsEnded.
	 */
	private Set<EAccountSetting> mPendingChangedAccountSettings = EnumSet.noneOf(EAccountSetting.class);
	private Set<ESetting> mPendingChangedSettings = EnumSet.noneOf(ESetting.class);

	protected IRegistrationManagerObserver mObserver;
	protected WeakReference<Context> mContextRef;
	protected WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
	protected WeakReference<AccountData> mAccountDataRef;
	/**
	 * Merged state of all channels, recomputed by updateState. It starts as Unregistered.
	 */
	protected ERegistrationState mState;
	protected boolean mIsAppInBackground;

	/**
	 * The context, SIP phone and account data are held only through weak references, while the
	 * observer is held directly. The initial Unregistered state is set without notifying the
	 * observer.
	 */
	public AbstractRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid sipPhoneAndroid, @NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData, boolean isAppInBackground) {
        mObserver = observer;
		mContextRef = new WeakReference<>(context);
		mSipPhoneAndroidRef = new WeakReference<>(sipPhoneAndroid);
		mAccountDataRef = new WeakReference<>(accountData);
		mIsAppInBackground = isAppInBackground;
		mState = ERegistrationState.Unregistered;
	}

	/**
	 * updateState runs first, so an account-level state change reaches the observer before the
	 * per-channel notification for the same event.
	 */
	protected void onChannelStateChanged(final AbstractRegistrationChannel channel, final RegistrationRequestContext requestContext) {
		updateState();
		mObserver.onChannelStateChanged(new RegistrationChannelId(channel.getChannel(), channel.getId()), channel.getState());
	}

	protected void onChannelDestroyed(final AbstractRegistrationChannel channel, final RegistrationRequestContext requestContext) {
		removeChannel(channel.getChannel(), channel.getId());
	}

	public ERegistrationState getState() {
		return mState;
	}

	@Nullable
	public IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
		// Looks up only the instance with an empty id. Instances of this type created with other
		// ids are not found here.
		AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel));

		return registrationChannel == null ? null : registrationChannel.getState();
	}

	public IRegistrationChannelState getChannelState(ERegistrationChannel channel, String id) {
		AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel, id));

		return registrationChannel == null ? null : registrationChannel.getState();
	}

	/**
	 * Collects the distinct states of every instance of the type. Instances with no state are
	 * skipped, and the set is empty when none match.
	 */
	public Set<ERegistrationState> getChannelStates(ERegistrationChannel channel) {
		Set<ERegistrationState> states = new HashSet<>();

		for (AbstractRegistrationChannel registrationChannel : mChannels.values()) {
			if (registrationChannel.getChannel() == channel && registrationChannel.getState() != null)
				states.add(registrationChannel.getState().getState());
		}

		return states;
	}

	/**
	 * Keyed by type only. When several ids share a type, the instance visited last overwrites the
	 * others. A channel with no state is stored with a null value.
	 */
	public Map<ERegistrationChannel, IRegistrationChannelState> getChannelStates() {
		Map<ERegistrationChannel, IRegistrationChannelState> states = new EnumMap<>(ERegistrationChannel.class);

		for (AbstractRegistrationChannel registrationChannel : mChannels.values()) {
			states.put(registrationChannel.getChannel(), registrationChannel.getState());
		}

		return states;
	}

	/**
	 * Returns the first non-null error found. ConcurrentHashMap does not define its iteration
	 * order, so with several failing channels which error comes back is not fixed.
	 */
	public IRegistrationChannelError getError() {
		for (AbstractRegistrationChannel channel : mChannels.values()) {
			if (channel.getError() != null)
				return channel.getError();
		}

		return null;
	}

	public IRegistrationChannelError getError(ERegistrationChannel channel) {
		AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel));

		return registrationChannel == null ? null : registrationChannel.getError();
	}

	public IRegistrationChannelError getError(ERegistrationChannel channel, String id) {
		AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel, id));

		return registrationChannel == null ? null : registrationChannel.getError();
	}

	/**
	 * An empty map means Unregistered. One channel passes its own state through, or Unregistered
	 * if it has none. With several channels, stateless ones are ignored and the highest-ranked
	 * state present wins.
	 */
	private void updateState() {
		ERegistrationState newState;
		if (mChannels.isEmpty()) {
			newState = ERegistrationState.Unregistered;
		} else if (mChannels.size() == 1) {
			newState = mChannels.values().iterator().next().getState() == null ? ERegistrationState.Unregistered : mChannels.values().iterator().next().getState().getState();
		} else {
			Set<ERegistrationState> registrationStates = EnumSet.noneOf(ERegistrationState.class);

			for (AbstractRegistrationChannel channel : mChannels.values()) {
				if (channel.getState() != null)
					registrationStates.add(channel.getState().getState());
			}

			// Ranking: Registered, then Registering, then RegistrationFailed, then Unregistering.
			// For example, channels in {RegistrationFailed, Registering} give Registering, and
			// {Unregistered, RegistrationFailed} give RegistrationFailed.
			if (registrationStates.contains(ERegistrationState.Registered))
				newState = ERegistrationState.Registered;
			else if (registrationStates.contains(ERegistrationState.Registering))
				newState = ERegistrationState.Registering;
			else if (registrationStates.contains(ERegistrationState.RegistrationFailed))
				newState = ERegistrationState.RegistrationFailed;
			else if (registrationStates.contains(ERegistrationState.Unregistering))
				newState = ERegistrationState.Unregistering;
			else
				newState = ERegistrationState.Unregistered;
		}

		// The observer hears only real changes, so repeated channel events with the same merged
		// result send nothing.
		if (mState != newState) {
			mState = newState;
			mObserver.onStateChanged(mState);
		}
	}

	/**
	 * The channel gets the shared observer and the channel id string. It is added to the map only
	 * when the factory returns one, and otherwise null is returned with the map unchanged.
	 */
	private AbstractRegistrationChannel createChannelInstance(RegistrationChannelId channelId) {
		AbstractRegistrationChannel channel = RegistrationChannelFactory.createInstance(channelId.getChannel(), mContextRef.get(), mSipPhoneAndroidRef.get(), mAccountDataRef.get(), mRegistrationChannelObserver, channelId.getId());
		if (channel != null) {
			mChannels.put(channelId, channel);
		}

		return channel;
	}

	/**
	 * Get-or-create: an unknown key builds and stores a new channel, so calling this is enough to
	 * bring a channel into existence.
	 */
	protected AbstractRegistrationChannel getChannel(RegistrationChannelId channelId) {
		AbstractRegistrationChannel rtn = mChannels.get(channelId);
		if (rtn != null)
			return rtn;

		return createChannelInstance(channelId);
	}

	protected AbstractRegistrationChannel getChannel(ERegistrationChannel channel) {
		return getChannel(new RegistrationChannelId(channel));
	}

	@NonNull
	protected List<AbstractRegistrationChannel> getChannels(ERegistrationChannel channel) {
		List<AbstractRegistrationChannel> channels = new ArrayList<>();

		for (AbstractRegistrationChannel registrationChannel : mChannels.values()) {
			if (registrationChannel.getChannel() == channel)
				channels.add(registrationChannel);
		}

		return channels;
	}

	@NonNull
	public List<String> getIdsForChannelType(ERegistrationChannel channel) {
		List<String> channelIds = new ArrayList<>();

		for (AbstractRegistrationChannel registrationChannel : mChannels.values()) {
			if (registrationChannel.getChannel() == channel)
				channelIds.add(registrationChannel.getId());
		}

		return channelIds;
	}

	/**
	 * A copy of the keys, so callers can hold or change it without touching the live map.
	 */
	@NonNull
	public List<RegistrationChannelId> getChannelIds() {
		return new ArrayList<>(mChannels.keySet());
	}

	protected AbstractRegistrationChannel getChannel(ERegistrationChannel channel, String channelId) {
		return getChannel(new RegistrationChannelId(channel, channelId));
	}

	protected boolean channelExists(ERegistrationChannel channel) {
		return mChannels.containsKey(new RegistrationChannelId(channel));
	}

	protected boolean channelExists(ERegistrationChannel channel, String channelId) {
		return mChannels.containsKey(new RegistrationChannelId(channel, channelId));
	}

	protected boolean channelExists(RegistrationChannelId channelId) {
		return mChannels.containsKey(channelId);
	}

	protected void removeChannel(ERegistrationChannel channel) {
		mChannels.remove(new RegistrationChannelId(channel));
	}

	protected void removeChannel (ERegistrationChannel channel, String channelId) {
		mChannels.remove(new RegistrationChannelId(channel, channelId));
	}

	protected void removeChannel(RegistrationChannelId channelId) {
		mChannels.remove(channelId);
	}

	@NonNull
	public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel) {
		AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel));

		return registrationChannel == null ? new EnumMap<ERegistrationChannelData, Object>(ERegistrationChannelData.class) : registrationChannel.getData();
	}

	@NonNull
	public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel, String id) {
		AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel, id));

		return registrationChannel == null ? new EnumMap<ERegistrationChannelData, Object>(ERegistrationChannelData.class) : registrationChannel.getData();
	}

	/**
	 * The base lifecycle hooks only build a context tagged with their origin. Subclasses call
	 * super to get it, act on their channels with it, and return it.
	 */
	public RegistrationRequestContext onCreate() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnCreate);
	}

	public RegistrationRequestContext onUpdate(Set<EAccountSetting> changedSettings) {
		RegistrationRequestContext requestContext = new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnUpdate);
		// During a call, channels are left alone and the settings are queued. The returned context
		// is then not used by any channel.
		if (haveCall()) {
			mPendingChangedAccountSettings.addAll(changedSettings);
		} else {
			for (AbstractRegistrationChannel channel : mChannels.values()) {
				IRegistrationChannelState channelState = channel.getState();
				// Only channels that have a state and that use at least one changed account
				// setting are rebuilt. A change that no channel uses does nothing.
				if (channelState != null && !SetUtils.intersection(changedSettings, channel.getAccountSettings()).isEmpty()) {

					// A channel that is registered, registering or failed is unregistered,
					// deleted, created again and registered again. One that is unregistered or
					// unregistering is only deleted and created, so it stays unregistered.
					if (channelState.getState() != ERegistrationState.Unregistered && channelState.getState() != ERegistrationState.Unregistering) {
						channel.unregister(requestContext);
						channel.delete(requestContext);
						channel.create(requestContext);
						channel.register(requestContext);
					} else {
						channel.delete(requestContext);
						channel.create(requestContext);
					}
				}
			}
		}

		return requestContext;
	}

	@NonNull
	public RegistrationRequestContext onSettingsChanged(@NonNull Set<ESetting> changedSettings) {
		RegistrationRequestContext requestContext = new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnSettingsChanged);
		if (haveCall()) {
			mPendingChangedSettings.addAll(changedSettings);
		} else {
			for (AbstractRegistrationChannel channel : mChannels.values()) {
				IRegistrationChannelState channelState = channel.getState();
				// Same as onUpdate, but it matches the channel's global settings rather than its
				// account settings.
				if (channelState != null && !SetUtils.intersection(changedSettings, channel.getGlobalSettings()).isEmpty()) {

					if (channelState.getState() != ERegistrationState.Unregistered && channelState.getState() != ERegistrationState.Unregistering) {
						channel.unregister(requestContext);
						channel.delete(requestContext);
						channel.create(requestContext);
						channel.register(requestContext);
					} else {
						channel.delete(requestContext);
						channel.create(requestContext);
					}
				}
			}
		}

		return requestContext;
	}

	/**
	 * Replays each queued set through the normal handler and then clears it, so each queued change
	 * is applied once.
	 */
	protected void onAllCallsEnded() {
		if (!mPendingChangedAccountSettings.isEmpty()) {
			onUpdate(mPendingChangedAccountSettings);
			mPendingChangedAccountSettings.clear();
		}
		if (!mPendingChangedSettings.isEmpty()) {
			onSettingsChanged(mPendingChangedSettings);
			mPendingChangedSettings.clear();
		}
	}

	public RegistrationRequestContext onEnable() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnEnable);
	}

	public RegistrationRequestContext onDisable() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnDisable);
	}

	public RegistrationRequestContext onDelete() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnDelete);
	}

	public RegistrationRequestContext onShutdown() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnShutdown);
	}

	protected RegistrationRequestContext onBackground() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnBackground);
	}

	/**
	 * The flag is set before the hook runs, so an override of onBackground already sees the new
	 * value.
	 */
	public final void onAppInBackground() {
		mIsAppInBackground = true;
		onBackground();
	}

	protected RegistrationRequestContext onForeground() {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnForeground);
	}

	/**
	 * The flag is cleared before onForeground runs, for the same reason as in onAppInBackground.
	 */
	public final void onAppInForeground() {
		mIsAppInBackground = false;
		onForeground();
	}

	/**
	 * The base version ignores the bundle and only returns a context.
	 */
	public RegistrationRequestContext onPushMessage(Bundle bundle) {
		return new RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnPushMessage);
	}

	/**
	 * When true, setting changes are deferred as described in onUpdate.
	 */
	public abstract boolean haveCall();

	public void initiatePushTest(IPushTestListener listener) {}

	public abstract boolean isReadyToShutdown();

	/**
	 * Empty by default; subclasses may override it to react when calls end for one channel.
	 */
	protected void onAllCallsEndedForChannel(RegistrationChannelId channel) {}
}
