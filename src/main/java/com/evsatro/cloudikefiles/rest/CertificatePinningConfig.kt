/*
 * Value holder pairing a host pattern string with a list of certificate hash strings.
 */
package com.evsatro.cloudikefiles.rest

data class CertificatePinningConfig(
    val hostPattern: String,
    val certHashList: List<String>
)
