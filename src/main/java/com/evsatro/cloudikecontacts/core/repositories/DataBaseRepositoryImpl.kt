/*
 * Wraps the account DAO of the personal contacts database. Every call passes straight through
 * except saveAccounts, which reconciles the stored accounts with a fresh list from the device
 * inside one transaction.
 */
package com.evsatro.cloudikecontacts.core.repositories

import android.content.Context
import com.evsatro.cloudikecontacts.core.data.ContactDatabase
import com.evsatro.cloudikecontacts.core.data.dao.AccountDao
import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import com.evsatro.cloudikecontacts.core.data.internaldto.AccountDto
import io.reactivex.Observable
import javax.inject.Inject

class DataBaseRepositoryImpl @Inject constructor(context: Context) : DataBaseRepository {

    private val accountDao: AccountDao

    /**
     * The database is initialised first, because personalDb is read on the next line.
     */
    init {
        ContactDatabase.initDataBase(context)
        accountDao = ContactDatabase.personalDb.accountDao()
    }

    override fun getAccountListObservable(): Observable<List<AccountEntity>> =
        accountDao.getAllAccountsAsync()

    /**
     * Known accounts keep their enabled flag, new ones are added enabled, and accounts no longer
     * on the device are removed.
     */
    override fun saveAccounts(accounts: List<AccountItem>) {
        // The order matters: every row is marked absent, new rows are inserted without touching
        // existing ones, the given ids are marked present, and the rest are deleted. An empty list
        // therefore removes every account. Inside one transaction, the steps apply together or not
        // at all.
        ContactDatabase.personalDb.runInTransaction {
            accountDao.markAllAccountsNonExist()
            accountDao.insertAccountsIgnoreExisting(accounts.map {
                AccountDto(it.id, it.type, it.name, it.contactCount).toAccountEntity()
            })
            accountDao.markAccountsExistByIds(accounts.map { it.id })
            accountDao.deleteNonExistingAccounts()
        }
    }

    override fun setAccountEnabledById(id: String, isEnabled: Boolean) =
        accountDao.setAccountEnabledById(id, isEnabled)

    override fun setAccountsEnabledByAccountType(isEnabled: Boolean, accountTypes: List<String>) =
        accountDao.setAccountsEnabledByAccountType(isEnabled, accountTypes)

    override fun setAllAccountsEnabled(isEnabled: Boolean) =
        accountDao.setAllAccountsEnabled(isEnabled)

    override fun deleteAll() = accountDao.deleteAll()
}
