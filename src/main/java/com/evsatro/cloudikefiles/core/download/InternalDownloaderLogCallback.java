package com.evsatro.cloudikefiles.core.download;

import io.realm.t_2;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Holds no state, and both callbacks go to static methods, so all instances behave the same.
 */
public final class InternalDownloaderLogCallback implements t_2.a_2, HttpLoggingInterceptor.Logger {
    @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
    public final void log(String message) {
        InternalDownloader$httpClientWithoutLogger$2.logMessage(message);
    }

    @Override // io.realm.t_2.a_2
    public final void i(t_2 realm) {
        InternalDownloader.resetItemsTransaction(realm);
    }
}
