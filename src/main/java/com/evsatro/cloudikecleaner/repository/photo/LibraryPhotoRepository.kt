/*
 * Contract for loading the photo library as a list of media nodes and for deleting a single local
 * media file, reporting a status.
 */
package com.evsatro.cloudikecleaner.repository.photo

import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus

interface LibraryPhotoRepository {
	suspend fun fetch(): List<MediaNodeDto>
	suspend fun delete(file: LocalMediaFileDto): DeleteStatus
}
