/*
 * Supplies a CleanerLauncher by resolving a logger and a condition manager from their providers
 * and handing them to FeatureModule.provideCleanerLauncher. Unlike the cleaner factories, it needs
 * no permission inspector or repository. The static provideCleanerLauncher does the same work for
 * callers that already hold both values.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class FeatureModule_ProvideCleanerLauncherFactory implements Provider<CleanerLauncher> {
  private final FeatureModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  private final Provider<ConditionManager> conditionManagerProvider;

  public FeatureModule_ProvideCleanerLauncherFactory(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<ConditionManager> conditionManagerProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
    this.conditionManagerProvider = conditionManagerProvider;
  }

  @Override
  public CleanerLauncher get() {
    // The logger is resolved before the condition manager, and nothing is kept between calls, so a
    // second get asks both providers and the module again.
    return provideCleanerLauncher(module, loggerProvider.get(), conditionManagerProvider.get());
  }

  public static FeatureModule_ProvideCleanerLauncherFactory create(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<ConditionManager> conditionManagerProvider) {
    return new FeatureModule_ProvideCleanerLauncherFactory(module, loggerProvider, conditionManagerProvider);
  }

  public static CleanerLauncher provideCleanerLauncher(FeatureModule instance, LoggerWrapper logger,
      ConditionManager conditionManager) {
    CleanerLauncher launcher = instance.provideCleanerLauncher(logger, conditionManager);
    // A null launcher from the module ends in a NullPointerException here instead of being handed
    // to the consumer.
    Preconditions.checkNotNullFromProvides(launcher);
    return launcher;
  }
}
