package com.evsatro.cloudikephotos.core.download

/**
 * Thrown inside a download once the subscriber has cancelled, to leave the transfer; the
 * downloader catches it and closes the destination.
 */
class DownloadCancelledException : Exception()
