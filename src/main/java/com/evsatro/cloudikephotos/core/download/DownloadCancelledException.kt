package com.evsatro.cloudikephotos.core.download

/**
 * Thrown inside a download when it or its current file has been cancelled; the downloader
 * catches it, closes the destination and returns without an error.
 */
class DownloadCancelledException : Exception()
