/*
 * Serves as both an HTTP logging sink and a t_2 callback. Log messages go to FileTreeBrowser's
 * service logger, and the i callback passes its argument to FileTreeBrowser.initRootTransaction.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import io.realm.t_2;

import okhttp3.logging.HttpLoggingInterceptor;

public final class FileTreeLogger implements HttpLoggingInterceptor.Logger, t_2.a_2 {
    @Override
    public final void i(t_2 realm) {
        FileTreeBrowser.initRootTransaction(realm);
    }

    @Override
    public final void log(String message) {
        FileTreeBrowser$evsatroService$2.logMessage(message);
    }
}
