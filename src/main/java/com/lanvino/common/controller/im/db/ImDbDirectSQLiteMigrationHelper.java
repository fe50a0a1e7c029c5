/*
 * Moves instant-message history between databases through Android Parcels: migrateImRead collects
 * one ImDbParcel per user listed by ImDbGeneralMigrationHelper, and migrateImWrite writes at most
 * one of them back for the current settings owner, choosing it by the source app. The nested
 * parcel types nest as database, then sessions and metadata, then messages, and each reads fields
 * in the exact order its writeToParcel writes them. Reading depends on shared static state: the
 * ImDbParcel constructor records the imported database version in sImportedDbVersion before its
 * session list, and so every ImParcel, is unparcelled, and ImParcel uses that value to decide
 * whether a trailing field exists.
 */
package com.lanvino.common.controller.im.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.im.migrate.ImDbGeneralMigrationHelper;
import com.lanvino.common.controller.migrate.EMigrateApp;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import java.util.ArrayList;

public class ImDbDirectSQLiteMigrationHelper
{
    private static final String LOG_TAG = "ImDbDirectSQLiteMigrationHelper";

    /**
     * Set by each ImDbParcel read from a Parcel and consulted by every ImParcel read afterwards;
     * it stays at its Java default of 0 until an ImDbParcel has been unparcelled.
     */
    private static int sImportedDbVersion;

    public static ArrayList<ImDbParcel> migrateImRead(Context context)
    {
        ArrayList<ImDbParcel> importedImDb = new ArrayList<>();
        ArrayList<String> listOfUsers = ImDbGeneralMigrationHelper.getListOfDirectSQLiteUsers(context);
        for (String user : listOfUsers)
        {
            // The literal "%s" entry is mapped to a null user before opening the database helper,
            // and that null, not "%s", is what gets stored on the parcel.
            if (TextUtils.equals(user, "%s"))
            {
                user = null;
            }
            ImDbParcel parcel = ImDatabaseHelper.getInstance(context, user).migrationReadImSessions();
            // Tagging the parcel with its user is what migrateImWrite later matches on to pick
            // which parcel to write.
            parcel.user = user;
            importedImDb.add(parcel);
        }
        return importedImDb;
    }

