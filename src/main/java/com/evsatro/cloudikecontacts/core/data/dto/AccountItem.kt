/*
 * Plain value describing one account, with its contact count and enabled flag.
 */
package com.evsatro.cloudikecontacts.core.data.dto

data class AccountItem(
    val id: String,
    val type: String,
    val name: String,
    val contactCount: Int,
    val isEnabled: Boolean
)
