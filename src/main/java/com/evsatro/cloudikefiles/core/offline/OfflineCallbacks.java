/*
 * Combines an HTTP logger and a t_2 callback over one target object. log always forwards to the
 * Inspector's HTTP message logger. i uses the type code: 1 requeues a file by id, and any other
 * code forwards a file deletion to an Updater.
 */
package com.evsatro.cloudikefiles.core.offline;

import io.realm.t_2;

import okhttp3.logging.HttpLoggingInterceptor;

public final class OfflineCallbacks implements HttpLoggingInterceptor.Logger, t_2.a_2 {
    public final int type;

    public final Object target;

    public OfflineCallbacks(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void i(t_2 realm) {
        int selected = this.type;
        Object owner = this.target;
        // The target is cast according to the type: a String for code 1, an Updater otherwise. log
        // always casts it to Inspector, so an instance is built for only one of these roles.
        switch (selected) {
            case 1:
                Offline.requeueFileInTransaction((String) owner, realm);
                return;
            default:
                Updater.forwardDeleteFile((Updater) owner, realm);
                return;
        }
    }

    @Override
    public final void log(String message) {
        Inspector$httpClient$2.logHttpMessage((Inspector) this.target, message);
    }
}
