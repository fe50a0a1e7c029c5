/*
 * Carries one provisioning exchange, a login or a refresh, from its inputs through the server
 * response to a final state. Callers move it through ERequestState with setState and fill in the
 * HTTP code, response text, parsed document and success flag. They attach settings before the
 * account templates provider is needed. Each state entered is timestamped, and getRequestInfo
 * turns everything into a ProvisioningRequestInfo snapshot with passwords masked.
 */
package com.lanvino.common.controller.provisioning.core;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;

import java.util.AbstractMap;
import java.util.EnumMap;

import org.w3c.dom.Document;

public class ProvisioningRequest {

	public enum ERequestType {
		Login,
		Refresh
	}
	
	public enum ERequestState {
		Started,
		SendingRequest,
		WaitingNetwork,
		ProcessingResponse,
		ApplyingData,
		FinishedFail,
		FinishedFailInGracePeriod,
		FinishedFailButNotLoggedOut,
		FinishedFailLoginOnceSkip,
		FinishedSuccess
	}
	
	private ERequestType mType;
	private ERequestState mState;
	
	private String mServerUrl;
	private String mUsername;
	private String mPassword;
	private String mRequestData;
	
	private boolean mResponseSuccess;
	private String mResponseMessage;
	private String mResponseData;
	private Document mResponseDoc;
	private int mHttpResponseCode;
	
	private Context mContext;
	private ISettings<ESetting> mSettings;
	private ProvisioningError mError;
	private AccountTemplatesProvider mAccountTemplatesProvider;
	
	/**
	 * Holds the last time each state was entered; as an EnumMap it iterates in the declaration
	 * order of ERequestState.
	 */
	private AbstractMap<ERequestState, Long> mStateTimestamps = new EnumMap<ERequestState, Long>(ERequestState.class);

	public ProvisioningRequest(ERequestType type, String serverUrl, String username, String password, String requestData, Context context) {
		// mState is still null here, so this records the Started timestamp that getRequestInfo
		// reports as the request time.
		setState(ERequestState.Started);
		
		mContext = context;
		
		mType = type;
		
		mServerUrl = serverUrl;
		mUsername = username;
		mPassword = password;
		mRequestData = requestData;
		
		mError = new ProvisioningError();
	}
	
	/**
	 * Drops the context, settings and parsed document references, so getContext, getSettings and
	 * getResponseDoc return null afterwards. The account templates provider and the string fields
	 * remain.
	 */
	public void cleanup() {
		mContext = null;
		mSettings = null;
		mResponseDoc = null;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public ERequestState getState() {
		return mState;
	}
	
	public Long getStateTimestamp(ERequestState state) {
		return mStateTimestamps.get(state);
	}
	
	public ERequestType getType() {
		return mType;
	}
	
	public String getServerUrl() {
		return mServerUrl;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getRequestData() {
		return mRequestData;
	}
	
	public String getResponseData() {
		return mResponseData;
	}
	
	public int getHttpResponseCode() {
		return mHttpResponseCode;
	}
	
	public ProvisioningError getError() {
		return mError;
	}
	
	/**
	 * Setting the current state again keeps its original timestamp. Re-entering an earlier state
	 * overwrites that state's timestamp with the new time.
	 */
	public void setState(ERequestState state) {
		if (mState != state) {
			mStateTimestamps.put(state, System.currentTimeMillis());
			mState = state;
		}
	}
	
	public void setResponseData(String responseData) {
		mResponseData = responseData;
	}
	
	public void setHttpResponseCode(int responseCode) {
		mHttpResponseCode = responseCode;
	}

    public Document getResponseDoc() {
        return mResponseDoc;
    }

    public void setResponseDoc(Document doc) {
        mResponseDoc = doc;
    }

    public boolean isResponseSuccess() {
		return mResponseSuccess;
	}

	public void setResponseSuccess(boolean mResponseSuccess) {
		this.mResponseSuccess = mResponseSuccess;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

	public void setResponseMessage(String mResponseMessage) {
		this.mResponseMessage = mResponseMessage;
	}

	public ISettings<ESetting> getSettings() {
		return mSettings;
	}

	/**
	 * The account templates provider is created here, so getAccountTemplatesProvider returns null
	 * until settings are attached.
	 */
	public void setSettings(ISettings<ESetting> settings) {
		mSettings = settings;
		mAccountTemplatesProvider = new AccountTemplatesProvider(mSettings);
	}

	public AccountTemplatesProvider getAccountTemplatesProvider() {
		return mAccountTemplatesProvider;
	}

	public ProvisioningRequestInfo getRequestInfo(){
		ProvisioningRequestInfo prInfo = new ProvisioningRequestInfo();
		
		prInfo.type = mType;
		
		// Uses 0 when no Started timestamp exists.
		prInfo.time = (mStateTimestamps.get(ERequestState.Started) == null)? 0 : mStateTimestamps.get(ERequestState.Started);
		prInfo.state = mState;
		
		prInfo.username = mUsername;
		prInfo.serverUrl = mServerUrl;
		
		prInfo.requestData = ProvisioningUtils.hidePasswords(mRequestData);
		
		prInfo.responseData = ProvisioningUtils.hidePasswords(mResponseData);
		
		prInfo.httpResponseCode = mHttpResponseCode;
		
		// An error with reason R reads as the error followed by " (R)". Without a reason it reads
		// as the error alone, and with no error it is an empty string.
		prInfo.error = mError.isError() ? "" + mError.getError() + ((mError.getReason() != null) ? " (" + mError.getReason() + ")" : "") : "";
		prInfo.errorMessage = mError.getMessage();
		
		// The live map is shared, not copied, so states set after this call also show up in the
		// snapshot.
		prInfo.stateTimestamps = mStateTimestamps;
		
		return prInfo;
	}
	
}
