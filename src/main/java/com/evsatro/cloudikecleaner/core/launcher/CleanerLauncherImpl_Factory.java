/*
 * Builds CleanerLauncherImpl objects from a LoggerWrapper provider and a ConditionManager
 * provider. create stores the providers, and each get fetches both values and passes them to
 * newInstance, which calls the constructor, so every get returns a new launcher unless the caller
 * wraps this factory in a caching provider.
 */
package com.evsatro.cloudikecleaner.core.launcher;

import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class CleanerLauncherImpl_Factory implements Provider {
  private final Provider<LoggerWrapper> loggerProvider;

  private final Provider<ConditionManager> conditionManagerProvider;

  public CleanerLauncherImpl_Factory(Provider<LoggerWrapper> loggerProvider,
      Provider<ConditionManager> conditionManagerProvider) {
    this.loggerProvider = loggerProvider;
    this.conditionManagerProvider = conditionManagerProvider;
  }

  public static CleanerLauncherImpl_Factory create(Provider<LoggerWrapper> loggerProvider,
      Provider<ConditionManager> conditionManagerProvider) {
    return new CleanerLauncherImpl_Factory(loggerProvider, conditionManagerProvider);
  }

  public static CleanerLauncherImpl newInstance(LoggerWrapper logger,
      ConditionManager conditionManager) {
    return new CleanerLauncherImpl(logger, conditionManager);
  }

  @Override
  public CleanerLauncherImpl get() {
    return newInstance(loggerProvider.get(), conditionManagerProvider.get());
  }
}
