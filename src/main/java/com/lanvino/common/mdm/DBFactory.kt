package com.lanvino.common.mdm

import android.arch.persistence.db.SupportSQLiteOpenHelper

/**
 * Supplies the SQLite open-helper factory used to create databases.
 */
interface DBFactory {
    /**
     * Implementations decide which helper factory backs every database opened through it.
     */
    val sQLiteOpenHelperFactory : SupportSQLiteOpenHelper.Factory
}
