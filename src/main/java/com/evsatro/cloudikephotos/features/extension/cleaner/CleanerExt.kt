/*
 * Reads uploaded photos and files for the extension cleaner side panel from the Room database, in
 * pages. It also turns a local item id and media type name into a content URI.
 */
package com.evsatro.cloudikephotos.features.extension.cleaner

import android.content.ContentUris
import android.net.Uri
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerFileAndAttr
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerPhotoAndAttr

class CleanerExt {
    /**
     * Get photos for extension cleaner side panel
     */
    fun getPhotos(offset: Int, limit: Int): List<CleanerPhotoAndAttr> = PhotoManager.database(false).cleanerExtDao()
        .getPhotos(offset, limit)
    /**
     * Get files for extension cleaner side panel
     */
    fun getFiles(offset: Int, limit: Int): List<CleanerFileAndAttr> = PhotoManager.database(false).cleanerExtDao()
        .getFiles(offset, limit)

    /**
     * Appends id to the collection URI of the matching media type. A media type string with no
     * match throws NullPointerException.
     */
    fun getItemUri(id: Long, mediaType: String): Uri {
        return LocalMediaTypeContainer
            .fromEntityMediaTypeStr(mediaType)
            ?.let { ContentUris.withAppendedId(it.mediaUri, id) }
            ?: throw NullPointerException()
    }
}
