/*
 * SQLite helper for the instant-message store. It names one database file per owner, creates the
 * message, conversation, status and meta tables along with the message indexes, and upgrades older
 * schemas step by step. After the helper is built with an owner, setupConvert starts a one-time
 * import from the previous IM database into this store through the given IImData.
 */
package com.lanvino.common.controller.im.storiodb;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.storiodb.convert.ImDbConverter;
import com.lanvino.common.controller.im.storiodb.table.ImConversationTable;
import com.lanvino.common.controller.im.storiodb.table.ImMetaTable;
import com.lanvino.common.controller.im.storiodb.table.ImStatusTable;
import com.lanvino.common.controller.im.storiodb.table.InstantMessageTable;
import com.lanvino.common.mdm.MdmSQLiteOpenHelper;

public class ImDatabase extends MdmSQLiteOpenHelper {

    public static final String DB_NAME = "messages{%s}.db";

    public static final int DB_VERSION = 3;

    private ImDbConverter mConverter;

    private String mOwner;
    private Context mContext;

    public ImDatabase(final Context context, final DatabaseErrorHandler errorHandler)
    {
        super(context, getDbName(""), null, DB_VERSION, errorHandler);
    }

    public ImDatabase(final Context context, final String owner,
                      final DatabaseErrorHandler errorHandler)
    {
        super(context, getDbName(owner), null, DB_VERSION, errorHandler);
        // mOwner and mContext are set only by this constructor, and setupConvert passes them to
        // the converter.
        mOwner = owner;
        mContext = context;
    }

    public void setupConvert(final IImData imData) {
        mConverter = new ImDbConverter(mContext, mOwner);
        mConverter.setupConvert(imData);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(InstantMessageTable.getCreateTableQuery());
        db.execSQL(ImConversationTable.getCreateTableQuery());
        db.execSQL(ImStatusTable.getCreateTableQuery());
        db.execSQL(ImMetaTable.getCreateTableQuery());
        // The indexes run after the tables are created because they are built on the message
        // table.
        for (final String index : InstantMessageTable.TABLE_INDEXES) {
            db.execSQL(index);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

        // Every pre-2 database gets the meta table, whether it moves to 2 or straight to 3.
        if (oldVersion < 2) {
            db.execSQL(ImMetaTable.getCreateTableQuery());
        }
        // A version-1 database runs both steps in order. The default of 0 gives every existing
        // message row a swiped value.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Messages ADD COLUMN swiped INTEGER DEFAULT 0");
        }

    }

    /**
     * An owner of "alice" formats to messages{alice}.db. An empty or null owner cuts the name at
     * "{" and gives messages.db.
     */
    private static String getDbName(final String sipLogin) {
        if(TextUtils.isEmpty(sipLogin)) {
            final String sNoUserDbName = DB_NAME.substring(0, DB_NAME.indexOf("{"));
            return sNoUserDbName + ".db";
        }

        return String.format(DB_NAME, sipLogin);
    }
}
