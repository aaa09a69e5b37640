@file:JvmName("PhotoOperationDtoKt")

package com.evsatro.cloudikephotos.core.rest.dto

/** Item IDs of every output with status 200 and a non-empty item_id. */
fun PhotoOperationDto.collectItemIds(): List<String> =
    outputs.orEmpty()
        .filter { it.status == 200 && it.detail != null && it.detail.itemId.isNotEmpty() }
        .map { it.detail!!.itemId }
