/*
 * Exception whose required message describes an upload failure.
 */
package com.evsatro.cloudikephotos.core.upload.data

class UploadError(message: String) : Exception(message)
