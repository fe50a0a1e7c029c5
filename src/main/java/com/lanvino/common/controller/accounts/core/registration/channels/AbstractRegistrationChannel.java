/*
 * Base for registration channels, which serialises create, register, unregister, delete and
 * destroy requests onto one worker thread per instance. The public request methods only enqueue an
 * action. The worker then calls back through mRegistrationActionHandler into the abstract *Action
 * methods that a subclass implements, all on that thread. Subclasses report progress through
 * setState, which notifies the observer only on change. The worker processes nothing until the
 * first state is set.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationActionHandler;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationActionThread;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRegistrationChannel {

	private static final String				TAG	= "AbstractRegistrationChannel";

	/**
	 * Weak references, so each get() may return null once the referent has been collected.
	 */
	protected WeakReference<Context>		mContextRef;
	protected WeakReference<SipPhoneAndroid>		mSipPhoneAndroidRef;
	protected WeakReference<AccountData>	mAccountDataRef;

	private String							mId;
	
	private IRegistrationChannelObserver	mObserver;

	/**
	 * Stays null until a subclass sets it, and the worker thread stays in its startup wait until
	 * then.
	 */
	protected IRegistrationChannelState		mState;
	protected IRegistrationChannelError		mError;

	protected RegistrationActionThread		mRegistrationThread;

	public AbstractRegistrationChannel(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, String id) {

		mContextRef = new WeakReference<>(context);
		mSipPhoneAndroidRef = new WeakReference<>(sipPhone);
		mAccountDataRef = new WeakReference<>(accountData);

		mObserver = observer;
		mId = id;
		
		// The thread is named after the account identifier and started before any subclass
		// constructor body runs. It only spins until mState is set, so subclasses must set a state
		// to get any action processed.
		mRegistrationThread = new RegistrationActionThread(mRegistrationActionHandler, accountData.getIdentifier());
		mRegistrationThread.start();
	}
	
	public String getId() {
		return mId;
	}
	
	public abstract ERegistrationChannel getChannel();

	public IRegistrationChannelState getState() {
		return mState;
	}

	public IRegistrationChannelError getError() {
		return mError;
	}

	protected void setState(@NonNull IRegistrationChannelState state, @Nullable IRegistrationChannelError error, RegistrationRequestContext requestContext) {

		// The error is replaced on every call, even when the state is unchanged. The observer
		// hears only of state changes, compared by reference.
		mError = error;

		if (mState == state) {
			return;
		}

		mState = state;

		notifyStateChange(requestContext);
	}

	protected void notifyStateChange(RegistrationRequestContext requestContext) {

		mObserver.onStateChanged(this, requestContext);
	}

	protected IRegistrationChannelState getPersistedState() {

		// Reads the state saved in the account data for this channel's kind, through the weak
		// account reference.
		return mAccountDataRef.get().getRegistrationState().get(getChannel());
	}
	
	/**
	 * No-op by default; only subclasses that react to external events override it.
	 */
	public void handleExternalEvent(RegistrationRequestContext requestContext, Bundle data) {
		// Should be implemented by children classes
	}

	public void create(RegistrationRequestContext requestContext) {

		AccountsLog.d(TAG, "create() - " + getChannel().name());

		// Requests are accepted only while the worker is running and not interrupted; otherwise
		// they are logged and dropped. The same check guards register, unregister, delete and
		// destroy.
		if (mRegistrationThread.isAlive() && !mRegistrationThread.isInterrupted()) {
			mRegistrationThread.put(new RegistrationAction(ERegistrationAction.Create, requestContext));
		} else {
			AccountsLog.w(TAG, "create() - " + getChannel().name() + " channel is destroyed already");
		}
	}

	@Deprecated
	public void create() {
		create(new RegistrationRequestContext(RegistrationRequestContext.EOrigin.Undefined));
	}

	public void register(RegistrationRequestContext requestContext) {

		AccountsLog.d(TAG, "register() - " + getChannel().name());

		if (mRegistrationThread.isAlive() && !mRegistrationThread.isInterrupted()) {
			mRegistrationThread.put(new RegistrationAction(ERegistrationAction.Register, requestContext));
		} else {
			AccountsLog.w(TAG, "register() - " + getChannel().name() + " channel is destroyed already");
		}
	}

	@Deprecated
	public void register() {
		register(new RegistrationRequestContext(RegistrationRequestContext.EOrigin.Undefined));
	}

	public void unregister(RegistrationRequestContext requestContext) {

		AccountsLog.d(TAG, "unregister() - " + getChannel().name());

		if (mRegistrationThread.isAlive() && !mRegistrationThread.isInterrupted()) {
			mRegistrationThread.put(new RegistrationAction(ERegistrationAction.Unregister, requestContext));
		} else {
			AccountsLog.w(TAG, "unregister() - " + getChannel().name() + " channel is destroyed already");
		}
	}

	@Deprecated
	public void unregister() {
		unregister(new RegistrationRequestContext(RegistrationRequestContext.EOrigin.Undefined));
	}

	public void delete(RegistrationRequestContext requestContext) {

		AccountsLog.d(TAG, "delete() - " + getChannel().name());

		if (mRegistrationThread.isAlive() && !mRegistrationThread.isInterrupted()) {
			mRegistrationThread.put(new RegistrationAction(ERegistrationAction.Delete, requestContext));
		} else {
			AccountsLog.w(TAG, "delete() - " + getChannel().name() + " channel is destroyed already");
		}
	}

	@Deprecated
	public void delete() {
		delete(new RegistrationRequestContext(RegistrationRequestContext.EOrigin.Undefined));
	}

	public void destroy(RegistrationRequestContext requestContext) {

		AccountsLog.d(TAG, "destroy() - " + getChannel().name());

		if (mRegistrationThread.isAlive() && !mRegistrationThread.isInterrupted()) {
			mRegistrationThread.put(new RegistrationAction(ERegistrationAction.Destroy, requestContext));
			try {
				AccountData accountData = mAccountDataRef.get();
				String id = accountData == null ? "null" : accountData.getIdentifier();
				AccountsLog.d(TAG, "Waiting on join " + getClass().getSimpleName() + " " + id);
				// Waits at most 2 seconds for the worker to run destroyAction and exit. If that
				// takes longer, destroy returns anyway while the thread finishes.
				mRegistrationThread.join(2000);
				AccountsLog.d(TAG, "Joined " + getClass().getSimpleName() + " " + id);
			} catch (InterruptedException e) {
				AccountsLog.d(TAG, "Interrupted " + getClass().getSimpleName() + " ");
			}
		} else {
			AccountsLog.w(TAG, "destroy() - " + getChannel().name() + " channel is destroyed already");
		}
	}

	@Deprecated
	public void destroy() {
		destroy(new RegistrationRequestContext(RegistrationRequestContext.EOrigin.Undefined));
	}

	@NonNull
	public abstract Set<EAccountSetting> getAccountSettings();

	@NonNull
	public abstract Set<ESetting> getGlobalSettings();

	@NonNull
	public Map<ERegistrationChannelData, Object> getData() {
		// Returns a fresh empty map on each call; subclasses override this to expose channel data.
		return new EnumMap<>(ERegistrationChannelData.class);
	}

	/**
	 * Adapter given to the worker thread that forwards each callback to the outer channel, so the
	 * abstract action methods run on the worker thread.
	 */
	private IRegistrationActionHandler mRegistrationActionHandler = new IRegistrationActionHandler() {

		@Override
		public ERegistrationState getState() {

			// Maps the channel state to its ERegistrationState and returns null until a state is
			// set, which holds the worker in its startup wait.
			return AbstractRegistrationChannel.this.getState() == null ? null : AbstractRegistrationChannel.this.getState().getState();
		}

		@Override
		public void createAction(RegistrationAction action) {
			AbstractRegistrationChannel.this.createAction(action);
		}

		@Override
		public void deleteAction(RegistrationAction action) {
			AbstractRegistrationChannel.this.deleteAction(action);
		}

		@Override
		public void registerAction(RegistrationAction action) {
			AbstractRegistrationChannel.this.registerAction(action);
		}

		@Override
		public void unregisterAction(RegistrationAction action) {
			AbstractRegistrationChannel.this.unregisterAction(action);
		}

		@Override
		public void destroyAction(RegistrationAction action) {
			AbstractRegistrationChannel.this.destroyAction(action);
		}

		@Override
		public void stateChangeAction(RegistrationAction action) {
			AbstractRegistrationChannel.this.stateChangeAction(action);
		}

		@Override
		public void stateChangeTimeout() {
			IRegistrationChannelState oldState = AbstractRegistrationChannel.this.getState();
			AbstractRegistrationChannel.this.stateChangeTimeout();
			// oldState is non-null here because the worker only times out while the state is
			// Registering or Unregistering.
			AccountsLog.w(TAG, "stateChangeTimeout - " + AbstractRegistrationChannel.this.getChannel() + " channel: state '" + oldState.getName() + "' recovered to state '" + AbstractRegistrationChannel.this.getState().getName() + "'");
		}
	};

	protected abstract void createAction(@NonNull RegistrationAction action);

	protected abstract void deleteAction(@NonNull RegistrationAction action);

	protected abstract void registerAction(@NonNull RegistrationAction action);

	protected abstract void unregisterAction(@NonNull RegistrationAction action);

	/**
	 * Override this method to destroy resources which was created in constructor. For example you may stop threads and remove listeners.
	 */
	@CallSuper
	protected void destroyAction(@NonNull RegistrationAction action) {

		// Subclass overrides must call super so the observer learns of the destruction with the
		// request's context.
		mObserver.onDestroyed(this, action.getRequestContext());
	}

	/**
	 * Runs on the worker for each StateChange action, which the queue delivers ahead of other
	 * queued actions.
	 */
	protected abstract void stateChangeAction(@NonNull RegistrationAction action);

	/**
	 * Called on the worker after 6 seconds in Registering or Unregistering with no StateChange
	 * while other actions wait. The next loop pass picks its read from whatever state this leaves.
	 */
	protected abstract void stateChangeTimeout();
}
