/*
 * Reconciles the photo that just finished uploading with the media item the backend returned,
 * choosing a path by looking up the backend id. If no photo has that id, the current photo row is
 * rewritten from the backend item. If another photo has it, the current photo is dropped and its
 * upload, attribute and files are folded into that photo. If the id already belongs to the current
 * photo, only the final log line runs.
 */
package com.evsatro.cloudikephotos.core.upload.repository.database.operations

import com.evsatro.cloudikephotos.core.data.dao.UploadDao
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanDaoHelper
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger

object MarkPhotoDoneOperation {

    fun mark(
        uploaderItem: UploaderItem,
        uploadedMediaItem: MediaItemDto,
        uploadDao: UploadDao,
        logger: TargetLogger
    ) {
        val existPhoto = uploadDao.getPhotoByBackendId(uploadedMediaItem.id)
        if (existPhoto == null) {
            logger.logV(
                "Updating existing currently uploaded photo with backend item.\n" +
                        "   uploader item: $uploaderItem\n" +
                        "   media item: $uploadedMediaItem"
            )
            // The local autoId and attrId are kept so the row is updated in place and stays linked
            // to its attribute; the two backend flags are set as opposites from isDeleted.
            val newPhoto = BackendScanDaoHelper.run { uploadedMediaItem.toPhotoEntity(true) }.apply {
                autoId = uploaderItem.photo.autoId
                attrId = uploaderItem.photo.attrId
                backendIsExist = !isDeleted
                backendTrashIsExist = isDeleted
            }
            uploadDao.updatePhoto(newPhoto)
            uploaderItem.photo = newPhoto

        } else if (existPhoto.autoId != uploaderItem.photo.autoId) {
            logger.logV(
                "Unexpected case occurred: received media item has backend id which is already in DB, " +
                        "but belongs to another photo (not currently uploaded).\n" +
                        "   uploader item: $uploaderItem\n" +
                        "   existing photo: $existPhoto\n" +
                        "   media item: $uploadedMediaItem"
            )
            // The existing photo's upload rows are deleted before the current upload is repointed
            // to it, so the current upload takes their place.
            uploadDao.deletePhotoMaster(uploaderItem.photo)
            uploadDao.deleteUploadByPhotoAutoId(existPhoto.autoId)
            uploaderItem.upload.photoId = existPhoto.autoId
            uploadDao.updateUpload(uploaderItem.upload)
            // This count runs after the current photo is deleted, so zero means no photo uses the
            // attribute any more; its local files then move to the existing photo's attribute.
            val photosCountByAttrId = uploadDao.getPhotoCountByAttrId(uploaderItem.attribute.autoId)
            if (photosCountByAttrId == 0) {
                logger.logV(
                    "No more photos associated with attr, deleting attribute: $uploaderItem"
                )
                uploadDao.deletePhotoAttr(uploaderItem.attribute)
                uploadDao.assignLocalFilesFromOldAttrToNew(
                    uploaderItem.attribute.autoId, existPhoto.attrId
                )
                uploadDao.reassignPhotoAttrToFile(existPhoto.attrId)
            }
            uploaderItem.photo = existPhoto
            // Throws if the existing photo's attribute row is missing; the file stays unchanged
            // when fileId is 0 or no local file with that id is found.
            uploaderItem.attribute = uploadDao.getPhotoAttrById(uploaderItem.photo.attrId)!!
            uploaderItem.file = if (uploaderItem.attribute.fileId != 0L) {
                uploadDao.getLocalFileById(uploaderItem.attribute.fileId)
                    ?: uploaderItem.file
            } else {
                uploaderItem.file
            }
        }
        logger.logV("Photo marked done: $uploaderItem")
    }
}
