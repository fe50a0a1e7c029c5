/*
 * Holds one row of the Messages table, mapped through StorIO annotations, and classifies it by its
 * integer status code. isOutgoing, isIncoming, isLocal and isCollab each test fixed status values.
 * isRead and isSyncable combine those checks, and isRead also asks FileTransferExtensionsKt about
 * file transfers. Static methods return fixed code lists as strings for query arguments. A builder
 * gathers values for the package-private constructor, and an in-memory sync flag that setSyncMe
 * leaves unchanged while the message counts as a transfer.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ExternalIdIdentifiable;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

import org.jetbrains.annotations.NotNull;

@StorIOSQLiteType(
        table = "Messages",
        generateTableClass = false)
public class InstantMessageData implements ExternalIdIdentifiable {

    /**
     * This field has no column annotation, so it lives only in memory and starts true on every
     * instance.
     */
    private boolean mSyncMe = true;

    @StorIOSQLiteColumn(name = "_id", key = true)
    Long id;
    /**
     * May be null, but getConversationId never returns null to its callers.
     */
    @StorIOSQLiteColumn(name = "conversationId")
    Long conversationId;
    /**
     * Status code that drives every classification method below.
     */
    @StorIOSQLiteColumn(name = "status")
    int status;
    @StorIOSQLiteColumn(name = "time")
    long time;
    @StorIOSQLiteColumn(name = "modTime")
    long modTime;
    @StorIOSQLiteColumn(name = "message")
    String message;
    @StorIOSQLiteColumn(name = "externalId")
    String externalId;
    @StorIOSQLiteColumn(name = "deleted")
    boolean deleted;
    @StorIOSQLiteColumn(name = "error")
    int error;
    /**
     * serverId and syncRev are boxed, so a row may carry null in them. The builder path always
     * stores a number, which is 0 when the builder setter was not called.
     */
    @StorIOSQLiteColumn(name = "serverId")
    Long serverId;
    @StorIOSQLiteColumn(name = "xmppThreadId")
    String xmppThreadId;
    @StorIOSQLiteColumn(name = "syncRev")
    Long syncRev;
    @StorIOSQLiteColumn(name = "remoteAddress")
    String remoteAddress;
    @StorIOSQLiteColumn(name = "fileTransferState")
    int fileTransferState;
    @StorIOSQLiteColumn(name = "filePath")
    String filePath;
    @StorIOSQLiteColumn(name = "fileSize")
    long fileSize;
    @StorIOSQLiteColumn(name = "swiped")
    boolean swiped;

    InstantMessageData() {
    }

    /**
     * The primitive serverId and syncRev are boxed on assignment, so after this constructor those
     * fields are never null. id is set to null because the message has no row yet.
     */
    InstantMessageData(Long conversationId, int status, long time, long modTime, String message, String externalId, boolean deleted, int error, long serverId, String xmppThreadId, long syncRev, String remoteAddress, int fileTransferState, String filePath, long fileSize, boolean swiped) {
        this.conversationId = conversationId;
        this.status = status;
        this.time = time;
        this.modTime = modTime;
        this.message = message;
        this.externalId = externalId;
        this.deleted = deleted;
        this.error = error;
        this.serverId = serverId;
        this.xmppThreadId = xmppThreadId;
        this.syncRev = syncRev;
        this.remoteAddress = remoteAddress;
        this.fileTransferState = fileTransferState;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.id = null;
        this.swiped = swiped;
        mSyncMe = true;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Example: a message built without setConversationId returns -1 here rather than null, so
     * callers can compare the result with INVALID_CONVERSATION_ID.
     */
    public Long getConversationId() {
        return conversationId == null ? ImConversationData.INVALID_CONVERSATION_ID : conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getModTime() {
        return modTime;
    }

    public void setModTime(long modTime) {
        this.modTime = modTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getXmppThreadId() {
        return xmppThreadId;
    }

    public void setXmppThreadId(String xmppThreadId) {
        this.xmppThreadId = xmppThreadId;
    }

    public Long getSyncRev() {
        return syncRev;
    }

    public void setSyncRev(long syncRev) {
        this.syncRev = syncRev;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getFileTransferState() {
        return fileTransferState;
    }

    public void setFileTransferState(int fileTransferState) {
        this.fileTransferState = fileTransferState;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getSwiped() {
        return swiped;
    }

    public void setSwiped(boolean swiped) {
        this.swiped = swiped;
    }

    /**
     * Outgoing means a status from 1 to 6 inclusive. No other value counts.
     */
    public boolean isOutgoing() {
        return (status == 2 ||
                status == 3 ||
                status == 6 ||
                status == 1 ||
                status == 4 ||
                status == 5);
    }

    /**
     * Incoming covers 10, 11 and 12. Status 12 is also the single value isCollab accepts.
     */
    public boolean isIncoming() {
        return (status == 11 ||
                status == 10 ||
                status == 12);
    }

    /**
     * Status 20 is the only local code.
     */
    public boolean isLocal() {
        return (status == 20);
    }

    /**
     * Because && binds tighter than ||, the last term reads as (isTransfer &&
     * !isFileTransferUnread). Traced cases: status 11 returns true through the incoming branch,
     * and status 12 returns true through isCollab. Status 10 is incoming but is neither 11 nor
     * collab, so it returns true only when the transfer term holds.
     */
    public boolean isRead() {
        return isLocal() || isOutgoing()
                || (isCollab() || (
                isIncoming() && (status == 11)))
                || (FileTransferExtensionsKt.isTransfer(this)) && (!FileTransferExtensionsKt.isFileTransferUnread(this));
    }

    /**
     * Accepts every incoming status plus outgoing 2, 4 and 6. Outgoing 1, 3 and 5 and local 20
     * return false.
     */
    public boolean isSyncable() {
        return isIncoming() ||
                status == 4 ||
                status == 2 ||
                status == 6;
    }

    public boolean isCollab() {
        return status == 12;
    }

    /**
     * Both serverId and syncRev must be present and nonzero. A message made by the builder without
     * setServerId and setSyncRev holds 0 in both, so this returns false for it.
     */
    public boolean isAlreadySynced() {
        return (getServerId() != null && getServerId() != 0L &&
                getSyncRev() != null && getSyncRev() != 0L);
    }

    // Status codes of file transfer messages
    public static String[] getFT() {
        // String form for query selection arguments.
        return new String[]{
                (String.valueOf(256)),
                (String.valueOf(257)),
                (String.valueOf(258)),
                (String.valueOf(259)),
                (String.valueOf(262)),
                (String.valueOf(263)),
                (String.valueOf(264)),
                (String.valueOf(265)),
                (String.valueOf(266)),
                (String.valueOf(267)),

                (String.valueOf(512)),
                (String.valueOf(513)),
                (String.valueOf(514)),
                (String.valueOf(515)),
                (String.valueOf(518)),
                (String.valueOf(519)),
                (String.valueOf(520)),
                (String.valueOf(521)),
                (String.valueOf(522)),
                (String.valueOf(523)),

                (String.valueOf(768)),
                (String.valueOf(769)),
                (String.valueOf(786)),
                (String.valueOf(787)),
                (String.valueOf(770)),
                (String.valueOf(771)),
                (String.valueOf(772)),
                (String.valueOf(773)),
                (String.valueOf(774)),
                (String.valueOf(775)),
                (String.valueOf(776)),
                (String.valueOf(777)),
                (String.valueOf(778)),
                (String.valueOf(779)),
                (String.valueOf(780)),
                (String.valueOf(781)),
                (String.valueOf(782)),
                (String.valueOf(783)),
                (String.valueOf(784)),
                (String.valueOf(785)),

                (String.valueOf(1040)),
                (String.valueOf(1041))
        };
    }

    /**
     * Returns incoming statuses 10 and 12 plus a set of file transfer codes, all as strings for a
     * selection. Status 11, which isRead treats as read, is not in the list.
     */
    public static String[] getUnread() {
        return new String[]{
                (String.valueOf(10)),
                (String.valueOf(12)),
                (String.valueOf(768)),
                (String.valueOf(786)),
                (String.valueOf(770)),
                (String.valueOf(772)),
                (String.valueOf(774)),
                (String.valueOf(776)),
                (String.valueOf(778)),
                (String.valueOf(780)),
                (String.valueOf(782)),
                (String.valueOf(784)),
                (String.valueOf(1040))
        };
    }

    /**
     * Every code here also appears in getFT, so this selection is a subset of the file transfer
     * list.
     */
    public static String[] getUnfinishedFT() {
        return new String[]{
                (String.valueOf(256)),
                (String.valueOf(257)),
                (String.valueOf(512)),
                (String.valueOf(513)),
                (String.valueOf(786)),
                (String.valueOf(787)),
                (String.valueOf(768)),
                (String.valueOf(769)),
                (String.valueOf(770)),
                (String.valueOf(771))
        };
    }

    /**
     * Starts true, and only setSyncMe can change it.
     */
    public boolean syncMe() {
        return mSyncMe;
    }

    /**
     * The isTransfer check is made at each call, so whether a new value takes effect depends on
     * the message's state at that moment. Example: on a transfer message, setSyncMe(false) leaves
     * syncMe() returning its earlier value.
     */
    public void setSyncMe(boolean syncMe) {
        // file transfer messages keep their sync flag
        if (!FileTransferExtensionsKt.isTransfer(this)) {
            this.mSyncMe = syncMe;
        }
    }

    /**
     * Returns the same externalId column as getExternalId, which is what ExternalIdIdentifiable
     * requires.
     */
    @NotNull
    @Override
    public String getExternalID() {
        return externalId;
    }

    /**
     * Any field not set keeps its Java default: null for conversationId and the strings, 0 for
     * numbers, and false for flags. Because of this, serverId and syncRev end up 0 rather than
     * null.
     */
    public static class InstantMessageDataBuilder {

        private Long mConversationId;
        private int mStatus;
        private long mTime;
        private long mModTime;
        private String mMessage;
        private String mExternalId;
        private boolean mDeleted;
        private int mError;
        private long mServerId;
        private String mXmppThreadId;
        private long mSyncRev;
        private String mRemoteAddress;
        private int mFileTransferState;
        private String mFilePath;
        private long mFileSize;
        private boolean mSwiped;

        public InstantMessageDataBuilder setConversationId(Long conversationId) {
            this.mConversationId = conversationId;
            return this;
        }

        public InstantMessageDataBuilder setStatus(int status) {
            this.mStatus = status;
            return this;
        }

        public InstantMessageDataBuilder setTime(long time) {
            this.mTime = time;
            return this;
        }

        public InstantMessageDataBuilder setModTime(long modTime) {
            this.mModTime = modTime;
            return this;
        }

        public InstantMessageDataBuilder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public InstantMessageDataBuilder setExternalId(String externalId) {
            this.mExternalId = externalId;
            return this;
        }

        public InstantMessageDataBuilder setDeleted(boolean deleted) {
            this.mDeleted = deleted;
            return this;
        }

        public InstantMessageDataBuilder setError(int error) {
            this.mError = error;
            return this;
        }

        public InstantMessageDataBuilder setServerId(long serverId) {
            this.mServerId = serverId;
            return this;
        }

        public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) {
            this.mXmppThreadId = xmppThreadId;
            return this;
        }

        public InstantMessageDataBuilder setSyncRev(long syncRev) {
            this.mSyncRev = syncRev;
            return this;
        }

        public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) {
            this.mRemoteAddress = remoteAddress;
            return this;
        }

        public InstantMessageDataBuilder setFileTransferState(int fileTransferState) {
            this.mFileTransferState = fileTransferState;
            return this;
        }

        public InstantMessageDataBuilder setFilePath(String filePath) {
            this.mFilePath = filePath;
            return this;
        }

        public InstantMessageDataBuilder setFileSize(long fileSize) {
            this.mFileSize = fileSize;
            return this;
        }

        public InstantMessageDataBuilder setSwiped(boolean swiped) {
            this.mSwiped = swiped;
            return this;
        }

        /**
         * Each call creates a new message from the builder's current values, so repeated calls
         * give separate objects.
         */
        public InstantMessageData createInstantMessageData() {
            return new InstantMessageData(mConversationId, mStatus, mTime, mModTime, mMessage, mExternalId, mDeleted, mError, mServerId, mXmppThreadId, mSyncRev, mRemoteAddress, mFileTransferState, mFilePath, mFileSize, mSwiped);
        }
    }
}
