package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;

import java.util.Set;

/**
 * Walks an account through NAT traversal modes (STUN, ICE, none) for one network type, one mode
 * per tryFixAudio call, and restores the mode it started from when the walk is used up.
 */
public class PhoneAudioAutoFixAdapter implements IPhoneAudioAutoFixAdapter {

	// Logging
	private final String LOG_TAG = "PhoneAudioAutoFixAdapter";

	// Members
	private Account account;
	private IAccounts accountsCtrl;
	private ISettingsReader<ESetting> settingsCtrl;
	private INetworkObserver.ENetworkType ntkType;
	private boolean started = false;

	// Account state
	enum EPhoneAudioAutoFixAudioState {
		eAutoFixNone, eAutoFixStun, eAutoFixTurn, eAutoFixIce
	}
	/**
	 * Set once, on the first tryFixAudio after construction or after a revert, from the account's
	 * settings for this adapter's network type; revertToOriginal writes it back.
	 */
	private EPhoneAudioAutoFixAudioState initialState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
	private EPhoneAudioAutoFixAudioState currentState = EPhoneAudioAutoFixAudioState.eAutoFixNone;

	// Constructor
	public PhoneAudioAutoFixAdapter(Account account, INetworkObserver.ENetworkType type,
			IAccounts accountsCtrl,
			ISettingsReader<ESetting> settingsCtrl){
		this.ntkType = type;
		this.account = account;
		this.accountsCtrl = accountsCtrl;
		this.settingsCtrl = settingsCtrl;
	}

	@Override
	public boolean tryFixAudio() {
		// The starting mode is read only on the first attempt, so later attempts move on from the
		// mode this adapter last wrote, not from what the account held before.
		if (!started){
    		// With no network there are no settings to walk; nothing is changed and the adapter
    		// stays unstarted.
    		if (ntkType == INetworkObserver.ENetworkType.NONE){
    			return false;
    		}
    		
    		// Determine initial/current state
    		determineCurrentState();

    		started = true;
		}

		// Progress the current state, if we are at the end-of-the-line switch back 
		// to original iceType/turnEnabled/stunEnabled
		if (!setNextState()){
			// When no untried mode is left, the account goes back to its initial mode and false
			// tells the caller to stop.
			revertToOriginal();
			return false;
		} else {
			// Apply current state
			applyState();
		}

		return true;
	}

	@Override
	public void revertToOriginal() {
		Log.d(LOG_TAG, "Revert to original account settings");
		
    	// Does nothing before a start, so calling it twice or before tryFixAudio leaves the
    	// account alone.
    	if (started){
    		// Clearing the flag means the next tryFixAudio reads the account settings again and
    		// begins a fresh walk.
    		started = false;
    		currentState = initialState;
    		applyState();
    	}
	}

	
	//
	// INTERNALS
	//
	
	//
	// Determine the current nat traversal settings on this account and set the
	// intial and current states accordingly.
	//	
	private void determineCurrentState(){
		// Get action networking properties
		boolean turnEnabled = false;
		boolean stunEnabled = false;
		boolean iceEnabled = false;
		// Any network type other than WIFI reads the mobile settings; NONE never gets here because
		// tryFixAudio returns first.
		if (ntkType == INetworkObserver.ENetworkType.WIFI){
			turnEnabled = account.getBool(EAccountSetting.UseTurnWifi);
			stunEnabled = account.getBool(EAccountSetting.UseStunWifi);
			iceEnabled = account.getBool(EAccountSetting.UseIceWifi);
		} else {
			turnEnabled = account.getBool(EAccountSetting.UseTurnMobile);
			stunEnabled = account.getBool(EAccountSetting.UseStunMobile);
			iceEnabled = account.getBool(EAccountSetting.UseIceMobile);
		}

		// Initial state based on the above values
		if (iceEnabled){
			initialState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
		} else if (turnEnabled){
			initialState = EPhoneAudioAutoFixAudioState.eAutoFixTurn;
		} else if (stunEnabled){
			initialState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
		} else {
			initialState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
		} 

		// Set the current state to makes things simple
		currentState = initialState;
		
		// Since only one mode is current, at most one of STUN, TURN and ICE logs as YES, even if
		// the account had several flags set.
		Log.d(LOG_TAG, "Account = " + account.getNickname() + " Network type = " +
				((ntkType == INetworkObserver.ENetworkType.WIFI) ? "Wifi" : "Cell") + 
				" STUN=" + ((currentState == EPhoneAudioAutoFixAudioState.eAutoFixStun) ? "YES" : "NO") +
				", TURN=" + ((currentState == EPhoneAudioAutoFixAudioState.eAutoFixTurn) ? "YES" : "NO") +
				", ICE=" + ((currentState == EPhoneAudioAutoFixAudioState.eAutoFixIce) ? "YES" : "NO"));
	}
	
