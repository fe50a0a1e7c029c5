/*
 * Creates and opens the SQLite file backing favorites through MdmSQLiteOpenHelper. Its one table
 * stores the five fields FavoriteDataItem maps with StorIO, and the column names here must match
 * that class's annotations.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.lanvino.common.mdm.MdmSQLiteOpenHelper;

public class FavoritesDatabase extends MdmSQLiteOpenHelper {

	public static final int SCHEMA_VERSION = 1;
	public static final String SCHEMA_NAME = "favorites.db";
	public static final String TABLE_NAME = "Favorites";
	public static final String COL_ID = "_id";
	public static final String COL_NAME = "name";
	public static final String COL_ADDRESS = "preferred_address";
	public static final String COL_ACTION = "preferred_action";
	public static final String COL_IMAGE = "image_uri";

	// DB schema version 1
	private static final String SCHEMA_TEMPLATE_V1 = "CREATE TABLE IF NOT EXISTS %s(`%s` INTEGER PRIMARY KEY UNIQUE NOT NULL, `%s` VARCHAR(100) NOT NULL, `%s` VARCHAR(100), `%s` TINYINT default '0', `%s` VARCHAR(200));";
	/**
	 * Fills the template once at class load; the five %s after the table name go in order to id,
	 * name, address, action and image columns.
	 */
	private static final String SCHEMA_DEF_V1 = String.format(SCHEMA_TEMPLATE_V1, TABLE_NAME, COL_ID, COL_NAME, COL_ADDRESS, COL_ACTION, COL_IMAGE);

	public FavoritesDatabase(@NonNull Context context, DatabaseErrorHandler errorHandler) {
		super(context, SCHEMA_NAME, null, SCHEMA_VERSION, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no database yet; IF NOT EXISTS keeps it from failing if the
		// table is already there.
		db.execSQL(SCHEMA_DEF_V1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only schema version 1 exists, so once SCHEMA_VERSION is raised, opening an older
		// database throws here.
		throw new IllegalStateException("Upgrading from v" + oldVersion + " to v" + newVersion + ". How did you get here?");
	}
}
