/*
 * I/O error carrying a caller-supplied message, exposed as an overridden property.
 */
package com.evsatro.cloudikephotos.features.share.exceptions

import java.io.IOException

class NotInTheCollaboratorListException(override val message: String) : IOException(message)