	//
	// Step to the next state in the chain below and return true. When you get to the end
	// of the line (i.e. when the next state == the intial state) return false.
	//
	// OFF -> STUN
	// STUN -> ICE
	// TURN -> STUN
	// ICE -> OFF
	//
	// TURN is not part of the cycle, so an initial TURN state ends once OFF is reached.
	//
	private boolean setNextState(){
		// Check if we're at the end of the line
		if ((initialState == EPhoneAudioAutoFixAudioState.eAutoFixTurn) 
			&& (currentState == EPhoneAudioAutoFixAudioState.eAutoFixNone)){
			return false;
		}
		
		// Set next state
		switch (currentState){
    		case eAutoFixNone:
    			currentState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
    			break;
    		case eAutoFixStun:
    			currentState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
    			break;
    		case eAutoFixTurn:
    			currentState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
    			break;
    		case eAutoFixIce:
    		default:
    			currentState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
    			break;
		}
		
		// If we've cycled around to the initial state, we're at the end of the line
		if (currentState == initialState){
			return false;
		}
		
		return true;
	}
	
	//
	// Make the current state active in the account settings
	//	
	private void applyState(){
    	// Set app networking properties
		AccountData.Transaction data = account.getData().getTransaction();
		// Exactly one of the three flags is set for the mode, and all three are set false for
		// none; the flags for the other network type are left as they are.
		if (ntkType == INetworkObserver.ENetworkType.WIFI){
    		switch (currentState){
    		case eAutoFixStun:
    			data.set(EAccountSetting.UseStunWifi, true);
    			data.set(EAccountSetting.UseIceWifi, false);
    			data.set(EAccountSetting.UseTurnWifi, false);
    			break;
    		case eAutoFixTurn:
    			data.set(EAccountSetting.UseStunWifi, false);
    			data.set(EAccountSetting.UseIceWifi, false);
    			data.set(EAccountSetting.UseTurnWifi, true);
    			break;
    		case eAutoFixIce:
    			data.set(EAccountSetting.UseStunWifi, false);
    			data.set(EAccountSetting.UseIceWifi, true);
    			data.set(EAccountSetting.UseTurnWifi, false);
    			break;
    		case eAutoFixNone:
    		default:
    			data.set(EAccountSetting.UseStunWifi, false);
    			data.set(EAccountSetting.UseIceWifi, false);
    			data.set(EAccountSetting.UseTurnWifi, false);
    			break;
    		}
    		Log.d(LOG_TAG, "Account = " + account.getNickname() + " Network type = Wifi" +
    				" STUN=" + ((account.getBool(EAccountSetting.UseStunWifi)) ? "YES" : "NO") +
    				", TURN=" + ((account.getBool(EAccountSetting.UseTurnWifi)) ? "YES" : "NO") +
    				", ICE=" + ((account.getBool(EAccountSetting.UseIceWifi)) ? "YES" : "NO"));
    	} else if (ntkType != INetworkObserver.ENetworkType.NONE){
    		switch (currentState){
    		case eAutoFixStun:
    			data.set(EAccountSetting.UseStunMobile, true);
    			data.set(EAccountSetting.UseIceMobile, false);
    			data.set(EAccountSetting.UseTurnMobile, false);
    			break;
    		case eAutoFixTurn:
    			data.set(EAccountSetting.UseStunMobile, false);
    			data.set(EAccountSetting.UseIceMobile, false);
    			data.set(EAccountSetting.UseTurnMobile, true);
    			break;
    		case eAutoFixIce:
    			data.set(EAccountSetting.UseStunMobile, false);
    			data.set(EAccountSetting.UseIceMobile, true);
    			data.set(EAccountSetting.UseTurnMobile, false);
    			break;
    		case eAutoFixNone:
    		default:
    			data.set(EAccountSetting.UseStunMobile, false);
    			data.set(EAccountSetting.UseIceMobile, false);
    			data.set(EAccountSetting.UseTurnMobile, false);
    			break;
    		}
    		Log.d(LOG_TAG, "Account = " + account.getNickname() + " Network type = Cell" +
    				" STUN=" + ((account.getBool(EAccountSetting.UseStunMobile)) ? "YES" : "NO") +
    				", TURN=" + ((account.getBool(EAccountSetting.UseTurnMobile)) ? "YES" : "NO") +
    				", ICE=" + ((account.getBool(EAccountSetting.UseIceMobile)) ? "YES" : "NO"));
    	}
    	// The chosen strategy may not fit the flags just written, so it is checked again after the
    	// update.
    	BriaGraph.INSTANCE.getAccounts().updateAccount(account, data);
		ENatTravStrategy strategy = (ENatTravStrategy) account.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class);
		Set<ENatTravStrategy> validValues = ENatTravStrategy.determineStrategy(account.getData(), settingsCtrl);
		if(!validValues.contains(strategy)) {
    		// With no valid strategy, or one already Custom, the account is set to Custom;
    		// otherwise it takes the first value the set's iterator gives.
    		if(validValues.isEmpty() || strategy == ENatTravStrategy.Custom)
    			account.getData().set(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.Custom);
    		else 
    			account.getData().set(EAccountSetting.NatTraversalStrategy, validValues.iterator().next());
		}
	}
	
	
	//
	// GETTERS
	//
	@Override
	public Account getAccount(){
		return account;
	}
	
	@Override
	public INetworkObserver.ENetworkType getNetworkType(){
		return ntkType;
	}
}
