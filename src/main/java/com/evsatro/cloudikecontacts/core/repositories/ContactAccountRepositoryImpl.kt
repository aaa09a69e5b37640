/*
 * Runs one query over the raw contacts table on subscription, counts the rows per account type and
 * name, and emits the totals as AccountItems in a single onSuccess.
 */
package com.evsatro.cloudikecontacts.core.repositories

import android.content.Context
import android.provider.ContactsContract
import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import io.reactivex.SingleEmitter
import javax.inject.Inject

/**
 * Groups the raw contacts that are not deleted by their account. Contacts kept in no account are
 * not listed. A new account is enabled until the black list turns it off.
 */
class ContactAccountRepositoryImpl @Inject constructor(
    private val context: Context,
    private val logger: LoggerWrapper
) : ContactAccountRepository {

    override fun subscribe(emitter: SingleEmitter<List<AccountItem>>) {
        // Insertion order keeps the accounts in the order their first contact appears.
        val counts = LinkedHashMap<Pair<String, String>, Int>()
        context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME),
            ContactsContract.RawContacts.DELETED + " = 0",
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // A row with no account type is skipped; a missing name counts as "".
                val type = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: ""
                val key = type to name
                counts[key] = (counts[key] ?: 0) + 1
            }
        }
        // Ids join type and name with a colon: type A and name B give "A:B".
        val accounts = counts.map { (account, count) ->
            AccountItem(
                id = "${account.first}:${account.second}",
                type = account.first,
                name = account.second,
                contactCount = count,
                isEnabled = true
            )
        }
        logger.logV(TAG, "Accounts with contacts: ${accounts.size}")
        // When the query returns no cursor, the list is empty rather than an error.
        emitter.onSuccess(accounts)
    }

    companion object {
        private const val TAG = "CnAccountRepo"
    }
}
