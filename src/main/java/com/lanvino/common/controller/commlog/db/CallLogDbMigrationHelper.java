/*
 * One-shot reader for the old call log store. migrateCallLogRead opens the old SQLite file
 * read-only, turns each row into a CallLogParcel through its Cursor constructor, and returns them
 * all in one list. CallLogParcel is Parcelable, so the rows can travel in an Intent or Bundle; its
 * Parcel constructor and writeToParcel must list the fields in the same order. Nothing is written
 * back, so the old file is left unchanged.
 */
package com.lanvino.common.controller.commlog.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.util.Log;

import java.util.ArrayList;

/**
 * Reads the call logs of the communication log database the app kept before the Room call log
 * ("camm_logs_6.db", table "calllogs", one column per field of {@link CallLogParcel}).
 */
public class CallLogDbMigrationHelper {
    private static final String TAG = "CallLogDbMigrationHelper";
    private static final String DATABASE_NAME = "camm_logs_6.db";
    private static final String TABLE_NAME = "calllogs";

    /** Every call log row of the old database, oldest first. */
    public static ArrayList<CallLogParcel> migrateCallLogRead(Context context) {
        ArrayList<CallLogParcel> result = new ArrayList<>();
        // Opening throws SQLiteException when the file is missing or cannot be opened. That
        // exception reaches the caller and no list is returned.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // A null column list selects every column. The cursor is closed by try-with-resources
        // before the finally block closes the database, and the database is closed even when the
        // query or a row throws.
        try (Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, "dtime ASC")) {
            while (cursor.moveToNext()) {
                // The whole table is loaded into memory at once. An empty table gives an empty
                // list, not null.
                result.add(new CallLogParcel(cursor));
            }
        } finally {
            db.close();
        }
        Log.d(TAG, "Read " + result.size() + " call logs");
        return result;
    }

    /** One call log row of the old database, as it travels between apps in a Parcel. */
    public static class CallLogParcel implements Parcelable {
        /**
         * Public mutable fields named after the old table's columns; dtime is also the column the
         * read sorts by.
         */
        public String number;
        public String name;
        public String remoteName;
        public int callStatus;
        public long dtime;
        public int duration;
        public int newLog;
        public String user;
        public String account;
        public String accUsername;
        public String accDomain;
        public String remoteAccHost;
        public String recordingFile;
        public String forwardedTo;

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent. One
         * missing column therefore fails the whole read instead of leaving a single field unset.
         */
        CallLogParcel(Cursor cursor) {
            number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            remoteName = cursor.getString(cursor.getColumnIndexOrThrow("remoteName"));
            callStatus = cursor.getInt(cursor.getColumnIndexOrThrow("callStatus"));
            dtime = cursor.getLong(cursor.getColumnIndexOrThrow("dtime"));
            duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
            newLog = cursor.getInt(cursor.getColumnIndexOrThrow("newLog"));
            user = cursor.getString(cursor.getColumnIndexOrThrow("user"));
            account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
            accUsername = cursor.getString(cursor.getColumnIndexOrThrow("accUsername"));
            accDomain = cursor.getString(cursor.getColumnIndexOrThrow("accDomain"));
            remoteAccHost = cursor.getString(cursor.getColumnIndexOrThrow("remoteAccHost"));
            recordingFile = cursor.getString(cursor.getColumnIndexOrThrow("recordingFile"));
            forwardedTo = cursor.getString(cursor.getColumnIndexOrThrow("forwardedTo"));
        }

        /** Fields are read in the order writeToParcel writes them. */
        CallLogParcel(Parcel in) {
            number = in.readString();
            name = in.readString();
            remoteName = in.readString();
            callStatus = in.readInt();
            dtime = in.readLong();
            duration = in.readInt();
            newLog = in.readInt();
            user = in.readString();
            account = in.readString();
            accUsername = in.readString();
            accDomain = in.readString();
            remoteAccHost = in.readString();
            recordingFile = in.readString();
            forwardedTo = in.readString();
        }

        /**
         * A field added here must be added at the same position in the Parcel constructor;
         * otherwise every later field is read from the wrong place.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(number);
            dest.writeString(name);
            dest.writeString(remoteName);
            dest.writeInt(callStatus);
            dest.writeLong(dtime);
            dest.writeInt(duration);
            dest.writeInt(newLog);
            dest.writeString(user);
            dest.writeString(account);
            dest.writeString(accUsername);
            dest.writeString(accDomain);
            dest.writeString(remoteAccHost);
            dest.writeString(recordingFile);
            dest.writeString(forwardedTo);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds no file descriptors.
            return 0;
        }

        /**
         * Parcelable classes need this public static CREATOR so Android can rebuild them from a
         * Parcel; newArray backs arrays of them.
         */
        public static final Creator<CallLogParcel> CREATOR = new Creator<CallLogParcel>() {
            @Override
            public CallLogParcel createFromParcel(Parcel in) {
                return new CallLogParcel(in);
            }

            @Override
            public CallLogParcel[] newArray(int size) {
                return new CallLogParcel[size];
            }
        };
    }
}
