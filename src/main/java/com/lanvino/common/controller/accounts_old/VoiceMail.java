/*
 * An immutable value that carries one account's message waiting counts to observers through
 * onAccountVMNumberChanged and into the controller through updateMWIFromPush. It names the account
 * by nickname rather than by id.
 */
package com.lanvino.common.controller.accounts_old;

/**
 * The message waiting indication of one account: its new and saved voicemail counts and the
 * "messages waiting" flag as the server sent it.
 */
public class VoiceMail {

    /**
     * Final and set once by the constructor. They are package-private, so code in this package may
     * read them without the getters.
     */
    final String _accountNickname;
    final int _newMessageCount;
    final int _savedMessageCount;
    final String _mwiWaitingMsg;

    public VoiceMail(String accountNickname, int newMessageCount, int savedMessageCount, String mwiWaitingMsg) {
        _accountNickname = accountNickname;
        _newMessageCount = newMessageCount;
        _savedMessageCount = savedMessageCount;
        _mwiWaitingMsg = mwiWaitingMsg;
    }

    public String getAccountNickname() {
        return _accountNickname;
    }

    public int getNewMessageCount() {
        return _newMessageCount;
    }

    public int getSavedMessageCount() {
        return _savedMessageCount;
    }

    public String getMwiWaitingMsg() {
        return _mwiWaitingMsg;
    }
}
