@file:JvmName("ImProviderDbKt")

package com.lanvino.common.controller.im.roomdb

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.migration.Migration

/**
 * Existing messages receive chatType -10; NOT NULL needs the default so old rows stay valid.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages "
                + " ADD COLUMN chatType INTEGER default -10 NOT NULL")
    }
}

/**
 * Columns and constraints must match the ChatData entity exactly, or Room's schema validation
 * fails on open.
 */
val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `chats` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`type` INTEGER NOT NULL, " +
                "`participants` TEXT NOT NULL, " +
                "`accountID` TEXT NOT NULL, " +
                "`modTime` INTEGER NOT NULL, " +
                "`displayName` TEXT NOT NULL, " +
                "`deleted` INTEGER NOT NULL)")
    }
}

/**
 * Adds a NOT NULL column, so a default is required for existing rows.
 */
val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages "
                + " ADD COLUMN xmppThreadIdValid TEXT default `` NOT NULL")
    }
}
