/*
 * Builds the photo inspectors as a chain. The backend inspector, built from the token, the profile
 * id and the REST service, is injected into the media-node inspector. FeatureModule then hands the
 * media-node inspector to the photo cleaner.
 */
package com.evsatro.cloudikecleaner.dagger.module

import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.MediaNodeInspector
import com.evsatro.cloudikecleaner.dagger.CleanerScope
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.rest.EvsatroService
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculator
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class PhotoCleanerModule {

    @CleanerScope
    @Provides
    fun provideBackendPhotoValidator(
        @Named(SupportModule.TOKEN_KEY) token: String,
        @Named(SupportModule.USER_PROFILE_ID_KEY) userProfileId: String,
        service: EvsatroService,
        logger: LoggerWrapper,
    ): Inspector<String, Boolean> = BackendPhotoInspector(
        token,
        userProfileId,
        service,
        logger
    )

    @CleanerScope
    @Provides
    fun provideMediaNodeValidator(
        logger: LoggerWrapper,
        backendPhotoValidator: Inspector<String, Boolean>,
        checksumCalculator: ChecksumCalculator,
        @Named(SupportModule.CPU_COUNT_KEY) cpuCount: Int,
    ): Inspector<MediaNodeDto, List<LocalMediaFileDto>?> = MediaNodeInspector(
        logger,
        backendPhotoValidator,
        checksumCalculator,
        cpuCount
    )
}
