/*
 * Builds the photo Cleaner through FeatureModule.providePhotoCleaner from six inputs: a logger, a
 * permission inspector, a condition manager, an Inspector that maps a MediaNodeDto to a List of
 * LocalMediaFileDto, and a LibraryPhotoRepository. It is the only feature factory here that takes
 * a node inspector and a photo-specific repository instead of a GenericRepository. get resolves
 * all providers on every call. The static providePhotoCleaner runs the same module call and null
 * check for values the caller already holds.
 */
package com.evsatro.cloudikecleaner.dagger.module;

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner;
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector;
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto;
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector;

import java.util.List;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class FeatureModule_ProvidePhotoCleanerFactory
    implements
        Provider<Cleaner> {
  private final FeatureModule module;

  private final Provider<LoggerWrapper> loggerProvider;

  private final Provider<PermissionInspector> permissionInspectorProvider;

  private final Provider<ConditionManager> conditionManagerProvider;

  /**
   * Yields the node Inspector that the module hands to the photo Cleaner; this factory passes it
   * along and never invokes it.
   */
  private final Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> nodeValidatorProvider;

  /**
   * Typed as LibraryPhotoRepository, so a GenericRepository binding cannot satisfy this
   * dependency.
   */
  private final Provider<LibraryPhotoRepository> repositoryProvider;

  public FeatureModule_ProvidePhotoCleanerFactory(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<PermissionInspector> permissionInspectorProvider,
      Provider<ConditionManager> conditionManagerProvider,
      Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> nodeValidatorProvider,
      Provider<LibraryPhotoRepository> repositoryProvider) {
    this.module = module;
    this.loggerProvider = loggerProvider;
    this.permissionInspectorProvider = permissionInspectorProvider;
    this.conditionManagerProvider = conditionManagerProvider;
    this.nodeValidatorProvider = nodeValidatorProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public Cleaner get() {
    // Six lookups happen left to right before the module is called, so if an earlier provider
    // throws, the later ones are not asked and no Cleaner is built.
    return providePhotoCleaner(module, loggerProvider.get(), permissionInspectorProvider.get(), conditionManagerProvider.get(), nodeValidatorProvider.get(), repositoryProvider.get());
  }

  public static FeatureModule_ProvidePhotoCleanerFactory create(FeatureModule module,
      Provider<LoggerWrapper> loggerProvider,
      Provider<PermissionInspector> permissionInspectorProvider,
      Provider<ConditionManager> conditionManagerProvider,
      Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> nodeValidatorProvider,
      Provider<LibraryPhotoRepository> repositoryProvider) {
    return new FeatureModule_ProvidePhotoCleanerFactory(module, loggerProvider, permissionInspectorProvider, conditionManagerProvider, nodeValidatorProvider, repositoryProvider);
  }

  public static Cleaner providePhotoCleaner(FeatureModule instance, LoggerWrapper logger,
      PermissionInspector permissionInspector, ConditionManager conditionManager,
      Inspector<MediaNodeDto, List<LocalMediaFileDto>> nodeValidator,
      LibraryPhotoRepository repository) {
    // The argument order must match FeatureModule.providePhotoCleaner exactly; the inspector comes
    // before the repository.
    Cleaner cleaner = instance.providePhotoCleaner(logger, permissionInspector, conditionManager, nodeValidator, repository);
    // A null from the module is turned into a NullPointerException here, not returned.
    Preconditions.checkNotNullFromProvides(cleaner);
    return cleaner;
  }
}
