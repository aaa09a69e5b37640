/*
 * IOException subtype with no message or cause, used for a null stream.
 */
package com.evsatro.cloudikephotos.core.upload.data

import java.io.IOException

class NullStreamException : IOException() {}
