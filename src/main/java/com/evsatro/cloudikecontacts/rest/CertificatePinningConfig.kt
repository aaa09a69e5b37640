/*
 * Pairs a host pattern with the list of certificate hashes pinned for hosts that match it.
 */
package com.evsatro.cloudikecontacts.rest

data class CertificatePinningConfig(
    val hostPattern: String,
    val certHashList: List<String>
)
