/*
 * Supplies a Cleaner through FeatureModule.provideThumbnailCleaner, using providers for a logger,
 * a permission inspector, a condition manager and a GenericRepository. Its shape is the same as
 * the apk and download cleaner factories; which repository it receives depends only on the binding
 * behind repositoryProvider. Every get call resolves the four providers and asks the module for a
 * new result. The static helper applies the same null check to values the caller already has.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class FeatureModule_ProvideThumbnailCleanerFactory
    implements
        Provider<Cleaner> {
  private final FeatureModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  private final Provider<PermissionInspector> permissionInspectorProvider;

  private final Provider<ConditionManager> conditionManagerProvider;

  /**
   * Same GenericRepository type as the other cleaner factories use, so the graph's binding, not
   * this class, decides which repository arrives here.
   */
  private final Provider<GenericRepository> repositoryProvider;

  public FeatureModule_ProvideThumbnailCleanerFactory(FeatureModule module,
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
    // Lookups run in parameter order and the module is called on every get; no Cleaner is held
    // between calls.
    return provideThumbnailCleaner(module, loggerProvider.get(), permissionInspectorProvider.get(), conditionManagerProvider.get(), repositoryProvider.get());
  }

  public static FeatureModule_ProvideThumbnailCleanerFactory create(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<PermissionInspector> permissionInspectorProvider,
      Provider<ConditionManager> conditionManagerProvider,
      Provider<GenericRepository> repositoryProvider) {
    return new FeatureModule_ProvideThumbnailCleanerFactory(module, loggerProvider, permissionInspectorProvider, conditionManagerProvider, repositoryProvider);
  }

  /**
   * The name thumbnailRepository is only a label; the value is passed on unchanged and unchecked.
   */
  public static Cleaner provideThumbnailCleaner(FeatureModule instance, LoggerWrapper logger,
      PermissionInspector permissionInspector, ConditionManager conditionManager,
      GenericRepository thumbnailRepository) {
    Cleaner cleaner = instance.provideThumbnailCleaner(logger, permissionInspector, conditionManager, thumbnailRepository);
    // Throws NullPointerException if provideThumbnailCleaner returned null.
    Preconditions.checkNotNullFromProvides(cleaner);
    return cleaner;
  }
}
