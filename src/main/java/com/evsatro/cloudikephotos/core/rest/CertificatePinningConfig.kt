/*
 * Pairs a host pattern with the certificate hashes accepted for it.
 */
package com.evsatro.cloudikephotos.core.rest

data class CertificatePinningConfig(
    val hostPattern: String,
    val certHashList: List<String>,
)
