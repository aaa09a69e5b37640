/*
 * Pairs a primary key with a backend id and a nullable backend URL that can be reassigned.
 */
package com.evsatro.cloudikecleaner.data.internaldto

data class BackendPhotoDto(
    val primaryKey: Long,
    val backendId: String,
    var backendUrl: String?
)
