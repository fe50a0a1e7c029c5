/*
 * Declares one non-null string key that lets list code tell items apart and match them.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.NonNull;

/**
 * A list item that knows a key unique among the items of its list.
 */
public interface IdentifiableDataItem {

    @NonNull
    String getUniqueIdentifier();
}
