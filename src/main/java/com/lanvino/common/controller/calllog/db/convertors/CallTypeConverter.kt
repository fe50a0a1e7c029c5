/*
 * Maps CallType to and from its constant name; valueOf throws for unknown names, so renaming a
 * constant breaks reading older rows.
 */
package com.lanvino.common.controller.calllog.db.convertors

import android.arch.persistence.room.TypeConverter
import com.lanvino.common.controller.calllog.db.CallType

/**
 * Stores a CallType in the callType column as its constant name.
 */
class CallTypeConverter {

    @TypeConverter
    fun toCallType(value: String): CallType = CallType.valueOf(value)

    @TypeConverter
    fun fromCallType(callType: CallType): String = callType.name
}
