package com.evsatro.cloudikecontacts.core.repositories

import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import io.reactivex.SingleOnSubscribe

/**
 * Reads the accounts that hold contacts on the device, each with its number of contacts.
 */
interface ContactAccountRepository : SingleOnSubscribe<List<AccountItem>>
