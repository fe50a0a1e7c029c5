/*
 * An immutable pair of an event type and untyped data. The receiver switches on getType and casts
 * getData to whatever that type carries.
 */
package com.lanvino.common.uiframework.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An event a presenter sends to its screen: a type and optional data.
 */
public class PresenterEvent {

    @NonNull
    private final IPresenterEventTypeEnum mType;
    @Nullable
    private final Object mData;

    public PresenterEvent(@NonNull IPresenterEventTypeEnum type, @Nullable Object data) {
        mType = type;
        mData = data;
    }

    @NonNull
    public IPresenterEventTypeEnum getType() {
        return mType;
    }

    @Nullable
    public Object getData() {
        return mData;
    }

    @Override
    public String toString() {
        // Prints both parts for logs, using the data's own toString, or "null" when there is no
        // data.
        return "PresenterEvent{type=" + mType + ", data=" + mData + "}";
    }
}
