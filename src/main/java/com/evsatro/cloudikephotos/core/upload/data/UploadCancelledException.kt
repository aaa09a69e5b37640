/*
 * Signals a cancelled upload; it carries no message or cause.
 */
package com.evsatro.cloudikephotos.core.upload.data

class UploadCancelledException : Exception()
