/*
 * Drives SIP registration for one account through a hierarchical statechart, and passes the
 * resulting status changes on to the base class. The constructor builds the state tree:
 * Unregistered, plus an Active composite that holds TryingToRegister, TryingToUnregister,
 * UnregisteringSdk and the Registered and Failed composites. It wires transitions keyed on login
 * and logout events, SDK account status events and one timed event, then starts the chart. login
 * and logout dispatch synchronously, while the SDK account handler turns status callbacks into
 * events sent through dispatchAsynchron. Every dispatch shares the single SipRegContext.
 * fireStatusChange rewrites the code and message before handing them to the base class.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.registration.actions.ActiveEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.ActiveExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedRetryRefreshEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedRetryRefreshExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedUnregisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedUnregisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedUnregisteringEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedWaitingEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.FailedWaitingExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.RegisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.RegisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRefreshingEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRefreshingExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRegisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.SuccessRegisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToRegisterEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToRegisterExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToUnregisterEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.TryingToUnregisterExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteredEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteredExitAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteringSdkEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.UnregisteringSdkExitAction;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusFailedEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusRefreshingEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusRegisteredEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusRegisteringEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusUnregisteredEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusUnregisteringEvent;
import com.lanvino.common.controller.accounts_old.registration.events.AccountStatusWaitingToRegisterEvent;
import com.lanvino.common.controller.accounts_old.registration.events.LoginEvent;
import com.lanvino.common.controller.accounts_old.registration.events.LogoutEvent;
import com.lanvino.common.controller.accounts_old.registration.guard.ValidConnection;
import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.controller.accounts_old.registration.param.SipEventWrapper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.FinalState;
import com.lanvino.common.util.statecharts.HierarchicalState;
import com.lanvino.common.util.statecharts.PseudoState;
import com.lanvino.common.util.statecharts.SelfTransition;
import com.lanvino.common.util.statecharts.SimpleState;
import com.lanvino.common.util.statecharts.StatechartException;
import com.lanvino.common.util.statecharts.TimedEvent;
import com.lanvino.common.util.statecharts.Transition;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;

public class SipRegStatechart extends RegStatechartBase {

	private final static String LOG_TAG = "SipRegStatechart";
	/**
	 * Single context passed to every dispatch and to start; login refreshes its account and SDK
	 * account references before each LoginEvent, and the handler refuses callbacks when it is
	 * null.
	 */
	private SipRegContext myContext;

	/**
	 * SDK account handle; null until newAccountSdk or setSdkAccount sets it, and reset to null by
	 * removeAccountSdk, after which the handler rejects callbacks for the old handle.
	 */
	private SipAccount	    mSdkAccount;
	// Context for User-Friendly Messages
    private String  mRestrictedNetworkMessage = "Restricted Network : SipRegStatechart.java";
    /**
     * The constructor overwrites both defaults; fireStatusChange substitutes them when the network
     * error value is 2 or 1.
     */
    private String mNoNetworkMessage = "No Network : SipRegStatechart.java";
    private final SipPhoneAndroid mSipPhoneAndroid;

	@NonNull private SipPhoneAndroid getSdk() {
		return mSipPhoneAndroid;
	}

	/**
	 * super runs first so mRegManager, mAccount and getAndroidContext are available to the state
	 * actions and settings reads below; start is called last, after every state and transition
	 * exists.
	 */
	public SipRegStatechart(@Nullable Context context, SipPhoneAndroid sipPhoneAndroid, RegManager regManager, com.lanvino.common.controller.accounts_old.Account account, IRegStatusObserver regObserver, String restrictedNetworkMessage, String noNetworkMessage) throws StatechartException {
        super(context, regManager, account, regObserver);
        this.mRestrictedNetworkMessage = restrictedNetworkMessage;
        this.mNoNetworkMessage = noNetworkMessage;
        this.mSipPhoneAndroid = sipPhoneAndroid;
		this.myContext = new SipRegContext(mRegManager);
		myContext.setAccount(mAccount); 
		   
        PseudoState      start = new PseudoState    (context, "Start"             	       , this, 1);	    	    	    
	    FinalState       endState = new FinalState  (context, "End", this);
		SimpleState      unregisteredState = new SimpleState(context, "Unregistered", this, new UnregisteredEntryAction(this), null, new UnregisteredExitAction());
		HierarchicalState activeState = new HierarchicalState(context, "Active", this, new ActiveEntryAction(), null, new ActiveExitAction());
		SimpleState      tryingToRegisterState = new SimpleState(context, "TryingToRegister", activeState, new TryingToRegisterEntryAction(this), null, new TryingToRegisterExitAction());
		SimpleState      tryingToUnregisterState  = new SimpleState(context, "TryingToUnregister", activeState, new TryingToUnregisterEntryAction(), null, new TryingToUnregisterExitAction());
		SimpleState      unregisteringSdkState = new SimpleState(context, "UnregisteristeringSdk", activeState, new UnregisteringSdkEntryAction(), null, new UnregisteringSdkExitAction());
		HierarchicalState registeredState = new HierarchicalState(context, "Registered", activeState, new RegisteredEntryAction(), null, new RegisteredExitAction());
		PseudoState      startRegistered = new PseudoState    (context, "Registeredstart"   , registeredState, 1);	
		SimpleState      successRegisteredState = new SimpleState(context, "SuccessRegistered", registeredState, new SuccessRegisteredEntryAction(this), null, new SuccessRegisteredExitAction());
		SimpleState      successRefreshingState = new SimpleState(context, "SuccessRefreshing", registeredState, new SuccessRefreshingEntryAction(), null, new SuccessRefreshingExitAction());
		HierarchicalState failedState = new HierarchicalState(context, "Failed", activeState, new FailedEntryAction(), null, new FailedExitAction());	
		PseudoState      startFailed = new PseudoState    (context, "Failedstart"   , failedState, 1);	
		// These two entry actions get getAndroidContext() rather than the constructor's context
		// argument, which may be null.
		SimpleState      failedUnregistered = new SimpleState(context, "FailedUnregistered", failedState, new FailedUnregisteredEntryAction(getAndroidContext(), this), null, new FailedUnregisteredExitAction());
		SimpleState      failedRetryRefreshState = new SimpleState(context, "FailedRetryRefresh" , failedState, new FailedRetryRefreshEntryAction(this), null, new FailedRetryRefreshExitAction());
		SimpleState      failedWaitingState = new SimpleState(context, "FailedWaiting", failedState, new FailedWaitingEntryAction(this), null, new FailedWaitingExitAction());
		// FailedUnregistering is the only state built with no exit action.
		SimpleState      failedUnregisteringState = new SimpleState(context, "FailedUnregistering", failedState, new FailedUnregisteringEntryAction(getAndroidContext(), this), null, null);

		// Only transition out of the top-level start pseudostate, so starting the chart leads into
		// Unregistered.
		@SuppressWarnings("unused") Transition initialTrans = new Transition(start, unregisteredState);
		
		// Both settings are read once here and folded into a boolean that ValidConnection receives
		// by value, so later setting changes do not reach the login guard until a new statechart
		// is built.
		boolean allow3gCall = regManager.getSettings().getBool(ESetting.Allow3gCall);
		boolean allow3gCallAcc = account.getAllow3gCallAcc(getAndroidContext());
        boolean run3g = allow3gCall && allow3gCallAcc;
		// Login (201) leaves Unregistered only when ValidConnection, built with run3g, allows the
		// connection carried in login's EventWrapperParam.
		Transition trans32 = new Transition(unregisteredState, tryingToRegisterState, new LoginEvent(201), new ValidConnection(run3g));
		@SuppressWarnings("unused") Transition trans33 = new SelfTransition(tryingToRegisterState, new AccountStatusRegisteringEvent(Account.AccountStatus_Registering), null);
		// Active has no start pseudostate; this event-less transition is the only one from the
		// Active composite into TryingToRegister.
		@SuppressWarnings("unused") Transition trans30 = new Transition(activeState, tryingToRegisterState);
		// Unregistering status from an Active substate without its own transition for that event
		// goes to UnregisteringSdk; Registered (trans46), TryingToUnregister (trans67) and
		// FailedUnregistered (trans54) define their own.
		@SuppressWarnings("unused") Transition trans61 = new Transition(activeState, unregisteringSdkState, new AccountStatusUnregisteringEvent(Account.AccountStatus_Unregistering));
		// Status 6 (WaitingToRegister) from any Active substate without its own transition for
		// that event goes to FailedWaiting.
		@SuppressWarnings("unused") Transition trans62 = new Transition(activeState, failedWaitingState, new AccountStatusWaitingToRegisterEvent(Account.AccountStatus_WaitingToRegister));
		// Registered status targets the Registered composite, whose start pseudostate leads to
		// SuccessRegistered.
		@SuppressWarnings("unused") Transition trans37 = new Transition(tryingToRegisterState, registeredState, new AccountStatusRegisteredEvent(Account.AccountStatus_Registered));
		// Failure targets the Failed composite, whose start pseudostate leads to
		// FailedUnregistered.
		@SuppressWarnings("unused") Transition trans36 = new Transition(tryingToRegisterState, failedState, new AccountStatusFailedEvent(Account.AccountStatus_Failure));
		@SuppressWarnings("unused") Transition trans621 = new Transition(tryingToRegisterState, failedWaitingState, new AccountStatusWaitingToRegisterEvent(Account.AccountStatus_WaitingToRegister));
		@SuppressWarnings("unused") Transition trans363 = new Transition(tryingToRegisterState, unregisteredState, new AccountStatusUnregisteredEvent(Account.AccountStatus_Unregistered));
		// Logout while a registration attempt is still in progress goes to TryingToUnregister, the
		// same target as logout from Registered or Failed.
		@SuppressWarnings("unused") Transition trans73 = new Transition(tryingToRegisterState, tryingToUnregisterState, new LogoutEvent(202));
		
		@SuppressWarnings("unused") Transition trans43 = new Transition(startRegistered, successRegisteredState);
		// Registered and refreshing alternate between these two substates on SDK Refreshing and
		// Registered statuses.
		@SuppressWarnings("unused") Transition trans44 = new Transition(successRegisteredState, successRefreshingState, new AccountStatusRefreshingEvent(Account.AccountStatus_Refreshing));
		@SuppressWarnings("unused") Transition trans45 = new Transition(successRefreshingState, successRegisteredState, new AccountStatusRegisteredEvent(Account.AccountStatus_Registered));
								   // Inside Registered, an Unregistering status goes to
								   // FailedUnregistering in the Failed composite instead of to
								   // UnregisteringSdk through trans61.
								   Transition trans46 = new Transition(registeredState, failedUnregisteringState, new AccountStatusUnregisteringEvent(Account.AccountStatus_Unregistering));		
		@SuppressWarnings("unused") Transition trans39 = new Transition(registeredState, failedState, new AccountStatusFailedEvent(Account.AccountStatus_Failure));
		@SuppressWarnings("unused") Transition trans40 = new Transition(registeredState, tryingToUnregisterState, new LogoutEvent(202));									
		@SuppressWarnings("unused") Transition trans67 = new Transition(tryingToUnregisterState, unregisteringSdkState, new AccountStatusUnregisteringEvent(Account.AccountStatus_Unregistering));
		// If no Unregistering status arrives while in TryingToUnregister, the timed event of 5000
		// moves the chart to Unregistered.
		@SuppressWarnings("unused") Transition trans66 = new Transition(tryingToUnregisterState, unregisteredState, new TimedEvent(5000L));
		// UnregisteringSdk ends only on the SDK Unregistered status.
		@SuppressWarnings("unused") Transition trans65 = new Transition(unregisteringSdkState, unregisteredState, new AccountStatusUnregisteredEvent(Account.AccountStatus_Unregistered));
		
		@SuppressWarnings("unused") Transition trans50 = new Transition(startFailed, failedUnregistered);
		// Logout from any Failed substate goes to TryingToUnregister, and a Registered status from
		// any Failed substate recovers to the Registered composite.
		@SuppressWarnings("unused") Transition trans51 = new Transition(failedState, tryingToUnregisterState, new LogoutEvent(202));
		@SuppressWarnings("unused") Transition trans52 = new Transition(failedState, registeredState, new AccountStatusRegisteredEvent(Account.AccountStatus_Registered));
		@SuppressWarnings("unused") Transition trans54 = new Transition(failedUnregistered, failedUnregisteringState , new AccountStatusUnregisteringEvent(Account.AccountStatus_Unregistering));
		// A new Registering status moves FailedUnregistered or FailedWaiting into
		// FailedRetryRefresh.
		@SuppressWarnings("unused") Transition trans58 = new Transition(failedUnregistered, failedRetryRefreshState, new AccountStatusRegisteringEvent(Account.AccountStatus_Registering));
		@SuppressWarnings("unused") Transition trans52a = new Transition(failedWaitingState, failedRetryRefreshState, new AccountStatusRegisteringEvent(Account.AccountStatus_Registering));
		@SuppressWarnings("unused") Transition trans57 = new Transition(failedUnregisteringState, failedUnregistered, new AccountStatusUnregisteredEvent(Account.AccountStatus_Unregistered));
		// Failure during a retry targets the Failed composite itself rather than a substate, in
		// the same way as trans36 and trans39.
		@SuppressWarnings("unused") Transition trans59 = new Transition(failedRetryRefreshState, failedState, new AccountStatusFailedEvent(Account.AccountStatus_Failure));
		@SuppressWarnings("unused") Transition trans53a = new Transition(failedRetryRefreshState, failedWaitingState, new AccountStatusFailedEvent(Account.AccountStatus_WaitingToRegister));
		@SuppressWarnings("unused") Transition trans55 = new Transition(failedUnregisteringState, failedState, new AccountStatusFailedEvent(Account.AccountStatus_Failure));
								  			
		// Starts the chart with an EventWrapperParam carrying 200 and an empty message.
		start(myContext, new EventWrapperParam(200, 0, 0, ""));
	}
	
	public SipAccount getSdkAccount(){
		return mSdkAccount;
	}
	
	public SipRegContext getRegContext() {
		return myContext;
	}
	
	/**
	 * login copies this handle into the context, so it must be set before login for the entry
	 * actions to see it.
	 */
	public void setSdkAccount(SipAccount sdkAccount){
		mSdkAccount = sdkAccount;
	}
	
	/**
	 * Refreshes the context's references, then dispatches LoginEvent(201) synchronously and
	 * returns dispatch's result; connection must not be null because its toString is logged.
	 */
	@Override
	public boolean login(INetworkObserver.ENetworkType connection) {
		Log.d(LOG_TAG, "login");
		myContext.setSdkAccount(mSdkAccount);
		myContext.setAccount(mAccount);
		Log.d(LOG_TAG, "Login : connection = "+connection.toString());
		return dispatch(myContext, new LoginEvent(201), new EventWrapperParam(connection,
				201, 0, 0, ""));
	}
	
	/**
	 * Dispatches LogoutEvent(202) with no parameter; Unregistered, TryingToUnregister and
	 * UnregisteringSdk have no LogoutEvent transition in the wiring above.
	 */
	@Override
	public void logout() {
		dispatch(myContext, new LogoutEvent(202), null);
	}
	
	/**
	 * Removes the SDK account directly without dispatching any event, so the chart's current state
	 * is left as it is.
	 */
	@Override
	public void abort() {
		this.removeAccountSdk();
	}
	
	/**
	 * Creates the SDK account, attaching the handler before any settings are applied so status
	 * events from the start are seen. It configures default settings and transport slot 1 from the
	 * quick-registration mapping (flag true) and transport slot 2 from the full mapping (flag
	 * false). applySettings runs last, after the conversation defaults are set.
	 */
	private void newAccountSdk() {
		Log.d(LOG_TAG, "123qwe newAccountSdk");
		
		// mapAccountSettings will map for quick registration
		Account.AccountSettings sdkAccSettings = 
				TypeMapping.mapAccountSettings(getAndroidContext(), mAccount, mRegManager.getSettings(), true,
						mRegManager.isVpnActive(mAccount), null, null, null);

		mSdkAccount = SipAccountApi.get(getSdk()).newAccount(sdkAccSettings);
		mSdkAccount.addHandler(sipAccountHandler);
		
		Conversation.ConversationSettings settings = ChannelUtils.mapConversationSettings(
				mAccount, mRegManager.getSettings(), true,
				mRegManager.isVpnActive(mAccount));

		SipConversationApi.get(mSdkAccount).setDefaultSettings(settings);
		
		mSdkAccount.configureDefaultAccountSettings(sdkAccSettings);
		mSdkAccount.configureTransportAccountSettings(sdkAccSettings, 1);
		// mapAccountSettings will map for full registration
		sdkAccSettings = TypeMapping.mapAccountSettings(getAndroidContext(), mAccount, mRegManager.getSettings(), false,
						mRegManager.isVpnActive(mAccount), null, null, null);
		mSdkAccount.configureTransportAccountSettings(sdkAccSettings, 2);
		mSdkAccount.applySettings();
	}
	
	/**
	 * Detaches the handler before removing the account and then nulls the field, so no status
	 * callback for this handle reaches the chart afterwards; does nothing but log when there is no
	 * account.
	 */
	private void removeAccountSdk() {
		Log.d(LOG_TAG, "123qwe removeAccountSdk");
		// SDK account handle must be valid
		if (null != mSdkAccount) {
			mSdkAccount.removeHandler(sipAccountHandler);
			SipAccountApi.get(getSdk()).removeAccount(mSdkAccount);
			mSdkAccount = null;
		} else 
			Log.d(LOG_TAG,"123qwe removeAccountSdk - SipAccount not found");
	}
	
	/**
	 * Enables the SDK account if one exists, otherwise only logs.
	 */
	private void enableAccountSdk(com.lanvino.common.controller.accounts_old.Account acc) {
		Log.d(LOG_TAG, "123qwe enableAccountSdk");
		// SDK account handle must be valid
		if (null != mSdkAccount) {
			mSdkAccount.enable();
		} else 
			Log.d(LOG_TAG,"123qwe enableAccountSdk - SipAccount not found");
	}
		
	/**
	 * Disables the SDK account if one exists, otherwise only logs.
	 */
	private void disableAccountSdk(com.lanvino.common.controller.accounts_old.Account acc) {
		Log.d(LOG_TAG, "123qwe disableAccountSdk");
		// SDK account handle must be valid
		if (null != mSdkAccount) {
			mSdkAccount.disable();
		} else 
			Log.d(LOG_TAG,"123qwe disableAccountSdk - SipAccount not found");
	}
	
	/**
	 * Single handler instance, added in newAccountSdk and removed in removeAccountSdk; it turns
	 * SDK status changes into statechart events.
	 */
	private SipAccountHandler sipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		
		@Override 
		public void onSipAccountStatusChangedEvent(SipAccount sipAccount,
				Account.AccountEvents.AccountStatusChangedEvent accountStatusChangedEvent) {
			
			Log.d(LOG_TAG, "onSipAccountStatusChangedEvent");
			
			// SDK account handle must be valid
			if (null == mSdkAccount || mSdkAccount.handle() != sipAccount.handle()) {
				Log.e(LOG_TAG, "onSipAccountStatusChangedEvent - invalid SDK account handle: " + sipAccount.handle());
				return;
			} else if (null == myContext) {
				Log.e(LOG_TAG, "onSipAccountStatusChangedEvent - unable to retrieve registration context");
				return;
			}
			
			Log.d(LOG_TAG, "onSipAccountStatusChangedEvent - account:" 
					+ mAccount.getStr(EAccountSetting.AccountName) + " id:" 
					+ sipAccount.handle() + " status:"
					+ sdkAccStatusStr(accountStatusChangedEvent.getAccountStatus()) + " reason:" 
					+ sdkAccReasonStr(accountStatusChangedEvent.getAccountReason()) + " transport:" 
					+ sdkAccTransportStr(accountStatusChangedEvent.getTransportType()));
			 
			// Each of the seven known statuses is wrapped in the event type whose constructor
			// transitions use the same status constant, and is dispatched through
			// dispatchAsynchron with the SDK event as parameter; any other status is dropped.
			if ( accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_Registered) {
				
				dispatchAsynchron(myContext, 
					new AccountStatusRegisteredEvent(accountStatusChangedEvent), 
					new SipEventWrapper(accountStatusChangedEvent));
				
			} else if (accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_Registering) {
				
				dispatchAsynchron(myContext, 
					new AccountStatusRegisteringEvent(accountStatusChangedEvent), 
					new SipEventWrapper(accountStatusChangedEvent));
				
			} else if (accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_Unregistered) {
				
				dispatchAsynchron(myContext, 
					new AccountStatusUnregisteredEvent(accountStatusChangedEvent), 
					new SipEventWrapper(accountStatusChangedEvent));
				
			} else if (accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_Unregistering) {
				
				dispatchAsynchron(myContext, 
					new AccountStatusUnregisteringEvent(accountStatusChangedEvent), 
					new SipEventWrapper(accountStatusChangedEvent));
				
			} else if (accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_Failure) {
				
				dispatchAsynchron(myContext, 
					new AccountStatusFailedEvent(accountStatusChangedEvent), 
					new SipEventWrapper(accountStatusChangedEvent));
				
			} else if (accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_Refreshing) {
				
				dispatchAsynchron(myContext, 
				new AccountStatusRefreshingEvent(accountStatusChangedEvent), 
				new SipEventWrapper(accountStatusChangedEvent));
				
			} else if (accountStatusChangedEvent.getAccountStatus() == Account.AccountStatus_WaitingToRegister) {
				
				dispatchAsynchron(myContext, 
					new AccountStatusWaitingToRegisterEvent(accountStatusChangedEvent), 
					new SipEventWrapper(accountStatusChangedEvent));
				
			}
		}

		// Adornment events are accepted and ignored.
		@Override
		public void onAccountAdornmentEvent(SipAccount sipAccount,
				Account.AccountEvents.AccountAdornmentEvent accountAdornmentEvent) {
		}
	};
	
	/**
	 * Exposes the same handler instance that newAccountSdk attaches and removeAccountSdk detaches.
	 */
	public SipAccountHandler getSipAccountHandler() {
		return sipAccountHandler;
	}
	
	/**
	 * Returns without notifying when status is null. Otherwise it builds the message step by step,
	 * with a later step overriding an earlier one, and passes null as the message when the final
	 * code is 200. Example: code 408, empty message, branded errors on, no network error gives
	 * "REQUEST_TIMEOUT", then "REQUEST_TIMEOUT ( 408 )", which BriaSipError's text replaces when
	 * that text is not empty.
	 */
	@Override
	public void fireStatusChange(EAccountStatus status, int sdkStatus, int networkError, int code, String message) {
		if (null == status)
			return;
		
		boolean brandedErrorsEnabled = mRegManager.getSettings().getBool(ESetting.FeatureBrandedSipErrors);
		
		if (code == 408 && TextUtils.isEmpty(message) && brandedErrorsEnabled ) {
			message = "REQUEST_TIMEOUT";
		}
		
		String userErrorMsg = "";
		// Only codes from 0 to 999 get a user message lookup and the " ( code )" suffix; a
		// negative code keeps its message unchanged.
		if(code >= 0 && code < 1000) {
			userErrorMsg = BriaSipError.getUserMsg(getAndroidContext(), brandedErrorsEnabled, code, message);
			message = message + " ( " + code + " )";
		}

		if(!userErrorMsg.isEmpty()) {
			message = userErrorMsg;
		}
			
		// Use user-friendly messages for restricted network (2) and no network (1)
		if (networkError == 2) {
			message = mRestrictedNetworkMessage;
			if (code == 200)	code = 503;
		} else if (networkError == 1) {
			message = mNoNetworkMessage;
			if (code == 200)	code = 503;
		}
		
		// On an SDK Failure status over TLS with certificate verification on, the certificate
		// details are attached to the status so the certificate can be shown to the user.
		if (sdkStatus == Account.AccountStatus_Failure 
				&& myContext.getAccount().getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS
				&& code == 503 
				&& myContext.getAccount().getBool(EAccountSetting.VerifyTlsCert)) {
			Log.i(LOG_TAG, "Cert info = "+getSdk().getCertificateDetails());
			status.setTag(getSdk().getCertificateDetails());
		}
		
		// Code 200 reports no message, so a successful status carries no error text.
		super.fireStatusChange(status, sdkStatus, networkError, code, code == 200 ? null : message);
	}
	
	/**
	 * Maps reason codes 0 to 7 to log labels for the handler; any other value gives "Unknown".
	 */
	private String sdkAccReasonStr(int reason) {
		switch (reason) {
		case 0:
			return "None";
		case 1:
			return "No_Network";
		case 2:
			return "Restricted_Network";
		case 3:
			return "New_Network";
		case 4:
			return "Server_Response";
		case 5:
			return "Local_Timeout";
		case 6:
			return "NetworkDeregistered";
		case 7:
			return "Tunnel_Failure";
		default:
			break;
		}
		return "Unknown";
	}

	/**
	 * Log label for each SDK status constant used by the handler; any other value gives "Unknown".
	 */
	private String sdkAccStatusStr(int status) {
		switch (status) {
		case Account.AccountStatus_Failure:
			return "Failure";
		case Account.AccountStatus_Registered:
			return "Registered";
		case Account.AccountStatus_Registering:
			return "Registering";
		case Account.AccountStatus_Refreshing:
			return "Refreshing";
		case Account.AccountStatus_WaitingToRegister:
			return "WaitingToRegister";
		case Account.AccountStatus_Unregistered:
			return "Unregistered";
		case Account.AccountStatus_Unregistering:
			return "Unregistering";
		default:
			break;
		}
		return "Unknown";
	}

	/**
	 * Maps transport values 1 to 4 to log labels; any other value gives "Unknown".
	 */
	private String sdkAccTransportStr(int transport) {
		switch (transport) {
		case 1:
			return "Auto";
		case 2:
			return "UDP";
		case 3:
			return "TCP";
		case 4:
			return "TLS";
		default:
			break;
		}
		return "Unknown";
	}
}
