/*
 * Builds a new ApkRepository on each get(), using a logger pulled from loggerProvider. newInstance
 * is the single place the constructor is called, and create builds the factory from the logger
 * provider.
 */
package com.evsatro.cloudikecleaner.repository.generic;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class ApkRepository_Factory implements Provider<ApkRepository> {
  private final Provider<LoggerWrapper> loggerProvider;

  public ApkRepository_Factory(Provider<LoggerWrapper> loggerProvider) {
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ApkRepository get() {
    return newInstance(loggerProvider.get());
  }

  public static ApkRepository_Factory create(Provider<LoggerWrapper> loggerProvider) {
    return new ApkRepository_Factory(loggerProvider);
  }

  public static ApkRepository newInstance(LoggerWrapper logger) {
    return new ApkRepository(logger);
  }
}
