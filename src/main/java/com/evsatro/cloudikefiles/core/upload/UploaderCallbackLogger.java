/*
 * Acts both as an HTTP logging sink that forwards each message to HttpClientLambda.log and as a
 * Realm transaction marking all files erroneous.
 */
package com.evsatro.cloudikefiles.core.upload;

import io.realm.Realm;

import okhttp3.logging.HttpLoggingInterceptor;

public final class UploaderCallbackLogger implements HttpLoggingInterceptor.Logger, Realm.Transaction {
  @Override public final void log(String message) {
    HttpClientLambda.log(message);
  }

  @Override public final void execute(Realm realm) {
    InternalUploader.markAllFilesErroneousAction(realm);
  }
}
