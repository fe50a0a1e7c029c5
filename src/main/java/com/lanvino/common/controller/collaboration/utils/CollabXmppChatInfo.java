/*
 * Immutable holder for the values needed to join one conference chat room; all six fields are set
 * once in the constructor. Only the room JID and the login go into the bundle, while domain, proxy
 * and port are read only by toString.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * The conference's chat room on the collaboration server's XMPP service and the login for it.
 */
public class CollabXmppChatInfo {

    private final String mDomain;
    private final String mProxy;
    private final int mPort;
    private final String mChatRoomJid;
    private final String mUsername;
    private final String mPassword;

    public CollabXmppChatInfo(String domain, String proxy, int port, String chatRoomJid, String username, String password) {
        mDomain = domain;
        mProxy = proxy;
        mPort = port;
        mChatRoomJid = chatRoomJid;
        mUsername = username;
        mPassword = password;
    }

    public String getChatRoomJid() {
        return mChatRoomJid;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /** The keys ChatInitializer reads to open a collaboration chat. */
    @NonNull
    public Bundle toBundle() {
        // A new Bundle is built on each call, so a caller may change it without touching this
        // object or any other caller's copy.
        Bundle bundle = new Bundle();
        bundle.putString("CHAT_JID", mChatRoomJid);
        bundle.putString("CHAT_USERNAME", mUsername);
        bundle.putString("CHAT_PASSWORD", mPassword);
        return bundle;
    }

    /** The password is left out. */
    @NonNull
    @Override
    public String toString() {
        return "CollabXmppChatInfo{" + mChatRoomJid + " on " + mDomain + " via " + mProxy + ":" + mPort
                + ", user " + mUsername + "}";
    }
}
