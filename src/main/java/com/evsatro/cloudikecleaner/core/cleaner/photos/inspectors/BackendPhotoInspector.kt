/*
 * Checks whether a photo, given by its backend id, can still be fetched from the backend. The
 * first validate call fetches an item URL template and caches it, and every call fills the id into
 * that template and requests the resource. Both service calls run through executeWithRetries.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors

import com.evsatro.cloudikecleaner.rest.EvsatroService
import com.evsatro.cloudikecleaner.tool.isCritical
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_OK
import javax.inject.Inject
import kotlinx.coroutines.delay

class BackendPhotoInspector @Inject constructor(
    private val token: String,
    private val userProfileId: String,
    private val service: EvsatroService,
    private val logger: LoggerWrapper
) : Inspector<String, Boolean> {
    companion object {
        private const val TAG = "BackendPhotoInsp"
    }

    private lateinit var cachedImgUrlTemplate: String

    /**
     * Throws NullPointerException when the response carries no item href.
     */
    private suspend fun getImageUriTemplate(): String {
        return executeWithRetries { service.getPhotosInfo(token, userProfileId) }.links.item?.href
            ?: throw NullPointerException("Template uri is null")
    }

    override suspend fun validate(content: String): Boolean {
        logger.logV(TAG, "Start of the validate process of a photo with backend id: '$content' !")
        // On the first call actualTemplate is a placeholder that is only logged. A failed fetch
        // leaves the field unset, so the next call fetches again.
        val actualTemplate = if (::cachedImgUrlTemplate.isInitialized) {
            cachedImgUrlTemplate
        } else {
            "Not initialize!".also { cachedImgUrlTemplate = getImageUriTemplate() }
        }
        // For example, the template "a/{item_id}" with the id "42" gives "a/42".
        val inspectUri = cachedImgUrlTemplate.replace("{item_id}", content)
        // Only status 200 or 201 counts as present, so a 204 gives false.
        val isResponseOkey = executeWithRetries {
            service.checkMediaResource(inspectUri, token)
        }.raw().code in HTTP_OK..HTTP_CREATED
        logger.logV(
            TAG, "The result of checking for '$content' backend id:" +
                    "\n   Old cached image uri template - $actualTemplate" +
                    "\n   New cached image uri template - $cachedImgUrlTemplate" +
                    "\n   Check media resource result - $isResponseOkey" +
                    "\n "
        )
        return isResponseOkey
    }
}

// Runs the block, waiting longer after each non-critical failure; the last attempt is not guarded.
private suspend inline fun <T> executeWithRetries(block: () -> T): T {
    // This allows up to five attempts, with waits after four failures that total 22 seconds.
    for (delayMillis in listOf(1000L, 4000L, 7000L, 10000L)) {
        try {
            return block()
        } catch (e: Throwable) {
            if (e.isCritical()) throw e
            delay(delayMillis)
        }
    }
    return block()
}
