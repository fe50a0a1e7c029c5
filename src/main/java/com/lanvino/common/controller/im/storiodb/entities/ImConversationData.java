/*
 * Holds one row of the Conversations table, mapped through StorIO annotations, and classifies it
 * by comparing its stored type code with ChatType ids. Instances come either from the nested
 * builder, which passes its collected values to the package-private constructor with no id, or
 * from the no-argument constructor. Static methods return groups of type ids as decimal strings
 * for use as query arguments. An in-memory sync flag starts true on every instance.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

@StorIOSQLiteType(
        table = "Conversations",
        generateTableClass = false)
public class ImConversationData {
    /**
     * Boxed primary key, so a newly built conversation can keep it null until a row id is given
     * through setId.
     */
    @StorIOSQLiteColumn(name = "_id", key = true)
    Long id;
    /**
     * Type code that every check below compares against ChatType ids.
     */
    @StorIOSQLiteColumn(name = "type")
    int type;
    @StorIOSQLiteColumn(name = "participants")
    String participants;
    @StorIOSQLiteColumn(name = "displayName")
    String displayName;
    @StorIOSQLiteColumn(name = "contactId")
    int contactId;
    @StorIOSQLiteColumn(name = "accountId")
    String accountId;
    @StorIOSQLiteColumn(name = "modTime")
    long modTime;
    @StorIOSQLiteColumn(name = "remoteKey")
    String remoteKey;
    @StorIOSQLiteColumn(name = "deleted")
    boolean deleted;

    /**
     * This field has no column annotation, so StorIO neither stores nor loads it. Any instance,
     * including one filled from a row, starts with it true because of this initializer.
     */
    private boolean mSyncMe = true;
    /**
     * Sentinel that InstantMessageData.getConversationId returns when a message has no
     * conversation id.
     */
    public static final long INVALID_CONVERSATION_ID = -1L;

    /**
     * Leaves every field at its Java default, with id null and the sync flag true, for callers
     * that fill columns afterwards.
     */
    ImConversationData() {
    }

    /**
     * Sets every column except id, which is forced to null so the object stands for a conversation
     * that has no row yet.
     */
    ImConversationData(int type, String participants, String displayName, int contactId, String accountId, long modTime, String remoteKey, boolean deleted) {
        this.type = type;
        this.participants = participants;
        this.displayName = displayName;
        this.contactId = contactId;
        this.accountId = accountId;
        this.modTime = modTime;
        this.remoteKey = remoteKey;
        this.deleted = deleted;
        this.id = null;
        mSyncMe = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getModTime() {
        return modTime;
    }

    public void setModTime(long modTime) {
        this.modTime = modTime;
    }

    public String getRemoteKey() {
        return remoteKey;
    }

    public void setRemoteKey(String remoteKey) {
        this.remoteKey = remoteKey;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * True for XMPP, SIP and the SIP, XMPP and collab group types. An SMS conversation returns
     * false here and true in isSMSType.
     */
    public boolean isImType() {
        return (type == ChatType.XMPP.getTypeId() ||
                type == ChatType.SIP.getTypeId() ||
                type == ChatType.GROUPCHAT_SIP.getTypeId() ||
                type == ChatType.GROUPCHAT_XMPP.getTypeId() ||
                type == ChatType.GROUPCHAT_COLLAB.getTypeId());
    }

    public boolean isSMSType() {
        return (type == ChatType.SMS.getTypeId() ||
                type == ChatType.GROUPCHAT_SMS.getTypeId() ||
                type == ChatType.SMS_API.getTypeId());
    }

    /**
     * SMS_API is also accepted by isSMSType, so this check is the narrower one of the two.
     */
    public boolean isSMSApiType() {
        return (type == ChatType.SMS_API.getTypeId());
    }

    /**
     * Group SMS counts as a group chat but not as an IM type, so isGroupChat and isImType overlap
     * only on the SIP, XMPP and collab groups.
     */
    public boolean isGroupChat() {
        return (type == ChatType.GROUPCHAT_XMPP.getTypeId() ||
                type == ChatType.GROUPCHAT_SIP.getTypeId() ||
                type == ChatType.GROUPCHAT_SMS.getTypeId() ||
                type == ChatType.GROUPCHAT_COLLAB.getTypeId());

    }

    /**
     * Collab groups pass this check along with XMPP groups.
     */
    public boolean isGroupXMPPChat() {
        return (type == ChatType.GROUPCHAT_XMPP.getTypeId() ||
                type == ChatType.GROUPCHAT_COLLAB.getTypeId());
    }

    /**
     * Returns four type ids as decimal strings for selection arguments. Unlike isImType, it does
     * not include GROUPCHAT_COLLAB, whose id is returned alone by isCollab.
     */
    public static String[] isIM() {
        return new String[]{
                (String.valueOf(ChatType.XMPP.getTypeId())),
                (String.valueOf(ChatType.SIP.getTypeId())),
                (String.valueOf(ChatType.GROUPCHAT_SIP.getTypeId())),
                (String.valueOf(ChatType.GROUPCHAT_XMPP.getTypeId()))
        };
    }

    /**
     * The same three ids that isSMSType tests, given as strings.
     */
    public static String[] isSMS() {
        return new String[]{
                (String.valueOf(ChatType.SMS.getTypeId())),
                (String.valueOf(ChatType.GROUPCHAT_SMS.getTypeId())),
                (String.valueOf(ChatType.SMS_API.getTypeId()))
        };
    }

    public static String[] isCollab() {
        return new String[]{
                (String.valueOf(ChatType.GROUPCHAT_COLLAB.getTypeId()))
        };

    }

    /**
     * Reports the in-memory flag. Unlike the message class, setSyncMe here always takes the new
     * value.
     */
    public boolean syncMe() {
        return mSyncMe;
    }

    public void setSyncMe(boolean syncMe) {
        this.mSyncMe = syncMe;
    }

    /**
     * Any field not set keeps its Java default: 0 for type, contactId and modTime, null for the
     * strings, and false for deleted.
     */
    public static class ImConversationDataBuilder {

        private int mType;
        private String mParticipants;
        private String mDisplayName;
        private int mContactId;
        private String mAccountId;
        private long mModTime;
        private String mRemoteKey;
        private boolean mDeleted;

        public ImConversationDataBuilder setType(int type) {
            this.mType = type;
            return this;
        }

        public ImConversationDataBuilder setParticipants(String participants) {
            this.mParticipants = participants;
            return this;
        }

        public ImConversationDataBuilder setDisplayName(String displayName) {
            this.mDisplayName = displayName;
            return this;
        }

        public ImConversationDataBuilder setContactId(int contactId) {
            this.mContactId = contactId;
            return this;
        }

        public ImConversationDataBuilder setAccountId(String accountId) {
            this.mAccountId = accountId;
            return this;
        }

        public ImConversationDataBuilder setModTime(long modTime) {
            this.mModTime = modTime;
            return this;
        }

        public ImConversationDataBuilder setRemoteKey(String remoteKey) {
            this.mRemoteKey = remoteKey;
            return this;
        }

        public ImConversationDataBuilder setDeleted(boolean deleted) {
            this.mDeleted = deleted;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current values, so one builder can
         * produce several conversations.
         */
        public ImConversationData createImConversationData() {
            return new ImConversationData(mType, mParticipants, mDisplayName, mContactId, mAccountId, mModTime, mRemoteKey, mDeleted);
        }
    }
}
