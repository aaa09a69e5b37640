/*
 * Points a photo attribute at the local file the DAO now selects for it. If no file is found, it
 * deletes a photo that was never on the backend, along with its attribute and upload rows.
 */
package com.evsatro.cloudikephotos.core.upload.repository.database.operations

import com.evsatro.cloudikephotos.core.data.dao.UploadDao
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger

object ReassignAttributeToAnotherFileOperation {

    fun reassign(attribute: PhotoAttrEntity, uploadDao: UploadDao, logger: TargetLogger) {
        val newBestFile =
            uploadDao.getLocalFileOfAttrPreferableEnabledBucket(attribute.autoId)
        val photo = uploadDao.getPhotoByAttrId(attribute.autoId)
        // Nothing is written when the selected file is already the attribute's file.
        if (newBestFile != null && attribute.fileId != newBestFile.autoId) {
            logger.logV(
                "Reassigning attr to new local-file. attr: ${attribute}; local-file: ${newBestFile}"
            )
            attribute.fileId = newBestFile.autoId
            attribute.filePath = newBestFile.path
            attribute.fileLocalId = newBestFile.localId
            attribute.isBucketEnabled = newBestFile.isBucketEnabled
            uploadDao.updatePhotoAttr(attribute)

        } else if (newBestFile == null) {
            logger.logW("Can't reassign attr to new local-file (local-file entity not found). $attribute")
            // A photo with a backendId is kept even without a local file; only local-only photos
            // are deleted.
            if (photo != null && photo.backendId == null) {
                logger.logV("Deleting local-only photo: $photo; attr: $attribute; and upload entities")
                uploadDao.let {
                    it.deletePhotoMaster(photo)
                    it.deletePhotoAttr(attribute)
                    it.deleteUploadByPhotoAutoId(photo.autoId)
                }
            }
        }
    }
}
