/*
 * Supplies the repositories the cleaners read from: three generic ones told apart by Named keys,
 * and the library photo repository bound to its own interface type. Each provider is CleanerScope,
 * so one instance per component is shared by every consumer. The download repository's
 * implementation is chosen by the running Android version.
 */
package com.evsatro.cloudikecleaner.dagger.module

import android.content.Context
import android.os.Build
import com.evsatro.cloudikecleaner.dagger.CleanerScope
import com.evsatro.cloudikecleaner.repository.generic.ApkRepository
import com.evsatro.cloudikecleaner.repository.generic.DownloadsLegacyRepository
import com.evsatro.cloudikecleaner.repository.generic.DownloadsRepository
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository
import com.evsatro.cloudikecleaner.repository.generic.ThumbnailRepository
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepositoryImpl
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.uri.UriHelper
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class RepositoryModule {

    @CleanerScope
    @Provides
    @Named(APK_REPOSITORY_KEY)
    fun provideApkRepository(logger: LoggerWrapper): GenericRepository =
        ApkRepository(logger)

    @CleanerScope
    @Provides
    @Named(DOWNLOAD_REPOSITORY_KEY)
    fun provideDownloadRepository(
        context: Context,
        logger: LoggerWrapper,
    ): GenericRepository =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            DownloadsRepository(context, logger)
        else
            DownloadsLegacyRepository(logger)

    @CleanerScope
    @Provides
    fun provideLibraryPhotoRepository(
        context: Context,
        uriHelper: UriHelper,
        logger: LoggerWrapper,
    ): LibraryPhotoRepository = LibraryPhotoRepositoryImpl(
        context,
        uriHelper,
        logger
    )

    @CleanerScope
    @Provides
    @Named(THUMBNAIL_REPOSITORY_KEY)
    fun provideThumbnailRepository(logger: LoggerWrapper): GenericRepository =
        ThumbnailRepository(logger)

    /**
     * These keys pair the providers here with the Named parameters in FeatureModule; both sides
     * must reference the same constant.
     */
    companion object {
        const val APK_REPOSITORY_KEY = "APK_REPOSITORY_KEY"
        const val DOWNLOAD_REPOSITORY_KEY = "DOWNLOAD_REPOSITORY_KEY"
        const val THUMBNAIL_REPOSITORY_KEY = "THUMBNAIL_REPOSITORY_KEY"
    }
}
