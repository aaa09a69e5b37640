/*
 * Gson model for a hyperlink, optionally marked as a template.
 */
package com.evsatro.cloudikecleaner.rest.dto

import com.google.gson.annotations.SerializedName

data class LinkDto(
	@SerializedName("href")
	val href: String,
	@SerializedName("templated")
	var template: Boolean = false,
)
