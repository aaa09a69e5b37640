/*
 * Holds a shared-link token response: the token, its expiry string and optional related links.
 * Unlike the other link DTOs, none of these top-level fields has a default.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

data class SharedLinkJwtDto(
	@SerializedName("token")
	val token: String,
	@SerializedName("expires")
	val expires: String,
	@SerializedName("_links")
	val links: Links
) {
	data class Links(
		@SerializedName("self")
		val self: LinkDto? = null,
		@SerializedName("not_my_resource")
		val notMyResource: LinkDto? = null,
	)
}
