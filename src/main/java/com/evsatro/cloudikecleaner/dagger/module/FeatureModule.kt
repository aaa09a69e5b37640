/*
 * Wires the four cleaners and the launcher into the graph. Three cleaners differ only in which
 * Named GenericRepository they receive. The photo cleaner instead gets the media-node inspector
 * from PhotoCleanerModule and the library photo repository. Each IntoSet provider adds its cleaner
 * to the Set<Cleaner> that CleanerComponent exposes. Every provider here is CleanerScope, so each
 * cleaner and the launcher is built once per component and shares the single logger, permission
 * inspector and condition manager bound in ToolModule.
 */
package com.evsatro.cloudikecleaner.dagger.module

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.generic.ApkCleaner
import com.evsatro.cloudikecleaner.core.cleaner.generic.DownloadCleaner
import com.evsatro.cloudikecleaner.core.cleaner.generic.ThumbnailCleaner
import com.evsatro.cloudikecleaner.core.cleaner.photos.PhotoCleaner
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncher
import com.evsatro.cloudikecleaner.core.launcher.CleanerLauncherImpl
import com.evsatro.cloudikecleaner.dagger.CleanerScope
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import javax.inject.Named

@Module
class FeatureModule {

    @CleanerScope
    @Provides
    @IntoSet
    fun provideApkCleaner(
        logger: LoggerWrapper,
        permissionInspector: PermissionInspector,
        conditionManager: ConditionManager,
        @Named(RepositoryModule.APK_REPOSITORY_KEY) repository: GenericRepository,
    ): Cleaner = ApkCleaner(
        logger,
        permissionInspector,
        conditionManager,
        repository
    )

    /**
     * The launcher is not part of the cleaner set; it receives cleaners later as the list passed
     * to analyze.
     */
    @CleanerScope
    @Provides
    fun provideCleanerLauncher(
        logger: LoggerWrapper,
        conditionManager: ConditionManager,
    ): CleanerLauncher = CleanerLauncherImpl(
        logger,
        conditionManager,
    )

    @CleanerScope
    @Provides
    @IntoSet
    fun provideDownloadCleaner(
        logger: LoggerWrapper,
        permissionInspector: PermissionInspector,
        conditionManager: ConditionManager,
        @Named(RepositoryModule.DOWNLOAD_REPOSITORY_KEY) repository: GenericRepository,
    ): Cleaner = DownloadCleaner(
        logger,
        permissionInspector,
        conditionManager,
        repository
    )

    @CleanerScope
    @Provides
    @IntoSet
    fun providePhotoCleaner(
        logger: LoggerWrapper,
        permissionInspector: PermissionInspector,
        conditionManager: ConditionManager,
        nodeValidator: @JvmSuppressWildcards Inspector<MediaNodeDto, List<LocalMediaFileDto>?>,
        repository: LibraryPhotoRepository,
    ): Cleaner = PhotoCleaner(
        logger,
        permissionInspector,
        conditionManager,
        nodeValidator,
        repository
    )

    @CleanerScope
    @Provides
    @IntoSet
    fun provideThumbnailCleaner(
        logger: LoggerWrapper,
        permissionInspector: PermissionInspector,
        conditionManager: ConditionManager,
        @Named(RepositoryModule.THUMBNAIL_REPOSITORY_KEY) repository: GenericRepository,
    ): Cleaner = ThumbnailCleaner(
        logger,
        permissionInspector,
        conditionManager,
        repository
    )
}
