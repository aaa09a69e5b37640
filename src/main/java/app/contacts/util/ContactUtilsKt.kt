/*
 * Chooses display text for contacts and backup frequencies. A contact's label falls back from full
 * name to first phone to first email, and each backup frequency maps to a localized string
 * resource.
 */
package app.contacts.util

import androidx.fragment.app.FragmentActivity
import com.evsatro.evsatro.tool.getString
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.telkomsigma.mobilecloudbisnis.R

/**
 * The first non-empty source wins; the result is null only when name, phones and emails are all
 * null or empty.
 */
fun ContactItem.displayName(): String? =
    when {
        !fullName.isNullOrEmpty() -> fullName
        !phones.isNullOrEmpty() -> phones!!.first().value
        !emails.isNullOrEmpty() -> emails!!.first().value
        else -> null
    }

fun PlannedBackupProcessor.BackupFrequency.frequencyLabel(fragment: FragmentActivity?) =
    when (this@frequencyLabel) {
        PlannedBackupProcessor.BackupFrequency.NONE -> getString(R.string.a_common_none, fragment)
        PlannedBackupProcessor.BackupFrequency.DAILY -> getString(R.string.a_common_daily, fragment)
        PlannedBackupProcessor.BackupFrequency.WEEKLY -> getString(R.string.a_common_weekly, fragment)
        PlannedBackupProcessor.BackupFrequency.MONTHLY -> getString(R.string.a_common_monthly, fragment)
    }
