/*
 * An OpenHelper and j_2 whose constructor and every method except a() end in throw null, raising
 * NullPointerException. a() returns null, and the nested a_2 is an empty OpenCallback.
 */
package androidx.room;

import sqlite.DatabaseHandle;
import sqlite.OpenCallback;
import sqlite.OpenHelper;

public final class g_2 implements OpenHelper, j_2 {

    public static final class a_2 implements OpenCallback {
    }
    public g_2() {
        throw null;
    }
    @Override
    public final void close() {
        throw null;
    }
    @Override
    public final OpenHelper a() {
        return null;
    }
    @Override
    public final String getDatabaseName() {
        throw null;
    }
    @Override
    public final DatabaseHandle getWritableDatabase() {
        throw null;
    }
    @Override
    public final void setWriteAheadLoggingEnabled(final boolean b) {
        throw null;
    }
}
