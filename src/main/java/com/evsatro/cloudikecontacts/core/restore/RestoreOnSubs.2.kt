package com.evsatro.cloudikecontacts.core.restore

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

/**
 * One-line summary with only name, phones and emails; other fields are left out.
 */
fun ContactItem.shortDescription(): String {
    return "fullName= $fullName, phones= $phones, emails= $emails"
}
