/*
 * Keeps one SQLite helper per owner, each backed by its own database file, and carries the
 * metadata, conversations and messages tables through creation and version upgrades. getInstance
 * caches helpers in a static map and, on Android N and later, first moves an existing file out of
 * device-protected storage before the helper is built. onCreate and onUpgrade hand table work to
 * the per-table classes, and onUpgrade then applies data fix-ups for older versions.
 * migrationReadImSessions and migrationWriteImDb copy conversations, their messages and metadata
 * out of one database into parcel objects and back into another, rewriting legacy rows on the way
 * in.
 */
package com.lanvino.common.controller.im.db;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.os.BuildCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ImDatabaseHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 5;
	private final static String LOG_TAG = "ImDatabaseHelper";
	/**
	 * Format pattern for the file name; the owner replaces the placeholder, so each owner gets a
	 * separate file.
	 */
	private static final String DATABASE_NAME = "IM{%s}.db";
	/**
	 * Cache of helpers keyed by owner; the default helper is stored under the null key, which
	 * HashMap allows.
	 */
	private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<String, ImDatabaseHelper>();

	/**
	 * Guards the check-then-create sequence in getInstance so two threads cannot build two helpers
	 * for the same owner.
	 */
	private static final Object mLock = new Object();

	private String mOwner = null;

	private ImDatabaseHelper(Context context, String owner) {
		super(context, getDbName(owner), null, DATABASE_VERSION);
		mOwner = owner;
	}

	public static ImDatabaseHelper getInstance(Context context) {
		return getInstance(context, null);
	}

	/**
	 * Returns the cached helper for the owner or creates one; the application context is used for
	 * both the file move and the helper, so the cached object does not keep the caller's own
	 * context.
	 */
	public static ImDatabaseHelper getInstance(Context context, String owner) {
		ImDatabaseHelper instance;
		synchronized (mLock) {
			instance = sInstances.get(owner);
			{
				if (instance == null) {
					// Move any old database from device protected
					// storage
					upgrade(context.getApplicationContext(), owner);

					instance = new ImDatabaseHelper(context.getApplicationContext(), owner);
					sInstances.put(owner, instance);
				}
			}
		}
		return instance;
	}

	@TargetApi(Build.VERSION_CODES.N)
	private static void upgrade(Context context, String owner) {
		// Below Android N there is no device-protected storage, so nothing is moved; a missing
		// file there also means nothing to move, and a failed move is only logged while the helper
		// is still created.
		if (BuildCompat.isAtLeastN()) {
			String fileName = getDbName(owner);

			Context deContext = context.getApplicationContext().createDeviceProtectedStorageContext();

			final File deDbFile = deContext.getDatabasePath(fileName);

			if (deDbFile == null)
				return;

			if (!deDbFile.exists())
				return;

			boolean moved = context.getApplicationContext().moveDatabaseFrom(deContext, fileName);
			if (!moved) {
				Log.w(LOG_TAG, "Failed to migrate database: " + fileName);
			}
		}
	}

	public static void destroyInstance() {
		destroyInstance(null);
	}

	/**
	 * Only drops the cached reference; the next getInstance call for this owner builds a new
	 * helper and repeats the storage move check.
	 */
	public static void destroyInstance(String owner) {
		ImDatabaseHelper instance = sInstances.get(owner);
		if (instance != null)
			sInstances.remove(owner);
	}

	private static String getDbName(String owner) {
		// With a null or empty owner the pattern is returned unformatted and used as the file name
		// as it stands.
		if (TextUtils.isEmpty(owner)) {
			return (DATABASE_NAME);
		} else {
			return (String.format(DATABASE_NAME, owner));
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		ImMetadataTable.onCreate(database);
		ImConversationsTable.onCreate(database);
		ImMessagesTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		ImMetadataTable.onUpgrade(database, oldVersion, newVersion);
		ImConversationsTable.onUpgrade(database, oldVersion, newVersion);
		ImMessagesTable.onUpgrade(database, oldVersion, newVersion);

		if (oldVersion < 3)
			upgradeFromVer2ToVer3(database);

		if (oldVersion < 5)
			upgradeFromVer4ToVer5(database);
	}

	/**
	 * Runs each statement on its own; a failure is logged and skipped, so later statements in the
	 * array still run.
	 */
	static void executeUpdateSqls(SQLiteDatabase database, String[] queries, String logTag, String upgradeName) {
		for (String sql : queries) {
			try {
				database.execSQL(sql);
			} catch (Exception e) {
				Log.e(logTag, upgradeName + " error while executing " + sql + ", exception: " + e.getMessage()
						+ " skipping SQL");
			}
		}
	}

	/**
	 * Rows are collected first and updated only after the cursor is closed. For example "acc_3"
	 * becomes "acc_2"; ids without the prefix are left unchanged.
	 */
	private void upgradeFromVer2ToVer3(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS ImSyncTable");

		// account ids of the form "acc_<n>" are shifted down by one
		ArrayList<Pair<Long, String>> list = new ArrayList();
		try {
			String[] projection = new String[] {
					"Id",
					"AccountId",
			};
			try (Cursor cursor = database.query("ImConversations", projection, null, null, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {

					do {
						final long id = cursor.getLong(cursor.getColumnIndex("Id"));
						String oldAccountId = cursor.getString(cursor.getColumnIndex("AccountId"));
						// A null AccountId or a non-numeric suffix throws inside the loop; the
						// outer catch logs it and stops collecting, but rows gathered before it
						// are still updated below.
						if (oldAccountId.startsWith("acc_")) {
							int accountIdAsInt = getAccountId(oldAccountId);
							--accountIdAsInt;
							String newAccountId = "acc_" + accountIdAsInt;
							list.add(new Pair<>(id, newAccountId));
						}
					} while (cursor.moveToNext());

				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error " + e.getMessage());
		}

		// One ContentValues is reused, since each put replaces the previous AccountId value.
		ContentValues values = new ContentValues();
		for (Pair<Long, String> idAccountId : list) {
			values.put("AccountId", idAccountId.second);
			String selection = "Id" + " = ?";
			String[] args = new String[] { String.valueOf(idAccountId.first) };
			database.update("ImConversations", values, selection, args);
		}
	}

	private void upgradeFromVer4ToVer5(SQLiteDatabase database) {
		final long startTimeMs = System.currentTimeMillis();
		int noOfMsgs = 0;
		int noOfConv = 0;

		// Outgoing group chat messages stored as "<remote>: <text>" get the prefix
		// moved into the remote address column
		final StringBuilder convIdsSb = new StringBuilder();
		String[] convDbFields = new String[] {
				"Id",
		};
		String convDbSelection = "MUCRoom" + " IS NOT NULL";

		try (Cursor convCursor = database.query("ImConversations", convDbFields, convDbSelection, null, null, null, null)) {
			if (convCursor != null && convCursor.moveToFirst()) {
				noOfConv = convCursor.getCount();
				convIdsSb.append("(");
				boolean bFirst = true;
				do {
					long id = convCursor.getLong(convCursor.getColumnIndex("Id"));
					if (bFirst) {
						bFirst = false;
					} else {
						convIdsSb.append(", ");
					}
					convIdsSb.append(id);
				} while (convCursor.moveToNext());
				convIdsSb.append(")");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error " + e.getMessage());
		}

		String[] msgDbFields = new String[] {
				"Id",
				"Message",
		};
		// With no group chats the list string stays empty, so the message query is skipped rather
		// than building an invalid IN clause.
		if (noOfConv != 0) {
			String msgDbSelection = "ConversationId" + " IN " + convIdsSb.toString() + " AND "
					+ "Incoming" + " = 0";  // outgoing messages only
			try (Cursor msgCursor = database.query("ImMessages", msgDbFields, msgDbSelection, null, null, null, null)) {
				if (msgCursor != null && msgCursor.moveToFirst()) {
					noOfMsgs = msgCursor.getCount();
					ContentValues values = new ContentValues();
					do {
						long id = msgCursor.getLong(msgCursor.getColumnIndex("Id"));
						String strMsg = msgCursor.getString(msgCursor.getColumnIndex("Message"));
						// Splits at the first ": ". For "bob: hi: there" RemoteAddress becomes
						// "bob" and Message "hi: there"; "note: " ends with the separator and is
						// left unchanged. A null Message throws, and the catch ends processing of
						// the remaining rows.
						if (strMsg.contains(": ") && !strMsg.endsWith(": ")) {
							int index = strMsg.indexOf(": ");
							String strRemoteAddr = strMsg.substring(0, index);
							String strMessage = strMsg.substring(index + 2);

							values.clear();
							values.put("Message", strMessage);
							values.put("RemoteAddress", strRemoteAddr);

							String msgUpselection = "Id" + " = ?";
							String[] msgUpArgs = new String[] { String.valueOf(id) };
							database.update("ImMessages", values, msgUpselection, msgUpArgs);
						}
					} while (msgCursor.moveToNext());
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "error " + e.getMessage());
			}
		}

		// noOfMsgs counts matching outgoing rows, not only the ones actually rewritten.
		Log.d(LOG_TAG, "upgradeFromVer4ToVer5 - noOfConv:" + noOfConv + " noOfMsgs:" + noOfMsgs + " time:" + (System.currentTimeMillis() - startTimeMs) + "ms");
	}

	private void closeDB() {
		SQLiteDatabase db = getReadableDatabase();
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public String getOwner() {
		return mOwner;
	}

	/**
	 * Parses what follows the four-character "acc_" prefix, so "acc_12" yields 12; throws
	 * NumberFormatException if that part is not an integer.
	 */
	private int getAccountId(String id) {
		return Integer.parseInt(id.substring(4));
	}

	/**
	 * Reads all conversations, each with its messages ordered by Time ascending, plus all metadata
	 * rows into one parcel tagged with this helper's schema version. Conversation ids are not
	 * copied; the writer assigns new ones and links messages by nesting them under their session.
	 */
	ImDbDirectSQLiteMigrationHelper.ImDbParcel migrationReadImSessions() {
		Log.d(LOG_TAG, "migrationReadImSessions - start!");
		final long startTimeMs = System.currentTimeMillis();
		ImDbDirectSQLiteMigrationHelper.ImDbParcel dbParcel = new ImDbDirectSQLiteMigrationHelper.ImDbParcel();
		dbParcel.dbVersion = ImDbDirectSQLiteMigrationHelper.getDbVersionString(DATABASE_VERSION);

		SQLiteDatabase db = getReadableDatabase();
		try (Cursor csImConv = db.query("ImConversations", null, null, null, null, null, null)) {
			if (csImConv != null && csImConv.moveToFirst()) {
				ImDbDirectSQLiteMigrationHelper.ImSessionParcel sessionParcel;

				do {
					// read the session stored in this conversation row
					sessionParcel = new ImDbDirectSQLiteMigrationHelper.ImSessionParcel();
					dbParcel.sessionParcels.add(sessionParcel);
					sessionParcel.type = csImConv.getInt(csImConv.getColumnIndex("Type"));
					sessionParcel.imAddress = csImConv.getString(csImConv.getColumnIndex("ImAddress"));
					sessionParcel.displayName = csImConv.getString(csImConv.getColumnIndex("DisplayName"));
					sessionParcel.contactId = csImConv.getInt(csImConv.getColumnIndex("ContactId"));
					sessionParcel.accountId = csImConv.getString(csImConv.getColumnIndex("AccountId"));
					sessionParcel.modTime = csImConv.getLong(csImConv.getColumnIndex("ModTime"));
					sessionParcel.extId = csImConv.getString(csImConv.getColumnIndex("ExternalId"));
					sessionParcel.gcParticipants = csImConv.getString(csImConv.getColumnIndex("MUCRoom"));
					// Deleted is read as a long and compared with 1, so any other value reads as
					// false; the message flags below follow the same rule with int reads.
					sessionParcel.deleted = csImConv.getLong(csImConv.getColumnIndex("Deleted")) == 1;

					// migrate *ImMessages* for ImSession with this csImConv
					String csImConvId = String.valueOf(
							csImConv.getLong(csImConv.getColumnIndex("Id")));
					try (Cursor csImMsg = db.query("ImMessages", null,
							"ConversationId" + " = ?", new String[] { csImConvId },
							null, null, "Time" + " ASC")) {

						if (csImMsg != null && csImMsg.moveToFirst()) {

							ImDbDirectSQLiteMigrationHelper.ImParcel parcel;

							do {
								// create new msg parcel
								parcel = new ImDbDirectSQLiteMigrationHelper.ImParcel();
								sessionParcel.messages.add(parcel);

								// The raw Incoming value is kept as the message type; the writer
								// puts it back unchanged and treats 0 as outgoing.
								parcel.type = csImMsg.getInt(csImMsg.getColumnIndex("Incoming"));
								parcel.read = csImMsg.getInt(csImMsg.getColumnIndex("Read")) == 1;
								parcel.time = csImMsg.getLong(csImMsg.getColumnIndex("Time"));
								parcel.modTime = csImMsg.getLong(csImMsg.getColumnIndex("ModTime"));
								parcel.message = csImMsg.getString(csImMsg.getColumnIndex("Message"));
								parcel.extId = csImMsg.getString(csImMsg.getColumnIndex("ExternalId"));
								parcel.pending = csImMsg.getInt(csImMsg.getColumnIndex("Pending")) == 1;
								parcel.delivery = csImMsg.getInt(csImMsg.getColumnIndex("Delivery")) == 1;
								parcel.deleted = csImMsg.getInt(csImMsg.getColumnIndex("Deleted")) == 1;
								parcel.error = csImMsg.getInt(csImMsg.getColumnIndex("Error"));
								parcel.xmppServerId = csImMsg.getString(csImMsg.getColumnIndex("ServerId"));
								parcel.xmppThreadId = csImMsg.getString(csImMsg.getColumnIndex("XmppThreadId"));
								parcel.syncRev = csImMsg.getString(csImMsg.getColumnIndex("SyncRev"));
								parcel.remoteAddr = csImMsg.getString(csImMsg.getColumnIndex("RemoteAddress"));

							} while (csImMsg.moveToNext());
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "error " + e.getMessage());
					}
				} while (csImConv.moveToNext());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error " + e.getMessage());
		}

		// ImMetadata will migrate as well
		try (Cursor csImMeta = db.query("ImMetadata", null, null, null, null, null, null)) {
			if (csImMeta != null && csImMeta.moveToFirst()) {
				ImDbDirectSQLiteMigrationHelper.ImMetadataParcel meta;
				do {
					meta = new ImDbDirectSQLiteMigrationHelper.ImMetadataParcel();
					dbParcel.metaParcels.add(meta);
					meta.name = csImMeta.getString(csImMeta.getColumnIndex("Name"));
					meta.value = csImMeta.getString(csImMeta.getColumnIndex("Value"));
				} while (csImMeta.moveToNext());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error " + e.getMessage());
		}

		Log.d(LOG_TAG, "migrationReadImSessions - end! time(ms): " + (System.currentTimeMillis() - startTimeMs));
		return dbParcel;
	}

	/**
	 * Returns false only for a missing parcel or lists; otherwise true once every session and
	 * metadata row has been walked. SQLiteDatabase.insert reports failures by returning -1 instead
	 * of throwing, and those results are not checked here.
	 */
	boolean migrationWriteImDb(@Nullable Context context, ImDbDirectSQLiteMigrationHelper.ImDbParcel dbParcel) {
		if (dbParcel == null || dbParcel.sessionParcels == null || dbParcel.metaParcels == null) {
			Log.w(LOG_TAG, "migrationWriteImDb - invalid params, abort migration for user: " + mOwner);
			return false;
		}

		Log.d(LOG_TAG, "migrationWriteImDb - start! No. of sessions for import: " + dbParcel.sessionParcels.size());
		final long startTimeMs = System.currentTimeMillis();
		int totalMsgs = 0;
		long convoId;

		SQLiteDatabase db = getWritableDatabase();
		// The version recorded by the reading side decides which legacy rewrites apply to this
		// data.
		final int dbVersion = ImDbDirectSQLiteMigrationHelper.getDbVersion(dbParcel.dbVersion);
		final boolean isSmsEnabled = ImpsUtils.isSmsEnabled();
		// Without a context the English text is used for matching, so localized placeholder values
		// will not match.
		final String notAddedParticipants = context == null ? "No participants" : context.getString(R.string.tNoParticipants);

		for (ImDbDirectSQLiteMigrationHelper.ImSessionParcel sesParcel : dbParcel.sessionParcels) {
			// SMS sessions are dropped entirely, including their messages, when SMS is disabled on
			// this device.
			if (!isSmsEnabled && sesParcel.type == ImSession.ESessionType.eSMS.ordinal())
				continue;

			// skip group chats from older databases that have no added participants
			if (dbVersion < 5 && notAddedParticipants.equals(sesParcel.gcParticipants)) {
				continue;
			}

			ContentValues conv_values = new ContentValues();
			conv_values.put("Type", sesParcel.type);
			conv_values.put("ImAddress", sesParcel.imAddress);
			conv_values.put("DisplayName", sesParcel.displayName);
			conv_values.put("ContactId", sesParcel.contactId);
			conv_values.put("AccountId", sesParcel.accountId);
			conv_values.put("ModTime", sesParcel.modTime);
			conv_values.put("ExternalId", sesParcel.extId);
			conv_values.put("MUCRoom", sesParcel.gcParticipants);
			conv_values.put("Deleted", sesParcel.deleted ? 1 : 0);
			// The new row id links the inserted messages below to this conversation.
			convoId = db.insert("ImConversations", null, conv_values);

			totalMsgs += sesParcel.messages.size();

			if (sesParcel.messages != null && !sesParcel.messages.isEmpty()) {
				for (ImDbDirectSQLiteMigrationHelper.ImParcel msg : sesParcel.messages) {
					String message = msg.message;
					// Every imported address goes through ImpsUtils.removeDomainFromAddress, but
					// an address taken from a legacy message prefix below replaces it without that
					// step.
					String remoteAddr = ImpsUtils.removeDomainFromAddress(msg.remoteAddr);
					// Data from a pre-5 database still has the old "<remote>: <text>" format for
					// outgoing group chat messages. It is rewritten here as each message is imported,
					// because onUpgrade does not run on rows inserted at the current version.
					if (dbVersion < 5 && sesParcel.gcParticipants != null && msg.type == 0 && message != null
							&& message.contains(": ") && !message.endsWith(": ")) {
						int index = message.indexOf(": ");
						remoteAddr = message.substring(0, index);
						message = message.substring(index + 2);
					}
					ContentValues msg_values = new ContentValues();
					msg_values.put("Incoming", msg.type);
					msg_values.put("Read", msg.read ? 1 : 0);
					msg_values.put("Time", msg.time);
					msg_values.put("ModTime", msg.modTime);
					msg_values.put("Message", message);
					msg_values.put("ExternalId", msg.extId);
					msg_values.put("Pending", msg.pending ? 1 : 0);
					msg_values.put("Delivery", msg.delivery ? 1 : 0);
					msg_values.put("Deleted", msg.deleted ? 1 : 0);
					msg_values.put("Error", msg.error);
					msg_values.put("ServerId", msg.xmppServerId);
					msg_values.put("XmppThreadId", msg.xmppThreadId);
					msg_values.put("SyncRev", msg.syncRev);
					msg_values.put("RemoteAddress", remoteAddr);
					msg_values.put("ConversationId", convoId);
					db.insert("ImMessages", null, msg_values);
				}
			}
		}

		// Metadata rows are inserted after all conversations, as plain name and value pairs.
		if (dbParcel.metaParcels != null && !dbParcel.metaParcels.isEmpty()) {
			for (ImDbDirectSQLiteMigrationHelper.ImMetadataParcel meta : dbParcel.metaParcels) {
				ContentValues meta_values = new ContentValues();
				meta_values.put("Name", meta.name);
				meta_values.put("Value", meta.value);
				db.insert("ImMetadata", null, meta_values);
			}
		}


		Log.d(LOG_TAG, "migrationWriteImDb - end! time(ms): "
				+ (System.currentTimeMillis() - startTimeMs) + ", total msgs: " + totalMsgs);
		return true;
	}


}
