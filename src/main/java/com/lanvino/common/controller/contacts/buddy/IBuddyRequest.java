/*
 * Every property has both a getter and a setter, so an implementation is filled in field by field;
 * no constructor shape is fixed here.
 */
package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

/** A pending request from a remote party to be added as a buddy (XMPP subscription or Genband friend request). */
public interface IBuddyRequest extends IndexedItem {

    enum EBuddyRequestType {
        Xmpp,
        Genband
    }

    enum EXmppResponseType {
        Accept,
        Block,
        Ignore
    }

    enum EGenbandResponseType {
        Approve,
        ApproveAndAdd,
        Decline,
        ShowOffline
    }

    String getUri();

    void setUri(String uri);

    String getDisplayName();

    void setDisplayName(String dispName);

    EBuddyRequestType getType();

    void setType(EBuddyRequestType type);

    /**
     * The setter is named setIsNewRequest, not setNewRequest, so implementations must use that
     * exact name.
     */
    boolean isNewRequest();

    void setIsNewRequest(boolean isNew);

    String getAccountNickname();

    void setAccountNickname(String accountNick);
}
