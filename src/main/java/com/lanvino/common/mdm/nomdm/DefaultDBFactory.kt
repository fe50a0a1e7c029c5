/*
 * Supplies the framework SQLite open-helper factory used to create databases.
 */
package com.lanvino.common.mdm.nomdm

import android.arch.persistence.db.SupportSQLiteOpenHelper
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory
import com.lanvino.common.mdm.DBFactory

class DefaultDBFactory : DBFactory {
    /**
     * The getter builds a new factory instance on every access.
     */
    override val sQLiteOpenHelperFactory: SupportSQLiteOpenHelper.Factory get() = FrameworkSQLiteOpenHelperFactory();
}
