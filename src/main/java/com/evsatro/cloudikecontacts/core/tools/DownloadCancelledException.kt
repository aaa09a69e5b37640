package com.evsatro.cloudikecontacts.core.tools

/**
 * Thrown when the owner of a download cancels it. Not an IOException, so the read retry loop
 * does not take it for a network failure.
 */
class DownloadCancelledException : Exception()
