/*
 * Closed set of result kinds: either local paths or content URIs.
 */
package com.evsatro.cloudikephotos.core.download

sealed class DownloadedTargets
