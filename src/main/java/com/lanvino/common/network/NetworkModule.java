/*
 * Tracks the device's data connectivity (Wi-Fi, cellular radio type, phone service state) and
 * tells attached INetworkObserver instances when data connects or disconnects, also reporting each
 * change to analytics. init subscribes to a connectivity event stream and registers a
 * PhoneStateListener, and moves both onto the main thread. handleEvent,
 * onDataConnectionStateChanged and onServiceStateChanged then forward each event to the current
 * state object. State objects call changeState, which exits the old state, builds a fresh one
 * through getStateObject and enters it; the entered state fires the observer callbacks. Separate
 * helpers enumerate network interfaces to find the local, VPN and IPv6 addresses, and destroy
 * releases what init registered.
 */
package com.lanvino.common.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.INetworkObserver.EMobileType;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.network.INetworkObserver.EPhoneMonitoring;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.reactive.CustomSchedulers;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class NetworkModule implements IObservable<INetworkObserver>
{
	private final static String LOG_TAG = "NetworkModule";
	
	/**
	 * Current state object; it stays null until init() runs, and every event handler dereferences
	 * it, so init() must come before any event is delivered.
	 */
	private BaseConnectivityState mBaseConnectivityState;

	private Context mContext;
	private PhoneStateListener mPhoneStateListener;
	private boolean mAllow3gCall;
	private Settings mSettings;
	/**
	 * Radio subtype cached by getConnectionType() only when the active network is mobile, and read
	 * by getCellModeType(); it starts at 0 and keeps its last value while on Wi-Fi.
	 */
	private int mobileNetworkSubType;

	private Disposable mConnectivityObservableDisposable;
	private final Observable<ConnectivityEvent> mConnectivityObservable;
	
	/**
	 * Last mapped service state. It starts at POWEROFF, so a first power-off report sends no
	 * notification, and isCellServiceReady() stays false until an in-service report arrives.
	 */
	private INetworkObserver.EPhoneMonitoring mLastServiceState = INetworkObserver.EPhoneMonitoring.POWEROFF;
	
	/**
	 * Set only by updateNetworkInterfaces(): the first up, non-VPN interface that has an IPv6
	 * address.
	 */
	private NetworkData mIpv6NetworkInterface;
	
	/**
	 * Set only by updateNetworkInterfaces(): the last up interface whose name prefix marks it as a
	 * tunnel.
	 */
	private NetworkData mVpnNetworkInterface;

	private SyncObservableDelegate<INetworkObserver> m_observableAdapter = new SyncObservableDelegate<>();

	private Disposable mPhoneStateListenerDisposable;

	public NetworkModule(final Context context, final Settings settings,
	                     final Observable<ConnectivityEvent> connectivityRx)
	{
		mContext = context;
		mSettings = settings;
		mConnectivityObservable = connectivityRx;
	}
	
	/**
	 * Restricts mSettingsObserver's notifications to Allow3gCall changes.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(
			ESetting.Allow3gCall
	);
	
	private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
		public void onSettingsChanged(Set<ESetting> keys) {
			if(keys.contains(ESetting.Allow3gCall)) {
				boolean allow3gCall = mSettings.getBool(ESetting.Allow3gCall);
				
				// The toggle only matters while on Wi-Fi: enabling it re-fires a Wi-Fi connect
				// event and disabling it fires a disconnect. The comparison uses the old
				// mAllow3gCall before it is overwritten below, so repeating the same value fires
				// nothing.
				if(mAllow3gCall != allow3gCall && getConnectionType() == ENetworkType.WIFI){
					if(allow3gCall)
						fireOnDataConnected(getConnectionType(), EMobileType.eNone);
					else
						fireOnDataDisconnected();
				}
				
				NetworkModule.this.mAllow3gCall = allow3gCall;
			}
		}
	};
	
	/**
	 * Builds a new state instance on every transition, so per-state data such as a stored SSID or
	 * IP address starts empty each time a state is entered.
	 */
	private BaseConnectivityState getStateObject(EStates state){	
		switch (state) {
		case eDisconnected:
			return new StateDisconnected();
		case eConnectedWiFi:
			return new StateConnectedWiFi();
		case eConnected3G:
			return new StateConnected3G();
		case eTransition:
			return new StateTransition();
		case eSuspended:
			return new StateSuspended();
		case eConnected4G:
			return new StateConnected4G();
		case eConnected3_5G:
			return new StateConnected3_5G();
		case eConnectedCDMA:
			return new StateConnectedCDMA();
		case eConnectedEvDo0:
			return new StateConnectedEvDo0();
		case eConnectedEvDoA:
			return new StateConnectedEvDoA();
		default:
			break;
		}
		
		return null;
	}
	
	private void changeState(EStates state){
		changeState(state, false);
	}

	/**
	 * Change the internal state and optionally the IP has changed flag in
	 * state to determine if a DataConnect event is sent to the user.
	 *
	 * @param isIpUnchanged true to define that the IP has not changed.
	 */
	private void changeState(EStates newState, boolean isIpUnchanged){
		// Asking for the current state type again does nothing: no onExit, no onEnter and no
		// duplicate event. The old state's onExit runs before the new state is constructed and
		// entered.
		if(newState == mBaseConnectivityState.type)
			return;
		
		mBaseConnectivityState.onExit();
		mBaseConnectivityState = getStateObject(newState);
		mBaseConnectivityState.onEnter(isIpUnchanged);
	}

	/**
	 * Variant used when entering eSuspended. It hands the address in use to the new state so that,
	 * on resume, the suspended state can tell whether the address changed.
	 */
	private void changeState(EStates newState, String ipAddress)
	{
		if(newState == mBaseConnectivityState.type)
			return;

		mBaseConnectivityState.onExit();
		mBaseConnectivityState = getStateObject(newState);
		mBaseConnectivityState.onEnter(ipAddress);
	}
	
	/**
	 * Call once before events can arrive. It attaches the settings observer, enters the initial
	 * disconnected state, subscribes to connectivity events and registers the phone listener off
	 * the main thread.
	 */
	@SuppressLint("RxSubscribeOnError")
	public void init(){
		mSettings.attachWeakObserver(mSettingsObserver, mObservedSettings);
		// Set before subscribing, because handleEvent delegates to this object as soon as the
		// first event is delivered.
		mBaseConnectivityState = new StateDisconnected();
		mBaseConnectivityState.onEnter();

		// Connectivity events are observed on the main thread, so they and the phone callbacks
		// drive the state machine from one thread; stream errors go to CrashInDebug.
		mConnectivityObservableDisposable = mConnectivityObservable.observeOn(AndroidSchedulers.mainThread())
				.subscribe(event -> handleEvent(event),
							throwable -> CrashInDebug.with(LOG_TAG, throwable));

		// PhoneStateListener callbacks are delivered on the Looper of the thread that creates it.
		// That is why it is built and registered on a scheduler thread that has a Looper. Those
		// callbacks pass their work on to the main thread, the same thread as handleEvent.
		mPhoneStateListenerDisposable = Completable.fromRunnable(() -> {
			mPhoneStateListener = new PhoneStateListener() {
				@Override
				public void onDataConnectionStateChanged(int state) {
					AndroidSchedulers.mainThread().scheduleDirect(
							() -> NetworkModule.this.onDataConnectionStateChanged(state));
				}

				@Override
				public void onServiceStateChanged(ServiceState serviceState) {
					AndroidSchedulers.mainThread().scheduleDirect(
							() -> NetworkModule.this.onServiceStateChanged(serviceState));
				}
			};
			TelephonyManager tele = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			tele.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
					PhoneStateListener.LISTEN_SERVICE_STATE);
		}).subscribeOn(CustomSchedulers.genericThreadWithLooper())
				.subscribe();
		
		// Read last; until then, the settings observer compares against the field's default of
		// false.
		mAllow3gCall = mSettings.getBool(ESetting.Allow3gCall);
	}
	
	/**
	 * State types that getStateObject turns into objects; changeState compares against the current
	 * object's type to skip repeated transitions.
	 */
	public enum EStates {
		eDisconnected,
		eConnectedWiFi,
		eConnectedCell,
		eConnected3G,
		eConnected3_5G,
		eConnected4G,
		eConnectedCDMA,
		eConnectedEvDo0,
		eConnectedEvDoA,
		eTransition,
		eSuspended
	}
	
	/**
	 * Returns false only when there is no TelephonyManager or a GSM phone's SIM is not ready;
	 * no-phone, CDMA and other phone types count as ready. Mobile states use this result to hold
	 * back their connect event.
	 */
	private boolean checkIfPhoneIsReady(){
		TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(tManager == null)
			return false;
		
		switch(tManager.getPhoneType()){
		case TelephonyManager.PHONE_TYPE_NONE:
		case TelephonyManager.PHONE_TYPE_CDMA:
			return true;
		case TelephonyManager.PHONE_TYPE_GSM:
			return tManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		default:
			break;
		}
		
		return true;
	}

	public boolean isWifiConnected(){
		return getConnectionType() == ENetworkType.WIFI;
	}
	
	/*
	 * Utility to get the current network connection type
	 */
	@SuppressLint("MissingPermission")
	public @NonNull ENetworkType getConnectionType() {
		ENetworkType cType = ENetworkType.NONE;
		
		ConnectivityManager connect = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		
		if(connect != null)
			ni = connect.getActiveNetworkInfo();
			
		if(ni != null){
			if(ni.getType() == ConnectivityManager.TYPE_WIFI)
				cType = ENetworkType.WIFI;
			else if(ni.getType() ==  ConnectivityManager.TYPE_MOBILE){
				cType = ENetworkType.MOBILE;
				mobileNetworkSubType = ni.getSubtype();
			}else if(ni.getType() ==  ConnectivityManager.TYPE_ETHERNET)
				cType = ENetworkType.ETHERNET;
		}

		return cType;
	}
	
	/**
	 * Maps the subtype cached by the last getConnectionType() call. 1xRTT, GPRS and unlisted
	 * subtypes give eNone. HSPAP maps to e3_75G here, while handleEvent and
	 * onDataConnectionStateChanged map it to e4G.
	 */
	public EMobileType getCellModeType(){
		EMobileType type = EMobileType.eNone;
    	
    	switch(mobileNetworkSubType){
		// android.telephony.TelephonyManager
		case TelephonyManager.NETWORK_TYPE_1xRTT: 
			break;

		case TelephonyManager.NETWORK_TYPE_CDMA:
			type = EMobileType.eCdma;
			break;

		case TelephonyManager.NETWORK_TYPE_HSDPA: 
			type = EMobileType.e3G;
			break;

		case TelephonyManager.NETWORK_TYPE_HSPA:
			type = EMobileType.e3_5G;
			break;

		case TelephonyManager.NETWORK_TYPE_HSUPA: 
			type = EMobileType.e3G;
			break;

		case TelephonyManager.NETWORK_TYPE_GPRS:
			break;

		case TelephonyManager.NETWORK_TYPE_UMTS:
			type = EMobileType.e3G;
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			type = EMobileType.eEvDo0;
			break;
		
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			type = EMobileType.eEvDoA;
			break;

		case TelephonyManager.NETWORK_TYPE_HSPAP:
			type = EMobileType.e3_75G;
			break;

		case TelephonyManager.NETWORK_TYPE_LTE:
			type = EMobileType.e4G;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			type = EMobileType.e4G;
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			type = EMobileType.e3_5G;
			break;
		}
    	
		return type;
	}
	
	// Maps connectivity events to state machine transitions
	@SuppressLint("MissingPermission")
	private void handleEvent(ConnectivityEvent event)
	{
		ConnectivityManager connect = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connect != null) {
			try {
				connect.getActiveNetworkInfo();
			} catch (Exception ex) {
			}
		}

		// A loss of connectivity goes to the current state whatever the network type was.
		if(!event.getHasConnectivity()) {
			mBaseConnectivityState.onDisconnected();
			return;
		}

		// Wi-Fi goes straight to the state. Any type that is neither Wi-Fi nor one of the mobile
		// variants, such as ethernet, returns without touching the state.
		int type = event.getNetworkType();
		if(type == ConnectivityManager.TYPE_WIFI) {
			mBaseConnectivityState.onConnectedWifi();
			return;
		}else if(type != ConnectivityManager.TYPE_MOBILE &&
				type != ConnectivityManager.TYPE_MOBILE_DUN &&
				type != ConnectivityManager.TYPE_MOBILE_HIPRI &&
				type != ConnectivityManager.TYPE_MOBILE_MMS &&
				type != ConnectivityManager.TYPE_MOBILE_SUPL) {
			return;
		}

		// Mobile subtypes become an EMobileType for onConnectedCell; for example, LTE calls
		// onConnectedCell(e4G). 1xRTT, GPRS, unknown and unlisted subtypes make no call, so the
		// current state stays as it was.
		switch (event.getNetworkSubtype()) {
		// android.telephony.TelephonyManager
		case TelephonyManager.NETWORK_TYPE_1xRTT: 
			break;

		case TelephonyManager.NETWORK_TYPE_CDMA:
			mBaseConnectivityState.onConnectedCell(EMobileType.eCdma);
			break;

		case TelephonyManager.NETWORK_TYPE_HSDPA: 
			mBaseConnectivityState.onConnectedCell(EMobileType.e3G);
			break;

		case TelephonyManager.NETWORK_TYPE_HSPA:
			mBaseConnectivityState.onConnectedCell(EMobileType.e3_5G);
			break;

		case TelephonyManager.NETWORK_TYPE_HSUPA: 
			mBaseConnectivityState.onConnectedCell(EMobileType.e3G);
			break;

		case TelephonyManager.NETWORK_TYPE_GPRS:
			break;

		case TelephonyManager.NETWORK_TYPE_UMTS:
			mBaseConnectivityState.onConnectedCell(EMobileType.e3G);
			break;
		
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			mBaseConnectivityState.onConnectedCell(EMobileType.eEvDo0);
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			mBaseConnectivityState.onConnectedCell(EMobileType.eEvDoA);
			break;

		case TelephonyManager.NETWORK_TYPE_HSPAP:
			mBaseConnectivityState.onConnectedCell(EMobileType.e4G);
			break;

		case TelephonyManager.NETWORK_TYPE_LTE:
			mBaseConnectivityState.onConnectedCell(EMobileType.e4G);
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			mBaseConnectivityState.onConnectedCell(EMobileType.e4G);
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			mBaseConnectivityState.onConnectedCell(EMobileType.e3_5G);
			break;

		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on the main thread, posted by the listener built in init. DATA_CONNECTED reads the
	 * current radio type and passes it to onCell; unmapped types, or a missing TelephonyManager,
	 * give eNone. DATA_SUSPENDED calls onSuspended, and every other value, including disconnected
	 * and connecting, calls onCellDisconnected.
	 */
	final void onDataConnectionStateChanged(int state)
	{
		if(state == TelephonyManager.DATA_CONNECTED)
		{
			TelephonyManager tele = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			EMobileType cellType = EMobileType.eNone;
			if(tele != null)
			{
				switch(tele.getNetworkType()) {
					// android.telephony.TelephonyManager
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						break;

					case TelephonyManager.NETWORK_TYPE_CDMA:
						cellType = EMobileType.eCdma;
						break;

					case TelephonyManager.NETWORK_TYPE_HSDPA:
						cellType = EMobileType.e3G;
						break;

					case TelephonyManager.NETWORK_TYPE_HSPA:
						cellType = EMobileType.e3_5G;
						break;

					case TelephonyManager.NETWORK_TYPE_HSUPA:
						cellType = EMobileType.e3G;
						break;

					case TelephonyManager.NETWORK_TYPE_GPRS:
						break;

					case TelephonyManager.NETWORK_TYPE_UMTS:
						cellType = EMobileType.e3G;
						break;

					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						cellType = EMobileType.eEvDo0;
						break;

					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						cellType = EMobileType.eEvDoA;
						break;

					case TelephonyManager.NETWORK_TYPE_HSPAP:
						cellType = EMobileType.e4G;
						break;

					case TelephonyManager.NETWORK_TYPE_LTE:
						cellType = EMobileType.e4G;
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						cellType = EMobileType.e4G;
						break;

					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						cellType = EMobileType.e3_5G;
						break;

					default:
						cellType = EMobileType.eNone;
						break;
				}
			}
			mBaseConnectivityState.onCell(cellType);
		}
		else if(state == TelephonyManager.DATA_SUSPENDED)
		{
			mBaseConnectivityState.onSuspended();
		}
		else
		{
  			mBaseConnectivityState.onCellDisconnected();
		}
	}
	
	/**
	 * Acts only when the mapped service state differs from the stored one: it reports to
	 * analytics, logs, stores the new value and, on POWEROFF, lets the current state react.
	 * Example: IN_SERVICE after POWEROFF stores AVAILABLE, so isCellServiceReady() becomes true.
	 */
	final void onServiceStateChanged(ServiceState serviceState)
	{
		if(mLastServiceState != serviceStateSwitcher(serviceState.getState())) {
    		reportStateToAnalytics(getConnectionType());
			fireOnServiceStatusChanged(serviceStateSwitcher(serviceState.getState()));
			mLastServiceState = serviceStateSwitcher(serviceState.getState());
			if(mLastServiceState == INetworkObserver.EPhoneMonitoring.POWEROFF) {
				mBaseConnectivityState.onPowerOff();
			}
		}
	}

	/**
	 * Any unrecognised service state code is treated as POWEROFF.
	 */
	private EPhoneMonitoring serviceStateSwitcher(Integer phoneServiceState)
	{
		switch (phoneServiceState)
		{
			case ServiceState.STATE_IN_SERVICE:
				return INetworkObserver.EPhoneMonitoring.AVAILABLE;

			case ServiceState.STATE_OUT_OF_SERVICE:
				return INetworkObserver.EPhoneMonitoring.LOST;

			case ServiceState.STATE_EMERGENCY_ONLY:
				return INetworkObserver.EPhoneMonitoring.EMERGENCY;

			case ServiceState.STATE_POWER_OFF:
				return INetworkObserver.EPhoneMonitoring.POWEROFF;

			default:
				return INetworkObserver.EPhoneMonitoring.POWEROFF;
		}
	}

	/**
	 * Clears both caches, then walks the up, non-loopback interfaces. For each one it builds a
	 * NetworkData with its non-loopback IPv4/IPv6 addresses, parent, sub-interfaces and flags.
	 * Interfaces without addresses are never chosen. A SocketException stops the scan, keeping
	 * whatever was found before it.
	 */
	private void updateNetworkInterfaces()
	{
		mVpnNetworkInterface = null;
		mIpv6NetworkInterface = null;

		NetworkData ipv4NetworkInterface = null;
		try
		{
			for (NetworkInterface nif: Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (nif.isLoopback() || !nif.isUp())
					continue;
				NetworkData ni = new NetworkData();
				ni.name = nif.getName();
				ni.displayName = nif.getDisplayName();
				for (InetAddress address: Collections.list(nif.getInetAddresses()))
				{
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address || address instanceof Inet6Address))
					{
						// Addresses are upper-cased and any scope id is cut off, so fe80::1%wlan0
						// becomes FE80::1.
						String ipAddress = address.getHostAddress().toUpperCase();
						if (ipAddress.contains("%"))
						{
							// Truncate scope-id.
							int percentIndex = ipAddress.indexOf("%");
							if (percentIndex != -1) ipAddress = ipAddress.substring(0, percentIndex);
						}
						ni.ipAddresses.add(ipAddress);
						if (address instanceof Inet6Address)
							ni.isIpv6 = true;
						else
							ni.isIpv4 = true;
					}
				}

				if (nif.getParent() != null)
					ni.parentInterface = nif.getParent().getName();
				for (NetworkInterface subIf: Collections.list(nif.getSubInterfaces()))
				{
					ni.subInterfaces.add(subIf.getName());
				}
				ni.isVirtual = nif.isVirtual();
				ni.isP2P = nif.isPointToPoint();
				ni.toString = nif.toString();

				if (!ni.ipAddresses.isEmpty())
				{
					// The first three characters of the name decide whether the interface is
					// treated as a tunnel. A later tunnel match overwrites an earlier one, while
					// the IPv6 choice keeps the first match.
					String nifPrefix = ni.name.substring(0,3);
					if (nifPrefix.equals("ppp") ||	// Point-to-point protocol
							nifPrefix.equals("tun") ||  // Layer 3 Tunnel Endpoint
							nifPrefix.equals("tap") ||  // Layer 2 Tunnel Endpoint
							nifPrefix.equals("l2t") ||	// Layer 2 Tunneling Protocol
							nifPrefix.equals("ips"))	// IP security
						mVpnNetworkInterface = ni;
					else
					{
						if (ni.isIpv6 && mIpv6NetworkInterface == null)
							mIpv6NetworkInterface = ni;
						if (ni.isIpv4 && ipv4NetworkInterface == null)
							ipv4NetworkInterface = ni;
					}
				}
			}
		}
		catch (SocketException e)
		{
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * With reEvaluate false, returns the result of the last scan, which is null if no scan has run
	 * yet.
	 */
	public NetworkData getVpnNetworkInterface(boolean reEvaluate)
	{
		if (reEvaluate)
			updateNetworkInterfaces();
		return mVpnNetworkInterface;
	}

	/**
	 * Always rescans, which also refreshes the cached VPN interface.
	 */
	public NetworkData getIpv6NetworkInterface()
	{
		updateNetworkInterfaces();
		return mIpv6NetworkInterface;
	}

	/**
	 * Walks interfaces in enumeration order and returns the first usable address. When
	 * networkParams is given, it also writes that address and the interface's display name into
	 * it. Returns null when no interface qualifies or enumeration fails. State objects pass
	 * themselves to refresh their stored address; other callers pass null.
	 */
	public String getLocalIpAddress(INetworkParams networkParams){
		try {
			Enumeration<NetworkInterface> nis;
			nis = NetworkInterface.getNetworkInterfaces();
			if (nis != null) {
				while(nis.hasMoreElements()) {
					NetworkInterface ni = nis.nextElement();
					if (ni.getDisplayName() == null) {
						continue;
					}

					String ipAddress = null;
					List<InetAddress> inetAddresses = Collections.list(ni.getInetAddresses());
					// Interfaces with no addresses are skipped. Loopback-only interfaces get an
					// empty string from getPreferableIpAddress and are skipped below.
					if (inetAddresses.isEmpty()) {
						continue;
					}

					ipAddress = getPreferableIpAddress(inetAddresses);
					if (!TextUtils.isEmpty(ipAddress)) {
						if (networkParams != null) {
							networkParams.setIPAddress(ipAddress);
							networkParams.setNetworkIfcName(ni.getDisplayName());
						}
						return ipAddress;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(LOG_TAG, ex.toString());
		} catch (NullPointerException EX) {
			Log.e(LOG_TAG, "getNetworkInterfaces failed with  NullPointerException");
		}
		
		return null;
	}

	private String getPreferableIpAddress(List<InetAddress> addresses) {
		if (addresses.isEmpty())
			return "";

		InetAddress bestAddress = null;
		if (addresses.size() > 1) {
			boolean foundIpv4 = false;
			for (InetAddress addr : addresses) {
				if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
					bestAddress = addr;
					foundIpv4 = true;
					break;
				}
			}
			if (!foundIpv4) {
				for (InetAddress addr : addresses) {
					if (!addr.isLoopbackAddress()) {
						bestAddress = addr;
						break;
					}
				}
			}
		} else {
			if (!addresses.get(0).isLoopbackAddress()) {
				bestAddress = addresses.get(0);
			}
		}
		if (bestAddress != null) {
			byte[] rawAddress = bestAddress.getAddress();
			String ipAddressText = Utils.getIpAddressAsText(rawAddress);
			if (!TextUtils.isEmpty(ipAddressText)) {
				return ipAddressText;
			} else {
				Log.w(LOG_TAG, "Failed to get IP address from byte array");
			}
		} else {
			Log.w(LOG_TAG, "No valid InetAddress for the current Network Interface");
		}

		return "";
	}

	/**
	 * True only after the most recent service-state change mapped to AVAILABLE.
	 */
	public boolean isCellServiceReady()
	{
		return mLastServiceState == EPhoneMonitoring.AVAILABLE;
	}
	
	/**
	 * Initial and fallback state: Wi-Fi or a mapped cell type moves to the matching connected
	 * state, while eNone stays here.
	 */
	class StateDisconnected extends BaseConnectivityState{
		public EStates type = EStates.eDisconnected;
		
		public StateDisconnected(){}
		
		public void onConnectedWifi()
		{
			changeState(EStates.eConnectedWiFi);
		}
		public void onConnectedCell(EMobileType mobileType)
		{
            switch(mobileType) {
                
                case e3_5G:
                    changeState(EStates.eConnected3_5G);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA);
                    break;
                case eNone:
                    break;
            }
		}
		
		/**
		 * Each disconnect event received while here notifies observers again, since no state
		 * change is involved.
		 */
		public void onDisconnected(){
			super.onDisconnected();
			fireOnDataDisconnected();
		}
	}
	
	/**
	 * Remembers the SSID seen on entry, so later Wi-Fi events re-notify only when the SSID or
	 * address changes.
	 */
	class StateConnectedWiFi extends BaseConnectedState
	{
		private String mSsid = "";

		public StateConnectedWiFi()
		{
			mSsid = "";
		}

		/**
		 * Turns WifiInfo's int address into dotted text with the lowest byte first: 0x0501A8C0
		 * gives 192.168.1.5.
		 */
		private String getFormatedIPAddress(int ipAddress)
		{
			final StringBuilder formatedIPAddress = new StringBuilder();
			final int mask = 0xFF;
			int part;
			for (int i = 0; i < 4; i++)
			{
				part = (ipAddress >> (i * 8)) & mask;
				if (part < 0)
				{
					part += 256;
				}
				formatedIPAddress.append(part);
				if (3 != i)
				{
					formatedIPAddress.append(".");
				}
			}
			return formatedIPAddress.toString();
		}

		/**
		 * Ignores isIpUnchanged and always fires a Wi-Fi connect event after recording the SSID.
		 */
		@Override
		public boolean onEnter(boolean isIpUnchanged)
		{
			super.onEnter();

			WifiManager wifiManager = (WifiManager) NetworkModule.this.mContext.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getSSID() != null)
				{
					mSsid = wifiInfo.getSSID();
				}
			}
			fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
			return true;
		}

		/**
		 * Losing Wi-Fi goes through eTransition rather than straight to disconnected, so another
		 * network can take over within the transition's timeout.
		 */
		@Override
		public void onDisconnected()
		{
			changeState(EStates.eTransition);
		}

		@Override
		public void onConnectedWifi()
		{
			final WifiManager wifiManager = (WifiManager) NetworkModule.this.mContext.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null)
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getSSID() != null)
				{
					// A new SSID, or an address that differs from the stored mIpAddr, refreshes
					// this state's params through getLocalIpAddress(this) and re-fires the connect
					// event. The same SSID with the same address fires nothing.
					if (!mSsid.equals(wifiInfo.getSSID()))
					{
						mSsid = wifiInfo.getSSID();
						getLocalIpAddress(this);
						fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
					}
					else if (!mIpAddr.equals(
					                 getFormatedIPAddress(wifiInfo.getIpAddress())))
					{
						getLocalIpAddress(this);
						fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
					}
				}
				else
				{
					// When no SSID can be read, the connect event fires on every Wi-Fi event.
					fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
				}
			}
			else
			{
				fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
			}
		}

		@Override
		public void onPowerOff()
		{
			changeState(EStates.eTransition);
		}

		@Override
		protected void updateNetworkParams()
		{
			// Refreshes this state's address and interface name through the INetworkParams path of
			// getLocalIpAddress.
			getLocalIpAddress(this);
		}
	}	
	
	/**
	 * Holding state after a connection is lost. On entry it fires a disconnect and starts a 3000
	 * ms timer. A Wi-Fi or mapped cell event before the timer expires moves to that connected
	 * state; otherwise onTimeout moves to eDisconnected.
	 */
	class StateTransition extends BaseConnectivityState{
		Timer _timer;
		
		public StateTransition(){}
		
		@Override
		public boolean onEnter(boolean isIpUnchanged){
			if(!super.onEnter(isIpUnchanged))
				return false;

			_timer = CreateTimer(this.getClass().getSimpleName(), 3000);
			fireOnDataDisconnected();
			return true;
		}
		
		@Override
		public void onTimeout(){
			// Only acts while _alive is set, so a timer that fires after the state was left
			// changes nothing.
			if(_alive)
				onDisconnected();
		}
		public void onDisconnected(){
			changeState(EStates.eDisconnected);
		}
		public void onConnectedCell(EMobileType mobileType)
		{
            onCell(mobileType);
		}
        /**
         * Handles different cases of connected to a cell network.
         */
        public void onCell(EMobileType mobileType)
        {
            switch(mobileType)
            {
                case e3_5G:
                    changeState(EStates.eConnected3_5G);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA);
                    break;
                case eNone:
                    break;
            }
        }

		@Override
		public void onConnectedWifi(){
			changeState(EStates.eConnectedWiFi);
		}
		@Override
		public void onPowerOff(){
			// Power-off skips the rest of the wait and disconnects at once.
			changeState(EStates.eDisconnected);
		}
	}
	
	/**
	 * Entered when cellular data is suspended. It keeps the address in use at that moment and
	 * fires no observer event on entry.
	 */
	class StateSuspended extends BaseConnectivityState
	{
		String mIpAddr;

		@Override
		public boolean onEnter(boolean isIpUnchanged)
		{
			super.onEnter();
			return true;
		}

		@Override
		public boolean onEnter(String ipAddr)
		{
			super.onEnter();
			mIpAddr = ipAddr;
			return true;
		}

		@Override
		public void onCell(EMobileType type)
		{
			final String newIpAddr = getLocalIpAddress(null);
			final boolean isIpUnchanged = newIpAddr != null && newIpAddr.equals(mIpAddr);

			switch (type)
			{
				case e3_5G:
					changeState(EStates.eConnected3_5G, isIpUnchanged);
					break;
				case e3G:
					changeState(EStates.eConnected3G, isIpUnchanged);
					break;
				case e4G:
					changeState(EStates.eConnected4G, isIpUnchanged);
					break;
				case eCdma:
					changeState(EStates.eConnectedCDMA, isIpUnchanged);
					break;
				case eEvDo0:
					changeState(EStates.eConnectedEvDo0, isIpUnchanged);
					break;
				case eEvDoA:
					changeState(EStates.eConnectedEvDoA, isIpUnchanged);
					break;
				case eNone:
					break;
			}
		}

		@Override
		public void onPowerOff()
		{
			changeState(EStates.eDisconnected);
		}

		@Override
		public void onConnectedWifi()
		{
			changeState(EStates.eConnectedWiFi);
		}
	}
	
	/**
	 * Shared behaviour of cellular states: a connect event on entry, Wi-Fi taking over, cell loss
	 * leading to eTransition and power-off leading to eDisconnected.
	 */
	abstract class AbstractStateConnectedMobile extends BaseConnectedState
	{
		@Override
		public boolean onEnter(boolean isIpUnchanged)
		{
			super.onEnter();
			// When the phone is not ready, entry returns false before any event fires, and
			// subclasses then skip their cell mode report.
			if(!checkIfPhoneIsReady())
				return false;

			// isIpUnchanged true means observers already know about this connection, so no new
			// connect event is sent.
			if(!isIpUnchanged)
				fireOnDataConnected(ENetworkType.MOBILE, getCellType());
			return true;
		}

		abstract EMobileType getCellType();
	
		public void onConnectedWifi(){
			changeState(EStates.eConnectedWiFi);
		}

		public EMobileType getType()
		{
			return getCellType();
		}

		/**
		 * Cellular data loss goes through eTransition, which reports the disconnect and waits for
		 * a replacement network.
		 */
		public void onCellDisconnected()
		{
			changeState(EStates.eTransition);
		}

        /**
         * Handles different cases of connected to a cell network.
         */
        public void onCell(EMobileType mobileType)
        {
	        // isIpUnchanged is true only when both the address and the cell type match. A type
	        // change such as 3G to 4G therefore enters the new state with a fresh connect event,
	        // while an unchanged type is dropped by changeState's same-type check.
	        final String newIpAddr = getLocalIpAddress(null);
	        final boolean isIpUnchanged = newIpAddr != null && newIpAddr.equals(mIpAddr) && getCellType() == mobileType;

            switch(mobileType)
            {
                case e3_5G:
                    changeState(EStates.eConnected3_5G, isIpUnchanged);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G, isIpUnchanged);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G, isIpUnchanged);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA, isIpUnchanged);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0, isIpUnchanged);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA, isIpUnchanged);
                    break;
                case eNone:
                    break;
            }
        }

		public void onPowerOff()
		{
			changeState(EStates.eDisconnected);
		}

		@Override
		protected void updateNetworkParams()
		{
			getLocalIpAddress(this);
		}
	}

	/**
	 * Base for the 3G, 3.5G and 4G states. It reports the cell mode to analytics only after a
	 * successful entry, and on suspension moves to eSuspended carrying the current address.
	 */
	abstract class AbstractStateConnectedGSMSimultan extends AbstractStateConnectedMobile {
		public AbstractStateConnectedGSMSimultan(){}

		@Override
		public boolean onEnter(boolean isIpUnchanged){
			boolean ret = super.onEnter(isIpUnchanged);
			if(ret)
				fireOnCellModeChanged();
			return ret;
		}

		@Override
		public void onSuspended(){
			changeState(EStates.eSuspended, mIpAddr);
		}
	}

	class StateConnected3G extends AbstractStateConnectedGSMSimultan {
		public StateConnected3G() {}
		@Override
		EMobileType getCellType() {
			return EMobileType.e3G;
		}
	}

	class StateConnected4G extends AbstractStateConnectedGSMSimultan {
		public StateConnected4G() {}
		@Override
		EMobileType getCellType() {
			return EMobileType.e4G;
		}
	}

	class StateConnected3_5G extends AbstractStateConnectedGSMSimultan {
		public StateConnected3_5G(){}

		protected EMobileType getCellType() {
			return EMobileType.e3_5G;
		}
	}

	/**
	 * Reports the cell mode from its constructor, so the report runs when getStateObject builds
	 * the state, before onEnter and whether or not the phone is ready. The EvDo states inherit
	 * this.
	 */
	class StateConnectedCDMA extends AbstractStateConnectedMobile {
		public StateConnectedCDMA(){
			fireOnCellModeChanged();			
		}

		@Override
		protected EMobileType getCellType() {
			return EMobileType.eCdma;
		}
	}
	
	class StateConnectedEvDo0 extends StateConnectedCDMA {
		public StateConnectedEvDo0(){}

		@Override
		protected EMobileType getCellType() {
			return EMobileType.eEvDo0;
		}
	}

	class StateConnectedEvDoA extends StateConnectedCDMA {
		public StateConnectedEvDoA(){}

		@Override
		protected EMobileType getCellType() {
			return EMobileType.eEvDoA;
		}
	}
	
	/**
	 * Logs the current local address, which costs a full interface scan, then notifies every
	 * attached observer and reports the network type to analytics.
	 */
	private void fireOnDataConnected(@NonNull final ENetworkType type, @NonNull final EMobileType mtype)
	{
		Log.i(LOG_TAG, "onDataConnected- Network connection type is " + type.name()
				+ ", Network mobile type is " + mtype.name() + ", IP address is " + getLocalIpAddress(null));

        notifyObserver(v -> v.onNetworkConnected(type, mtype));
		reportStateToAnalytics(type);
	}
	
	/**
	 * Notifies observers, then reports NONE, which analytics records as a connection failure.
	 */
	private void fireOnDataDisconnected(){
		Log.i(LOG_TAG, "onDataDisconnected");
        notifyObserver(INetworkObserver::onNetworkDisconnected);
		reportStateToAnalytics(ENetworkType.NONE);
	}
	
	/**
	 * Reports the type found by a fresh getConnectionType() query rather than the state's own cell
	 * type.
	 */
	private void fireOnCellModeChanged()
	{
		reportStateToAnalytics(getConnectionType());
	}

	private void fireOnServiceStatusChanged(EPhoneMonitoring state)
	{
		Log.i(LOG_TAG, "onServiceStatusChanged- Phone status is " + state.name());
		
		reportStateToAnalytics(getConnectionType());
	}
	
	/**
	 * NONE sends only connection_fail. Any other type sends connection_established,
	 * connection_changed with the type name, and a BI connection report.
	 */
	private void reportStateToAnalytics(@NonNull final ENetworkType type)
	{
        if (type == ENetworkType.NONE)
        {
            Analytics.send("connection_fail");
        }
        else
        {
            Analytics.send("connection_established");
            Analytics.send("connection_changed", "state", type.name());
            BIAnalytics.get().reportConnectionState(type);
        }
	}

	@Override
	public void attachWeakObserver(@NonNull INetworkObserver obs) {
		m_observableAdapter.attachWeakObserver(obs);
	}

	@Override
	public void detachObserver(@NonNull INetworkObserver obs) {
		m_observableAdapter.detachObserver(obs);
	}

    /**
     * Every observer notification from the state machine passes through this delegate.
     */
    private void notifyObserver(INotificationAction<INetworkObserver> action) {
		m_observableAdapter.notifyObservers(action);
    }

	/**
	 * Unregisters the phone listener, swallowing any error, and disposes both subscriptions. The
	 * listener is unregistered only if the background task in init has already created it.
	 */
	public void destroy() {
		TelephonyManager tele = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tele != null && mPhoneStateListener != null)
		{
			try
			{
				tele.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (Throwable ignored)
			{
			}
		}
		if (mConnectivityObservableDisposable != null)
		{
			mConnectivityObservableDisposable.dispose();
		}

		if (mPhoneStateListenerDisposable != null)
		{
			mPhoneStateListenerDisposable.dispose();
		}
	}
}
