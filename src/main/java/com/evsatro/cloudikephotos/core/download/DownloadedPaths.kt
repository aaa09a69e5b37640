/*
 * Downloaded results recorded as local file system path strings.
 */
package com.evsatro.cloudikephotos.core.download

data class DownloadedPaths(val pathList: List<String>) : DownloadedTargets()
