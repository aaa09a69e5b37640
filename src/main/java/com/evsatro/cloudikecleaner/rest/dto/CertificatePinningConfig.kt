/*
 * Pairs a host pattern with the certificate hashes accepted for it.
 */
package com.evsatro.cloudikecleaner.rest.dto

data class CertificatePinningConfig(
    val hostPattern: String,
    val certHashList: List<String>
)
