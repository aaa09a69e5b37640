/*
 * Mutable account record with defaults for every field, so it can be built with no arguments, and
 * convertible to an AccountItem.
 */
package com.evsatro.cloudikecontacts.core.data.entity

import com.evsatro.cloudikecontacts.core.data.dto.AccountItem

data class AccountEntity(
    var id: String = "",
    var type: String = "",
    var name: String = "",
    var contactCount: Int = 0,
    var isEnabled: Boolean = true,
    var isExist: Boolean = true
) {
    /**
     * isExist is not carried over into the AccountItem.
     */
    fun toAccountItem(): AccountItem {
        return AccountItem(
            id = id,
            type = type,
            name = name,
            contactCount = contactCount,
            isEnabled = isEnabled
        )
    }
}
