/*
 * Helpers for walking directory trees, retrying calls and guarding coroutine scope. The tree walks
 * recurse through listFiles and treat a null listing as a leaf. runWithRetry relies on isCritical
 * to decide which failures stop retrying at once. isOurScope compares the coroutine name with
 * LIBRARY_SCOPE_NAME.
 */
package com.evsatro.cloudikecleaner.tool

import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import retrofit2.HttpException
import java.io.File
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

fun File.containsExtensions(extensions: List<String>): Boolean {
    if (!exists()) {
        return false
    }

    // A match on this node ends the search at once; otherwise children are searched depth-first
    // and the first hit returns true.
    if (extensions.contains(extension)) {
        return true
    }

    val files = listFiles()
    if (files != null) {
        for (child in files) {
            if (child.containsExtensions(extensions)) return true
        }
    }

    return false
}

suspend fun deleteEmptyDirectoriesRecursively(file: File) {
    // A cancelled coroutine stops the walk quietly, leaving the remaining folders untouched.
    if (!coroutineContext.isActive || !file.exists() || !file.isDirectory) {
        return
    }

    // recursive deleting of empty subdirectories
    file.listFiles()?.forEach {
        // Suspends between siblings so cancellation can take effect during large trees.
        yield()
        deleteEmptyDirectoriesRecursively(it)
    }

    // delete current folder if empty
    if (file.listFiles()?.isEmpty() != false) {
        file.delete()
    }
}

fun File.fileSizeRecursively(): Long {
    if (!exists()) return 0L

    val fileChildren = listFiles()

    var size: Long

    if (fileChildren != null) {
        // A directory adds its own length to its children's totals; a plain file has a null
        // listing and counts only its length.
        size = length()
        for (child in fileChildren) {
            size += child.fileSizeRecursively()
        }
    } else {
        size = length()
    }

    return size
}

suspend inline fun <T, R> runWithRetry(
    argument: T,
    delay: List<Long> = listOf(1000, 4000, 7000, 10000),
    block: (T) -> R
): R {
    // With the default list, there are up to four guarded attempts, each followed on a
    // non-critical failure by a wait of 1, 4, 7 or 10 seconds. A final unguarded attempt then lets
    // its exception propagate. An empty list leaves only that final call.
    for (time in delay) {
        try {
            return block(argument)
        } catch (ex: Throwable) {
            if (ex.isCritical()) {
                throw ex
            } else {
                delay(time)
            }
        }
    }
    return block(argument)
}

inline fun CoroutineContext.isOurScope() {
    if (this[CoroutineName]?.name != LIBRARY_SCOPE_NAME) {
        throw IllegalArgumentException(WRONG_SCOPE_EXCEPTION_MESSAGE)
    }
}

private val HTTP_CRITICAL_ERRORS_CODES = 400..499

fun Throwable.isCritical(): Boolean {
    // Any 4xx response, such as 404, is critical, while a 5xx response, such as 503, is retried.
    if (this is HttpException && code() in HTTP_CRITICAL_ERRORS_CODES) return true

    if (
        this is DeviceInRoamingException
        || this is SSLPeerUnverifiedException
        || this is SSLHandshakeException && cause is CertificateException
        || this is SSLPinningException
        || this is UnauthorizedException
        || this is QuotaExceededException
        || this is PermissionsNotGrantedException
    ) return true

    return false
}

inline fun DeleteStatus.toDeleted(data: TrashItem): DeleteResultDto {
    return DeleteResultDto(this, data)
}
