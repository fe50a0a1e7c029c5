/*
 * Process-wide SQLite store behind the analytics reports, reached through getInstance and released
 * with destroyInstance. It keeps misc values by name, activity counters for each pair of user and
 * account, and whole call records taken from an AnalyticsDO. Calls are read back in two steps:
 * first a few columns of the user's oldest calls, then each full call by id. Both readers turn
 * rows into AnalyticsDO with every value as a string. Every public method synchronizes on the one
 * instance, so its reads and writes never interleave.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the analytics data between reports: misc counters (name/value), per-user account activity
 * counters and the stored calls. All values are passed to SQLite as parameters.
 */
public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "AnalyticsDatabaseHelper";

	private static final String DB_NAME = "analytics.db";
	/**
	 * Raising this runs onUpgrade on existing databases, and onUpgrade drops every table with all
	 * stored data.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_MISC = "misc";
	private static final String TABLE_ACCOUNTS = "accounts";
	private static final String TABLE_CALLS = "calls";

	private static final String COL_ID = "id";
	private static final String COL_NAME = "name";
	private static final String COL_VALUE = "value";
	private static final String COL_USER_NAME = "userName";
	private static final String COL_ACCOUNT_ID = "accountId";
	private static final String COL_FAILED_REGS = "failedRegistrations";
	private static final String COL_INCOMING_IMS = "incomingIMs";
	private static final String COL_OUTGOING_IMS = "outgoingIMs";

	/** The call values stored, by the names the controller gives them. */
	private static final String[] CALL_COLUMNS = {
			COL_USER_NAME, COL_ACCOUNT_ID, "callStart", "callDuration", "incoming", "callSuccessful",
			"failedDialedCallReason", "numDigitsDialed", "callTransfer", "localConference",
			"maxConferenceParticipants", "videoConference", "audioInCodec", "audioOutCodec",
			"mediaEncryption", "recordedCall", "bluetoothDevice", "videoOutDevice", "videoOutCodec",
			"videoInCodec", "videoOutWidth", "videoOutHeight", "videoOutLayout", "videoInWidth",
			"videoInHeight", "videoInLayout", "poorNetworkQualityIndicated", "oneWayAudio",
			"dataNetworkType", "networkIpChange", "vqmReport"};

	/** The call values the template needs before the full call is read: which optional parts to keep. */
	private static final String[] CALL_BASIC_COLUMNS = {COL_ID, COL_ACCOUNT_ID, "videoOutCodec", "videoInCodec", "vqmReport", "bluetoothDevice"};

	/**
	 * The single instance, guarded by the class lock in getInstance and destroyInstance.
	 */
	private static AnalyticsDatabaseHelper sInstance;

	public static synchronized AnalyticsDatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context keeps the long-lived singleton from holding the caller's
			// shorter-lived context.
			sInstance = new AnalyticsDatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	public static synchronized void destroyInstance() {
		if (sInstance != null) {
			sInstance.close();
			// The next getInstance builds a new helper; a reference taken earlier still points at
			// the closed one.
			sInstance = null;
		}
	}

	private AnalyticsDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_MISC + " (" + COL_NAME + " TEXT PRIMARY KEY, " + COL_VALUE + " TEXT)");
		// The UNIQUE pair is what lets insertUserAccountIfNotExist skip an existing user and
		// account; the counters start at 0.
		db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_USER_NAME + " TEXT, " + COL_ACCOUNT_ID + " TEXT, "
				+ COL_FAILED_REGS + " INTEGER DEFAULT 0, " + COL_INCOMING_IMS + " INTEGER DEFAULT 0, "
				+ COL_OUTGOING_IMS + " INTEGER DEFAULT 0, UNIQUE(" + COL_USER_NAME + ", " + COL_ACCOUNT_ID + "))");
		// Every call column is TEXT, after the id and in CALL_COLUMNS order. A name added to that
		// array reaches an existing database only through a version bump, since onCreate runs only
		// when the database is first created.
		StringBuilder calls = new StringBuilder("CREATE TABLE " + TABLE_CALLS + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : CALL_COLUMNS) {
			calls.append(", ").append(column).append(" TEXT");
		}
		db.execSQL(calls.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is migrated: the tables are rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MISC);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
		onCreate(db);
	}

	// misc

	public synchronized void setMiscDataValue(String name, String value) {
		ContentValues values = new ContentValues();
		values.put(COL_NAME, name);
		values.put(COL_VALUE, value);
		// CONFLICT_REPLACE on the name primary key makes this an upsert, so setting a name again
		// replaces its value.
		getWritableDatabase().insertWithOnConflict(TABLE_MISC, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized String getMiscDataValue(String name) {
		// A missing name gives "" rather than null, through getValueFromDB.
		return getValueFromDB(TABLE_MISC, COL_VALUE, COL_NAME + "=?", new String[]{name});
	}

	/** A missing or non-numeric value counts as 0. */
	public synchronized void incMiscDataValue(String name) {
		long value = 0;
		try {
			// A missing name reads as "" and Long.parseLong("") throws, so the first increment
			// logs a warning and stores "1"; a stored "41" becomes "42".
			value = Long.parseLong(getMiscDataValue(name));
		} catch (NumberFormatException e) {
			Log.w(TAG, "incMiscDataValue - " + name + " was not a number");
		}
		// The read and the write run inside one synchronized call, so two increments through this
		// helper cannot overwrite each other.
		setMiscDataValue(name, String.valueOf(value + 1));
	}

	// accounts

	public synchronized void insertUserAccountIfNotExist(String accountId, String userName) {
		ContentValues values = new ContentValues();
		values.put(COL_USER_NAME, userName);
		values.put(COL_ACCOUNT_ID, accountId);
		// For an existing pair the insert is ignored and the counters keep their values.
		getWritableDatabase().insertWithOnConflict(TABLE_ACCOUNTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void deleteUserAccount(String accountId, String userName) {
		// The bound arguments are userName then accountId to match the where clause, although the
		// method takes accountId first.
		getWritableDatabase().delete(TABLE_ACCOUNTS, COL_USER_NAME + "=? AND " + COL_ACCOUNT_ID + "=?", new String[]{userName, accountId});
	}

	public synchronized List<String> getAllAccountNicknamesForUser(String userName) {
		List<String> result = new ArrayList<>();
		// Ordered by the autoincrement id, so account ids come back in the order their rows were
		// created; an unknown user gives an empty list.
		try (Cursor cursor = getReadableDatabase().query(TABLE_ACCOUNTS, new String[]{COL_ACCOUNT_ID},
				COL_USER_NAME + "=?", new String[]{userName}, null, null, COL_ID)) {
			while (cursor.moveToNext()) {
				result.add(cursor.getString(0));
			}
		}
		return result;
	}

	public synchronized AnalyticsDO getAccountDO(String accountId, String userName) {
		try (Cursor cursor = getReadableDatabase().query(TABLE_ACCOUNTS, null,
				COL_USER_NAME + "=? AND " + COL_ACCOUNT_ID + "=?", new String[]{userName, accountId}, null, null, null)) {
			// Returns null when the pair has no row; otherwise every column, counters included, as
			// strings.
			return cursor.moveToFirst() ? toDO(cursor) : null;
		}
	}

	public synchronized void incAccountFailedRegs(String accountId, String userName) {
		incAccountCounter(COL_FAILED_REGS, accountId, userName);
	}

	public synchronized void incAccountIncomingIMs(String accountId, String userName) {
		incAccountCounter(COL_INCOMING_IMS, accountId, userName);
	}

	public synchronized void incAccountOutgoingIMs(String accountId, String userName) {
		incAccountCounter(COL_OUTGOING_IMS, accountId, userName);
	}

	private void incAccountCounter(String column, String accountId, String userName) {
		// Creating the row first means the UPDATE always finds one, so the first count for a new
		// pair gives 1; the nested synchronized call re-enters the monitor the caller already
		// holds.
		insertUserAccountIfNotExist(accountId, userName);
		// The column name is concatenated and comes only from the three constants, while the user
		// and account go as bound arguments.
		getWritableDatabase().execSQL("UPDATE " + TABLE_ACCOUNTS + " SET " + column + "=" + column + "+1 WHERE "
				+ COL_USER_NAME + "=? AND " + COL_ACCOUNT_ID + "=?", new Object[]{userName, accountId});
	}

	/** Clears the activity counters of every account of the user; the accounts stay. */
	public synchronized void resetUserAccData(String userName) {
		ContentValues values = new ContentValues();
		values.put(COL_FAILED_REGS, 0);
		values.put(COL_INCOMING_IMS, 0);
		values.put(COL_OUTGOING_IMS, 0);
		// Only that user's rows change; the rows themselves and other users' counters stay.
		getWritableDatabase().update(TABLE_ACCOUNTS, values, COL_USER_NAME + "=?", new String[]{userName});
	}

	// calls

	public synchronized void insertCall(AnalyticsDO call) {
		ContentValues values = new ContentValues();
		for (String column : CALL_COLUMNS) {
			// A name the DO lacks puts null, stored as SQL NULL; names in the DO that are not in
			// CALL_COLUMNS are dropped.
			values.put(column, call.getValue(column));
		}
		getWritableDatabase().insert(TABLE_CALLS, null, values);
	}

	public synchronized void deleteAllUserCalls(String userName) {
		// Calls of other users stay; the accounts table is left alone.
		getWritableDatabase().delete(TABLE_CALLS, COL_USER_NAME + "=?", new String[]{userName});
	}

	/** The user's oldest calls first, at most maxCalls of them. */
	public synchronized ArrayList<AnalyticsDO> getCallsBasicForUser(String userName, Integer maxCalls) {
		ArrayList<AnalyticsDO> result = new ArrayList<>();
		try (Cursor cursor = getReadableDatabase().query(TABLE_CALLS, CALL_BASIC_COLUMNS, COL_USER_NAME + "=?",
				new String[]{userName}, null, null, COL_ID, String.valueOf(maxCalls))) {
			while (cursor.moveToNext()) {
				result.add(toDO(cursor));
			}
		}
		return result;
	}

	public synchronized AnalyticsDO getCallDO(String id) {
		try (Cursor cursor = getReadableDatabase().query(TABLE_CALLS, null, COL_ID + "=?", new String[]{id}, null, null, null)) {
			// Returns null for an unknown id; otherwise the DO holds the id and every call column.
			return cursor.moveToFirst() ? toDO(cursor) : null;
		}
	}

	/** The first value of the column in the rows matched; "" when no row matches (the report template writes it as is). */
	public synchronized String getValueFromDB(String table, String column, String whereClause, String[] whereArguments) {
		// The limit "1" stops at the first match; for the misc table the name is the primary key,
		// so at most one row matches anyway.
		try (Cursor cursor = getReadableDatabase().query(table, new String[]{column}, whereClause, whereArguments, null, null, null, "1")) {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} catch (RuntimeException e) {
			// Errors such as an unknown table or column are logged and also give "", the same
			// result as a missing row.
			Log.e(TAG, "getValueFromDB error - " + table + "." + column, e);
			return "";
		}
	}

	private static AnalyticsDO toDO(Cursor cursor) {
		AnalyticsDO result = new AnalyticsDO();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// getString returns the counters as decimal text and SQL NULL as null, which the
			// String overload keeps as null.
			result.setValue(cursor.getColumnName(i), cursor.getString(i));
		}
		return result;
	}
}
