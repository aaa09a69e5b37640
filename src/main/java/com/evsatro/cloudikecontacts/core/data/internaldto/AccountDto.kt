/*
 * Account data with all fields required, convertible into an AccountEntity.
 */
package com.evsatro.cloudikecontacts.core.data.internaldto

import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity

data class AccountDto(
    var id: String,
    val type: String,
    val name: String,
    var contactCount: Int
) {
    /**
     * isEnabled and isExist are not passed, so both take the entity's default of true.
     */
    fun toAccountEntity(): AccountEntity {
        return AccountEntity(
            id = id,
            name = name,
            type = type,
            contactCount = contactCount
        )
    }
}
