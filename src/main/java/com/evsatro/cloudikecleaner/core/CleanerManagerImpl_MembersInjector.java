/*
 * Fills the five injectable fields of a CleanerManagerImpl after it has been constructed,
 * following Dagger's MembersInjector contract. Each dependency comes from its own Provider held in
 * a field. injectMembers asks every provider for one value per call and hands it to a matching
 * static inject method, which does a plain field assignment. The static methods can also be called
 * directly to set one field without the providers.
 */
package com.evsatro.cloudikecleaner.core;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import java.util.Set;

import javax.inject.Provider;

import dagger.MembersInjector;

import kotlinx.coroutines.CoroutineScope;

public final class CleanerManagerImpl_MembersInjector implements MembersInjector<CleanerManagerImpl> {
    /**
     * Providers are kept instead of values, so each injectMembers call fetches its objects anew.
     * Whether those objects are new or shared depends on how each provider is bound.
     */
    private final Provider<ConditionManager> conditionManagerProvider;

    private final Provider<LoggerWrapper> loggerProvider;

    private final Provider<Set<Cleaner>> cleanersProvider;

    private final Provider<CleanerLauncher> launcherProvider;

    private final Provider<CoroutineScope> scopeProvider;

    public CleanerManagerImpl_MembersInjector(
            Provider<ConditionManager> conditionManagerProvider,
            Provider<LoggerWrapper> loggerProvider,
            Provider<Set<Cleaner>> cleanersProvider,
            Provider<CleanerLauncher> launcherProvider,
            Provider<CoroutineScope> scopeProvider) {
        this.conditionManagerProvider = conditionManagerProvider;
        this.loggerProvider = loggerProvider;
        this.cleanersProvider = cleanersProvider;
        this.launcherProvider = launcherProvider;
        this.scopeProvider = scopeProvider;
    }

    public static MembersInjector<CleanerManagerImpl> create(
      Provider<ConditionManager> conditionManagerProvider,
      Provider<LoggerWrapper> loggerProvider,
      Provider<Set<Cleaner>> cleanersProvider,
      Provider<CleanerLauncher> launcherProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new CleanerManagerImpl_MembersInjector(
        conditionManagerProvider,
        loggerProvider,
        cleanersProvider,
        launcherProvider,
        scopeProvider);
  }

    @Override
    public void injectMembers(CleanerManagerImpl instance) {
        CleanerManagerImpl_MembersInjector.injectConditionManager(instance, conditionManagerProvider.get());
        CleanerManagerImpl_MembersInjector.injectLogger(instance, loggerProvider.get());
        CleanerManagerImpl_MembersInjector.injectCleaners(instance, cleanersProvider.get());
        CleanerManagerImpl_MembersInjector.injectLauncher(instance, launcherProvider.get());
        injectScope(instance, scopeProvider.get());
    }

  public static void injectConditionManager(
      CleanerManagerImpl instance, ConditionManager conditionManager) {
    instance.conditionManager = conditionManager;
  }

  public static void injectLogger(CleanerManagerImpl instance, LoggerWrapper logger) {
    instance.logger = logger;
  }

  /**
   * Stores the given set reference itself, with no copy made here. An empty set is assigned as it
   * is.
   */
  public static void injectCleaners(CleanerManagerImpl instance, Set<Cleaner> cleaners) {
    instance.cleaners = cleaners;
  }

  public static void injectLauncher(CleanerManagerImpl instance, CleanerLauncher launcher) {
    instance.launcher = launcher;
  }

  public static void injectScope(CleanerManagerImpl instance, CoroutineScope scope) {
    instance.scope = scope;
  }
}
