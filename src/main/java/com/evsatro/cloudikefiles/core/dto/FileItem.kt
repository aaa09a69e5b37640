/*
 * Models one remote file or folder as an immutable value that can be passed through a Parcel or
 * Java serialization. It merges server metadata with the local Realm records for listing, upload,
 * download, offline copy and cache. The Realm-backed buildItem looks up every record by remote
 * path. It takes the operation from FileManager.operations, or else builds one from a pending
 * download or upload record, and hands everything to the private buildItem, which fills each field
 * from the first source that has it. The fromXxx helpers start from one source, or copy an
 * existing item and layer one record onto it.
 */
package com.evsatro.cloudikefiles.core.dto

import android.os.Parcel
import android.os.Parcelable
import android.webkit.MimeTypeMap
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.util.excludeJwt
import com.evsatro.cloudikefiles.util.mutuallyExclusiveNull
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.io.Serializable

/**
 * equals and hashCode below are written out by hand but cover every constructor field, so two
 * items are equal only if their operation and cachePath match as well.
 */
data class FileItem(
    val path: String = "",
    val name: String = "",
    val isDirectory: Boolean = false,
    val iconType: IconType = IconType.UNKNOWN,
    val thumbSmallUrl: String? = null,
    val thumbMediumUrl: String? = null,
    val previewUrl: String? = null,
    val size: Long = 0,
    val createdAt: Long = 0,
    val modifiedAt: Long = 0,
    internal val version: Long = 0,
    val offlineStatus: OfflineStatus = OfflineStatus.UNAVAILABLE,
    val localPath: String? = null,
    val publicHash: String? = null,
    val publicHashCreatedAt: Long = 0,
    val mimeType: String? = null,
    val operation: OperationBase? = null,
    val cachePath: String? = null,
) : Serializable, Parcelable {

    /**
     * FileOfflineModel statuses are folded into these four values. A SYNC_ERROR copy still counts
     * as AVAILABLE, while DELETE_REQUIRED and DELETING count as UNAVAILABLE.
     */
    enum class OfflineStatus {
        UNAVAILABLE,
        PROCESSING,
        AVAILABLE,
        ERROR
    }

    /**
     * Returns 0 because writeToParcel writes only strings, ints, longs and a Serializable, with no
     * file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * The write order must match Creator.createFromParcel exactly, since the reader pulls values
     * by position. Enums are written by name so the reader can rebuild them with valueOf, and the
     * Boolean is written as 1 or 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(path)
        out.writeString(name)
        out.writeInt(if (isDirectory) 1 else 0)
        out.writeString(iconType.name)
        out.writeString(thumbSmallUrl)
        out.writeString(thumbMediumUrl)
        out.writeString(previewUrl)
        out.writeLong(size)
        out.writeLong(createdAt)
        out.writeLong(modifiedAt)
        out.writeLong(version)
        out.writeString(offlineStatus.name)
        out.writeString(localPath)
        out.writeString(publicHash)
        out.writeLong(publicHashCreatedAt)
        out.writeString(mimeType)
        out.writeSerializable(operation)
        out.writeString(cachePath)
    }

    /**
     * The key is the string stored in server metadata and in FileItemModel.iconType. Extension
     * lookup is an exact, case-sensitive list match, so "xlsx" gives SPREADSHEET_OFFICE but "XLSX"
     * gives UNKNOWN. Types with an empty list can only be reached through their key.
     */
    enum class IconType(val key: String, val extensions: List<String>) {
        UNKNOWN("unknown", emptyList()),
        FOLDER("folder", emptyList()),
        IMAGE("image", listOf("jpg", "png", "gif")),
        EBOOK("ebook", listOf("ebook")),
        EBOOK_ADOBE("ebook_adobe", listOf("pdf")),
        ARCHIVE("archive", listOf("zip", "rar", "7z")),
        AUDIO("audio", listOf("mp3", "wma")),
        APPLICATION("application", listOf("exe", "apk")),
        VIDEO("video", listOf("mp4", "mkv", "avi")),
        SPREADSHEET("spreadsheet", emptyList()),
        SPREADSHEET_OFFICE("spreadsheet_office", listOf("xls", "xlsx")),
        DOCUMENT("document", emptyList()),
        DOCUMENT_OFFICE("document_office", listOf("doc", "docx")),
        DOCUMENT_TEXT("document_text", listOf("txt")),
        PRESENTATION("presentation", emptyList()),
        PRESENTATION_OFFICE("presentation_office", listOf("ppt", "pptx")),
        BINARY("binary", listOf("bin"));

        companion object {
            /**
             * Scans values() in declaration order. Both null and an unmatched key fall through to
             * UNKNOWN.
             */
            fun fromKey(key: String?): IconType {
                if (key == null) return UNKNOWN
                values().forEach {
                    if (it.key == key) return@fromKey it
                }
                return UNKNOWN
            }

            /**
             * Returns null only for null input. An unrecognised non-null key still yields UNKNOWN,
             * so in an elvis chain the next fallback runs only when the source value itself is
             * missing. For example, a metadata key "foo" stops the chain at UNKNOWN and the file
             * extension is never tried.
             */
            fun fromKeyOrNull(key: String?): IconType? {
                return if (key == null) null else fromKey(key)
            }

            /**
             * Returns the first type whose list contains the extension. No extension appears in
             * two lists, so declaration order does not change the result.
             */
            fun fromExtension(extension: String?): IconType {
                if (extension == null) return UNKNOWN
                values().forEach {
                    if (it.extensions.contains(extension)) return@fromExtension it
                }
                return UNKNOWN
            }

            /**
             * Same null-only contract as fromKeyOrNull: an unknown extension gives UNKNOWN, not
             * null.
             */
            fun fromExtensionOrNull(extension: String?): IconType? {
                return if (extension == null) null else fromExtension(extension)
            }

            /**
             * Goes from MIME type to extension through the platform map, then to an icon.
             * "application/pdf" maps to "pdf" and then EBOOK_ADOBE. A MIME type the map does not
             * know gives a null extension and ends as UNKNOWN.
             */
            fun fromMimeType(mime: String?): IconType {
                if (mime != null) {
                    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                    val iconType = fromExtension(ext)
                    if (iconType != null) return iconType
                }
                return UNKNOWN
            }
        }
    }

    /**
     * Compares the same fields in the same order as the constructor. Operations are compared with
     * their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileItem) return false
        if (path != other.path) return false
        if (name != other.name) return false
        if (isDirectory != other.isDirectory) return false
        if (iconType != other.iconType) return false
        if (thumbSmallUrl != other.thumbSmallUrl) return false
        if (thumbMediumUrl != other.thumbMediumUrl) return false
        if (previewUrl != other.previewUrl) return false
        if (size != other.size) return false
        if (createdAt != other.createdAt) return false
        if (modifiedAt != other.modifiedAt) return false
        if (version != other.version) return false
        if (offlineStatus != other.offlineStatus) return false
        if (localPath != other.localPath) return false
        if (publicHash != other.publicHash) return false
        if (publicHashCreatedAt != other.publicHashCreatedAt) return false
        if (mimeType != other.mimeType) return false
        if (operation != other.operation) return false
        if (cachePath != other.cachePath) return false
        return true
    }

    /**
     * Folds the fields with the usual multiplier of 31, hashing nulls as 0. It uses the same
     * fields as equals, so equal items always hash alike.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (if (isDirectory) 1 else 0)
        result = 31 * result + iconType.hashCode()
        result = 31 * result + (thumbSmallUrl?.hashCode()?:0)
        result = 31 * result + (thumbMediumUrl?.hashCode()?:0)
        result = 31 * result + (previewUrl?.hashCode()?:0)
        result = 31 * result + size.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + modifiedAt.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + offlineStatus.hashCode()
        result = 31 * result + (localPath?.hashCode()?:0)
        result = 31 * result + (publicHash?.hashCode()?:0)
        result = 31 * result + publicHashCreatedAt.hashCode()
        result = 31 * result + (mimeType?.hashCode()?:0)
        result = 31 * result + (operation?.hashCode()?:0)
        result = 31 * result + (cachePath?.hashCode()?:0)
        return result
    }

    /**
     * Arguments are positional, so they must follow both the constructor's parameter order and the
     * write order in writeToParcel. The non-null assertions match the fields that are always
     * written non-null: path, name and the two enum names.
     */
    class Creator : Parcelable.Creator<FileItem> {
        override fun createFromParcel(parcel: Parcel) = FileItem(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,
            IconType.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            OfflineStatus.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readSerializable() as OperationBase?,
            parcel.readString()
        )

        /**
         * Required by Parcelable.Creator for rebuilding typed arrays; every slot starts as null.
         */
        override fun newArray(size: Int) = arrayOfNulls<FileItem>(size)
    }

    companion object {
        private const val TAG = "FsFileItem"

        @JvmField
        val CREATOR: Parcelable.Creator<FileItem> = Creator()

        /**
         * Every source may be null. Each field takes the first non-null value, usually in this
         * order: server metadata, cached item model, then local file facts.
         */
        private fun buildItem(
            fileMetadata: FileMetadata?,
            fileItemModel: FileItemModel?,
            fileUploadModel: FileUploadModel?,
            fileDownloadModel: FileDownloadModel?,
            fileOffline: FileOfflineModel?,
            fileCache: FileCacheModel?,
            operation: OperationBase?
        ): FileItem {
            // Throws IllegalArgumentException when no source carries a path. The upload
            // destination, download source and offline remote path all count as the remote path.
            val path = fileMetadata?.path ?: fileItemModel?.path
            ?: (fileUploadModel?.destPath ?: fileDownloadModel?.sourcePath ?: fileOffline?.remotePath)
            ?: throw IllegalArgumentException("Item path not specified")
            // Takes the last path segment, so "/docs/report.pdf" gives "report.pdf". The same name
            // is later used for the extension-based icon and the cache file name.
            val name = File(path).name
            // An offline copy's local file is preferred over an upload's source file. The chosen
            // file also supplies the size and time fallbacks below.
            val localPath = fileOffline?.localPath ?: fileUploadModel?.sourcePath
            val localFile = if (localPath != null) File(localPath) else null
            // These statuses mark an offline copy that is being removed, so such a record is
            // treated as having no offline copy.
            val invalidOfflineStatusList = listOf(
                FileOfflineModel.Status.DELETE_REQUIRED.name,
                FileOfflineModel.Status.DELETING.name
            )
            // The offline record outranks the item model here, unlike most other fields, so a
            // synced copy's version decides whether the cache entry below matches.
            val version = when {
                fileMetadata != null -> fileMetadata.version
                fileOffline != null -> fileOffline.version
                fileItemModel != null -> fileItemModel.version
                else -> 0L
            }
            // Size and times fall back to the local file when neither metadata nor the item model
            // has them. File.length and lastModified return 0 for a missing file. createdAt also
            // uses lastModified, because java.io.File exposes no creation time.
            return FileItem(
                path = path,
                name = name,
                isDirectory = fileMetadata?.isDirectory ?: fileItemModel?.isDirectory ?: false,
                iconType = IconType.fromKeyOrNull(fileMetadata?.iconType)
                ?: IconType.fromKeyOrNull(fileItemModel?.iconType)
                ?: IconType.fromExtensionOrNull(File(name).extension) ?: IconType.UNKNOWN,
                thumbSmallUrl = fileMetadata?.extraData?.thumbnails?.small?.link?.excludeJwt()
                ?: fileItemModel?.thumbSmallUrl?.excludeJwt(),
                thumbMediumUrl = fileMetadata?.extraData?.thumbnails?.middle?.link?.excludeJwt()
                ?: fileItemModel?.thumbMediumUrl?.excludeJwt(),
                previewUrl = fileMetadata?.extraData?.thumbnails?.preview?.link?.excludeJwt()
                ?: fileItemModel?.previewUrl?.excludeJwt(),
                size = fileMetadata?.size ?: fileItemModel?.size
                ?: localFile?.length() ?: 0,
                version = version,
                offlineStatus = when {
                    // Checks run in order: no record, delete in progress, available, sync error,
                    // fatal error. Anything else, such as a pending or downloading state, shows as
                    // PROCESSING.
                    fileOffline == null -> OfflineStatus.UNAVAILABLE
                    invalidOfflineStatusList.contains(fileOffline.status) -> OfflineStatus.UNAVAILABLE
                    fileOffline.status == FileOfflineModel.Status.AVAILABLE.name -> OfflineStatus.AVAILABLE
                    fileOffline.status == FileOfflineModel.Status.SYNC_ERROR.name -> OfflineStatus.AVAILABLE
                    fileOffline.status == FileOfflineModel.Status.FATAL_SYNC_ERROR.name -> OfflineStatus.ERROR
                    else -> OfflineStatus.PROCESSING
                },
                localPath = localPath,
                modifiedAt = fileMetadata?.modifiedAt ?: fileItemModel?.modifiedAt
                ?: localFile?.lastModified() ?: 0,
                createdAt = fileMetadata?.createdAt ?: fileItemModel?.createdAt
                ?: localFile?.lastModified() ?: 0,
                publicHash = fileMetadata?.publicHash ?: fileItemModel?.publicHash,
                publicHashCreatedAt = fileMetadata?.publicHashCreatedAt ?: fileItemModel?.publicHashCreatedAt ?: 0,
                mimeType = fileMetadata?.mimeType ?: fileItemModel?.mimeType,
                operation = operation,
                cachePath = if (fileCache != null && fileCache.version == version) {
                    // A cache entry is used only when its version equals the version derived
                    // above. The result is the cache directory joined with the remote file name,
                    // so "/c/abc" and "/docs/a.txt" give "/c/abc/a.txt".
                    File(fileCache.cachePath, File(fileCache.path).name).absolutePath
                } else null
            )
        }

        /**
         * Callers may pass their own Realm, which is left open. With null, the manager's instance
         * is opened here and closed in the finally block after the private buildItem has read all
         * record fields.
         */
        internal fun buildItem(realm: Realm?, remotePath: String, metadata: FileMetadata? = null): FileItem {
            // A realm opened here is closed again before returning
            var closeRealm = false
            // The apply block runs only on the fallback branch, so the flag is set only for a
            // Realm opened here.
            val localRealm = realm ?: FileManager.manager.realmInstance.apply { closeRealm = true }
            val fileItemModel = localRealm.where(FileItemModel::class.java).apply {
                equalTo("path", remotePath)
            }.findFirst()
            val fileUploadModel = localRealm.where(FileUploadModel::class.java).apply {
                equalTo("destPath", remotePath)
            }.findFirst()
            // Cancelled downloads are filtered out in the query itself, while cancelled uploads
            // are filtered later, when the operation is chosen.
            val fileDownloadModel = localRealm.where(FileDownloadModel::class.java).apply {
                equalTo("isCancelled", false)
                equalTo("sourcePath", remotePath)
            }.findFirst()
            // Records being deleted are excluded here, so the delete-status branch in the private
            // buildItem cannot match on this path.
            val fileOfflineModel = localRealm.where(FileOfflineModel::class.java).apply {
                equalTo("remotePath", remotePath)
                not()
                `in`(
                    "status", arrayOf(
                        FileOfflineModel.Status.DELETE_REQUIRED.name,
                        FileOfflineModel.Status.DELETING.name
                    )
                )
            }.findFirst()
            val fileCacheModel = localRealm.where(FileCacheModel::class.java).apply {
                equalTo("path", remotePath)
            }.findFirst()
            // A live operation from FileManager.operations wins. Otherwise a pending download is
            // used, and only after that a pending upload, so a path with both shows the download.
            var operation = FileManager.operations.getOperation(remotePath)
            if (operation == null) {
                // A FINALIZED record yields no operation. ERROR attaches an IOException and DONE
                // sets done. Any other status leaves an in-progress operation at the stored
                // progress.
                if (fileDownloadModel != null && fileDownloadModel.status != FileDownloadModel.Status.FINALIZED.name) {
                    operation = OperationDownload(remotePath, fileDownloadModel.progress).apply {
                        if (fileDownloadModel.status == FileDownloadModel.Status.ERROR.name) {
                            error = IOException("Download error")
                        }
                        if (fileDownloadModel.status == FileDownloadModel.Status.DONE.name) {
                            done = true
                        }
                    }
                }
            }
            if (operation == null) {
                // Cancellation is checked here because the upload query matched on destPath alone.
                if (fileUploadModel != null &&
                    !fileUploadModel.isCancelled &&
                    fileUploadModel.status != FileUploadModel.Status.FINALIZED.name
                ) {
                    operation = OperationUpload(fileUploadModel.destPath, fileUploadModel.progress).apply {
                        if (fileUploadModel.status == FileUploadModel.Status.ERROR.name) {
                            error = IOException("Upload error")
                        }
                        if (fileUploadModel.status == FileUploadModel.Status.DONE.name) {
                            done = true
                        }
                    }
                }
            }
            // try/finally closes a Realm opened here even if the private buildItem throws, for
            // example when no path is found.
            return try {
                buildItem(
                    metadata, fileItemModel, fileUploadModel, fileDownloadModel, fileOfflineModel, fileCacheModel, operation
                )
            } finally {
                // Runs whether or not the item build returns normally.
                if (closeRealm) localRealm.close()
            }
        }

        /**
         * Every field keeps its default: empty path and name, UNKNOWN icon, UNAVAILABLE offline
         * status and no operation.
         */
        internal fun dummy() = FileItem()

        /**
         * Builds an item from server data alone. Offline status is always UNAVAILABLE and there is
         * no local path, cache path or operation, which callers can layer on with the
         * fromItemAndXxx helpers.
         */
        internal fun fromMeta(meta: FileMetadata): FileItem {
            val file = File(meta.path)
            return FileItem(
                path = meta.path,
                name = file.name,
                isDirectory = meta.isDirectory,
                iconType = IconType.fromKey(meta.iconType),
                thumbSmallUrl = meta.extraData?.thumbnails?.small?.link?.excludeJwt(),
                thumbMediumUrl = meta.extraData?.thumbnails?.middle?.link?.excludeJwt(),
                previewUrl = meta.extraData?.thumbnails?.preview?.link?.excludeJwt(),
                size = meta.size,
                createdAt = meta.createdAt,
                modifiedAt = meta.modifiedAt,
                version = meta.version,
                offlineStatus = OfflineStatus.UNAVAILABLE,
                localPath = null,
                publicHash = meta.publicHash,
                publicHashCreatedAt = meta.publicHashCreatedAt,
                mimeType = meta.mimeType,
                operation = null
            )
        }

        /**
         * Copies the stored model as it is, including its localPath, but always reports
         * UNAVAILABLE offline status. The caller supplies the operation.
         */
        internal fun fromItemModel(model: FileItemModel, operationBase: OperationBase?) = FileItem(
            path = model.path,
            name = model.name,
            isDirectory = model.isDirectory,
            iconType = IconType.fromKey(model.iconType),
            thumbSmallUrl = model.thumbSmallUrl?.excludeJwt(),
            thumbMediumUrl = model.thumbMediumUrl?.excludeJwt(),
            previewUrl = model.previewUrl?.excludeJwt(),
            size = model.size,
            createdAt = model.createdAt,
            modifiedAt = model.modifiedAt,
            version = model.version,
            offlineStatus = OfflineStatus.UNAVAILABLE,
            localPath = model.localPath,
            publicHash = model.publicHash,
            publicHashCreatedAt = model.publicHashCreatedAt,
            mimeType = model.mimeType,
            operation = operationBase
        )

        /**
         * Replaces the operation outright; passing null clears any existing one.
         */
        internal fun fromItemAndOperation(fileItem: FileItem, op: OperationBase?) = fileItem.copy(
            operation = op
        )

        /**
         * check throws IllegalStateException if the helper returns false, before any item is
         * built.
         */
        internal fun fromUploadModel(uploadModel: FileUploadModel): FileItem {
            check(mutuallyExclusiveNull(uploadModel.sourcePath, uploadModel.sourceUri))
            // Uses the same status rules as the Realm path: FINALIZED gives no operation, ERROR
            // attaches an error and DONE marks the operation done.
            val operation = if (uploadModel.status != FileUploadModel.Status.FINALIZED.name) {
                OperationUpload(uploadModel.destPath, uploadModel.progress).apply {
                    if (uploadModel.status == FileUploadModel.Status.ERROR.name) {
                        error = IOException("Upload error")
                    }
                    if (uploadModel.status == FileUploadModel.Status.DONE.name) {
                        done = true
                    }
                }
            } else null
            // With no server metadata, the name and icon come from the destination path's
            // extension, and size and both times come from values recorded in the upload model.
            // The version stays 0.
            val file = File(uploadModel.destPath)
            return FileItem(
                path = uploadModel.destPath,
                name = file.name,
                isDirectory = false,
                iconType = IconType.fromExtension(file.extension),
                thumbSmallUrl = null,
                thumbMediumUrl = null,
                previewUrl = null,
                size = uploadModel.fileLength,
                createdAt = uploadModel.fileLastModified,
                modifiedAt = uploadModel.fileLastModified,
                offlineStatus = OfflineStatus.UNAVAILABLE,
                localPath = uploadModel.sourcePath,
                publicHash = null,
                publicHashCreatedAt = 0,
                mimeType = null,
                operation = operation
            )
        }

        /**
         * The upload record only fills gaps: an existing operation or localPath on the item is
         * kept.
         */
        internal fun fromItemAndUpload(fileItem: FileItem, uploadModel: FileUploadModel): FileItem {
            val operation = if (uploadModel.status != FileUploadModel.Status.FINALIZED.name) {
                OperationUpload(uploadModel.destPath, uploadModel.progress).apply {
                    if (uploadModel.status == FileUploadModel.Status.ERROR.name) {
                        error = IOException("Upload error")
                    }
                    if (uploadModel.status == FileUploadModel.Status.DONE.name) {
                        done = true
                    }
                }
            } else null
            return fileItem.copy(
                operation = fileItem.operation ?: operation,
                localPath = fileItem.localPath ?: uploadModel.sourcePath
            )
        }

        /**
         * Same gap-filling as for uploads. Here the local path is the download's destination file.
         */
        internal fun fromItemAndDownload(fileItem: FileItem, downloadModel: FileDownloadModel): FileItem {
            val operation = if (downloadModel.status != FileDownloadModel.Status.FINALIZED.name) {
                OperationDownload(downloadModel.sourcePath, downloadModel.progress).apply {
                    if (downloadModel.status == FileDownloadModel.Status.ERROR.name) {
                        error = IOException("Download error")
                    }
                    if (downloadModel.status == FileDownloadModel.Status.DONE.name) {
                        done = true
                    }
                }
            } else null
            return fileItem.copy(
                operation = fileItem.operation ?: operation,
                localPath = fileItem.localPath ?: downloadModel.destPath
            )
        }

        /**
         * Unlike the other helpers, this one always overwrites localPath and version with the
         * offline record's values, even when the status maps to UNAVAILABLE.
         */
        internal fun fromItemAndOffline(fileItem: FileItem, offlineModel: FileOfflineModel): FileItem {
            val invalidStatusList = listOf(
                FileOfflineModel.Status.DELETE_REQUIRED.name,
                FileOfflineModel.Status.DELETING.name
            )
            return fileItem.copy(
                offlineStatus = when {
                    invalidStatusList.contains(offlineModel.status) -> OfflineStatus.UNAVAILABLE
                    offlineModel.status == FileOfflineModel.Status.AVAILABLE.name -> OfflineStatus.AVAILABLE
                    offlineModel.status == FileOfflineModel.Status.SYNC_ERROR.name -> OfflineStatus.AVAILABLE
                    offlineModel.status == FileOfflineModel.Status.FATAL_SYNC_ERROR.name -> OfflineStatus.ERROR
                    else -> OfflineStatus.PROCESSING
                },
                localPath = offlineModel.localPath,
                version = offlineModel.version
            )
        }

        /**
         * The cache path is attached only when versions match. Otherwise the same instance is
         * returned unchanged, so a stale cache entry is ignored.
         */
        internal fun fromItemAndCache(fileItem: FileItem, cacheModel: FileCacheModel) = if (
            fileItem.version == cacheModel.version
        ) {
            fileItem.copy(
                cachePath = File(cacheModel.cachePath, File(cacheModel.path).name).absolutePath
            )
        } else {
            fileItem
        }

        /**
         * Joins the directory and the item name with the platform separator, so "/c/abc" and
         * "a.txt" give "/c/abc/a.txt". No version check is made here.
         */
        internal fun fromItemAndCachePath(fileItem: FileItem, cachePath: String) = fileItem.copy(
            cachePath = cachePath + File.separator + fileItem.name
        )
    }
}
