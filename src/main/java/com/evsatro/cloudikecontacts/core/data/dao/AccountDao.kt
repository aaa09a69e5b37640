/*
 * Room access to the accounts table: bulk inserts, enabled-flag updates by id, by provider name or
 * for all rows, and an exists flag used to prune rows. Reads return plain values, or, for the full
 * table, an RxJava Observable that Room emits again whenever the table changes.
 */
package com.evsatro.cloudikecontacts.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import io.reactivex.Observable

@Dao
abstract class AccountDao {

    /**
     * Rows that conflict with an existing key are skipped, so stored flags such as is_enabled
     * survive a repeated insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAccountsIgnoreExisting(accounts: List<AccountEntity>)

    @Query("UPDATE accounts SET is_enabled = :enabled WHERE provider_name IN (:accountTypes)")
    abstract fun setAccountsEnabledByAccountType(
        enabled: Boolean,
        accountTypes: List<String>
    )

    /**
     * Calling this, then markAccountsExistByIds, then deleteNonExistingAccounts deletes every row
     * whose id was not in the list; for example, rows a, b and c with ids [a, c] leave only a and
     * c.
     */
    @Query("UPDATE accounts SET exists = ${SQLiteBoolean.FALSE}")
    abstract fun markAllAccountsNonExist()

    @Query("UPDATE accounts SET exists = ${SQLiteBoolean.TRUE} WHERE id IN (:ids)")
    abstract fun markAccountsExistByIds(ids: List<String>)

    @Query("DELETE FROM accounts WHERE exists = ${SQLiteBoolean.FALSE}")
    abstract fun deleteNonExistingAccounts()

    @Query("UPDATE accounts SET is_enabled = :enabled")
    abstract fun setAllAccountsEnabled(enabled: Boolean)

    @Query("DELETE FROM accounts")
    abstract fun deleteAll()

    /**
     * A row is returned only when both its exists and is_enabled flags are set.
     */
    @Query("SELECT id FROM accounts WHERE exists = ${SQLiteBoolean.TRUE} AND is_enabled = ${SQLiteBoolean.TRUE}")
    abstract fun getEnabledAccountIds(): List<String>

    @Query("SELECT * FROM accounts WHERE id = :id")
    abstract fun getAccountById(id: String): AccountEntity?

    @Query("SELECT * FROM accounts")
    abstract fun getAllAccountsAsync(): Observable<List<AccountEntity>>

    @Query("UPDATE accounts SET is_enabled = :enabled WHERE id = :id")
    abstract fun setAccountEnabledById(id: String, enabled: Boolean)

    @Query("SELECT is_enabled FROM accounts WHERE id = :id")
    abstract fun isAccountEnabled(id: String): Boolean
}
