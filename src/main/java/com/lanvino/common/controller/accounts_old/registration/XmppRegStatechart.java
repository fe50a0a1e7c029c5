/*
 * Builds and runs the registration state machine for one XMPP account. The constructor creates the
 * states: an unregistered state, and an active parent that holds trying-to-register,
 * trying-to-unregister, SDK-unregistering, registered and failed substates. It then wires
 * transitions keyed by SDK status events and starts the machine. The SDK account handler turns
 * status-changed callbacks into statechart events, dispatched through dispatchAsynchron on the
 * shared registration context, while login and logout call dispatch directly. setSdkAccount must
 * come before login, because login copies the SDK account into the context and the handler drops
 * every status callback until that account is set.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_old.Account;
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
import com.lanvino.common.controller.accounts_old.registration.param.XmppEventWrapper;
import com.lanvino.common.controller.accounts_old.registration.states.ActiveState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.FinalState;
import com.lanvino.common.util.statecharts.HierarchicalState;
import com.lanvino.common.util.statecharts.PseudoState;
import com.lanvino.common.util.statecharts.SelfTransition;
import com.lanvino.common.util.statecharts.SimpleState;
import com.lanvino.common.util.statecharts.StatechartException;
import com.lanvino.common.util.statecharts.TimedEvent;
import com.lanvino.common.util.statecharts.Transition;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Xmpp;

public class XmppRegStatechart extends RegStatechartBase
{
    private static final String LOG_TAG = "XmppRegStatechart";

    /**
     * SDK account whose handle filters incoming callbacks; it stays null until setSdkAccount is
     * called, and login copies it into the registration context.
     */
    private XmppAccount mSdkAccount;

    /**
     * Registration context passed to every dispatch and to start; it is created in the constructor
     * before any state exists, and it receives the SDK account on each login.
     */
    private XmppRegContext myContext;

    /**
     * Callback adapter handed out by getXmppAccountHandler; only status changes drive the state
     * machine, while error and licensing callbacks are just logged.
     */
    private XmppAccountHandler xmppAccountHandler = new XmppAccountHandler.XmppAccountHandlerAdapter()
    {
        @Override
        public void onAccountStatusChangedEvent(XmppAccount account, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event)
        {
            // Event doesn't belong to this statechart's SDK account, so ignore it.
            if (mSdkAccount == null || mSdkAccount.handle().get() != account.handle().get())
            {
                // Handles are compared by their get() values, so events from another SDK account,
                // and any event that arrives before setSdkAccount, are logged and dropped.
                Log.e(LOG_TAG, "onAccountStatusChangedEvent - invalid SDK account handle: " + account.handle().get()
                        + (mSdkAccount != null ? mSdkAccount.handle().get() : " null"));
                return;
            }


            // Without a context there is nothing to dispatch on, so the status is logged and
            // discarded.
            if (myContext == null)
            {
                Log.e(LOG_TAG, "onAccountStatusChangedEvent - unable to retrieve registration context");
                return;
            }

            // mAccount is inherited from the base class and supplies the user name and nickname
            // used only for logging.
            Log.d(LOG_TAG, "xmpp onAccountStatusChangedEvent account = " + mAccount.getStr(EAccountSetting.UserName) + " " + mAccount.getStr(EAccountSetting.Nickname)
                    + " SDK status = " + event.getAccountStatus());

            // Convert SDK event into a regular state machine account status event
            if (event.getAccountStatus() == Xmpp.Status_Connected)
            {
                // Each SDK status maps to exactly one statechart event built from the SDK event,
                // with the raw event also wrapped as the dispatch parameter; a status not matched
                // by any branch below dispatches nothing.
                dispatchAsynchron(myContext, new AccountStatusRegisteredEvent(event), new XmppEventWrapper(event));
            }
            else if (event.getAccountStatus() == Xmpp.Status_Connecting)
            {
                dispatchAsynchron(myContext, new AccountStatusRegisteringEvent(event), new XmppEventWrapper(event));
            }
            else if (event.getAccountStatus() == Xmpp.Status_Disconnected)
            {
                dispatchAsynchron(myContext, new AccountStatusUnregisteredEvent(event), new XmppEventWrapper(event));
            }
            else if (event.getAccountStatus() == Xmpp.Status_Disconnecting)
            {
                dispatchAsynchron(myContext, new AccountStatusUnregisteringEvent(event), new XmppEventWrapper(event));
            }
            else if (event.getAccountStatus() == Xmpp.Status_Failure)
            {
                dispatchAsynchron(myContext, new AccountStatusFailedEvent(event), new XmppEventWrapper(event));
            }
            else if (event.getAccountStatus() == Xmpp.Status_Refreshing)
            {
                dispatchAsynchron(myContext, new AccountStatusRefreshingEvent(event), new XmppEventWrapper(event));
            }
            else if (event.getAccountStatus() == Xmpp.Status_WaitingToConnect)
            {
                dispatchAsynchron(myContext, new AccountStatusWaitingToRegisterEvent(event), new XmppEventWrapper(event));
            }
        }

        @Override
        public void onError(XmppAccount a_xmppAccount, Xmpp.XmppAccountEvents.XmppErrorEvent a_xmppErrorEvent)
        {
            Log.d(LOG_TAG, "onError");
        }

        @Override
        public void onLicensingError(XmppAccount a_xmppAccount, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent a_xmppLicensingErrorEvent)
        {
            Log.d(LOG_TAG, "onLicensingError");
        }
    };
    
    /**
     * Builds the full state graph, reads the 3G allowance, and ends by starting the machine, so
     * the object is already in its initial state when construction returns; StatechartException
     * propagates from the base class or the statechart classes.
     */
    public XmppRegStatechart(@NonNull Context aContext, RegManager aRegManager,
            Account aAccount, IRegStatusObserver aRegStatusObserver)
            throws StatechartException
    {
        super(aContext, aRegManager, aAccount, aRegStatusObserver);

        // The context must exist before start runs at the end of the constructor, and it carries
        // the account so entry and exit actions can reach it.
        myContext = new XmppRegContext(mRegManager);
        myContext.setAccount(mAccount);

        PseudoState start = new PseudoState(aContext, "Start", this, 1);
        // The final state is created but no transition in this constructor leads to it.
        new FinalState(aContext, "End", this);

        SimpleState unregistered = new SimpleState(aContext,"Unregistered", this,
                                                         new UnregisteredEntryAction(this), null, new UnregisteredExitAction());
        // Parent of every state except unregistered, so the transitions declared on active apply
        // to all of its substates.
        ActiveState active = new ActiveState(aContext, this);

        SimpleState tryingToRegister = new SimpleState(aContext, "TryingToRegister", active,
                                                             new TryingToRegisterEntryAction(this), null, new TryingToRegisterExitAction());
        SimpleState tryingToUnregister = new SimpleState(aContext, "TryingToUnregister", active,
                                                               new TryingToUnregisterEntryAction(), null, new TryingToUnregisterExitAction());
        SimpleState unregisteringSdk = new SimpleState(aContext, "UnregisteristeringSdk", active,
                                                             new UnregisteringSdkEntryAction(), null, new UnregisteringSdkExitAction());
        
        // Registered is hierarchical: its own pseudo start leads to successRegistered, and
        // refreshing toggles between the two success substates.
        HierarchicalState registered = new HierarchicalState(aContext, "Registered", active, 
                                                             new RegisteredEntryAction(), null, new RegisteredExitAction());
        PseudoState registeredStart = new PseudoState(aContext, "Registeredstart", registered, 1);
        SimpleState successRegistered = new SimpleState(aContext,"SuccessRegistered", registered,
                                                        new SuccessRegisteredEntryAction(this), null, new SuccessRegisteredExitAction());
        SimpleState successRefreshing = new SimpleState(aContext,"SuccessRefreshing", registered,
                                                        new SuccessRefreshingEntryAction(), null, new SuccessRefreshingExitAction());
        
        // Failed is hierarchical: entering it goes through failedStart to failedUnregistered, and
        // its substates track disconnect, wait and retry statuses while the account stays failed.
        HierarchicalState failed = new HierarchicalState(aContext, "Failed",
                                                         active, new FailedEntryAction(), null, new FailedExitAction());
        PseudoState failedStart = new PseudoState(aContext, "Failedstart", failed, 1);
        SimpleState failedUnregistered = new SimpleState(aContext, "FailedUnregistered", failed,
                                                        new FailedUnregisteredEntryAction(getAndroidContext(),this), null, new FailedUnregisteredExitAction());
        SimpleState failedRetryRefresh = new SimpleState(aContext,"FailedRetryRefresh", failed,
                                                        new FailedRetryRefreshEntryAction(this), null, new FailedRetryRefreshExitAction());
        SimpleState failedWaiting = new SimpleState(aContext, "FailedWaiting", failed,
                                                        new FailedWaitingEntryAction(this), null, new FailedWaitingExitAction());
        // This is the only state here built without an exit action.
        SimpleState failedUnregistering = new SimpleState(aContext, "FailedUnregistering", failed, new FailedUnregisteringEntryAction(getAndroidContext(),this),
        		null, null);
        

        // The machine's initial state after start is unregistered.
        new Transition(start, unregistered);

        // The 3G allowance is read once here, so later changes to the setting or the account do
        // not affect the login guard. For example, a global setting of true and an account value
        // of false give allow3G false.
        boolean allow3GSetting = aRegManager.getSettings().getBool(ESetting.Allow3gCall);
        boolean allow3GAccount = aAccount.getAllow3gCallAcc(getAndroidContext());
        boolean allow3G = allow3GSetting && allow3GAccount;

        // Login is accepted only from unregistered, and only when the ValidConnection guard built
        // with allow3G passes; the event code 201 is the same one that login() dispatches.
        new Transition(unregistered,
                       tryingToRegister,
                       new LoginEvent(201),
                       new ValidConnection(allow3G));
        // While trying to register, a further Connecting status is handled by a self-transition on
        // tryingToRegister itself.
        new SelfTransition(tryingToRegister, new AccountStatusRegisteringEvent(Xmpp.Status_Connecting), null);

		// Event-less transition from the active parent to tryingToRegister. The next two lines
		// make Disconnecting lead to unregisteringSdk and WaitingToConnect lead to failedWaiting
		// from active; registered and tryingToUnregister also declare their own Disconnecting
		// transitions.
		new Transition(active,		tryingToRegister);
        new Transition(active, 		unregisteringSdk, new AccountStatusUnregisteringEvent(Xmpp.Status_Disconnecting));
        new Transition(active, 		failedWaiting, new AccountStatusWaitingToRegisterEvent(Xmpp.Status_WaitingToConnect));
        
        // From tryingToRegister each terminal SDK status selects the next state: Connected goes to
        // registered, Failure to failed, WaitingToConnect to failedWaiting, and Disconnected back
        // to unregistered. A logout moves to tryingToUnregister.
        new Transition(tryingToRegister, registered, new AccountStatusRegisteredEvent(Xmpp.Status_Connected));
        new Transition(tryingToRegister, failed, new AccountStatusFailedEvent(Xmpp.Status_Failure));
        new Transition(tryingToRegister, failedWaiting, new AccountStatusWaitingToRegisterEvent(Xmpp.Status_WaitingToConnect));
        new Transition(tryingToRegister, unregistered, new AccountStatusUnregisteredEvent(Xmpp.Status_Disconnected));
        new Transition(tryingToRegister, tryingToUnregister, new LogoutEvent(202));
    
        // Entering registered always lands in successRegistered.
        new Transition(registeredStart, successRegistered);
        new Transition(successRegistered, successRefreshing, new AccountStatusRefreshingEvent(Xmpp.Status_Refreshing));
        new Transition(successRefreshing, successRegistered, new AccountStatusRegisteredEvent(Xmpp.Status_Connected));
        
        // A Disconnecting status while registered moves into the failed branch
        // (failedUnregistering) rather than to unregisteringSdk.
        new Transition(registered, failedUnregistering, new AccountStatusUnregisteringEvent(Xmpp.Status_Disconnecting));
        new Transition(registered, failed, new AccountStatusFailedEvent(Xmpp.Status_Failure));
        // Logout is accepted from registered, tryingToRegister and failed; in any other state the
        // dispatched LogoutEvent matches none of the transitions declared here.
        new Transition(registered, tryingToUnregister, new LogoutEvent(202));
        new Transition(tryingToUnregister, unregisteringSdk, new AccountStatusUnregisteringEvent(Xmpp.Status_Disconnecting));
        // If no Disconnecting status arrives after logout, a TimedEvent of 5000 moves the machine
        // to unregistered anyway.
        new Transition(tryingToUnregister, unregistered,  new TimedEvent(5000L));
        // The SDK's Disconnected status completes the normal logout path back to unregistered,
        // where login is possible again.
        new Transition(unregisteringSdk, unregistered, new AccountStatusUnregisteredEvent(Xmpp.Status_Disconnected));
        
        new Transition(failedStart, failedUnregistered);
        new Transition(failed, tryingToUnregister, new LogoutEvent(202));
        // A Connected status from any failed substate recovers straight into registered, which
        // restarts at successRegistered.
        new Transition(failed, registered, new AccountStatusRegisteredEvent(Xmpp.Status_Connected));
        
        new Transition(failedUnregistered, failedUnregistering, new AccountStatusUnregisteringEvent(Xmpp.Status_Disconnecting));
        // Connecting from failedUnregistered or failedWaiting leads to failedRetryRefresh, whose
        // outgoing transitions go back to failedWaiting or failedUnregistered.
        new Transition(failedUnregistered, failedRetryRefresh, new AccountStatusRegisteringEvent(Xmpp.Status_Connecting));
        
        new Transition(failedWaiting, failedRetryRefresh, new AccountStatusRegisteringEvent(Xmpp.Status_Connecting));
        
        // A failedUnregistering state that sees Disconnected settles in failedUnregistered; a
        // Failure status re-enters failed, which restarts through failedStart.
        new Transition(failedUnregistering, failedUnregistered, new AccountStatusUnregisteredEvent(Xmpp.Status_Disconnected));
        new Transition(failedUnregistering, failed, new AccountStatusFailedEvent(Xmpp.Status_Failure));
        
        new Transition(failedRetryRefresh, failedWaiting, new AccountStatusFailedEvent(Xmpp.Status_WaitingToConnect));
        new Transition(failedRetryRefresh, failedUnregistered, new AccountStatusFailedEvent(Xmpp.Status_Failure));


        // Starts the machine with the shared context and an initial parameter coded 200, moving it
        // from start into unregistered.
        start(myContext, new EventWrapperParam(200, 0, 0, ""));
    }
    
	@Override
	public void abort() 
	{
	    
	}

	@Override
	public void logout()
	{
		// Dispatched with a null parameter through dispatch rather than dispatchAsynchron, unlike
		// the SDK status events.
		dispatch(myContext, new LogoutEvent(202), null);
	}
	
	@Override
	public boolean login(INetworkObserver.ENetworkType aType)
	{
	    Log.d(LOG_TAG, "login");
	    // The context is refreshed on every login, so an SDK account set after construction
	    // through setSdkAccount is available to the entry actions reached from this dispatch.
	    myContext.setSdkAccount(mSdkAccount);
	    myContext.setAccount(mAccount);
        // The network type travels inside the event parameter, and the result of dispatch is
        // returned to the caller unchanged.
        return dispatch(myContext, new LoginEvent(201), new EventWrapperParam(aType, 0, 0, 0, ""));
	}

    public XmppAccount getSdkAccount() {
        return mSdkAccount;
    }
    
    public XmppRegContext getRegContext()
    {
        return myContext;
    }


    /**
     * Must be set before login and before status callbacks are expected, because both the handle
     * filter and login read this field.
     */
    public void setSdkAccount(XmppAccount sdkAccount) {
        mSdkAccount = sdkAccount;
    }
    
    /**
     * Returns the single handler instance created with this statechart; its callbacks route
     * matching status events to this statechart's context.
     */
    public XmppAccountHandler getXmppAccountHandler()
    {
        return xmppAccountHandler;
    }
}
