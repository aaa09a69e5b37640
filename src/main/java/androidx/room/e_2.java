/*
 * Holds one string and uses it in two ways. As a Mapper it executes the string as SQL on the given
 * DatabaseHandle and yields null; as a Realm callback it passes the string and realm to
 * FileUploader.finalizeDoneUploadingInTransactionTask.
 */
package androidx.room;

import com.evsatro.cloudikefiles.core.upload.FileUploader;

import mapping.Mapper;
import sqlite.DatabaseHandle;

public final class e_2 implements Mapper, io.realm.t_2.a_2 {

    public final String b;
    public e_2(final String value) {
        this.b = value;
    }
    @Override
    public final Object apply(final Object o) {
        final DatabaseHandle db = (DatabaseHandle)o;
        db.execute(b);
        return null;
    }
    @Override
    public final void i(final io.realm.t_2 realm) {
        FileUploader.finalizeDoneUploadingInTransactionTask(b, realm);
    }
}
