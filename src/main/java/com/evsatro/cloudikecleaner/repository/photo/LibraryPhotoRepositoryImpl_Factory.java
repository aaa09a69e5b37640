/*
 * Provides LibraryPhotoRepositoryImpl objects. get() resolves a Context, a UriHelper and a
 * LoggerWrapper from the three held providers, in that order, and passes them to newInstance,
 * which calls the constructor. Each get() builds a new repository and resolves all three
 * dependencies again; create and newInstance are static entry points for wiring up the factory or
 * building a repository directly.
 */
package com.evsatro.cloudikecleaner.repository.photo;

import android.content.Context;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.uri.UriHelper;

import javax.inject.Provider;

public final class LibraryPhotoRepositoryImpl_Factory implements Provider<LibraryPhotoRepositoryImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<UriHelper> uriHelperProvider;

  private final Provider<LoggerWrapper> loggerProvider;

  public LibraryPhotoRepositoryImpl_Factory(Provider<Context> contextProvider,
      Provider<UriHelper> uriHelperProvider, Provider<LoggerWrapper> loggerProvider) {
    this.contextProvider = contextProvider;
    this.uriHelperProvider = uriHelperProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public LibraryPhotoRepositoryImpl get() {
    return newInstance(contextProvider.get(), uriHelperProvider.get(), loggerProvider.get());
  }

  public static LibraryPhotoRepositoryImpl_Factory create(Provider<Context> contextProvider,
      Provider<UriHelper> uriHelperProvider, Provider<LoggerWrapper> loggerProvider) {
    return new LibraryPhotoRepositoryImpl_Factory(contextProvider, uriHelperProvider, loggerProvider);
  }

  public static LibraryPhotoRepositoryImpl newInstance(Context context, UriHelper uriHelper,
      LoggerWrapper logger) {
    // No null checks are made; the three arguments go straight to the constructor in the same
    // order.
    return new LibraryPhotoRepositoryImpl(context, uriHelper, logger);
  }
}
