/*
 * Creates PhotoCleaner objects from five dependencies, each held behind its own Provider,
 * including a library photo repository and an inspector over media nodes. get pulls one value from
 * every provider and passes them in constructor order to newInstance, which calls the PhotoCleaner
 * constructor. create is a static shortcut for this factory's constructor.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos;

import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector;
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto;
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository;
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager;
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector;

import java.util.List;

import javax.inject.Provider;

/**
 * Uses the raw Provider type, so the interface's get yields Object. The override below returns
 * PhotoCleaner when this class is referenced directly.
 */
public final class PhotoCleaner_Factory implements Provider {
    private final Provider<LoggerWrapper> loggerProvider;

    private final Provider<PermissionInspector> permissionInspectorProvider;

    private final Provider<ConditionManager> conditionManagerProvider;

    /**
     * Supplies an Inspector typed from MediaNodeDto to a list of LocalMediaFileDto. It reaches
     * PhotoCleaner as the fourth constructor argument, named nodeValidator.
     */
    private final Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> nodeValidatorProvider;

    private final Provider<LibraryPhotoRepository> repositoryProvider;

    public PhotoCleaner_Factory(
            Provider<LoggerWrapper> loggerProvider,
            Provider<PermissionInspector> permissionInspectorProvider,
            Provider<ConditionManager> conditionManagerProvider,
            Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> nodeValidatorProvider,
            Provider<LibraryPhotoRepository> repositoryProvider) {
        this.loggerProvider = loggerProvider;
        this.permissionInspectorProvider = permissionInspectorProvider;
        this.conditionManagerProvider = conditionManagerProvider;
        this.nodeValidatorProvider = nodeValidatorProvider;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public PhotoCleaner get() {
        return PhotoCleaner_Factory.newInstance(
                loggerProvider.get(),
                permissionInspectorProvider.get(),
                conditionManagerProvider.get(),
                nodeValidatorProvider.get(),
                repositoryProvider.get());
    }

    public static PhotoCleaner_Factory create(
            Provider<LoggerWrapper> loggerProvider,
            Provider<PermissionInspector> permissionInspectorProvider,
            Provider<ConditionManager> conditionManagerProvider,
            Provider<Inspector<MediaNodeDto, List<LocalMediaFileDto>>> nodeValidatorProvider,
            Provider<LibraryPhotoRepository> repositoryProvider) {
        return new PhotoCleaner_Factory(
                loggerProvider,
                permissionInspectorProvider,
                conditionManagerProvider,
                nodeValidatorProvider,
                repositoryProvider);
    }

    /**
     * Builds a PhotoCleaner from already resolved values, without touching any provider.
     */
    public static PhotoCleaner newInstance(LoggerWrapper logger, PermissionInspector permissionInspector, ConditionManager conditionManager, Inspector<MediaNodeDto, List<LocalMediaFileDto>> nodeValidator, LibraryPhotoRepository repository) {
        return new PhotoCleaner(logger, permissionInspector, conditionManager, nodeValidator, repository);
    }
}
