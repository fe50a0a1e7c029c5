/*
 * Holds the fixed login data of a collaboration account together with the state that changes as
 * the account is used: the SDK id, the registration state, and the direct SIP account id and
 * number. The six login fields are set once in the constructor, and the rest are changed through
 * setters by whoever drives the account. getSdkSettings turns the login data into the settings
 * object the SDK account is configured with.
 */
package com.lanvino.common.controller.collaboration.account;

import android.support.annotation.Nullable;

import com.rendator.sdk.pb.VccsAccount;

/**
 * The collaboration account a conference is joined with: its login on the collaboration server,
 * the SDK account it became, and the direct SIP account the conference may hand out.
 */
public class SimpleVccsAccount {

    private final String mGroupName;
    private final String mUsername;
    private final String mPassword;
    private final String mDisplayName;
    private final String mXmppUsername;
    private final String mWebSocketURL;

    /**
     * Stays 0 until setId is called.
     */
    private int mId;
    /**
     * Starts as unregistered before any state is reported.
     */
    private EAccountState mState = EAccountState.UNREGISTERED;
    @Nullable private Integer mDirectAccountId;
    /**
     * Empty rather than null until a number is set.
     */
    private String mDirectNumber = "";

    public SimpleVccsAccount(String groupName, String username, String password, String displayName,
                             String xmppUsername, String webSocketURL) {
        mGroupName = groupName;
        mUsername = username;
        mPassword = password;
        mDisplayName = displayName;
        mXmppUsername = xmppUsername;
        mWebSocketURL = webSocketURL;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public EAccountState getState() {
        return mState;
    }

    public void setState(EAccountState state) {
        mState = state;
    }

    @Nullable
    public Integer getDirectAccountId() {
        return mDirectAccountId;
    }

    public void setDirectAccountId(@Nullable Integer directAccountId) {
        mDirectAccountId = directAccountId;
    }

    public String getDirectNumber() {
        return mDirectNumber;
    }

    public void setDirectNumber(String directNumber) {
        mDirectNumber = directNumber;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getWebSocketURL() {
        return mWebSocketURL;
    }

    /** Without a user name the account joins as a guest, which needs no login. */
    public boolean getIsLoginRequired() {
        return !mUsername.isEmpty();
    }

    /**
     * Builds a new settings object on each call, filled with the web socket URL, user name,
     * password and display name.
     */
    public VccsAccount.VccsAccountSettings getSdkSettings() {
        VccsAccount.VccsAccountSettings settings = new VccsAccount.VccsAccountSettings();
        settings.webSocketUrl = mWebSocketURL;
        settings.userName = mUsername;
        settings.password = mPassword;
        settings.displayName = mDisplayName;
        return settings;
    }
}
