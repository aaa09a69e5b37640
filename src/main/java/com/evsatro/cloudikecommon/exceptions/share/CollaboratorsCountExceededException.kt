/*
 * IOException subclass whose only content is the message supplied when it is thrown.
 */
package com.evsatro.cloudikecommon.exceptions.share

import java.io.IOException

class CollaboratorsCountExceededException(message: String) : IOException(message)
