/*
 * Passes its constructor arguments straight to SQLiteOpenHelper. Subclasses still supply onCreate
 * and onUpgrade, and the database opens lazily on the first getReadableDatabase or
 * getWritableDatabase.
 */
package com.lanvino.common.mdm;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's own databases. With no device-management container the databases are plain
 * SQLite files in the app's private storage.
 */
public abstract class MdmSQLiteOpenHelper extends SQLiteOpenHelper {

	public MdmSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * errorHandler decides what happens when SQLite reports the file as corrupt.
	 */
	public MdmSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
							   DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}
}
