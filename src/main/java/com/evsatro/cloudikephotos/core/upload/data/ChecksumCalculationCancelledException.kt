/*
 * Marks a cancelled checksum calculation; it carries no message or cause.
 */
package com.evsatro.cloudikephotos.core.upload.data

class ChecksumCalculationCancelledException : Exception()
