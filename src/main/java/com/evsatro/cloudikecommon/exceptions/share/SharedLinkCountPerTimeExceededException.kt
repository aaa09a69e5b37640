package com.evsatro.cloudikecommon.exceptions.share

/**
 * Too many shared links were created in a short time; the message is always the same fixed text.
 */
class SharedLinkCountPerTimeExceededException : Exception("Shared link count per time exceeded!")
