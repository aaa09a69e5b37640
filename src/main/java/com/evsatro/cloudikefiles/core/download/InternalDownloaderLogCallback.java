/*
 * Acts as two stateless callbacks: log() forwards each message to
 * InternalDownloaderHttpClient.logMessage, and execute() runs
 * InternalDownloader.resetItemsTransaction on the given Realm.
 */
package com.evsatro.cloudikefiles.core.download;

import io.realm.Realm;

import okhttp3.logging.HttpLoggingInterceptor;

public final class InternalDownloaderLogCallback implements Realm.Transaction, HttpLoggingInterceptor.Logger {
    /**
     * Serves as the sink for HTTP logging output.
     */
    @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
    public final void log(String message) {
        InternalDownloaderHttpClient.logMessage(message);
    }

    @Override // io.realm.Realm.Transaction
    public final void execute(Realm realm) {
        InternalDownloader.resetItemsTransaction(realm);
    }
}
