/*
 * Supplies ThumbnailRepository instances. get() pulls a LoggerWrapper from loggerProvider and
 * hands it to newInstance, which constructs the repository. create and newInstance are static, so
 * callers can wire up the factory or build a repository directly.
 */
package com.evsatro.cloudikecleaner.repository.generic;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class ThumbnailRepository_Factory implements Provider<ThumbnailRepository> {
  private final Provider<LoggerWrapper> loggerProvider;

  public ThumbnailRepository_Factory(Provider<LoggerWrapper> loggerProvider) {
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ThumbnailRepository get() {
    return newInstance(loggerProvider.get());
  }

  public static ThumbnailRepository_Factory create(Provider<LoggerWrapper> loggerProvider) {
    return new ThumbnailRepository_Factory(loggerProvider);
  }

  public static ThumbnailRepository newInstance(LoggerWrapper logger) {
    return new ThumbnailRepository(logger);
  }
}
