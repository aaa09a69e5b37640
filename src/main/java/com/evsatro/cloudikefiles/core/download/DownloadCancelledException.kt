package com.evsatro.cloudikefiles.core.download

/**
 * Thrown inside a download when its record has been cancelled, to leave the transfer; the
 * downloader catches it and closes the destination.
 */
class DownloadCancelledException : Exception()
