/*
 * Creates a DownloadsRepository on each get() from a Context and a LoggerWrapper, both resolved
 * from their providers and passed to newInstance. The argument order, context then logger, is the
 * same in create, the constructor and newInstance.
 */
package com.evsatro.cloudikecleaner.repository.generic;

import android.content.Context;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class DownloadsRepository_Factory implements Provider<DownloadsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<LoggerWrapper> loggerProvider;

  public DownloadsRepository_Factory(Provider<Context> contextProvider,
      Provider<LoggerWrapper> loggerProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public DownloadsRepository get() {
    // Context is resolved before the logger; if the context provider throws, the logger is never
    // requested.
    return newInstance(contextProvider.get(), loggerProvider.get());
  }

  public static DownloadsRepository_Factory create(Provider<Context> contextProvider,
      Provider<LoggerWrapper> loggerProvider) {
    return new DownloadsRepository_Factory(contextProvider, loggerProvider);
  }

  public static DownloadsRepository newInstance(Context context, LoggerWrapper logger) {
    return new DownloadsRepository(context, logger);
  }
}
