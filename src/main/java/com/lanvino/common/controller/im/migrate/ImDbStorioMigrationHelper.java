/*
 * Moves instant-message history between app installs by flattening it into Parcelable objects: a
 * database parcel holds conversation parcels, and each conversation parcel holds message parcels.
 * migrateImRead asks ImDbGeneralMigrationHelper for every stored user and has that user's ImData
 * fill one ImDbStorioParcel. It tags the parcel with the user and collects the results.
 * migrateImWrite receives such a list and passes at most one entry to ImData.migrationWrite. It
 * picks that entry by the current owner from Settings and by the app the data came from.
 */
package com.lanvino.common.controller.im.migrate;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.migrate.EMigrateApp;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;

import java.util.ArrayList;

public class ImDbStorioMigrationHelper {
    //Log
    private static final String TAG = "ImDbStorioMigration";

    /**
     * One message row. The Parcel constructor reads fields in exactly the order writeToParcel
     * writes them, conversationId first and fileSize last, which is not the declaration order. An
     * added field must go at the same position in both methods, or every later field is read from
     * the wrong bytes.
     */
    public static class ImStorioParcel implements Parcelable {
        public long serverId;
        public Long conversationId;
        public int status;
        public long time;
        public long modTime;
        public String message;
        public String externalId;
        public int error;
        public boolean deleted;
        public long syncRev;
        public String remoteAddress;
        public String filePath;
        public long fileSize;
        public int fileTransferState;
        public String xmppThreadId;

        /**
         * Needed by Parcel.readTypedList in ImConversationStorioParcel to rebuild each nested
         * message.
         */
        public static final Parcelable.Creator<ImStorioParcel> CREATOR = new Parcelable.Creator<ImStorioParcel>() {
            public ImStorioParcel createFromParcel(Parcel in) {
                return new ImStorioParcel(in);
            }

            public ImStorioParcel[] newArray(int size) {
                return new ImStorioParcel[size];
            }
        };

        public ImStorioParcel() {
        }

        ImStorioParcel(Parcel in) {
            conversationId = in.readLong();
            status = in.readInt();
            time = in.readLong();
            modTime = in.readLong();
            message = in.readString();
            externalId = in.readString();
            // The boolean travels as one byte, 1 for true and 0 for false, matching what
            // writeToParcel writes.
            deleted = in.readByte() != 0;
            error = in.readInt();
            serverId = in.readLong();
            xmppThreadId = in.readString();
            syncRev = in.readLong();
            remoteAddress = in.readString();
            fileTransferState = in.readInt();
            filePath = in.readString();
            fileSize = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(conversationId);
            dest.writeInt(status);
            dest.writeLong(time);
            dest.writeLong(modTime);
            dest.writeString(message);
            dest.writeString(externalId);
            dest.writeByte((byte) (deleted ? 1 : 0));
            dest.writeInt(error);
            dest.writeLong(serverId);
            dest.writeString(xmppThreadId);
            dest.writeLong(syncRev);
            dest.writeString(remoteAddress);
            dest.writeInt(fileTransferState);
            dest.writeString(filePath);
            dest.writeLong(fileSize);
        }
    }

    /**
     * One conversation with its messages nested inside. writeToParcel writes the message list last
     * with writeTypedList, so the constructor must also read it last with readTypedList for the
     * count and entries to line up.
     */
    public static class ImConversationStorioParcel implements Parcelable {
        public int type;
        public String participants;
        public String accountId;
        public long modTime;
        public String displayName;
        public int contactId;
        public String remoteKey;
        public boolean deleted;
        /**
         * Created up front so readTypedList has a list to fill and a conversation built with the
         * no-argument constructor parcels as zero messages.
         */
        public ArrayList<ImStorioParcel> messages = new ArrayList<>();

        public static final Parcelable.Creator<ImConversationStorioParcel> CREATOR = new Parcelable.Creator<ImConversationStorioParcel>() {
            public ImConversationStorioParcel createFromParcel(Parcel in) {
                return new ImConversationStorioParcel(in);
            }

            public ImConversationStorioParcel[] newArray(int size) {
                return new ImConversationStorioParcel[size];
            }
        };

        public ImConversationStorioParcel() {
        }

