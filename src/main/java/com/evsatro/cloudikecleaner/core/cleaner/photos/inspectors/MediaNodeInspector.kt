/*
 * Works out which local copies of a media node match a backed-up photo. It checks in parallel
 * whether any of the node's backend photos still validates and whether each local file's checksum
 * equals the node's checksum. validate runs both checks as sibling coroutines that share an
 * AtomicBoolean starting at true. The backend check writes its final answer to it, and the
 * checksum pass stops starting new chunks once it reads false. The result is the list of matching
 * local files, or null when either list is empty or no backend photo validated.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors

import com.evsatro.cloudikecleaner.data.internaldto.BackendPhotoDto
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.tool.MiB
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculator
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class MediaNodeInspector @Inject constructor(
    private val logger: LoggerWrapper,
    private val backendPhotoInspector: Inspector<String, Boolean>,
    private val checksumCalculator: ChecksumCalculator,
    private val cpuCount: Int,
) : Inspector<MediaNodeDto, List<LocalMediaFileDto>?> {
    companion object {
        const val CHECKSUM_PREFIX = "sha1:"
        const val CHECKSUM_BUFFER_SIZE = 32 * 1024
        const val CHECKSUM_DIGEST_ALGORITHM = "SHA1"
        private const val BACKEND_VALIDATE_POOL_SIZE = 2
        private const val TAG = "MediaNodeInsp"
    }

    /**
     * Recomputes the local file's checksum with the same algorithm, buffer size and prefix used
     * for the node's checksum, so a plain string comparison decides the match. Any throwable from
     * the calculator is logged and counted as a mismatch instead of being rethrown.
     */
    private suspend fun verifyChecksum(backendChecksum: String, local: LocalMediaFileDto): Boolean {
        return try {
            val newChecksum = checksumCalculator.calculate(
                id = local.localId,
                type = local.mediaType,
                algorithm = CHECKSUM_DIGEST_ALGORITHM,
                bufferSize = CHECKSUM_BUFFER_SIZE,
                prefix = CHECKSUM_PREFIX,
            )
            val isChecksumEquals = backendChecksum == newChecksum
            logger.logV(
                TAG, "Checksum calculation for local file was success!\n" +
                        "   $backendChecksum - checksum\n" +
                        "   $newChecksum - new checksum\n" +
                        "   is valid (local file checksum match with node of duplicates) - " +
                        if (isChecksumEquals) true else false
            )
            return isChecksumEquals
        } catch (e: Throwable) {
            logger.logE(TAG, "Error when checksum calculate!\n", e)
            return false
        }
    }

    /**
     * Validates backend ids BACKEND_VALIDATE_POOL_SIZE at a time and awaits every id in a chunk
     * before looking at the result. For example, with five photos where the second is valid, the
     * chunk [1, 2] sets the result to true and the chunks [3, 4] and [5] are never validated.
     */
    private suspend fun haveAnyOnBackendAsync(backendPhotos: List<BackendPhotoDto>): Boolean {
        return coroutineScope {
            var result = false
            backendPhotos.chunked(BACKEND_VALIDATE_POOL_SIZE).forEach { chunk ->
                yield()
                if (!result) {
                    chunk
                        .map { backendPhoto ->
                            async {
                                backendPhotoInspector.validate(backendPhoto.backendId)
                            }
                        }.awaitAll().forEach {
                            if (it) result = true
                        }
                }
            }
            result
        }
    }

    /**
     * Hashes up to cpuCount files at once, so cpuCount must be positive because chunked rejects
     * zero or negative sizes. Matches are added only after awaitAll, on this coroutine, so the
     * mutable list is never written from two coroutines at the same time.
     */
    private suspend fun verifyChecksumsAsync(
        localFiles: List<LocalMediaFileDto>,
        anyOnBackend: AtomicBoolean,
        dto: MediaNodeDto,
    ): List<LocalMediaFileDto> {
        return coroutineScope {
            localFiles.chunked(cpuCount).let { chunks ->
                val matching = mutableListOf<LocalMediaFileDto>()
                chunks.forEach { chunk ->
                    yield()
                    // Remaining chunks are skipped once the backend check reports no duplicate.
                    if (anyOnBackend.get()) {
                        chunk
                            .map { localFile ->
                                async {
                                    Pair(localFile, verifyChecksum(dto.checksum, localFile))
                                }
                            }.awaitAll().forEach {
                                if (it.second) matching.add(it.first)
                            }
                    }
                }
                matching
            }
        }
    }

    /**
     * Both lists must be non-empty, otherwise the result is null without any backend or checksum
     * work.
     */
    override suspend fun validate(dto: MediaNodeDto): List<LocalMediaFileDto>? {
        return if (dto.backendPhotos.isNotEmpty() && dto.localFiles.isNotEmpty()) {
            var validatedLocalFiles: List<LocalMediaFileDto> = listOf()
            // Starting at true lets checksum hashing begin before the backend answer arrives. The
            // flag only turns false when haveAnyOnBackendAsync finishes without finding any valid
            // photo.
            val anyOnBackend = AtomicBoolean(true)
            coroutineScope {
                val verifyChecksumsJob = launch {
                    validatedLocalFiles = verifyChecksumsAsync(
                        localFiles = dto.localFiles,
                        dto = dto,
                        anyOnBackend = anyOnBackend,
                    )
                }
                val haveAnyOnBackendJob = launch {
                    anyOnBackend.set(haveAnyOnBackendAsync(dto.backendPhotos))
                }
                joinAll(verifyChecksumsJob, haveAnyOnBackendJob)
            }
            // coroutineScope has returned by now, so both jobs are done and the flag holds the
            // final backend result. Any checksum matches are thrown away when it is false.
            if (anyOnBackend.get()) {
                // Subtracting a set removes every local file equal to a matching one. The byte
                // totals below, divided by MiB, are used only in the log message.
                val invalidatedLocalFiles = dto.localFiles - validatedLocalFiles.toSet()
                val validatedFilesSize = validatedLocalFiles.sumOf { it.bytes } / MiB
                val invalidatedFilesSize = invalidatedLocalFiles.sumOf { it.bytes } / MiB
                logger.logV(
                    TAG, "The result of checking for " + dto.mediaType + " node.\n" +
                            "   Checksum - " + dto.checksum + "\n" +
                            "   Local file parallel validate pull size - " + cpuCount + "\n" +
                            "   Backend file parallel validate pull size - " + BACKEND_VALIDATE_POOL_SIZE + "\n" +
                            "   Files with valid checksum [count - ${validatedLocalFiles.size}; size - $validatedFilesSize mb]\n" +
                            "   Files with invalid checksum [count - ${invalidatedLocalFiles.size}; size - $invalidatedFilesSize mb]"
                )
                validatedLocalFiles
            } else {
                logger.logV(
                    TAG, "The result of checking for " + dto.mediaType + "  node of duplicates" +
                            " - false. No one backend duplicate.\n"
                )
                // Null here means no backend duplicate. An empty list instead means duplicates
                // exist on the backend but no local checksum matched.
                null
            }
        } else null
    }
}
