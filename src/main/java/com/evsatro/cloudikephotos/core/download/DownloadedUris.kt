/*
 * Downloaded results recorded as Android content URIs instead of paths.
 */
package com.evsatro.cloudikephotos.core.download

import android.net.Uri

data class DownloadedUris(val uriList: List<Uri>) : DownloadedTargets()
