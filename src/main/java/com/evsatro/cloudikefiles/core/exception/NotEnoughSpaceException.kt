/*
 * IOException with no cause, carrying the required and available sizes.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class NotEnoughSpaceException(message: String, val requiredSpace: Long, val availableSize: Long) :
    IOException(message)
