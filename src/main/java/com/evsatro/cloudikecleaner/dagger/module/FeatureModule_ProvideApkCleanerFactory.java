/*
 * Builds a Cleaner for the injection graph by asking four providers for a logger, a permission
 * inspector, a condition manager and a GenericRepository, then passing them to
 * FeatureModule.provideApkCleaner. The constructor and create only store the module and the
 * providers. The lookups and the module call happen when get is called. The static
 * provideApkCleaner lets a caller that already holds the four values skip the providers and still
 * get the null check.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class FeatureModule_ProvideApkCleanerFactory
    implements
        Provider<Cleaner> {
  /**
   * Module whose provideApkCleaner method does the actual construction; this factory only forwards
   * to it.
   */
  private final FeatureModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  private final Provider<PermissionInspector> permissionInspectorProvider;

  private final Provider<ConditionManager> conditionManagerProvider;

  private final Provider<GenericRepository> repositoryProvider;

  public FeatureModule_ProvideApkCleanerFactory(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<PermissionInspector> permissionInspectorProvider,
      Provider<ConditionManager> conditionManagerProvider,
      Provider<GenericRepository> repositoryProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
    this.permissionInspectorProvider = permissionInspectorProvider;
    this.conditionManagerProvider = conditionManagerProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public Cleaner get() {
    // Providers are resolved left to right in argument order, and each call builds a new result
    // through the module; nothing is cached here, so any sharing of one Cleaner has to come from
    // outside this class.
    return provideApkCleaner(module, loggerProvider.get(), permissionInspectorProvider.get(), conditionManagerProvider.get(), repositoryProvider.get());
  }

  public static FeatureModule_ProvideApkCleanerFactory create(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<PermissionInspector> permissionInspectorProvider,
      Provider<ConditionManager> conditionManagerProvider,
      Provider<GenericRepository> repositoryProvider) {
    return new FeatureModule_ProvideApkCleanerFactory(module, loggerProvider, permissionInspectorProvider, conditionManagerProvider, repositoryProvider);
  }

  public static Cleaner provideApkCleaner(FeatureModule instance, LoggerWrapper logger,
      PermissionInspector permissionInspector, ConditionManager conditionManager,
      GenericRepository apkRepository) {
    Cleaner cleaner = instance.provideApkCleaner(logger, permissionInspector, conditionManager, apkRepository);
    // If the module method returned null this throws NullPointerException, so the fault shows up
    // at injection time rather than at the first use of the Cleaner.
    Preconditions.checkNotNullFromProvides(cleaner);
    return cleaner;
  }
}
