package com.evsatro.cloudikefiles.core.offline

/**
 * Thrown by an inspector that was cancelled while it waited to retry a request, so the check of
 * the current file ends without a result.
 */
class CheckCancelledException : Exception()
