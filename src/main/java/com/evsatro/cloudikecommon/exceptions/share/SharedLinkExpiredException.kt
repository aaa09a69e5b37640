/*
 * Exception with a fixed message, so callers construct it without any arguments.
 */
package com.evsatro.cloudikecommon.exceptions.share

class SharedLinkExpiredException : Exception("Shared link was expired!")
