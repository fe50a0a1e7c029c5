/*
 * Single entry point for StorIO SQLite builders. It returns a fresh DefaultStorIOSQLite builder on
 * each call and adds no configuration of its own.
 */
package com.lanvino.common.util.sqlite;

import android.support.annotation.NonNull;

import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite;

/**
 * Builds the application's StorIO SQLite engines: StorIO's own implementation.
 */
public final class CpcStorIOSQLite {

    private CpcStorIOSQLite() {
    }

    @NonNull
    public static DefaultStorIOSQLite.Builder builder() {
        return DefaultStorIOSQLite.builder();
    }
}
