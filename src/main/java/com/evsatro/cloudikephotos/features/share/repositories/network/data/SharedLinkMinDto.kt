/*
 * Holds the short form of a shared link, mapped by Gson: its id, access type, share type and an
 * optional set of related links.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.data

import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.gson.annotations.SerializedName

data class SharedLinkMinDto(
	@SerializedName("id")
	val id: String,
	@SerializedName("access_type")
	val accessType: String,
	@SerializedName("share_type")
	val shareType: String,
	@SerializedName("_links")
	val links: Links = Links()
) {

	/**
	 * Each of the four links is nullable and defaults to null, covering payloads that omit it.
	 */
	data class Links(
		@SerializedName("self")
		val self: LinkDto? = null,
		@SerializedName("not_my_resource")
		val notMyResource: LinkDto? = null,
		@SerializedName("my_resource")
		val myResource: LinkDto? = null,
		@SerializedName("tokens")
		val tokens: LinkDto? = null
	)
}
