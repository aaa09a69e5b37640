/*
 * Acts as an HTTP logger that sends messages to the Updater client's logger, and as a t_2 callback
 * that picks a static Offline or WorkerManager routine by type code.
 */
package com.evsatro.cloudikefiles.core.offline;

import io.realm.t_2;

import okhttp3.logging.HttpLoggingInterceptor;

public final class OfflineLogCallbacks implements HttpLoggingInterceptor.Logger, t_2.a_2 {
    public final int type;

    public OfflineLogCallbacks(int type) {
        this.type = type;
    }

    @Override
    public final void log(String message) {
        Updater$httpClient$2.logMessage(message);
    }

    @Override
    public final void i(t_2 realm) {
        // Code 1 restarts pending syncs; every other code resets items in an error state.
        switch (this.type) {
            case 1:
                Offline.restartPendingSyncs(realm);
                return;
            default:
                WorkerManager.resetErrorItems(realm);
                return;
        }
    }
}
