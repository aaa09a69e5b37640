package com.evsatro.cloudikefiles.core.offline

/**
 * Thrown by an updater that was cancelled while it waited to retry a request, so the update of the
 * current file ends without a result.
 */
class UpdateCancelledException : Exception()
