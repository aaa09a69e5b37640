/*
 * Defines a black list of accounts: a stream of account items, a reload, enabled switches by id,
 * by account type or for all, and a cleanup, each reporting through Completable.
 */
package com.evsatro.cloudikecontacts.core.blacklist

import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import io.reactivex.Completable
import io.reactivex.Observable

interface BlackList {
    fun clearResources(): Completable
    fun getAccountListObservable(): Observable<List<AccountItem>>
    fun reload(): Completable
    fun setAccountEnabled(accountId: String, isEnabled: Boolean): Completable
    fun setAccountsEnabledByAccountType(
        isEnabled: Boolean,
        accountTypes: List<String>
    ): Completable
    fun setAllAccountsEnabled(isEnabled: Boolean): Completable
}
