/*
 * Implements OpenHelper and j_2, and most of its methods end in throw null, which raises
 * NullPointerException. a() returns null, and c rejects every file with an IllegalStateException.
 */
package androidx.room;

import java.io.File;
import java.io.IOException;

import sqlite.DatabaseHandle;
import sqlite.OpenHelper;

public final class e0_2 implements OpenHelper, j_2 {

    public i_2 b;
    /**
     * r is set only after d(true) returns, so it marks that this first-open step has completed.
     */
    public boolean r;
    public final void d(final boolean b) {
        this.getDatabaseName();
        throw null;
    }
    public final void c(final File file) throws IOException {
        throw new IllegalStateException("copyFromAssetPath, copyFromFile and copyFromInputStream are all null!");
    }
    @Override
    public final String getDatabaseName() {
        throw null;
    }
    @Override
    public final OpenHelper a() {
        return null;
    }
    /**
     * Synchronized so two threads cannot both see r as false and run d(true) at the same time.
     */
    @Override
    public final synchronized DatabaseHandle getWritableDatabase() {
        if (!this.r) {
            this.d(true);
            this.r = true;
        }
        throw null;
    }
    @Override
    public final void setWriteAheadLoggingEnabled(final boolean b) {
        throw null;
    }
    @Override
    public final synchronized void close() {
        throw null;
    }
}
