/*
 * IOException subtype that always carries a message, for fatal access failures.
 */
package com.evsatro.cloudikephotos.core.upload.data

import java.io.IOException

class FatalAccessError(message: String) : IOException(message)
