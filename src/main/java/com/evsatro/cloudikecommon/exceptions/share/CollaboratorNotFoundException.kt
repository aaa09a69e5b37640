/*
 * Plain Exception subclass, not an IOException, carrying only the caller's message.
 */
package com.evsatro.cloudikecommon.exceptions.share

class CollaboratorNotFoundException(message: String) : Exception(message)
