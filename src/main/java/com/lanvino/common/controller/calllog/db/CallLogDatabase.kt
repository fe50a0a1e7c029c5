/*
 * Keeps one lazily built Room database per process, reached through get and torn down by destroy.
 * get first checks sInstance without a lock, then checks again under the companion's monitor, so
 * concurrent first calls build only one database. @Volatile makes the published instance visible
 * to threads taking the lock-free path.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import com.lanvino.common.controller.calllog.db.convertors.CallTypeConverter

@Database(entities = [CallLogEntity::class], version = 4)
@TypeConverters(CallTypeConverter::class)
abstract class CallLogDatabase : RoomDatabase() {

    abstract fun callLogDao(): CallLogDao

    companion object {
        private const val DATABASE_NAME = "calllog.db"

        @Volatile
        private var sInstance: CallLogDatabase? = null

        @JvmStatic
        fun get(context: Context): CallLogDatabase {
            sInstance?.let { return it }
            synchronized(this) {
                sInstance?.let { return it }
                // Built on the application context, so the singleton does not hold on to the
                // caller's context.
                val db = Room.databaseBuilder(context.applicationContext, CallLogDatabase::class.java, DATABASE_NAME).build()
                sInstance = db
                return db
            }
        }

        @JvmStatic
        fun destroy() {
            synchronized(this) {
                sInstance?.close()
                // Clearing after close lets the next get build a fresh database instead of handing
                // out a closed one.
                sInstance = null
            }
        }
    }
}
