package com.evsatro.cloudikecontacts.core.repositories

import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import io.reactivex.Observable

/**
 * The stored accounts and their enabled flags. Every call but the observable blocks.
 */
interface DataBaseRepository {
    fun getAccountListObservable(): Observable<List<AccountEntity>>
    fun saveAccounts(accounts: List<AccountItem>)
    fun setAccountEnabledById(id: String, isEnabled: Boolean)
    fun setAccountsEnabledByAccountType(isEnabled: Boolean, accountTypes: List<String>)
    fun setAllAccountsEnabled(isEnabled: Boolean)
    fun deleteAll()
}
