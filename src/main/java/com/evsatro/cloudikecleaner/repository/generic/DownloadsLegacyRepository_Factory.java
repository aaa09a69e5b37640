/*
 * Creates DownloadsLegacyRepository instances. Each get() resolves a LoggerWrapper and passes it
 * to newInstance, which calls the constructor; nothing is cached, so two get() calls yield two
 * repositories.
 */
package com.evsatro.cloudikecleaner.repository.generic;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class DownloadsLegacyRepository_Factory implements Provider<DownloadsLegacyRepository> {
  private final Provider<LoggerWrapper> loggerProvider;

  public DownloadsLegacyRepository_Factory(Provider<LoggerWrapper> loggerProvider) {
    this.loggerProvider = loggerProvider;
  }

  @Override
  public DownloadsLegacyRepository get() {
    // The logger is resolved before construction, so if loggerProvider throws, no repository is
    // built.
    return newInstance(loggerProvider.get());
  }

  public static DownloadsLegacyRepository_Factory create(Provider<LoggerWrapper> loggerProvider) {
    return new DownloadsLegacyRepository_Factory(loggerProvider);
  }

  public static DownloadsLegacyRepository newInstance(LoggerWrapper logger) {
    return new DownloadsLegacyRepository(logger);
  }
}