    public static boolean migrateImWrite(@NonNull Context context, @NonNull ArrayList<ImDbParcel> importedImDb, @NonNull EMigrateApp importApp)
    {
        Log.d(LOG_TAG, "migrateImWrite - importApp:" + importApp.getPackageName());

        String currentUser = Settings.get(context).getOwner();
        // For these two source apps, only a parcel whose user is the literal "%s" or null/empty is
        // migrated, and it is reassigned to the current owner; for the two Stretto apps, only the
        // parcel whose user equals the current owner is written. Any other source app writes
        // nothing.
        if (importApp == EMigrateApp.Bria || importApp == EMigrateApp.BriaTablet)
        {
            for (ImDbParcel parcel : importedImDb)
            {
                // The loop stops at the first matching parcel, so with several such parcels only
                // the earliest in the list is written.
                if (TextUtils.equals(parcel.user, "%s") || TextUtils.isEmpty(parcel.user))
                {
                    parcel.user = currentUser;// migrate only unauthenticated user
                    ImDatabaseHelper.getInstance(context, parcel.user).migrationWriteImDb(context, parcel);
                    break;
                }
            }
        }
        else if (importApp == EMigrateApp.BriaStretto || importApp == EMigrateApp.BriaStrettoTablet)
        {
            // If no parcel's user equals the current owner, including when the owner is null and
            // no parcel has a null user, nothing is written.
            for (ImDbParcel parcel : importedImDb)
            {
                //we can't migrate if previous authenticated user and current authenticated user isn't match
                if (TextUtils.equals(parcel.user, currentUser))
                {
                    ImDatabaseHelper.getInstance(context, parcel.user).migrationWriteImDb(context, parcel);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Prefix that marks a version string; a parcel whose first string lacks it is treated as an
     * older version-4 layout.
     */
    private static final String DB_VER_PREF = "DB_VERSION:";

    /**
     * Get database version as integer.
     *
     * @param dbVerString Database version string, e.g. "DB_VERSION:4".
     * @return Integer db version from string. Default (4) if not recognized.
     */
    public static int getDbVersion(String dbVerString)
    {
        if (dbVerString != null && dbVerString.startsWith(DB_VER_PREF))
        {
            // For example "DB_VERSION:5" gives 5; a non-numeric suffix such as "DB_VERSION:x"
            // makes Integer.parseInt throw NumberFormatException, while null or an unprefixed
            // string falls back to 4.
            return Integer.parseInt(dbVerString.substring(DB_VER_PREF.length()));
        }
        return 4;
    }

    /**
     * Get database version as String.
     *
     * @param dbVer Database version.
     * @return String db version.
     */
    public static String getDbVersionString(int dbVer)
    {
        return DB_VER_PREF + dbVer;
    }

    /**
     * Whole-database payload for one user: a version string, the user, then the session list and
     * the metadata list, in that wire order.
     */
    public static class ImDbParcel implements Parcelable
    {
        String dbVersion;
        // for which user is this backup
        String user;

        ArrayList<ImSessionParcel> sessionParcels = new ArrayList<>();
        ArrayList<ImMetadataParcel> metaParcels = new ArrayList<>();

        public ImDbParcel()
        {
        }

        protected ImDbParcel(Parcel in)
        {
            // The position is saved because older parcels start directly with the user string;
            // when the first string lacks the version prefix the reader rewinds so that string is
            // read again as the user, and version 4 is assumed.
            int initialPosition = in.dataPosition();
            dbVersion = in.readString();

            // meaning, we actually need to reset to previous position, since first field needs to contain DB version info
            if (TextUtils.isEmpty(dbVersion) || !dbVersion.startsWith(DB_VER_PREF))
            {
                // write fallback database version for older database versions.
                in.setDataPosition(initialPosition);
                dbVersion = getDbVersionString(4);
            }

            // save db version which was imported, used when reading the messages
            sImportedDbVersion = getDbVersion(dbVersion);

            // This read must stay after the static version is set, since readTypedList below
            // builds ImParcel instances that consult sImportedDbVersion.
            user = in.readString();
            in.readTypedList(sessionParcels, ImSessionParcel.CREATOR);
            in.readTypedList(metaParcels, ImMetadataParcel.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // The version string is always written first, so parcels written by this class are
            // read back with the prefix branch rather than the rewind fallback.
            dest.writeString(dbVersion);
            dest.writeString(user);
            dest.writeTypedList(sessionParcels);
            dest.writeTypedList(metaParcels);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Parcelable.Creator<ImDbParcel> CREATOR = new Parcelable.Creator<ImDbParcel>()
        {
            @Override
            public ImDbParcel createFromParcel(Parcel in) { return new ImDbParcel(in); }

            @Override
            public ImDbParcel[] newArray(int size) { return new ImDbParcel[size]; }
        };
    }

    /**
     * One conversation with its message list; reads and writes must keep the same field order,
     * which differs from the declaration order for gcParticipants and deleted.
     */
    public static class ImSessionParcel implements Parcelable
    {
        String extId;
        int type;

        String imAddress;
        String accountId;
        long modTime;
        String displayName;
        int contactId;

        boolean deleted;

        String gcParticipants;

        ArrayList<ImParcel> messages = new ArrayList<>();

        public ImSessionParcel()
        {
        }

        protected ImSessionParcel(Parcel in)
        {
            extId = in.readString();
            type = in.readInt();

            imAddress = in.readString();
            accountId = in.readString();
            modTime = in.readLong();
            displayName = in.readString();
            contactId = in.readInt();

            gcParticipants = in.readString();

            // Booleans travel as a single byte, 1 for true and 0 for false; any non-zero byte
            // reads back as true.
            deleted = in.readByte() != 0;
            in.readTypedList(messages, ImParcel.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(extId);
            dest.writeInt(type);

            dest.writeString(imAddress);
            dest.writeString(accountId);
            dest.writeLong(modTime);
            dest.writeString(displayName);
            dest.writeInt(contactId);

            dest.writeString(gcParticipants);

            dest.writeByte(deleted ? (byte) 1 : (byte) 0);
            dest.writeTypedList(messages);
        }

        public static final Parcelable.Creator<ImSessionParcel> CREATOR = new Parcelable.Creator<ImSessionParcel>()
        {
            @Override
            public ImSessionParcel createFromParcel(Parcel in)
            {
                return new ImSessionParcel(in);
            }

            @Override
            public ImSessionParcel[] newArray(int size)
            {
                return new ImSessionParcel[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }
    }

    /**
     * One message; its field order on the wire is fixed, with remoteAddr last so that it can be
     * omitted for older versions.
     */
    public static class ImParcel implements Parcelable
    {
        long time;
        long modTime;
        String message;
        String extId;

        String serverId;
        String xmppServerId;
        String xmppThreadId;

        String syncRev;
        String remoteAddr;

        boolean read;
        boolean pending;
        boolean delivery;
        boolean deleted;
        int type;
        int error;

        public ImParcel()
        {
        }

        protected ImParcel(Parcel in)
        {
            time = in.readLong();
            modTime = in.readLong();
            message = in.readString();
            extId = in.readString();

            serverId = in.readString();
            xmppServerId = in.readString();
            xmppThreadId = in.readString();

            syncRev = in.readString();

            read = in.readByte() != 0;
            pending = in.readByte() != 0;
            delivery = in.readByte() != 0;
            deleted = in.readByte() != 0;

            type = in.readInt();
            error = in.readInt();

            // Parcels from a database below version 5 do not contain this trailing string, so
            // reading it would consume bytes of the next message; remoteAddr then stays null.
            if (sImportedDbVersion >= 5)
            {//if imported db version is under 5, remoteAddr must be null
                remoteAddr = in.readString();
            }

        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeLong(time);
            dest.writeLong(modTime);
            dest.writeString(message);
            dest.writeString(extId);

            dest.writeString(serverId);
            dest.writeString(xmppServerId);
            dest.writeString(xmppThreadId);

            dest.writeString(syncRev);

            dest.writeByte(read ? (byte) 1 : (byte) 0);
            dest.writeByte(pending ? (byte) 1 : (byte) 0);
            dest.writeByte(delivery ? (byte) 1 : (byte) 0);
            dest.writeByte(deleted ? (byte) 1 : (byte) 0);

            dest.writeInt(type);
            dest.writeInt(error);

            // remoteAddr is always written, so a parcel produced here is read back correctly only
            // when the enclosing ImDbParcel declares version 5 or higher.
            dest.writeString(remoteAddr);
        }
        public static final Parcelable.Creator<ImParcel> CREATOR = new Parcelable.Creator<ImParcel>()
        {
            @Override
            public ImParcel createFromParcel(Parcel in) { return new ImParcel(in); }

            @Override
            public ImParcel[] newArray(int size) { return new ImParcel[size]; }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }
    }

    /**
     * Name/value pair carried in the database-level metadata list, read and written as two strings
     * in the same order.
     */
    public static class ImMetadataParcel implements Parcelable
    {
        String name;
        String value;

        public ImMetadataParcel()
        {
        }

        protected ImMetadataParcel(Parcel in)
        {
            name = in.readString();
            value = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(name);
            dest.writeString(value);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Parcelable.Creator<ImMetadataParcel> CREATOR = new Parcelable.Creator<ImMetadataParcel>()
        {
            @Override
            public ImMetadataParcel createFromParcel(Parcel in) { return new ImMetadataParcel(in); }

            @Override
            public ImMetadataParcel[] newArray(int size) { return new ImMetadataParcel[size]; }
        };
    }
}