        ImConversationStorioParcel(Parcel in) {
            type = in.readInt();
            participants = in.readString();
            accountId = in.readString();
            modTime = in.readLong();
            displayName = in.readString();
            contactId = in.readInt();
            remoteKey = in.readString();
            deleted = in.readByte() != 0;
            in.readTypedList(messages, ImStorioParcel.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeString(participants);
            dest.writeString(accountId);
            dest.writeLong(modTime);
            dest.writeString(displayName);
            dest.writeInt(contactId);
            dest.writeString(remoteKey);
            dest.writeByte((byte) (deleted ? 1 : 0));
            dest.writeTypedList(messages);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static class ImDbStorioParcel implements Parcelable {
        /**
         * Package-private: migrateImRead sets it after reading, and migrateImWrite compares it
         * with the owner to pick which parcel to write.
         */
        String user; //user on which databases imported
        public ArrayList<ImConversationStorioParcel> conversationsParcels = new ArrayList<ImConversationStorioParcel>();

        public static final Parcelable.Creator<ImDbStorioParcel> CREATOR = new Parcelable.Creator<ImDbStorioParcel>() {
            public ImDbStorioParcel createFromParcel(Parcel in) {
                return new ImDbStorioParcel(in);
            }

            public ImDbStorioParcel[] newArray(int size) {
                return new ImDbStorioParcel[size];
            }
        };

        public ImDbStorioParcel() {
        }

        ImDbStorioParcel(Parcel in) {
            user = in.readString();
            in.readTypedList(conversationsParcels, ImConversationStorioParcel.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(user);
            dest.writeTypedList(conversationsParcels);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Builds one ImDbStorioParcel per user from ImDbGeneralMigrationHelper, in that order, so no
     * users gives an empty list. Each parcel comes from migrationRead on that user's ImData
     * instance. listDb is reassigned on every pass, so the result holds one reference per user.
     */
    public static ArrayList<ImDbStorioParcel> migrateImRead(Context context) {
        ArrayList<ImDbStorioParcel> db = new ArrayList<ImDbStorioParcel>();
        ArrayList<String> users = ImDbGeneralMigrationHelper.getListOfStorioImUsers(context);
        ImDbStorioParcel listDb = null;
        for (String user : users) {
            // A listed name equal to the literal %s is turned into the empty user. ImData is then
            // fetched for "" and the parcel is tagged "", which the first branch of migrateImWrite
            // accepts.
            if (TextUtils.equals(user, "%s")) { //empty user
                user = "";
            }
            ImData imDtata = ImData.Companion.getInstance(context, user, Settings.get(context),
                    Accounts.get(context), BriaGraph.INSTANCE.getImExecutorService(), BriaGraph.INSTANCE.getMigrateCtrl());
            listDb = imDtata.migrationRead();
            // The tag is set after migrationRead returns; migrateImWrite later selects parcels
            // only by this value.
            listDb.user = user;
            db.add(listDb);
        }
        return db;

    }

    /**
     * Writes at most one user's data and returns false on every path. For the three EMigrateApp
     * values checked, the first parcel whose user equals the owner or is empty wins; for any other
     * source app, only an exact owner match counts. Example: owner "bob" with users ["", "bob"]:
     * the first branch writes the "" parcel and stops, while the else branch skips it and writes
     * "bob".
     */
    public static boolean migrateImWrite(@NonNull Context context, @NonNull ArrayList<ImDbStorioParcel> listDb, @NonNull EMigrateApp importApp) {
        Log.d(TAG, "migrateImWrite - importApp:" + importApp.getPackageName());

        // Read once and compared with each parcel's user in both branches; TextUtils.equals treats
        // two nulls as equal.
        String currentUser = Settings.get(context).getOwner();

        if (importApp == EMigrateApp.Bria || importApp == EMigrateApp.BriaTablet || importApp == EMigrateApp.BriaMobile) { //save only current user db
            for (ImDbStorioParcel db : listDb) {
                if (TextUtils.equals(db.user, currentUser) || TextUtils.isEmpty(db.user)) {
                    ImData imDatta = ImData.Companion.getInstance(context, db.user, Settings.get(context),
                            Accounts.get(context), BriaGraph.INSTANCE.getImExecutorService(), BriaGraph.INSTANCE.getMigrateCtrl());
                    imDatta.migrationWrite(db);
                    // Returning right after the write ends the loop, so any later matching parcel
                    // is ignored.
                    return false;
                }
            }
        } else {
            //other application: save current user db
            for (ImDbStorioParcel db : listDb) {
                // Unlike the first branch, an empty user is not accepted here, so a parcel tagged
                // "" is written only when the owner itself is empty.
                if (TextUtils.equals(db.user, currentUser)) {
                    ImData imDatta = ImData.Companion.getInstance(context, db.user, Settings.get(context),
                            Accounts.get(context), BriaGraph.INSTANCE.getImExecutorService(), BriaGraph.INSTANCE.getMigrateCtrl());
                    imDatta.migrationWrite(db);
                    return false;
                }
            }
        }
        return false;
    }
}
